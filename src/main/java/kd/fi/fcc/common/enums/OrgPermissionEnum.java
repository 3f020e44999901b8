/*
 * Holds permission item values; VIEW's value is what CheckOutViewUtil passes to
 * PermissionServiceHelper.getAllPermOrgs.
 */
package kd.fi.fcc.common.enums;

/**
 * 组织权限的权限项。
 */
public enum OrgPermissionEnum {

    /** 查看 */
    VIEW("47150e89000000ac"),
    /** 新增 */
    NEW("new");

    private final String value;

    OrgPermissionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
