/*
 * Drives execution of program tasks from a close-checkout workbench tree grid. The execute toolbar
 * button is first vetted in beforeItemClick; itemClick then checks pre-task completion and the
 * checkout plan status, and turns the remaining rows into parameter maps sent as a realtime
 * background job. When several rows are selected, a yes/no confirmation comes first, and its
 * callback reads the selection again. When the job's progress form closes, the returned result
 * marks rows done or failed, fills their actual times, recomputes parent task and pre-task
 * statuses, and refreshes the grid and organization tree. The page cache entries taskSetRow,
 * parentToChild, taskToPretasks, focusNodeId and leafOrgIds are read here but never written by
 * this class.
 */
package kd.fi.fcc.formplugin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.business.task.ProgramTask;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;
import kd.fi.fcc.formplugin.view.model.ProgramReturnResultData;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Form plugin on the workbench tree grid; it holds only static constants and keeps state between
 * calls in the model and page cache.
 */
public class ProgramTaskDispatchFormPlugin extends AbstractFormPlugin {

    /**
     * Shared logger; logError writes to it only when error logging is enabled.
     */
    private static final Log log = LogFactory.getLog(ProgramTask.class);

    /**
     * Toolbar item key of the execute button; both beforeItemClick and itemClick act only on this
     * key.
     */
    private static final String BTNPROGRAM = "execute";
    /**
     * Key of the tree entry grid; its row indexes are the row numbers passed to the background job
     * and read back from its result.
     */
    private static final String ENTRYENTITY = "treeentryentity" ;
    /**
     * Row-level task type field, compared with the string "2" to pick program tasks.
     */
    private static final String TASK_TYPE = "tasktype";
    private static final String TASKSTATUS = "taskstatus";
    /**
     * Task type read through the referenced task record, used by getSelectRows when filtering.
     */
    private static final String TASKTYPE = "tasknumber.tasktype";
    /**
     * Row field holding the combined status of a row's pre-tasks; it is checked before running and
     * recomputed after the job.
     */
    private static final String PRETASKSTATUS = "pretaskstatus";
    private static final String TRUESTARTTIME="truestarttime";
    private static final String TRUEENDTIME="trueendtime";
    /**
     * Callback id tying the multi-row confirmation box to confirmCallBack.
     */
    private static final String CALL_BACK_SAVE = "saveTaskCallBack";
    /**
     * Entity holding, per task row, the list of other task ids that must finish first.
     */
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    @Override
    public void registerListener(EventObject e) {
        // Registering the toolbar makes beforeItemClick and itemClick fire for its items.
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (StringUtils.equalsIgnoreCase(BTNPROGRAM, evt.getItemKey())) {
            // Computed before the plan check so both branches below can report blocked rows; the
            // map is keyed by grid row index.
            Map<Integer, String> msgMap = checkPreTaskStatus();
            // Nothing runs unless a checkout plan with the accepted status exists for the selected
            // period.
            if (!this.checkPlanStatus()){
                return;
            }
            // Keeps only program task rows not yet done, then drops rows that have an entry in the
            // pre-task messages.
            Map<Integer, DynamicObject> selectRows = this.getSelectRows(true, true);
            int selectRowLength = this.selectRowLength();
            StringBuilder message = new StringBuilder();
            // 多选时先确认再执行
            if (selectRowLength>1) {
                // taskTotal counts every selected row, including non-program and done ones, while
                // executTaskTotal counts what will run; for example, 5 selected rows with 2 done
                // and 1 blocked give 5 and 2.
                int taskTotal = selectRowLength;
                int executTaskTotal = selectRows.size();
                if (null !=msgMap && msgMap.size()>0){
                    for (Map.Entry<Integer, String> row:msgMap.entrySet()){
                        message.append(row.getValue());
                    }
                }
                // Blocked-row messages are placed before the count question so the user sees why
                // rows are skipped.
                String info = String.format(ResManager.loadKDString("只有不是“已完成”状态的程序任务才能执行。选中的%1$s条任务将执行%2$s条，确定要执行吗？",
                        "ProgramTaskDispatchFormPlugin_9", "fi-fcc-formplugin", new Object[0]), taskTotal, executTaskTotal);
                message.append(info);
                // Execution continues in confirmCallBack only if the user answers Yes.
                this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_SAVE));
            }else {
                //有多个前置任务时，如果有任务前置任务没完成，则不能选这一行的任务
               if (null !=msgMap && msgMap.size()>0){
                   for (Map.Entry<Integer, String> row:msgMap.entrySet()){
                       message.append(row.getValue());
                   }
                   this.getView().showTipNotification(message.toString());
                   return;
               }
                // Reached for one selected row; beforeItemClick cancels the click for a single
                // non-program, done or in-progress row.
                this.doProgramTaskBusiness(selectRows);
            }
        }

    }

    /**
     * Counts raw selected grid rows, without the type, status or pre-task filters that
     * getSelectRows applies.
     */
    private int selectRowLength(){
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        return selectRows.length;
    }

    /**
     * Returns, for each selected program task row, a message when one of its pre-tasks is neither
     * done nor itself selected; an empty map means nothing is blocked. It builds a status lookup
     * over every grid row, loads the pre-task lists for the selected rows' flows, and then checks
     * each selected program row whose own pre-task status is set and not done.
     */
    private Map<Integer, String> checkPreTaskStatus(){
        Map<Integer, String> msgMap = new HashMap<>(1);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        // 勾选的程序任务Id
        List<Long> taskIdList = new ArrayList<>(1);
        // 流程Id
        Set<Long> flowIdSet = new HashSet<>(1);
        // 任务和前置任务的关系
        Map<Long, List<Long>> preTaskMap = new HashMap<>(1);
        // 任务Id和任务状态
        Map<Long, String> taskStatusMap = new HashMap<>(1);
        List<Integer> taskIndexList = new ArrayList<>(1);
        // 获取任务类型为程序任务的任务行
        for (int selectRow : selectRows) {
            String taskType = (String) this.getModel().getValue(TASK_TYPE, selectRow);
            // 2：程序任务
            if (StringUtils.equals("2", taskType)) {
                taskIndexList.add(selectRow);
            }
        }

        int[] newRows = new int[taskIndexList.size()];

        for (int i = 0; i < taskIndexList.size(); i++) {
            newRows[i] = taskIndexList.get(i);
        }

        // The status lookup covers all grid rows, not only selected ones, because a pre-task may
        // sit in any row.
        DynamicObjectCollection allTasks = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject task : allTasks){
            Long id = task.getLong("id");
            String taskStatus = task.getString(TASKSTATUS);
            taskStatusMap.put(id, taskStatus);
        }

        // Collects the flows to query and the ids of the selected program rows; selected ids are
        // later exempt from blocking as pre-tasks.
        for (int selectRow : newRows) {
            Long checkoutFlowId = (Long) this.getModel().getValue("checkoutflowid", selectRow);
            flowIdSet.add(checkoutFlowId);
            Long taskEnId = (Long) this.getModel().getValue("id", selectRow);
            taskIdList.add(taskEnId);
        }

        // 按流程Id查询前置任务
        QFilter qFilter = new QFilter("flowid", "in", flowIdSet);
        // Loads only the row id and the pre-task list of each record in those flows.
        DynamicObject[] preTasks = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS, "taskrowid, entryentity, entryentity.othertaskid", new QFilter[]{qFilter});
        if (null != preTasks && preTasks.length > 0){
            for (DynamicObject preTaskObj : preTasks){
                Long taskRowId = preTaskObj.getLong("taskrowid");
                // 只记录勾选的程序任务
                if (taskIdList.contains(taskRowId)){
                    DynamicObjectCollection preTaskCollection = preTaskObj.getDynamicObjectCollection("entryentity");
                    List<Long> preTaskList = new ArrayList<>(1);
                    for (DynamicObject preTask : preTaskCollection){
                        Long preTaskId = preTask.getLong("othertaskid");
                        preTaskList.add(preTaskId);
                    }
                    preTaskMap.put(taskRowId, preTaskList);
                }
            }
        }

        // With no pre-task records for the selected rows, the map stays empty and every row
        // passes.
        if (null != preTaskMap && preTaskMap.size() > 0){
            // 校验勾选的程序任务的前置任务
            for (int selectRow : newRows) {
                String preTaskStatus = (String) this.getModel().getValue(PRETASKSTATUS, selectRow);
                DynamicObject task = (DynamicObject) this.getModel().getValue("tasknumber", selectRow);
                Long taskEnId = (Long) this.getModel().getValue("id", selectRow);
                String taskType = (String) this.getModel().getValue(TASK_TYPE, selectRow);
                //判断该任务行是否存在前置任务未完成，存在则记录提示信息
                if (null != task && StringUtils.equals("2", taskType)) {
                    String taskName = task.getString("name");
                    List<Long> preTaskEnIds = preTaskMap.get(taskEnId);
                    // A row whose pre-task status is null or already done is not checked further,
                    // even if its pre-task list has entries.
                    if (null != preTaskStatus && !StringUtils.equals(TaskStatusEnum.DONE.getType(), preTaskStatus)){
                        if (null != preTaskEnIds && preTaskEnIds.size() > 0){
                            for (Long preTaskEnId : preTaskEnIds){
                                // A pre-task id absent from the grid yields null here, which is
                                // not done, so it blocks the row unless it is also selected.
                                String preStatus = taskStatusMap.get(preTaskEnId);
                                //前置任务未完成并且没有勾选则记录提示信息
                                if (!StringUtils.equals(TaskStatusEnum.DONE.getType(), preStatus) && !taskIdList.contains(preTaskEnId)){
                                    String message = String.format(ResManager.loadKDString("第%1$s行：结账任务“%2$s”的前置任务未完成，不允许执行。\n",
                                            "ProgramTaskDispatchFormPlugin_10", "fi-fcc-formplugin", new Object[0]), selectRow + 1, taskName);
                                    // Several unfinished pre-tasks for one row overwrite each
                                    // other, leaving one message per row.
                                    msgMap.put(selectRow, message);
                                }
                            }
                        }
                    }

                }
            }
        }
        return msgMap;
    }

    /**
     * 提取程序任务执行业务
     * @param selectRows
     */
    private void doProgramTaskBusiness(Map<Integer, DynamicObject> selectRows) {
        // Derives the period from the header: day check uses the chosen day for both bounds, month
        // check spans the whole month, and with any other method the three strings stay empty.
        String checkMethod = (String) getModel().getValue("checkmethod");
        Date month = (Date) this.getView().getModel().getValue("month");
        Date date = (Date) this.getView().getModel().getValue("date");
        String startDate = "";
        String endDate = "";
        String periodName = "";
        if (checkMethod.equals("day_check")) {
            startDate = DateUtils.formatString(date, "yyyy-MM-dd");
            endDate = startDate;
            periodName = DateUtils.formatString(date, "yyyy-MM");
        } else if (checkMethod.equals("month_check")) {
            // Converted in the system default zone; for a 30-day month this gives start day 01 and
            // end day 30, and the period name holds year and month.
            LocalDate monthLocal = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            LocalDate firstDay = monthLocal.withDayOfMonth(1);
            LocalDate lastDay = monthLocal.withDayOfMonth(monthLocal.lengthOfMonth());
            startDate = firstDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            endDate = lastDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            periodName = DateUtils.formatString(month, "yyyy-MM");
        }

        // Effectively final copies so the lambda below can capture them.
        String finalStartDate = startDate;
        String finalPeriodName = periodName;
        String finalEndDate = endDate;
        // Builds one parameter map per row to run, with the grid row index under rowNum so the
        // job's result can point back to rows.
        List<Map<String, Object>> rowParams = selectRows.entrySet()
                .stream()
                .map(entry -> {
                    Map<String, Object> map = new HashMap<>(16);
                    DynamicObject value = entry.getValue();
                    map.put("entryId", value.get("id"));
                    map.put("taskId", value.getDynamicObject("tasknumber").get("id"));
                    map.put("rowNum",entry.getKey());
                    // Each map carries the organization and business organization both by number
                    // and, further down, by id.
                    map.put("eorg", value.getDynamicObject("eorg").getString("number"));
                    map.put("ebizorg", value.getDynamicObject("ebizorg").getString("number"));
                    // The business system number is resolved to its application; kdbizid falls
                    // back to the system number when no application is linked, while bizid always
                    // keeps the system number.
                    String bizNumber = value.getDynamicObject("tasknumber.bizsystem")
                            .getString("number");
                    DynamicObject bizSystem = BusinessDataServiceHelper.loadSingleFromCache("fcc_bizsystem",
                            "bizapp,bizapp.number",
                            new QFilter[]{new QFilter("number", "=", bizNumber)});
                    DynamicObject  bizApp = bizSystem.getDynamicObject("bizapp");
                    if (null == bizApp){
                        map.put("kdbizid", bizNumber);
                    }else {
                        map.put("kdbizid", bizApp.getString("number"));
                    }
                    map.put("bizid", bizNumber);
                    // Book type is passed as its id in string form, or null when the row has none.
                    map.put("bizbooktype", value.get("bizbooktype") != null ? String.valueOf(value.getDynamicObject("bizbooktype").getLong("id")) : null);
                    map.put("group", value.getDynamicObject("tasknumber.group").getString("number"));
                    // Flow id and actual start time pass through from the row unchanged.
                    map.put("checkoutflowid", value.getLong("checkoutflowid"));
                    map.put("truestarttime", value.get("truestarttime"));
                    map.put("ebizorgid", value.getDynamicObject("ebizorg").getLong("id"));
                    map.put("eorgid", value.getDynamicObject("eorg").getLong("id"));
                    map.put("type", value.getString("type"));
                    map.put("startdate", finalStartDate);
                    map.put("enddate", finalEndDate);
                    map.put("periodname", finalPeriodName);
                    return map;
                }).collect(Collectors.toList());
        // 分发
        this.dispatch(rowParams);
    }

    /**
     * Vets the raw selection before itemClick runs: the execute click is cancelled when nothing is
     * selected or when a single selected row cannot run, while multiple rows are filtered later
     * instead.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Unfiltered rows, so the validity check sees exactly what the user ticked.
        Map<Integer, DynamicObject> selectRows = this.getSelectRows(false, false);
        IFormView view = this.getView();
        if(BTNPROGRAM.equals(itemKey)) {
            boolean isInvalid = isSelectRowsInvalid(view, selectRows);
            if(isInvalid) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * 获取树形表格中选中的数据
     * @return
     */
    private Map<Integer, DynamicObject> getSelectRows(Boolean isFilter, Boolean isContainPreTask) {
        // Maps grid row index to row entity. With isFilter, only program tasks (type read through
        // the task reference) that are not done are kept; with isContainPreTask, rows blocked by
        // checkPreTaskStatus are then removed, which runs that check and its query again.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        Map<Integer, DynamicObject> dynamicObjects = new HashMap<>(10);
        IDataModel model = this.getModel();
        // A null or empty selection gives an empty map, which isSelectRowsInvalid reports as
        // nothing selected.
        if(selectRows != null && selectRows.length > 0) {
            for(int selectRow : selectRows) {
                DynamicObject entryRowEntity = model.getEntryRowEntity(ENTRYENTITY, selectRow);
                if (isFilter) {
                    String taskType = entryRowEntity.getString(TASKTYPE);
                    String taskStatus = entryRowEntity.getString(TASKSTATUS);
                    // In-progress program rows pass this filter; only the single-row check in
                    // isSelectRowsInvalid rejects them.
                    if ("2".equals(taskType) && !taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                        dynamicObjects.put(selectRow, entryRowEntity);
                    }
                }else {
                    dynamicObjects.put(selectRow, entryRowEntity);
                }

            }
        }
        // Removal works because both maps are keyed by the same grid row index.
        if (isContainPreTask) {
            Map<Integer, String> msgMap = checkPreTaskStatus();
            if (null !=msgMap && msgMap.size()>0){
                for (Integer row:msgMap.keySet()){
                    dynamicObjects.remove(row);
                }
            }
        }
        return dynamicObjects;
    }

    /**
     * 判断勾选数据是否合法
     *
     * @param view
     * @param dynamicObjects
     * @return true：非法，false：合法
     */
    private boolean isSelectRowsInvalid(IFormView view, Map<Integer, DynamicObject> dynamicObjects) {
        // Only the empty and single-row cases are judged; two or more rows always return false
        // here and are filtered in itemClick.
        int size = dynamicObjects.size();
        if(size == 0) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ProgramTaskDispatchFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
            return true;
        }
        else if(size == 1) {
            DynamicObject dynamicObject = dynamicObjects.values().stream().findFirst().get();
            // 校验是否勾选程序任务
            DynamicObject tasknumber = dynamicObject.getDynamicObject("tasknumber");
            // Type read from the referenced task as a number, while other checks compare the row's
            // text value with "2".
            Integer taskType = tasknumber.getInt("tasktype");
            if(taskType != 2) {
                view.showTipNotification(ResManager.loadKDString("程序任务才能执行。", "ProgramTaskDispatchFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
                return true;
            }
            String taskStatus = dynamicObject.getString(TASKSTATUS);

            if (taskStatus.equals(TaskStatusEnum.DONE.getType())) {
                view.showTipNotification(ResManager.loadKDString("已完成的程序任务不执行，如需再次执行，请先重置任务状态。", "ProgramTaskDispatchFormPlugin_2", "fi-fcc-formplugin", new Object[0]));
                return true;
            }
            if (taskStatus.equals(TaskStatusEnum.DOING.getType())){
                view.showTipNotification(ResManager.loadKDString("进行中的程序任务不执行，如需再次执行，请先重置任务状态", "ProgramTaskDispatchFormPlugin_11", "fi-fcc-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * message警示框回调函数
     * */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // The selection is read again now, so it is filtered as it stands when the user confirms.
        if (CALL_BACK_SAVE.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())){
            Map<Integer, DynamicObject> selectRows = this.getSelectRows(true, true);
            this.doProgramTaskBusiness(selectRows);
        }
    }


    private void dispatch(List<Map<String, Object>> rowParams) {
        // Builds a realtime job run as the current user in the current language; the job class
        // receives rowParams under dynamicObjects.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("kd.fi.fcc");
        jobInfo.setJobType(JobType.REALTIME);
        String name = ResManager.loadKDString("执行程序任务进度", "ProgramTaskDispatchFormPlugin_7", "fi-fcc-formplugin", new Object[0]);
        jobInfo.setName(name);
        // Each dispatch gets a fresh random job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setTaskClassname("kd.fi.fcc.business.task.ProgramTask");
        jobInfo.setRunByLang(Lang.get());
        Map<String, Object> params = new HashMap<>();
        params.put("time", 80);
        params.put("dynamicObjects", rowParams);
        jobInfo.setParams(params);
        // The action id taskcloseback is matched in closedCallBack when the progress form closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        String caption = ResManager.loadKDString("执行程序任务", "ProgramTaskDispatchFormPlugin_8", "fi-fcc-formplugin", new Object[0]);
        jobFormInfo.setCaption(caption);
        jobFormInfo.setCloseCallBack(closeCallBack);
        //进度条允许最小化后台
        jobFormInfo.setCanBackground(true);
        //允许停止
        jobFormInfo.setCanStop(true);
        //点击进度数字后跳转的类
        jobFormInfo.setClickClassName("kd.fi.fcc.business.task.ProgramTaskClick");
        // Opens the progress form on this view for the job.
        JobForm.dispatch(jobFormInfo, this.getView());
    }

    /**
     * @note: 异步任务结束回调（刷新任务行状态）
     * @Title: closedCallBack
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the progress form's close is handled; the job's outcome arrives as its return data.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            try {
                this.taskCallBack(closedCallBackEvent.getReturnData());
            } catch (IOException e) {
                // IO failures while reading the result are logged and not rethrown, so the grid
                // keeps its old statuses.
                this.logError("ProgramTaskDispatchFormPlugin closedCallBack occur exception:"
                        + ExceptionUtils.getStackTrace(e));
                e.printStackTrace();
            }
        }
    }

    private void logError(String errorLog) {
        if (log.isErrorEnabled()) {
            log.error(errorLog);
        }
    }

    /**
     * Expects a map whose taskinfo entry is a JSON TaskInfo; any other value, a blank entry or a
     * task not yet ended leaves the view unchanged.
     */
    private void taskCallBack(Object returnData) throws IOException {
        if(returnData == null) {
            return;
        }
        if(returnData instanceof Map) {
            Map<String, Object> result = (Map)returnData;
            if(result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if(StringUtils.isNotBlank(taskInfoStr)) {
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if(taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        // The job's data string drives the row refresh, and the text returned is
                        // shown to the user.
                        String copywriting = this.refreshStatusRows(data);
                        getView().showMessage(copywriting);
                    }
                }
            }
        }
    }

    /**
     * Applies the job result to the grid: it returns the job's error message unchanged when one is
     * set, and otherwise updates rows, dependants and totals and returns a count summary.
     */
    private String refreshStatusRows(String data) throws IOException {
        // 根据data解析出行号，去执行行刷新
        ProgramReturnResultData resultData = JSONUtils.cast(data, ProgramReturnResultData.class);
        if (StringUtils.isNotEmpty(resultData.getErrorMessage())){
            return resultData.getErrorMessage();
        }
        List<Integer> successRows = resultData.getSuccessRows();
        List<Integer> failedRows = resultData.getFailedRows();
        //key：行号，value：返回的开始时间和结束时间
        Map<Integer, Map<String, Object>> dateMap = resultData.getDateMap();
        // Success rows become done; actual start is filled only when empty, so an existing start
        // is kept, while actual end is always overwritten.
        for (Integer successRow : resultData.getSuccessRows()) {
            getModel().setValue(TASKSTATUS, TaskStatusEnum.DONE.getType(), successRow);
            Date startTime = (Date)getModel().getValue(TRUESTARTTIME, successRow);
            // dateMap is keyed by the same row index the job received as rowNum.
            Map<String, Object> startAndEndTime = dateMap.get(successRow);
            if(startAndEndTime.containsKey("startTime")&&null==startTime){
                getModel().setValue(TRUESTARTTIME,startAndEndTime.get("startTime"), successRow);
            }
            if(startAndEndTime.containsKey("endTime")){
                getModel().setValue(TRUEENDTIME,startAndEndTime.get("endTime"), successRow);}
        }
        // Failed rows become failed and may get a start time but never an end time.
        for (Integer failedRow : resultData.getFailedRows()) {
            getModel().setValue(TASKSTATUS, TaskStatusEnum.FAILED.getType(), failedRow);
            Date startTime = (Date)getModel().getValue(TRUESTARTTIME, failedRow);
            Map<String, Object> startAndEndTime = dateMap.get(failedRow);
            if(startAndEndTime.containsKey("startTime")&&null==startTime){
                getModel().setValue(TRUESTARTTIME,startAndEndTime.get("startTime"), failedRow);
            }
        }
        // Union of both lists, so a row listed in both is refreshed once by the two steps below.
        Set<Integer> totalRows = Stream.concat(successRows.stream(), failedRows.stream())
                .collect(Collectors.toSet());
        // 1. 计算该任务行的父结账任务状态
        refreshTaskParentStatus(totalRows);
        // 2. 计算该任务行的前置任务状态
        refreshPreTaskStatus(totalRows);
        // 3. 设置成功、失败的日志描述信息
        String desc = String.format(ResManager.loadKDString("任务执行成功%1$s次，失败%2$s次。",
                "ProgramTaskDispatchFormPlugin_12", "fi-fcc-formplugin", new Object[0]), successRows.size(), failedRows.size());

        // The grid is redrawn once after all setValue calls, then status totals are recounted from
        // the model.
        getView().updateView(ENTRYENTITY);
        WorkBenchFormUtils.showStatusTotal(getModel(), getView());
        // The tree refresh uses the focused node and leaf org ids kept in the page cache.
        String focusNodeID = getPageCache().get("focusNodeId");
        String leafOrgIds = getPageCache().get("leafOrgIds");
        List<Long> leafOrgIdList = (List<Long>) SerializationUtils.fromJsonString(leafOrgIds, List.class);
        WorkBenchTreeUtils.refreshOrgTree(getView(), leafOrgIdList, focusNodeID);
        return desc;
    }

    /**
     * For each parent of an executed row, recomputes status and times from its children's grid
     * rows and writes them to the database and the grid. Example: done children starting 09:00 and
     * 10:00 and ending 11:00 and 12:00 give a parent without a start a 09:00 start and a 12:00
     * end.
     */
    private void refreshTaskParentStatus(Set<Integer> totalRows) {
        if(totalRows.size() == 0) {
            return;
        }
        // 父任务Id
        Set<Long> taskSetIds = new HashSet<>(totalRows.size());
        for (int row : totalRows) {
            // pid is the parent id; several executed rows under one parent collapse into one
            // entry.
            taskSetIds.add((Long)getModel().getValue("pid", row));
        }
        String taskSetRowStr = getPageCache().get("taskSetRow");
        String parentToChildStr = getPageCache().get("parentToChild");
        // Without both cache maps the parent rows cannot be located, so nothing is updated.
        if(kd.bos.util.StringUtils.isEmpty(taskSetRowStr) || kd.bos.util.StringUtils.isEmpty(parentToChildStr)) {
            return;
        }
        // JSON map keys are strings, hence the toString lookups by id below.
        Map<String, Integer> taskSetRowMap = (Map<String, Integer>)SerializationUtils.fromJsonString(getPageCache().get("taskSetRow"), Map.class);
        // key:父任务Id value:子任务Id列表
        Map<String, List<Long>> parentToChildMap = (Map<String, List<Long>>)SerializationUtils.fromJsonString(getPageCache().get("parentToChild"), Map.class);
        // 循环父结账任务Id计算状态
        for (Long taskSetId : taskSetIds) {
           // key: 任务Id value: 行号
            if(!taskSetRowMap.containsKey(taskSetId.toString())) {
                continue;
            }
            int taskSetRowNum = taskSetRowMap.get(taskSetId.toString());
            List<Long> childIds = parentToChildMap.get(taskSetId.toString());
            if(childIds != null) {
                List<String> childStatus = new ArrayList<>(childIds.size());
                List<Date> childStartDates = new ArrayList<>(childIds.size());
                List<Date> childEndDates = new ArrayList<>(childIds.size());

                // 循环子结账任务状态，计算父结账任务状态
                for (Long childId : childIds) {
                    // Children without an entry in the row map are left out of the status and time
                    // lists.
                    if(taskSetRowMap.containsKey(childId.toString())) {
                        childStatus.add((String)getModel().getValue(TASKSTATUS, taskSetRowMap.get(childId.toString())));
                        Date childStartTime = (Date) getModel().getValue(TRUESTARTTIME, taskSetRowMap.get(childId.toString()));
                        if (null!=childStartTime) {
                            childStartDates.add(childStartTime);
                        }
                        Date childEndTime = (Date)getModel().getValue(TRUEENDTIME, taskSetRowMap.get(childId.toString()));
                        if (null!=childEndTime) {
                            childEndDates.add(childEndTime);
                        }
                    }
                }

                String status = WorkBenchFormUtils.getTaskSetStatus(childStatus);
                //更新父结账任务状态
                CheckOutTaskHelper.writeTaskFlowStatus(taskSetId, status, null, null);
                //更新单据中父结账任务的状态
                getModel().setValue(TASKSTATUS, status, taskSetRowNum);

                // 更新数据库和单据中父结账任务的开始结束时间
                Date taskSetStartTime = (Date) getModel().getValue(TRUESTARTTIME, taskSetRowNum);
                // The start is set only when the parent has none, using the earliest child start
                // after sorting.
                if (null == taskSetStartTime && !childStartDates.isEmpty()){
                    Collections.sort(childStartDates);
                    String sql = "UPDATE t_fcc_checkflow_det_entry SET ftruestarttime = ? WHERE fentryid=?;";
                    // The parent's task id is used as the entry id in the update.
                    DB.update(DBRoute.of("fi"), sql, new Object[]{childStartDates.get(0), taskSetId});
                    getModel().setValue(TRUESTARTTIME, childStartDates.get(0), taskSetRowNum);

                }

                // The end is set only when every gathered child is done; an empty status list also
                // matches, but then there are no end dates and nothing changes.
                boolean allComplete = childStatus.stream().allMatch(element -> element.equals(TaskStatusEnum.DONE.getType()));
                if (allComplete && !childEndDates.isEmpty()){
                    Collections.sort(childEndDates);
                    String sql = "UPDATE t_fcc_checkflow_det_entry SET ftrueendtime = ? WHERE fentryid=?;";
                    // The latest child end, last after the ascending sort, becomes the parent end.
                    DB.update(DBRoute.of("fi"), sql, new Object[]{childEndDates.get(childEndDates.size() - 1), taskSetId});
                    getModel().setValue(TRUEENDTIME, childEndDates.get(childEndDates.size() - 1), taskSetRowNum);
                }
            }

        }

    }

    /**
     * @Description 子任务状态改变后，设置前置任务的状态
     * @param totalRows
     * @Return void
     **/
    private void refreshPreTaskStatus(Set<Integer> totalRows) {
        // Recomputes the pre-task status of every task that lists an executed row among its
        // pre-tasks. A missing taskToPretasks cache returns quietly, while a missing taskSetRow
        // cache shows an error because the target rows cannot be found.
        if(totalRows.size() == 0) {
            return;
        }
        String taskSetRowStr = this.getView().getPageCache().get("taskSetRow");
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            return;
        }
        if (StringUtils.isEmpty(taskSetRowStr)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。",
                    "ProgramTaskDispatchFormPlugin_13",
                    "fi-fcc-formplugin", new Object[0])));
            return;
        }
        // 节点Id和行号
        Map<String, Integer> taskSetRowMap = (Map<String, Integer>) SerializationUtils.fromJsonString(taskSetRowStr, Map.class);
        // 节点Id和前置任务
        Map<String, List<Long>> taskToPretasksMap = (Map<String, List<Long>>)SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);
        for (int row : totalRows){
            // The executed row's id is searched as a pre-task in every dependency list.
            Long pretaskId = (Long)getModel().getValue("id", row);
            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()){
                List<Long> pretasks = entry.getValue();
                if (pretasks.contains(pretaskId)){
                    // 根据父结账任务Id获取行号，设置父结账任务的前置任务状态
                    String taskId = entry.getKey();
                    // Dependent tasks with no entry in the row map are skipped.
                    if( null == taskSetRowMap.get(taskId)){
                        continue;
                    }
                    int taskRow = taskSetRowMap.get(taskId);
                    // The status combines all pre-tasks of that task, not just the executed one,
                    // through the same getTaskSetStatus used for parent tasks.
                    List<String> preTaskStatus = WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                    String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                    IFormView view = this.getView();
                    view.getModel().setValue(PRETASKSTATUS, parentPreTaskStatus, taskRow);
                    // Only the changed cell is redrawn here; refreshStatusRows later redraws the
                    // whole grid.
                    view.updateView(PRETASKSTATUS, taskRow);
                }
            }
        }

    }

    /**
     * @Description 校验结账计划状态是否正确
     * @Return java.lang.Boolean
     **/
    private Boolean checkPlanStatus() {
        // Passes only when a checkout plan is found for the view and its status is "B"; otherwise
        // a tip names the period, as yyyy-MM for month checks and yyyy-MM-dd for any other method.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(view);
        String checkMethod = (String) model.getValue("checkmethod");
        String dateText = null;
        if ("month_check".equals(checkMethod)) {
            Date month = (Date)model.getValue("month");
            // The date text is formatted before the plan check because both failure tips include
            // it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            dateText = sdf.format(month);
        }else {
            Date date = (Date)model.getValue("date");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            dateText = sdf.format(date);
        }
        if (null==checkoutPlan){
            this.getView().showTipNotification(String.format(ResManager.loadKDString(" “%s”不存在“已发布”的结账计划，请刷新页面。","ProgramTaskDispatchFormPlugin_14", "fi-fcc-formplugin", new Object[0]), dateText));
            return false;
        }
        String planStatus = checkoutPlan.getString("planstatus");
        if(!"B".equals(planStatus)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”不存在“已发布”的结账计划，请刷新页面。","ProgramTaskDispatchFormPlugin_15", "fi-fcc-formplugin", new Object[0]), dateText));
            return false;
        }
        return true;
    }


}
