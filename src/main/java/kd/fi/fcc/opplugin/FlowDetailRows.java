package kd.fi.fcc.opplugin;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 结账流程明细（fcc_checkout_flow_detail）任务行的取值：与流程明细表单选任务时相同的规则
 * （CheckoutFlowDetailFormPlugin 的 setEorg、setType、setExcutor、setPlanDate/getPlanDate）。
 */
final class FlowDetailRows {

    static final String FLOW_DETAIL = "fcc_checkout_flow_detail";

    private FlowDetailRows() {
    }

    /** The plan's flow date: the month of a month-end plan, else its start date. */
    static Date flowDate(DynamicObject plan) {
        return CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method")) ? plan.getDate("month")
                : plan.getDate("startdate");
    }

    /** A new, unconfirmed flow detail of the plan and org on the plan's flow date (not saved). */
    static DynamicObject newDetail(DynamicObject plan, long orgId) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(FLOW_DETAIL);
        detail.set("plan", plan.getPkValue());
        detail.set("org", orgId);
        detail.set("flowdate", flowDate(plan));
        detail.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
        return detail;
    }

    /**
     * Appends the rows of a task tree (source rows with pid, 0 for a task set) to the detail's
     * taskentry, each set followed by its tasks, filled by fill(source row, new row), and saves the
     * detail. It is saved after each set row, so that the set row has the id its tasks' pid takes.
     */
    static void addTree(DynamicObject detail, DynamicObjectCollection source, BiConsumer<DynamicObject, DynamicObject> fill) {
        DynamicObjectCollection rows = detail.getDynamicObjectCollection("taskentry");
        for (DynamicObject set : source) {
            if (set.getLong("pid") == 0) {
                addRow(rows, 0L, set, fill);
                SaveServiceHelper.save(new DynamicObject[]{detail});
                long pid = rows.get(rows.size() - 1).getLong("id");
                for (DynamicObject task : source) {
                    if (task.getLong("pid") == set.getLong("id")) {
                        addRow(rows, pid, task, fill);
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{detail});
    }

    private static void addRow(DynamicObjectCollection rows, long pid, DynamicObject source,
            BiConsumer<DynamicObject, DynamicObject> fill) {
        DynamicObject row = rows.addNew();
        row.set("pid", pid);
        row.set("seq", rows.size());
        fill.accept(source, row);
    }

    /**
     * Business org and type of a row of the task, as setEorg and setType: the org's relation of
     * type "10" gives the business org, else the org itself; the type is the business system's.
     */
    static void setEorgAndType(DynamicObject row, DynamicObject task, long orgId) {
        DynamicObject relation = QueryServiceHelper.queryOne("bos_org_orgrelation", "fromorg,toorg,id",
                new QFilter[]{new QFilter("fromorg", "=", orgId), new QFilter("typerelation.totype", "=", "10")});
        row.set("ebizorg", relation != null ? relation.getLong("toorg") : orgId);
        DynamicObject bizsystem = task.getDynamicObject("bizsystem");
        if (bizsystem != null) {
            DynamicObject system = BusinessDataServiceHelper.loadSingleFromCache(bizsystem.getPkValue(), "fcc_bizsystem");
            if (system != null) {
                row.set("type", system.get("type"));
            }
        }
    }

    /** The executor as setExcutor: the first member of the org's member settings for the task's business system, else none. */
    static void setExecutor(DynamicObject row, DynamicObject task, long orgId) {
        QFilter filter = new QFilter("org.id", "=", orgId);
        filter.and("fcc_checkout_members.businesssystem.id", "=", task.getLong("bizsystem.id"));
        DynamicObject member = QueryServiceHelper.queryOne("fcc_checkout_user", "fcc_checkout_members.member.id",
                new QFilter[]{filter});
        row.set("executor", member == null ? null : member.getLong("fcc_checkout_members.member.id"));
    }

    /**
     * Start and end of a task row as setPlanDate (a set row gets none): for a month-end plan the
     * dates getPlanDate gives from the plan's month, else the times as day times.
     */
    static void setPlanDate(DynamicObject row, DynamicObject plan, int startday, int endday, int starttime, int endtime) {
        if (row.getLong("pid") == 0) {
            return;
        }
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
            row.set("starttime", getPlanDate(startday, starttime, plan.getDate("month")));
            row.set("endtime", getPlanDate(endday, endtime, plan.getDate("month")));
        } else {
            row.set("startdaytime", starttime);
            row.set("enddaytime", endtime);
        }
    }

    /** The month after month, plus day - 1 days, plus time seconds unless time is negative. */
    private static Date getPlanDate(int day, int time, Date month) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(month);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DAY_OF_MONTH, day - 1);
        return new Date(calendar.getTimeInMillis() + (time >= 0 ? time * 1000L : 0L));
    }
}
