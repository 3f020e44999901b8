/*
 * Holds the save and modify operation keys, compared as strings through getType.
 */
package kd.fi.fcc.common.enums;

/**
 * 表单操作的操作标识。
 */
public enum OperationEnum {

    SAVE("save"),
    MODIFY("modify");

    private final String type;

    OperationEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
