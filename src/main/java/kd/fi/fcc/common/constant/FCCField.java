package kd.fi.fcc.common.constant;

/**
 * 结账模块的通用字段名。
 */
public final class FCCField {

    private FCCField() {
    }

    /** The id property of a basedata field, e.g. "org" gives "org_id". */
    public static String id_(String field) {
        return field + "_id";
    }
}
