/*
 * Handles toolbar operations on the tree entry grid that mark selected task rows as in progress or
 * done, or reset them to not started. afterDoOperation first checks the checkout plan through
 * checkPlanStatus and requires a row selection. It then dispatches to changeTaskStatus or
 * reverseTaskStatus and refreshes the grid, status totals and org tree colours. Both status
 * methods read three JSON maps from the page cache: task id to row, task set to child ids, and
 * task to predecessor ids. After updating the rows that succeeded, they call refreshTaskSetStatus
 * and then refreshPreTaskStatus, so that parent task sets and the predecessor status of dependent
 * tasks follow the change.
 */
package kd.fi.fcc.formplugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

public class PersonWorkbenchFormPlugin extends AbstractFormPlugin {

    /**
     * Operation keys compared against getOperateKey; EXECUTE only triggers the plan check and
     * selection check and changes no row.
     */
    private static final String EXECUTE = "execute";
    private static final String DOING = "doing";
    private static final String DONE = "done";
    private static final String REFRESH = "statusrefresh";
    private static final String TASK_ENTRY = "treeentryentity";

    /**
     * Reads the task type through the tasknumber reference of an entry row; the loop that collects
     * selectTaskIds instead reads the plain "tasktype" field from the model.
     */
    private static final String TASKTYPE = "tasknumber.tasktype";
    private static final String TASKSTATUS = "taskstatus";
    private static final String PRETASKS = "pretasks";
    private static final String PRETASKSTATUS = "pretaskstatus";

    private static String TRUESTARTTIME = "truestarttime";
    private static String TRUEENDTIME = "trueendtime";

    /**
     * Values of the task type field: TASKSET rows are task sets, which cannot be reset, and
     * PERSONTYPE rows are manual tasks, the only type whose status can be marked.
     */
    private static final String TASKSET = "1";
    private static final String PERSONTYPE ="3";


    /**
     *  手工任务：进行中  已完成 状态重置
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();

        // The plan check only guards these four keys; every other operation key goes straight to
        // the selection check below.
        if(DOING.equals(key) || DONE.equals(key) || REFRESH.equals(key) || EXECUTE.equals(key)){
            if(!checkPlanStatus()){
                return;
            }
        }

        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        int[] selectRows = entryGrid.getSelectRows();
        // The selection check runs for every operation key, so any operation with no selected row
        // shows this tip and stops.
        if(null == selectRows || selectRows.length == 0){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择要执行的任务。","PersonWorkbenchFormPlugin_3","fi-fcc-formplugin")));
            return;
        }

        // Set only by the three status operations, so the refresh below is skipped for EXECUTE and
        // for any other key.
        Boolean isExcute = false;
        if(DOING.equals(key)){
            changeTaskStatus(selectRows,TaskStatusEnum.DOING.getType());
            isExcute = true;
        }else if(DONE.equals(key)){
            changeTaskStatus(selectRows,TaskStatusEnum.DONE.getType());
            isExcute = true;
        }else if(REFRESH.equals(key)){
            reverseTaskStatus(selectRows);
            isExcute = true;
        }

        if(isExcute){
            // Redraws the grid, then recomputes the colour totals, then recolours the org tree
            // using the focused node and leaf org ids kept in the page cache.
            this.getView().updateView(TASK_ENTRY);
            // 刷新树颜色合计
            WorkBenchFormUtils.showStatusTotal(this.getModel(),this.getView());
            // 刷新树组织颜色
            String focusNodeID = this.getPageCache().get("focusNodeId");
            String leafOrgIds = this.getPageCache().get("leafOrgIds");
            List<Long> leafOrgIdList = SerializationUtils.fromJsonString(leafOrgIds, List.class);
            WorkBenchTreeUtils.refreshOrgTree(this.getView(),leafOrgIdList,focusNodeID);
        }

    }

    /**
     * 功能描述:   任务状态标注
     * @return : void
     * @param selectRows
     * @param targetStatus
     */
    private void changeTaskStatus(int[] selectRows, String targetStatus) {
        // 缓存数据提取到map里面得
        String taskSetRowStr = this.getPageCache().get("taskSetRow");
        String parentToChildStr = this.getPageCache().get("parentToChild");
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");

        // All three cache entries must be present; if one is missing, no row is touched and
        // nothing is refreshed.
        if(StringUtils.isEmpty(taskSetRowStr) || StringUtils.isEmpty(parentToChildStr) || StringUtils.isEmpty(taskToPretasksStr)){
            getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。","PersonWorkbenchFormPlugin_10","fi-fcc-formplugin")));
            return;
        }

        // 任务id：行号
        Map<String,Integer> taskSetRowMap = SerializationUtils.fromJsonString(this.getPageCache().get("taskSetRow"), Map.class);

        // 任务集合及下级任务的关系：任务集合id：下级id集合
        Map<String,List<Long>> parentToChildMap = SerializationUtils.fromJsonString(this.getPageCache().get("parentToChild"), Map.class);

        // 任务id及前置任务关系：任务id：前置任务id集合
        Map<String,List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);

