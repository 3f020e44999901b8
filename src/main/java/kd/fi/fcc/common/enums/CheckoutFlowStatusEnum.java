/*
 * Maps the flow detail's confirmation state to its code, and a code back to its localized caption.
 */
package kd.fi.fcc.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 结账流程确认状态：流程明细 flowstatus 的编码。
 */
public enum CheckoutFlowStatusEnum {

    unconfirm("1"),
    confirm("2");

    private final String type;

    CheckoutFlowStatusEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /** The caption of a flowstatus code, or null for an unknown code. */
    public static String getValue(String type) {
        if (unconfirm.type.equals(type)) {
            return ResManager.loadKDString("未确认", "CheckoutFlowStatusEnum_0", "fi-fcc-common", new Object[0]);
        }
        if (confirm.type.equals(type)) {
            return ResManager.loadKDString("已确认", "CheckoutFlowStatusEnum_1", "fi-fcc-common", new Object[0]);
        }
        return null;
    }
}
