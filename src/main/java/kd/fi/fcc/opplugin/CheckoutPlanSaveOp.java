package kd.fi.fcc.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * 结账计划保存-操作插件（save）：复制的计划带上来源计划的结账流程明细。
 */
public class CheckoutPlanSaveOp extends AbstractOperationServicePlugIn {

    /** The fields a copied row takes from its source: those of the flow detail form's row copy, and pretasks. */
    private static final String[] COPIED = {"tasknumber", "eorg", "ebizorg", "bizbooktype", "type", "executor",
        "starttime", "endtime", "startdaytime", "enddaytime", "pretasks"};
    /** The answer Yes (MessageBoxResult.Yes) to 是否按人员管理更新结账任务执行人？ */
    private static final String YES = "2";

    /**
     * Only the save of a copy carries sourcePk and afterCopyConfirm (CheckoutPlanFormPlugin). The
     * source plan's flow details of its latest flow date are copied to the saved plan, unconfirmed,
     * on its flow date; each task row gets its start and end again from its task for the new plan,
     * and with Yes its executor again from the member settings.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        OperateOption option = getOption();
        String sourcePk = option.getVariableValue("sourcePk");
        if (sourcePk == null) {
            return;
        }
        boolean newExecutor = YES.equals(option.getVariableValue("afterCopyConfirm"));
        long sourceId = Long.parseLong(sourcePk);
        DynamicObject plan = e.getDataEntities()[0];
        for (DynamicObject source : BusinessDataServiceHelper.load(FlowDetailRows.FLOW_DETAIL, "id", new QFilter[]{
            new QFilter("plan", "=", sourceId), new QFilter("flowdate", "=", FccUtil.getLatestFlowDate(sourceId))})) {
            long orgId = source.getLong("org.id");
            FlowDetailRows.addTree(FlowDetailRows.newDetail(plan, orgId), source.getDynamicObjectCollection("taskentry"),
                    (from, row) -> {
                for (String field : COPIED) {
                    row.set(field, from.get(field));
                }
                DynamicObject task = from.getDynamicObject("tasknumber");
                FlowDetailRows.setPlanDate(row, plan, task.getInt("startdate"), task.getInt("enddate"),
                        task.getInt("starttime"), task.getInt("endtime"));
                if (newExecutor) {
                    FlowDetailRows.setExecutor(row, task, orgId);
                }
            });
        }
    }
}
