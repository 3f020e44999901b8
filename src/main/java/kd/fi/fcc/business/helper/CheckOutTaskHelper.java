package kd.fi.fcc.business.helper;

import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 结账流程明细任务行（fcc_checkout_flow_detail.taskentry）的状态与实际起止时间回写。
 */
public final class CheckOutTaskHelper {

    private static final String SET_STATUS = "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus = ? WHERE fentryid=?;";
    private static final String SET_START = "UPDATE t_fcc_checkflow_det_entry SET ftruestarttime = ? WHERE fentryid=?;";
    private static final String SET_END = "UPDATE t_fcc_checkflow_det_entry SET ftrueendtime = ? WHERE fentryid=?;";

    private CheckOutTaskHelper() {
    }

    /** Writes the row's status and the dates given; a null date leaves that date as it was. */
    public static void writeTaskFlowStatus(Long entryId, String status, Date trueStartTime, Date trueEndTime) {
        update(SET_STATUS, status, entryId);
        if (trueStartTime != null) {
            update(SET_START, trueStartTime, entryId);
        }
        if (trueEndTime != null) {
            update(SET_END, trueEndTime, entryId);
        }
    }

    /** Writes the row's status and both dates, a null date clearing it. */
    public static void writeTaskFlowStatusAndTwoDate(Long entryId, String status, Date trueStartTime, Date trueEndTime) {
        update(SET_STATUS, status, entryId);
        update(SET_START, trueStartTime, entryId);
        update(SET_END, trueEndTime, entryId);
    }

    private static void update(String sql, Object value, Long entryId) {
        DB.update(DBRoute.of("fi"), sql, new Object[]{value, entryId});
    }
}
