/*
 * Holds a shared query over checkout flow details, scanning all of a plan's rows for the latest
 * business date.
 */
package kd.fi.fcc.common.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账模块的通用查询。
 */
public final class FccUtil {

    private FccUtil() {
    }

    /** The latest business date (flowdate) among the plan's flow details, or null when it has none. */
    public static Date getLatestFlowDate(long planId) {
        DynamicObjectCollection rows = QueryServiceHelper.query("fcc_checkout_flow_detail", "flowdate",
                new QFilter[]{new QFilter("plan", "=", planId)});
        // Rows with a null flowdate are skipped, and a later equal date does not replace the one
        // held. For example, days 3, 5, 5 give the first 5; no rows, or only null dates, give
        // null.
        Date latest = null;
        for (DynamicObject row : rows) {
            Date flowDate = row.getDate("flowdate");
            if (flowDate != null && (latest == null || flowDate.after(latest))) {
                latest = flowDate;
            }
        }
        return latest;
    }
}
