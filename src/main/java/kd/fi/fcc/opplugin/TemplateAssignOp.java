package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 模板分配-操作插件（assign）：把结账模板的任务集及其任务分配到计划下所选组织的结账流程明细。
 */
public class TemplateAssignOp extends AbstractOperationServicePlugIn {

    /**
     * Reads the option variables template (id), org (JSON array of ids) and plan (id) that
     * TemplateAssignFormPlugin sets. Each org's flow detail of the plan on the plan's flow date
     * (a new unconfirmed one if there is none) gets the template's rows as a tree: task, pretasks,
     * the org, and business org, type, executor and start/end as the flow detail form fills a
     * picked task, with the template row's day and time columns in place of the task's.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        OperateOption option = getOption();
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(option.getVariableValue("plan"), "fcc_checkout_plan");
        DynamicObject template = BusinessDataServiceHelper.loadSingle(option.getVariableValue("template"), "fcc_checkout_template");
        List<?> orgIds = SerializationUtils.fromJsonString(option.getVariableValue("org"), List.class);
        for (Object org : orgIds) {
            long orgId = Long.parseLong(org.toString());
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(FlowDetailRows.FLOW_DETAIL, "id", new QFilter[]{
                new QFilter("plan", "=", plan.getPkValue()), new QFilter("org", "=", orgId),
                new QFilter("flowdate", "=", FlowDetailRows.flowDate(plan))});
            FlowDetailRows.addTree(detail != null ? detail : FlowDetailRows.newDetail(plan, orgId),
                    template.getDynamicObjectCollection("taskentry"), (source, row) -> {
                DynamicObject task = source.getDynamicObject("task");
                row.set("tasknumber", task);
                row.set("pretasks", source.getDynamicObjectCollection("pretasks"));
                row.set("eorg", orgId);
                FlowDetailRows.setEorgAndType(row, task, orgId);
                FlowDetailRows.setExecutor(row, task, orgId);
                FlowDetailRows.setPlanDate(row, plan, source.getInt("startdate"), source.getInt("enddate"),
                        source.getInt("starttime"), source.getInt("endtime"));
            });
        }
    }
}