        // 成功的行记录行号
        Set<Integer> successRows = new HashSet<>(selectRows.length);

        DynamicObjectCollection entity = this.getModel().getEntryEntity(TASK_ENTRY);

        // 单选时校验任务类型及状态
        if (selectRows.length == 1) {
            DynamicObject dynamicObject = entity.get(selectRows[0]);
            String taskType = dynamicObject.getString(TASKTYPE);
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            String pretaskStatus = dynamicObject.getString(PRETASKSTATUS);
            String taskName = dynamicObject.getString("tasknumber.name");
            if(! PERSONTYPE.equals(taskType)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("手工任务才能状态标注。","PersonWorkbenchFormPlugin_1","fi-fcc-formplugin")));
                return;
            }else if(StringUtils.isNotEmpty(pretaskStatus) && ! TaskStatusEnum.DONE.getType().equals(pretaskStatus)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("结账任务%s的前置任务未完成，不允许执行。","PersonWorkbenchFormPlugin_6","fi-fcc-formplugin"),taskName));
                return;
            }else if(targetStatus.equals(taskStatus)){
                return;
            }else if(TaskStatusEnum.DONE.getType().equals(taskStatus) && TaskStatusEnum.DOING.getType().equals(targetStatus)){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("已完成的手工任务，不允许标注“进行中”，需要先状态重置。","PersonWorkbenchFormPlugin_8","fi-fcc-formplugin"),taskName));
                return;
            }
        }

        int successCount = 0;
        StringBuilder appendPretaskNames = new StringBuilder();
        Boolean hasNotPersonTask = false;
        Boolean hasDoneToDoing = false;

        // 任务完成前置条件校验：勾选的手工任务id
        List<Long>  selectTaskIds = new ArrayList<>(selectRows.length);

        // Ids of the selected manual tasks, used below to tell whether the selection itself covers
        // every unfinished predecessor.
        for (int selectRow : selectRows) {
            if (PERSONTYPE.equals(this.getModel().getValue("tasktype", selectRow))) {
                selectTaskIds.add((Long) this.getModel().getValue("id", selectRow));
            }
        }

        List<Long>  allPreTaskIds = new ArrayList<>(selectRows.length);

        // Gathers the predecessor ids of every selected row, of any type; an id can appear more
        // than once when rows share a predecessor.
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            Long taskEntryId = dynamicObject.getLong("id");

            List<Long> preTaskIds = taskToPretasksMap.get(String.valueOf(taskEntryId));
            if(null != preTaskIds && !preTaskIds.isEmpty()) {
                allPreTaskIds.addAll(taskToPretasksMap.get(String.valueOf(taskEntryId)));
            }
        }
        // 未完成的前置任务Ids
        List<Long> notDonePreTaskIds = WorkBenchFormUtils.getNotDoneTaskIds(allPreTaskIds);

        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            String taskType = dynamicObject.getString(TASKTYPE);
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            String pretaskStatus = dynamicObject.getString(PRETASKSTATUS);
            String taskName = dynamicObject.getString("tasknumber.name");
            Date trueStartTime = dynamicObject.getDate(TRUESTARTTIME);

            // 所选任务包含全部未完成的前置任务时，标注完成不校验前置状态
            Boolean checkPretask =true;
            // When marking done, predecessor status is not checked if every unfinished predecessor
            // is itself among the selected manual tasks. Example: C depends on B, B is not done,
            // and both are selected; notDonePreTaskIds is [B], selectTaskIds contains B, so both
            // are marked done in one pass. An empty notDonePreTaskIds also satisfies containsAll.
            if(TaskStatusEnum.DONE.getType().equals(targetStatus) && selectTaskIds.containsAll(notDonePreTaskIds)){
                checkPretask = false;
            }
            // Branch order sets the precedence. An unfinished predecessor is reported first, even
            // for a non-manual row. Next comes done-to-doing, then a successful update, then a
            // non-manual row. A manual row already in the target status matches none of the
            // branches and is skipped without a message.
            if(checkPretask && StringUtils.isNotEmpty(pretaskStatus) && ! TaskStatusEnum.DONE.getType().equals(pretaskStatus)){
                appendPretaskNames.append(taskName).append("、");
            }else if(TaskStatusEnum.DONE.getType().equals(taskStatus) && TaskStatusEnum.DOING.getType().equals(targetStatus)){
                hasDoneToDoing = true;
            }else if(PERSONTYPE.equals(taskType) && !targetStatus.equals(taskStatus)){
                Long taskId = (Long) this.getModel().getValue("id",selectRow);
                // Only rows updated here go into successRows, which drive the task set and
                // predecessor refresh at the end.
                WorkBenchFormUtils.updateTaskDetail(taskId,targetStatus,trueStartTime,this.getView(),selectRow);
                successRows.add(selectRow);
                successCount += 1;
            }else if(!PERSONTYPE.equals(taskType)){
                hasNotPersonTask = true;
            }
        }

        // Names are joined with "、"; deleteCharAt drops the trailing separator before the name
        // list is put into the message.
        if(StringUtils.isNotEmpty(appendPretaskNames.toString())){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("结账任务%s的前置任务未完成，不允许执行。","PersonWorkbenchFormPlugin_6","fi-fcc-formplugin"),appendPretaskNames.deleteCharAt(appendPretaskNames.length() - 1)));
        }

        if(hasDoneToDoing){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("已完成的手工任务，不允许标注“进行中”，需要先状态重置。","PersonWorkbenchFormPlugin_8","fi-fcc-formplugin")));
        }

        if(hasNotPersonTask){
            // Reports how many manual tasks were still updated, next to the rejection of the
            // non-manual rows.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("手工任务才能状态标注，已成功标注%s个手工任务状态。","PersonWorkbenchFormPlugin_2","fi-fcc-formplugin"),successCount));
        }

        if(successCount >0 ){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("更新成功。","PersonWorkbenchFormPlugin_7","fi-fcc-formplugin")));
        }

        // 状态回溯/前置状态回溯（需要考虑一个任务属于多个前置）
        refreshTaskSetStatus(successRows,taskSetRowMap,parentToChildMap);
        // Only rows changed by this method feed the predecessor refresh. Task set rows recomputed
        // by refreshTaskSetStatus are not passed on to it.
        refreshPreTaskStatus(successRows,taskSetRowMap,taskToPretasksMap);
    }

    /**
     *  功能描述: 状态重置
     * @Param: [selectRows]
     * @return: void
     */
    private void reverseTaskStatus(int[] selectRows) {
        // 缓存数据提取
        String taskSetRowStr = this.getPageCache().get("taskSetRow");
        String parentToChildStr = this.getPageCache().get("parentToChild");
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");

        // Same cache requirement as changeTaskStatus: without all three maps, nothing is reset.
        if(StringUtils.isEmpty(taskSetRowStr) || StringUtils.isEmpty(parentToChildStr) || StringUtils.isEmpty(taskToPretasksStr)){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。","PersonWorkbenchFormPlugin_10","fi-fcc-formplugin")));
            return;
        }

        // 任务id：行号
        Map<String,Integer> taskSetRowMap = SerializationUtils.fromJsonString(this.getPageCache().get("taskSetRow"), Map.class);
        // 任务集合及下级任务的关系：任务集合id：下级id集合
        Map<String,List<Long>> parentToChildMap = SerializationUtils.fromJsonString(this.getPageCache().get("parentToChild"), Map.class);

        // 任务id及前置任务关系：任务id：前置任务id集合
        Map<String,List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);

        // 成功的行记录行号
        Set<Integer> successRows = new HashSet<>(selectRows.length);
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TASK_ENTRY);

        // 任务集合不允许状态重置
        if (selectRows.length == 1) {
            DynamicObject dynamicObject = entity.get(selectRows[0]);
            String taskType = dynamicObject.getString(TASKTYPE);
            if (TASKSET.equals(taskType)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("只有\"程序任务\"或\"手工任务\"才能执行状态重置。","PersonWorkbenchFormPlugin_17","fi-fcc-formplugin")));
                return;
            }
        }
        StringBuilder appendtaskNames = new StringBuilder();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            String taskType = dynamicObject.getString(TASKTYPE);
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            Date trueStartTime = dynamicObject.getDate(TRUESTARTTIME);

            if(!TASKSET.equals(taskType) && !TaskStatusEnum.NOT_START.getType().equals(taskStatus)){
                // A task cannot be reset while any task that has it as a predecessor is done; its
                // dependent's name is collected for the message and the row is left unchanged.
                String doneTaskName = getDoneDependentTaskName(selectRow,taskToPretasksMap,taskSetRowMap);
                // 以当前任务为前置的任务已完成则跳过
               if(StringUtils.isNotEmpty(doneTaskName)){
                   appendtaskNames.append(doneTaskName).append("、");
                   continue;
               }
                Long taskId = (Long) this.getModel().getValue("id",selectRow);
                // The stored status becomes not started, with the actual start time kept and null
                // passed for the end date. The two setValue calls mirror this in the grid row.
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, TaskStatusEnum.NOT_START.getType(),trueStartTime,null);
                this.getModel().setValue(TASKSTATUS, TaskStatusEnum.NOT_START.getType(),selectRow);
                this.getModel().setValue(TRUEENDTIME,null, selectRow);
                successRows.add(selectRow);

            }

        }

        if(! successRows.isEmpty()){
            this.getView().showSuccessNotification(String.format(ResManager.loadKDString("任务状态已重置。","PersonWorkbenchFormPlugin_5","fi-fcc-formplugin")));
        }

        if(StringUtils.isNotEmpty(appendtaskNames.toString())){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("结账任务%s已完成，不允许重置前置任务状态。","PersonWorkbenchFormPlugin_18","fi-fcc-formplugin"),appendtaskNames.deleteCharAt(appendtaskNames.length() - 1)));
        }
        // 状态回溯/前置状态回溯
        refreshTaskSetStatus(successRows,taskSetRowMap,parentToChildMap);
        refreshPreTaskStatus(successRows,taskSetRowMap,taskToPretasksMap);
    }

    /**
     * Scans every entry of the predecessor map for tasks that list the current row's id as a
     * predecessor. A dependent's status comes from its grid row when the row map has it; otherwise
     * it is queried by entry id. Returns the name of the first dependent found done, or an empty
     * string when there is none.
     */
    private String getDoneDependentTaskName(int currentRow, Map<String,List<Long>> taskToPretasksMap,Map<String,Integer> taskSetRowMap){
        Long currentTaskId = (Long) this.getModel().getValue("id",currentRow);

        for (Map.Entry<String, List<Long>> entry:taskToPretasksMap.entrySet()){

            List<Long> pretasks = entry.getValue();

            if(pretasks.contains(currentTaskId)){
                String taskId = entry.getKey();
                String taskStatus = "";
                if(null != taskSetRowMap.get(taskId)){
                    int taskRow = taskSetRowMap.get(taskId);
                    taskStatus = (String) this.getModel().getValue(TASKSTATUS,taskRow);
                }else {
                    String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid = ?";
                    try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql,
                            new Object[] {Long.valueOf(taskId)})) {
                        // The last returned row wins; with no row, the status stays empty and the
                        // dependent counts as not done.
                        for (Row data : status) {
                            taskStatus = data.get(0).toString();
                        }
                    }
                }

                if(TaskStatusEnum.DONE.getType().equals(taskStatus)){
                    return  WorkBenchFormUtils.getTaskName(Long.valueOf(taskId));
                }
            }

        }

        return "";
    }


    /**
     * 功能描述:  状态回溯
     * @return : void
     * @param successRows
     * @param taskSetRowMap 任务id：行号
     * @param parentToChildMap 任务集合及下级任务的关系：任务集合id：下级任务id集合
     */
    private void refreshTaskSetStatus(Set<Integer> successRows, Map<String,Integer> taskSetRowMap, Map<String,List<Long>> parentToChildMap) {
        // Nothing changed, so no task set needs recomputing.
        if(successRows.size() == 0 ) { return;}

        // Collects the parent ids of the changed rows into a set, so that each parent task set is
        // recomputed once even when several of its children changed.
        Set<Long> taskSetIds = new HashSet<>(successRows.size());
        for(int row:successRows){
            taskSetIds.add((Long) this.getModel().getValue("pid",row));
        }
        // 1. 所有的任务集合
        for(Long taskSetId: taskSetIds){
            // 2. 任务集合的所有下级任务集合
            List<Long> childIds = parentToChildMap.get(taskSetId.toString());
            // A parent with no child list in the cache is skipped. Children that have no row on
            // the grid are left out of the aggregate.
            if(null != childIds){
                List<String> childStatus = new ArrayList<>(childIds.size());
                for (Long childId : childIds) {
                    if (taskSetRowMap.containsKey(childId.toString())) {
                        childStatus.add((String) this.getModel().getValue(TASKSTATUS, taskSetRowMap.get(childId.toString())));
                    }
                }

                // Aggregates the children's grid statuses into one status. Only direct parents are
                // recomputed, and only when the parent has a row on the grid; the method does not
                // walk further up the tree.
                String status = WorkBenchFormUtils.getTaskSetStatus(childStatus);
                if(taskSetRowMap.containsKey(taskSetId.toString())){
                    // 改变任务集合状态
                    int taskSetRow = taskSetRowMap.get(taskSetId.toString());
                    Long taskId = (Long) this.getModel().getValue("id",taskSetRow);
                    Date trueStartTime = (Date) this.getModel().getValue(TRUESTARTTIME, taskSetRow);
                    WorkBenchFormUtils.updateTaskDetail(taskId,status,trueStartTime,this.getView(),taskSetRow);
                }
            }
        }

    }

    /**
     * For each changed row, finds every task that lists it as a predecessor. For each such
     * dependent that has a grid row, it fetches the statuses of all that dependent's predecessors
     * and aggregates them with getTaskSetStatus. The result is written to the dependent's
     * pretaskstatus cell, so one task that is a predecessor of several tasks updates each of them.
     * Example: D has predecessors [A, B]; after A changes, the statuses of A and B are fetched and
     * combined into D's predecessor status.
     */
    private void refreshPreTaskStatus(Set<Integer> successRows, Map<String,Integer> taskSetRowMap, Map<String,List<Long>> taskToPretasksMap){
        if(successRows.size() == 0 ) { return;}

        // 1. 所有成功的子任务
        for(int row: successRows){
            Long pretaskId =  (Long) this.getModel().getValue("id",row);

            // 2. 该子任务 属于那些前置
            for (Map.Entry<String, List<Long>> entry:taskToPretasksMap.entrySet()){

                // 3. 该前置任务 所对应的前置任务列表
                List<Long> pretasks = entry.getValue();

                // 4. 该子任务属于前置任务列表中
                if(pretasks.contains(pretaskId)){
                    // 以其为前置的任务id
                    String taskId = entry.getKey();
                    if(null != taskSetRowMap.get(taskId)){
                        int taskRow = taskSetRowMap.get(taskId);
                        // 1 获取pretasks状态集合
                        List<String> preTaskStatus =  WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                        // 2 计算聚合状态
                        String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                        // 3 修改该任务的前置任务状态
                        IFormView view = this.getView();
                        IDataModel model = view.getModel();
                        model.setValue(PRETASKSTATUS, parentPreTaskStatus ,taskRow);
                        view.updateView(PRETASKSTATUS,taskRow);
                    }
                }
            }
        }

    }


    /**  
     * 功能描述: 月结方案是否已发布 
     * @Param: [] 
     * @return: java.lang.Boolean 
     */  
    private Boolean checkPlanStatus() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(view);

        String checkMethod = (String)model.getValue("checkmethod");
        String message = null;
        if("month_check".equals(checkMethod)){
            Date month = (Date)model.getValue("month");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            message = sdf.format(month);
        }else {
            Date date = (Date)model.getValue("date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            message = sdf.format(date);
        }

        if(null == checkoutPlan){
            getView().showTipNotification(String.format(ResManager.loadKDString(" “%s”不存在“已发布”的结账计划，请刷新页面。","PersonWorkbenchFormPlugin_19","fi-fcc-formplugin"),message));
            return false;
        }
        String planStatus = checkoutPlan.getString("planstatus");

        if(!"B".equals(planStatus)){
            getView().showTipNotification(String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划，请刷新页面。","PersonWorkbenchFormPlugin_9","fi-fcc-formplugin"),message));
            return false;
        }
        return true;
    }

}
