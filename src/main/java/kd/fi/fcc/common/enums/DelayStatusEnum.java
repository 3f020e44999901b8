/*
 * Maps the normal and delayed states to their letter codes a and b.
 */
package kd.fi.fcc.common.enums;

/**
 * 任务延期状态：isdelay 的编码。
 */
public enum DelayStatusEnum {

    NORMAL("a"),
    DELAY("b");

    private final String type;

    DelayStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
