/*
 * Edits the pre-task rows of one task row in a checkout flow and keeps them free of dependency
 * loops. The opener passes flowId, taskId, method and a taskentry list of candidate task maps in
 * custom params. New data gets the flow and task row ids, and on bind each saved row's display
 * fields are refilled from the candidate with the same othertaskid. Clicking new drops candidates
 * already in the entry and any that would close a loop among the flow's saved pre-tasks, then
 * opens a modal picker whose returned ids become new rows. A successful save returns the rows'
 * task names, comma-joined, to the parent and closes the form.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

import org.apache.commons.lang3.StringUtils;

/**
 *工作底稿 前序任务插件
 */
public class CheckoutFlowPreTaskFormPlugin extends AbstractFormPlugin {

    private static final String FLOW_ID = "flowid";
    private static final String TASK_ROW_ID = "taskrowid";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TASK_NUMBER = "tasknumber";

    /**
     * These are the entry field keys copied from each candidate task map into rows; the candidate
     * maps use the same key names.
     */
    private static final String TYPE = "type";
    private static final String BIZBOOKTYPE = "bizbooktype";
    private static final String EBIZORG = "ebizorg";
    private static final String START_DATE = "starttime";
    private static final String END_DATE = "endtime";
    private static final String START_DAYTIME = "startdaytime";
    private static final String END_DAYTIME = "enddaytime";
    private static final String OTHERTASKID = "othertaskid";

    /**
     * 任务选择表单
     */
    private static final String FCC_CHECKOUT_SELECTTASKS ="fcc_checkout_selecttasks";
    /**
     * 前序任务表单
     */
    private static final String FCC_CHECKOUT_PRETASKS ="fcc_checkout_pretasks";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();

        // With no custom params there is nothing to seed, so the flow and task row ids stay unset.
        if (params == null || params.size() == 0) {
            return;
        }
        Object flowId = params.get("flowId");
        Object taskId = params.get("taskId");

        if (flowId != null && taskId != null) {
            // 首次进入前序任务列表，需要设置其所在底稿与任务行id
            model.setValue(FLOW_ID, flowId);
            model.setValue(TASK_ROW_ID, taskId);
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = showParameter.getCustomParams();
        if (params == null || params.size() == 0) {
            return;
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // A new form has no entry rows, so there is nothing to refill and the candidate list is
        // not read.
        if (entryEntity.size() == 0) {
            return;
        }
        List<Map<String, Object>> taskentry = (List<Map<String, Object>>) params.get("taskentry");

        if (taskentry == null || taskentry.size() == 0) {
            return;
        }

        // Each saved row is matched to the candidate maps by othertaskid, and a row with no match
        // keeps its stored values. Entry seq is 1-based, so seq-1 is the row index that setValue
        // takes.
        for (DynamicObject dynamicObject : entryEntity) {
            for (Map<String, Object> map : taskentry) {
                if (map.get(OTHERTASKID).equals(dynamicObject.getLong(OTHERTASKID))) {
                    getModel().setValue(TASK_NUMBER, map.get(TASK_NUMBER),dynamicObject.getInt("seq")-1);
                    getModel().setValue(EBIZORG, map.get(EBIZORG),dynamicObject.getInt("seq")-1);
                    getModel().setValue(TYPE, map.get(TYPE),dynamicObject.getInt("seq")-1);
                    getModel().setValue(START_DATE, map.get(START_DATE),dynamicObject.getInt("seq")-1);
                    getModel().setValue(END_DATE, map.get(END_DATE),dynamicObject.getInt("seq")-1);
                    getModel().setValue(START_DAYTIME, map.get(START_DAYTIME),dynamicObject.getInt("seq")-1);
                    getModel().setValue(END_DAYTIME, map.get(END_DAYTIME),dynamicObject.getInt("seq")-1);
                    // bizbooktype is written only when the candidate has a non-empty type.
                    if (map.get(TYPE) != null && StringUtils.isNotEmpty(map.get(TYPE).toString())) {
                        getModel().setValue(BIZBOOKTYPE, map.get(BIZBOOKTYPE), dynamicObject.getInt("seq") - 1);
                    }
                }
            }
        }

        // Writes the refilled row values into the model cache after all rows are processed.
        getModel().updateCache();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String method = (String) showParameter.getCustomParam("method");
        // Month-end plans keep the date pair and hide the daytime pair; any other method,
        // including none, keeps the daytime pair and hides the date pair.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            getView().setVisible(Boolean.FALSE, new String[]{START_DAYTIME, END_DAYTIME});
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{START_DATE, END_DATE});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item clicks on the advcontoolbarap toolbar so that beforeItemClick receives
        // tb_new.
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("tb_new".equals(itemKey)) {
            // The default new-row action is always cancelled; rows are added only through the
            // picker's close callback.
            evt.setCancel(true);
            // 打开选择界面
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> params = showParameter.getCustomParams();
            if (params == null || params.size() == 0) {
                return;
            }

            List<Map<String, Object>> taskentry = (List<Map<String, Object>>) params.get("taskentry");
            List<Map<String,Object>> filteredTaskEntry = null;
            // An empty candidate list leaves filteredTaskEntry null, and the picker still opens,
            // receiving null as its task list.
            if(taskentry.size()>0) {
                filteredTaskEntry = filterTaskEntry(taskentry);
            }
            openSelectTaskForm(filteredTaskEntry);
        }
    }

