/*
 * Maps the two checkout cycles to their stored codes; callers compare codes through getValue, as
 * FlowDetailRows does with method.
 */
package kd.fi.fcc.common.enums;

/**
 * 结账周期：结账计划 method（及模板 checkouttype）的编码。
 */
public enum CheckoutCycleEnum {

    /** 月结 */
    MONTH_END("1"),
    /** 日结 */
    DAY_END("2");

    private final String value;

    CheckoutCycleEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
