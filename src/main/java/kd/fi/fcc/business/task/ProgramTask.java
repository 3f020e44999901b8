/*
 * Runs a background job over the task rows passed in params. For each row it calls the checkout
 * task's integration services in dependency order and saves one execution log with one line per
 * service. It then writes the row's status and actual times back through CheckOutTaskHelper. apply
 * drives the loop and collects results, run executes and logs one row, newLog builds the log
 * header and services orders the task's services. The result is returned as JSON, including when
 * no rows were given.
 */
package kd.fi.fcc.business.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.view.model.ProgramReturnResultData;

/**
 * 程序任务后台作业：对每个任务行（params 的 dynamicObjects）按前置服务在前的顺序执行结账任务的集成服务，
 * 首个失败后的服务不再执行；记录执行日志（fcc_execute_task_log，每个服务一行），回写任务行状态与实际起止时间，
 * 返回 ProgramReturnResultData 的 JSON（成功行、失败行及各行的 startTime、endTime）。
 */
public class ProgramTask implements Function<Map<String, Object>, String> {

    /**
     * Resource project for every localized message loaded through ResManager here.
     */
    private static final String PROJECT = "fi-fcc-business";

    /**
     * Returns the JSON of a ProgramReturnResultData; with a null or empty row list only
     * errorMessage is set and nothing runs or is written.
     */
    @Override
    @SuppressWarnings("unchecked")
    public String apply(Map<String, Object> params) {
        ProgramReturnResultData result = new ProgramReturnResultData();
        // Each row is a map read by key: rowNum, entryId, taskId, truestarttime here, and the
        // fields newLog copies into the log.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) params.get("dynamicObjects");
        if (rows == null || rows.isEmpty()) {
            result.setErrorMessage(ResManager.loadKDString("没有可执行的程序任务。", "ProgramTask_0", PROJECT));
            return SerializationUtils.toJsonString(result);
        }
        for (Map<String, Object> row : rows) {
            // start and end wrap all of the row's services and the log save.
            Date start = new Date();
            boolean success = run(row);
            Date end = new Date();
            Integer rowNum = (Integer) row.get("rowNum");
            (success ? result.getSuccessRows() : result.getFailedRows()).add(rowNum);
            // A failed row's entry holds only startTime; two rows with the same rowNum share one
            // dateMap entry, the later replacing the earlier.
            Map<String, Object> dates = new HashMap<>(2);
            dates.put("startTime", start);
            if (success) {
                dates.put("endTime", end);
            }
            result.getDateMap().put(rowNum, dates);
            // A rerun keeps the first start; only a done row gets an end time.
            String status = (success ? TaskStatusEnum.DONE : TaskStatusEnum.FAILED).getType();
            // writeTaskFlowStatus skips a null date, so a failed row keeps whatever end time an
            // earlier run stored.
            CheckOutTaskHelper.writeTaskFlowStatus((Long) row.get("entryId"), status,
                row.get("truestarttime") == null ? start : null, success ? end : null);
        }
        return SerializationUtils.toJsonString(result);
    }

    /** Runs the row's services in order and saves the execution log; whether all succeeded. */
    private boolean run(Map<String, Object> row) {
        // The log header comes from newLog; each service adds one line to entryentity.
        DynamicObject log = newLog(row);
        DynamicObjectCollection entries = log.getDynamicObjectCollection("entryentity");
        // message is also the failure flag: null while every service so far succeeded, then the
        // first failure's text.
        String message = null;
        for (DynamicObject service : services((Long) row.get("taskId"))) {
            DynamicObject entry = entries.addNew();
            entry.set("service", service.getPkValue());
            // After a failure the remaining services are still listed, marked not started, with no
            // dates or message.
            if (message != null) {
                entry.set("servicestatus", TaskStatusEnum.NOT_START.getType());
                continue;
            }
            // Dates are kept as strings formatted by now().
            entry.set("servicestartdate", now());
            // Only a KDBizException marks the service failed; any other exception leaves run and
            // apply, so this log is not saved and the row's status is not written.
            try {
                entry.set("servicemessage", DispatchServiceHelper.invokeService(
                    service.getString("serviceinterface"), service.getString("servicemethod"), row));
                entry.set("servicestatus", TaskStatusEnum.DONE.getType());
            } catch (KDBizException e) {
                message = e.getMessage();
                entry.set("servicemessage", message);
                entry.set("servicestatus", TaskStatusEnum.FAILED.getType());
            }
            entry.set("serviceenddate", now());
        }
        // A task with no configured services counts as failed.
        if (entries.isEmpty()) {
            message = ResManager.loadKDString("结账任务未配置集成服务。", "ProgramTask_1", PROJECT);
        }
        log.set("taskstatus", (message == null ? TaskStatusEnum.DONE : TaskStatusEnum.FAILED).getType());
        log.set("taskmessage", message == null ? ResManager.loadKDString("执行成功。", "ProgramTask_2", PROJECT) : message);
        // Saved once, after all services have run or been skipped.
        SaveServiceHelper.save(new DynamicObject[] {log});
        return message == null;
    }

    private static DynamicObject newLog(Map<String, Object> row) {
        DynamicObject flow = QueryServiceHelper.queryOne("fcc_checkout_flow_detail", "plan.id",
            new QFilter[] {new QFilter("id", "=", row.get("checkoutflowid"))});
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fcc_execute_task_log");
        log.set("checkoutplan", flow.getLong("plan.id"));
        log.set("checkflowdetail", row.get("entryId"));
        log.set("checkouttask", row.get("taskId"));
        log.set("eorg", row.get("eorgid"));
        log.set("ebizorg", row.get("ebizorgid"));
        log.set("type", row.get("type"));
        // bizbooktype arrives as a String and is stored as a Long, e.g. "123" gives 123L; null
        // stays null.
        log.set("bizbooktype", row.get("bizbooktype") == null ? null : Long.valueOf((String) row.get("bizbooktype")));
        log.set("startdate", row.get("startdate"));
        log.set("enddate", row.get("enddate"));
        return log;
    }

    /** The task's services (fcc_checkout_integration), each after the task's services it lists as preservice. */
    private static List<DynamicObject> services(Long taskId) {
        // Ordering example: entries A (preservice B) and B (none). Pass one skips A because B is
        // in ids and not done, and picks B. Pass two picks A, giving B, A.
        List<DynamicObject> rows = new ArrayList<>(BusinessDataServiceHelper.loadSingle(taskId, "fcc_checkout_task")
            .getDynamicObjectCollection("entryentity"));
        // ids holds the service ids of this task's entries; a preservice not among them never
        // blocks an entry.
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.get("service_id")));
        List<Object> done = new ArrayList<>();
        List<DynamicObject> ordered = new ArrayList<>();
        while (!rows.isEmpty()) {
            // The first row whose task preservices have all run; with a cycle, the first row left.
            DynamicObject next = rows.stream().filter(r -> r.getDynamicObjectCollection("preservice").stream()
                .map(p -> p.get("fbasedataid_id")).allMatch(p -> done.contains(p) || !ids.contains(p)))
                .findFirst().orElse(rows.get(0));
            // One entry leaves per pass, so the loop runs once per entry even with a cycle.
            rows.remove(next);
            done.add(next.get("service_id"));
            ordered.add(next.getDynamicObject("service"));
        }
        return ordered;
    }

    /**
     * A new formatter per call, using the JVM's default time zone.
     */
    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
