/*
 * Maps the template's two basedata sharing strategies to their stored codes, read through
 * getValue.
 */
package kd.fi.fcc.common.enums;

/**
 * 基础资料控制策略：结账模板 ctrlstrategy 的编码。
 */
public enum CtrlStrategy {

    /** 全局共享 */
    global_share("1"),
    /** 范围内共享 */
    scope_share("2");

    private final String value;

    CtrlStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