    private List<Map<String, Object>> filterTaskEntry(List<Map<String,Object>> taskentry) {
        // The task row and flow ids are the model fields set in afterCreateNewData.
        Long taskRowId = (Long) getModel().getValue(TASK_ROW_ID);
        Long flowId = (Long) getModel().getValue(FLOW_ID);
        List<Long> selectedIds = null;

        // 1、过滤选择过的任务
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntity.size() > 0) {
            selectedIds = entryEntity.stream()
                    .map(entry -> entry.getLong(OTHERTASKID))
                    .collect(Collectors.toList());

            List<Long> finalSelectedIds = selectedIds;
            // Removes already-chosen candidates from the passed list itself, not a copy. For
            // example, entry rows holding 5 and 7 reduce candidates 5, 7 and 9 to just 9.
            taskentry.removeIf(task -> finalSelectedIds.contains(task.get(OTHERTASKID)));
        }

        // Returns null rather than an empty list when every candidate is already chosen.
        if (taskentry.size() == 0) {
            return null;
        }

        // 2、获取所有的前序任务集合
        Map<Long, List<Long>> serviceMap = getServiceMap(flowId);
        // 3、逐个试加候选任务为前序任务，成环则移除该候选任务
        if (serviceMap.size() > 0) {
            // No loop test runs when the flow has no saved pre-tasks, so every remaining candidate
            // is offered. Without saved pre-tasks for this row, a fresh list is used. With saved
            // ones, the current entry rows replace the saved list when any exist; with an empty
            // entry, the saved list stays in use.
            List<Long> preTaskIds = serviceMap.get(taskRowId);
            if (preTaskIds == null) {
                preTaskIds = new ArrayList<>(taskentry.size());
                serviceMap.put(taskRowId,preTaskIds);
            } else {
                if (selectedIds != null && selectedIds.size() > 0) {
                    preTaskIds = selectedIds;
                    serviceMap.put(taskRowId, selectedIds);
                }
            }
            Iterator<Map<String, Object>> iterator = taskentry.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> task = iterator.next();
                long id = (long) task.get(OTHERTASKID);
                // Each candidate is added, tested and taken out again, so every test sees the base
                // list plus one candidate. Example: with saved 7→[5], trying candidate 7 for row 5
                // gives 5→[7], a loop back to 5, so 7 is dropped if hasCycle reports it.
                preTaskIds.add(id);
                serviceMap.put(taskRowId, preTaskIds);

                if (HasCycleUtils.hasCycle(taskRowId, serviceMap)) {
                    iterator.remove();
                }
                // id is a primitive long, so remove boxes it and removes that value rather than
                // the element at an index.
                preTaskIds.remove(id);
                serviceMap.put(taskRowId, preTaskIds);
            }
        }

        return taskentry;
    }


    /**
     * 获取底稿下各任务行的前序任务id集合
     */
    private Map<Long, List<Long>> getServiceMap(Long flowId) {
        Map<Long, List<Long>> serviceMap = new HashMap<>();

        QFilter qFilter = new QFilter(FLOW_ID,"=",flowId);
        // Rows are grouped by taskrowid, and each row's entryentity.othertaskid is collected into
        // that task row's pre-task list.
        DynamicObjectCollection allPreTasks = QueryServiceHelper.query(FCC_CHECKOUT_PRETASKS, "flowid,taskrowid,entryentity.othertaskid", new QFilter[]{qFilter});

        if (allPreTasks.size() > 0) {
            Map<Long, List<DynamicObject>> allPreTasksMapping = allPreTasks.stream()
                    .collect(Collectors.groupingBy(preTask -> preTask.getLong(TASK_ROW_ID)));
            for (Map.Entry<Long, List<DynamicObject>> entry : allPreTasksMapping.entrySet()) {
                Long taskId = entry.getKey();
                List<DynamicObject> preTasks = entry.getValue();
                if (preTasks.size() > 0) {
                    List<Long> ids = new ArrayList<>(preTasks.size());
                    for (DynamicObject preTask : preTasks) {
                        long othertaskid = preTask.getLong("entryentity.othertaskid");
                        // Zero ids are skipped, so a task row whose rows all carry 0 maps to an
                        // empty list instead of being left out.
                        if (othertaskid != 0) {
                            ids.add(othertaskid);
                        }
                    }
                    serviceMap.put(taskId,ids);
                }
            }
        }

        return serviceMap;
    }

    private void openSelectTaskForm(List<Map<String,Object>> taskentry) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // 打开选择界面
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FCC_CHECKOUT_SELECTTASKS);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback's action id is the picker's form id, which closedCallBack checks before
        // reading the returned ids.
        showParameter.setCloseCallBack(new CloseCallBack(this, FCC_CHECKOUT_SELECTTASKS));
        showParameter.setCustomParam("taskentry", taskentry);
        // The method param is passed on to the picker unchanged.
        showParameter.setCustomParam("method",parameter.getCustomParam("method"));
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();

        // A picker closed without returning data adds no rows.
        if (FCC_CHECKOUT_SELECTTASKS.equals(actionId) && returnData != null) {
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> params = showParameter.getCustomParams();

                List<Long> selectedPreTaskIds = (List<Long>) returnData;
                List<Map<String, Object>> taskentry = (List<Map<String, Object>>) params.get("taskentry");
                String method =(String)params.get("method");

                // Picked ids are looked up in the taskentry param; its othertaskid values must be
                // unique, because Collectors.toMap throws on a duplicate key.
                Map<Long, Map<String, Object>> taskEntryMap = taskentry.stream()
                        .collect(Collectors.toMap(map -> (Long)map.get(OTHERTASKID), map -> map));

                for (Long selectedPreTaskId : selectedPreTaskIds) {
                    Map<String, Object> map = taskEntryMap.get(selectedPreTaskId);
                    // Adds one new entry row per picked id, in the order the picker returned them.
                    int newEntryRow = getModel().createNewEntryRow(ENTRY_ENTITY);
                    getModel().setValue(TASK_NUMBER,map.get(TASK_NUMBER),newEntryRow);
                    getModel().setValue(EBIZORG,map.get(EBIZORG),newEntryRow);
                    // type and bizbooktype are set only when type is non-empty.
                    if (map.get(TYPE) != null && StringUtils.isNotEmpty(map.get(TYPE).toString())) {
                        getModel().setValue(TYPE,map.get(TYPE),newEntryRow);
                        getModel().setValue(BIZBOOKTYPE,map.get(BIZBOOKTYPE),newEntryRow);
                    }

                    // Only the date pair that afterBindData leaves visible for this method is
                    // filled.
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                        getModel().setValue(START_DATE,map.get(START_DATE),newEntryRow);
                        getModel().setValue(END_DATE,map.get(END_DATE),newEntryRow);
                    } else {
                        getModel().setValue(START_DAYTIME,map.get(START_DAYTIME),newEntryRow);
                        getModel().setValue(END_DAYTIME,map.get(END_DAYTIME),newEntryRow);
                    }
                    // othertaskid is the value that filterTaskEntry and beforeBindData later match
                    // rows on.
                    getModel().setValue(OTHERTASKID,map.get(OTHERTASKID),newEntryRow);
                }
                getModel().updateCache();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        // Data is handed back only after a successful save; a failed save keeps the form open.
        if ("save".equals(operateKey) && operationResult.isSuccess()) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            String returnData = "";
            if (entryEntity != null && entryEntity.size() > 0) {
                List<String> names = entryEntity.stream()
                        .map(task -> task.getDynamicObject(TASK_NUMBER).getString("name"))
                        .collect(Collectors.toList());
                returnData = org.apache.commons.lang3.StringUtils.join(names, ",");
            }
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }
}
