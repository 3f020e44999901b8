/*
 * Fills this form with the newest execution task log for one checkout flow detail, chosen by the
 * "pId" and "entryId" custom parameters passed when the form is opened. Before data binding, it
 * finds the checkout plan linked to the flow detail and loads the matching "fcc_execute_task_log"
 * record, reading only the properties listed by getFields. It copies the log's header values into
 * the model, then creates one entry row for each log entry and fills it. getFields lists the
 * properties that setMainFields and setCheckFields read.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;

public class CheckOutProgramLogFormPlugin extends AbstractFormPlugin {

    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both parameters must be present; if either is missing, nothing is loaded and the form
        // binds with empty fields.
        if (customParams.containsKey("pId") && customParams.containsKey("entryId")) {
            // The casts assume both values were stored as Long, and any other numeric type throws
            // ClassCastException here.
            Long pId = (Long) customParams.get("pId");
            Long entryId = (Long) customParams.get("entryId");
            //根据结账流程明细查询关联的结账方案id
            DynamicObject plan = QueryServiceHelper.queryOne("fcc_checkout_flow_detail", "plan.id", new QFilter[]{ new QFilter("id", "=", pId) });
            // The value is read under the same "plan.id" key that the query selected.
            long planId = plan.getLong("plan.id");
            QFilter qFilter = new QFilter("checkoutplan.id", "=", planId).and(new QFilter("checkflowdetail", "=",  entryId));
            // The log must match both the plan and the flow detail entry, and sorting by id
            // descending with a limit of 1 keeps only the highest id: logs with ids 5 and 9 yield
            // only log 9.
            DynamicObject[] programLogs = BusinessDataServiceHelper.load("fcc_execute_task_log", String.join(",", getFields()), new QFilter[]{qFilter},"id desc",1);
            if (programLogs.length>0){
                DynamicObject programLog = programLogs[0];
                if (null != programLog) {
                    setMainFields(programLog);
                    DynamicObjectCollection logEntrys = programLog.getDynamicObjectCollection(ENTRY);
                    // The counter stays in step with the row just created only if the entry grid
                    // starts empty, so that entry n is written to row n.
                    int row = 0;
                    for (DynamicObject logEntry : logEntrys) {
                        this.getModel().createNewEntryRow(ENTRY);
                        setCheckFields(row, logEntry);
                        row++;
                    }
                }
            }
        }
    }

    /**
     * Reference properties are passed to the model as ids. bizbooktype may be absent and is then
     * set to null, while the other references are read without a null check.
     */
    private void setMainFields(DynamicObject programLog) {
        getModel().setValue("checkoutplan", programLog.getDynamicObject("checkoutplan").getLong("id"));
        getModel().setValue("eorg", programLog.getDynamicObject("eorg").getLong("id"));
        getModel().setValue("checkflowdetail", programLog.getLong("checkflowdetail"));
        getModel().setValue("checkouttask", programLog.getDynamicObject("checkouttask").getLong("id"));
        getModel().setValue("ebizorg", programLog.getDynamicObject("ebizorg").getLong("id"));
        getModel().setValue("type", programLog.getString("type"));
        getModel().setValue("bizbooktype", programLog.getDynamicObject("bizbooktype") != null ? programLog.getDynamicObject("bizbooktype").getLong("id") : null);
        getModel().setValue("startdate",programLog.getString("startdate"));
        getModel().setValue("enddate", programLog.getString("enddate"));
        getModel().setValue("taskmessage", programLog.getString("taskmessage"));
        getModel().setValue("taskstatus", programLog.getString("taskstatus"));
    }

    /**
     * The stored status code is shown as the name from TaskStatusEnum. If no enum value matches
     * the code, the status cell is left unset while the other columns are still filled.
     */
    private void setCheckFields(int row, DynamicObject logEntry) {
        String servicestatus = logEntry.getString("servicestatus");
        TaskStatusEnum callType = TaskStatusEnum.getCallType(servicestatus);
        if (callType != null) {
            String servicestatusname = TaskStatusEnum.getCallType(servicestatus).getName();
            getModel().setValue("servicestatus", servicestatusname, row);
        }
        getModel().setValue("servicemessage", logEntry.getString("servicemessage"), row);
        getModel().setValue("servicemessage_tag", logEntry.getString("servicemessage_tag"), row);
        getModel().setValue("service", logEntry.getDynamicObject("service").getLong("id"), row);
        getModel().setValue("asynchronousstatus", logEntry.getString("asynchronousstatus"), row);
        getModel().setValue("servicestartdate", logEntry.getString("servicestartdate"), row);
        getModel().setValue("serviceenddate", logEntry.getString("serviceenddate"), row);
        getModel().setValue("traceid", logEntry.getString("traceid"), row);
    }

    /**
     * Header properties come first, then the entry entity and its child properties, which use the
     * "entryentity." prefix. The capacity of 18 is only a starting size, and the list grows to
     * hold all 20 names.
     */
    private List<String> getFields() {
        List<String> fields = new ArrayList<>(18);
        fields.add("checkoutplan");
        fields.add("eorg");
        fields.add("checkflowdetail");
        fields.add("checkouttask");
        fields.add("ebizorg");
        fields.add("type");
        fields.add("bizbooktype");
        fields.add("taskstatus");
        fields.add("startdate");
        fields.add("enddate");
        fields.add("taskmessage");
        fields.add("entryentity");
        fields.add("entryentity.servicestatus");
        fields.add("entryentity.servicemessage");
        fields.add("entryentity.servicemessage_tag");
        fields.add("entryentity.service");
        fields.add("entryentity.asynchronousstatus");
        fields.add("entryentity.servicestartdate");
        fields.add("entryentity.serviceenddate");
        fields.add("entryentity.traceid");
        return fields;
    }

}
