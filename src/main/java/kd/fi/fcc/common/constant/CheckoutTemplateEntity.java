package kd.fi.fcc.common.constant;

/**
 * 结账模板（fcc_checkout_template）的字段名。
 */
public final class CheckoutTemplateEntity {

    private CheckoutTemplateEntity() {
    }

    /** The id property of a basedata field, e.g. "createorg" gives "createorg_id". */
    public static String id_(String field) {
        return FCCField.id_(field);
    }
}
