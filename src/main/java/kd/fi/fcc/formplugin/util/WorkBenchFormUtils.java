/*
 * Serves a checkout workbench form. It finds the checkout plan that matches the day or month
 * picked on the form and limits the date pickers to the span that plans cover. It counts the task
 * rows into status labels and a progress bar, and builds a status text for each leaf organization
 * from flat task-detail queries. It also reads and writes task-detail rows: status and actual
 * times, cleared end times, predecessor tasks, and success/failure counters on the parent flow
 * detail. All members are static and the class holds no state besides constants and a logger. Each
 * call reads what it needs from the passed view or model, chiefly the checkmethod, date and month
 * values. showStatusTotal calls getCheckPlan, and getAllLeafOrgToStatus builds each organization's
 * text through getTreeText and checkHasDelay.
 */
package kd.fi.fcc.formplugin.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * Stateless static helpers; the form state they work on comes in through the IFormView or
 * IDataModel argument.
 */
public class WorkBenchFormUtils {

    /**
     * Only containsPersonTask writes to this logger.
     */
    private static Log logger = LogFactory.getLog(WorkBenchFormUtils.class);


    /**
     * Entry entity on the form model whose rows showStatusTotal counts.
     */
    private final static String TASK_ENTRY = "treeentryentity";
    /**
     * Keys of the header labels and progress bar that showStatusTotal fills for the chosen plan
     * and the focused organization.
     */
    private final static String LAB_CHECKPLANNAME = "label_checkplanname";
    private final static String LAB_CHECKPLANNUM = "label_checkplannum";
    private final static String LAB_ORG = "label_org";
    private final static String LAB_STATUS = "label_status";
    private final static String LAB_PROCESS = "label_process";
    private final static String PROCESS_BARAP = "progressbarap";


    /**
     * Keys of the five count labels. setAllLableZero writes these five keys one by one, while the
     * background-colour methods go through LAB_ARRAY.
     */
    private final static String LAB_NOT_START = "label_notstart_data";
    private final static String LAB_DOING = "label_doing_data";
    private final static String LAB_DONE = "label_done_data";
    private final static String LAB_FAILED = "label_failed_data";
    private final static String LAB_DELAY = "label_delay_data";

    /**
     * Order here only affects the order in which background metadata updates are sent.
     */
    private static final String[] LAB_ARRAY = new String[]{LAB_NOT_START,LAB_DOING,LAB_DONE,LAB_FAILED,LAB_DELAY};

    private final static String TASKSTATUS = "taskstatus";
    private final static String ISDELAY = "isdelay";
    /**
     * A property path through the tasknumber reference, read from task rows to tell task sets from
     * tasks.
     */
    private final static String TASKTYPE = "tasknumber.tasktype";
    private final static String PLANENDTIME = "endtime";
    /**
     * Holds the planned end time of day as seconds after midnight; the delay checks turn it into
     * hours, minutes and seconds.
     */
    private final static String PLANDAYENDTIME = "enddaytime";
    private static String TRUESTARTTIME = "truestarttime";
    private static final String TRUEENDTIME = "trueendtime";
    private static final String CHECK_METHOD = "checkmethod";
    private static final String DAY_CHECK = "day_check";
    private static final String MONTH_CHECK = "month_check";
    /**
     * A tasktype equal to this marks a task-set row. Such rows are left out of the counts and the
     * filters and are excluded in the organization query.
     */
    private final static String TASKSET = "1";
    /**
     * When openFormName equals this, getAllLeafOrgToStatus limits the query to tasks whose
     * executor is the current user.
     */
    private final static String PERSON_WORKBENCH = "fcc_workbench_person";


    /**
     * 描述: 拿到本次查询单据
     *
     * @param view
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    public static DynamicObject getCheckPlan(IFormView view) {
        // Both stay null unless checkmethod is one of the two known values; in that case only the
        // plan-status filter has been built.
        QFilter qFilter1 = null;
        QFilter qFilter2 = null;
        // Plans are restricted to status B or D, the same restriction getDateRange uses for the
        // picker bounds.
        QFilter qFilter3 = new QFilter("planstatus", "in", new String[]{"B", "D"});
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        // Daily mode matches the plan whose startdate..enddate span contains the picked date,
        // inclusive at both ends.
        if (DAY_CHECK.equals(checkMethod)) {
            Date date = (Date) view.getModel().getValue("date");
            // With no date picked there is nothing to match, so null is returned and callers such
            // as showStatusTotal show blank plan labels.
            if (null == date) {
                return null;
            }
            qFilter1 = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue());
            qFilter2 = new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date));
        } else if (MONTH_CHECK.equals(checkMethod)) {
            Date month = (Date) view.getModel().getValue("month");
            if (null == month) {
                return null;
            }
            // Normalises the picked month to day 1 at local midnight, so a value on day 15 becomes
            // day 1 of the same month. A value already on day 1 skips the rebuild and keeps its
            // time of day.
            LocalDate localDate = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            if (localDate.getDayOfMonth() != 1) {
                LocalDate firstDayOfMonth = localDate.withDayOfMonth(1);
                month = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
            qFilter1 = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
            // The <= and >= bounds on the same value amount to an exact match on the normalised
            // month.
            qFilter2 = new QFilter("month", "<=", month).and(new QFilter("month", ">=", month));
        }
        // Loads at most one plan with just the listed fields from the cache; null means no plan
        // matched.
        DynamicObject checkoutPlan = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_plan", "id,number,name,status,planstatus,method", new QFilter[]{qFilter1, qFilter2, qFilter3});
        return checkoutPlan;
    }


    /**
     * 描述: 设置月份和日期控件的可选日期范围
     *
     * @param view
     * @return void
     */
    public static void setDateRange(IFormView view, String monthControl, String dateControl) {
        // For these two methods getDateRange returns two entries: index 0 is the lower bound and
        // index 1 the upper bound. Either may be null when no plan exists.
        List<Date> monthRange = getDateRange(CheckoutCycleEnum.MONTH_END.getValue());
        List<Date> dayRange = getDateRange(CheckoutCycleEnum.DAY_END.getValue());
        // The control keys must name date-edit controls, because getControl's result is assigned
        // to DateEdit.
        DateEdit monthEdit = view.getControl(monthControl);
        // A null bound leaves that limit of the picker unset instead of clearing it.
        if (null != monthRange.get(0)) {
            monthEdit.setMinDate(monthRange.get(0));
        }
        if (null != monthRange.get(1)) {
            monthEdit.setMaxDate(monthRange.get(1));
        }
        DateEdit dayEdit = view.getControl(dateControl);
        // The daily upper bound from getDateRange is always the current time, so in practice only
        // the lower bound can be null here.
        if (null != dayRange.get(0)) {
            dayEdit.setMinDate(dayRange.get(0));
        }
        if (null != dayRange.get(1)) {
            dayEdit.setMaxDate(dayRange.get(1));

        }

    }

    /**
     * 根据当前任务列表，统计任务对应状态的数量
     */
    public static void showStatusTotal(IDataModel model, IFormView view) {
        // Running totals per task status. Only rows whose status is one of the four codes add to
        // total below.
        int notStart = 0;
        int doing = 0;
        int done = 0;
        int failed = 0;
        //延期
        int normal = 0;
        int delay = 0;

        DynamicObjectCollection taskEntry = model.getEntryEntity(TASK_ENTRY);
        // Even with no rows the method goes on to fill the plan and organization labels below.
        if (null == taskEntry || taskEntry.isEmpty()) {
            setAllLableZero(view);
        } else {
            // Zeroed first, so a list of task sets only does not keep the previous figures.
            setAllLableZero(view);
            for (DynamicObject task : taskEntry) {
                //如果是任务集，跳过
                String taskType = task.getString(TASKTYPE);
                // Task-set rows are summaries of their children, so counting them would count the
                // same work twice.
                if (TASKSET.equals(taskType)) {
                    continue;
                }
                String taskstatus = task.getString(TASKSTATUS);
                String isdelay = task.getString(ISDELAY);
                // Status codes a to d go to notStart, doing, done and failed. Any other value is
                // counted nowhere and also stays out of total.
                switch (taskstatus) {
                    case "a":
                        notStart++;
                        break;
                    case "b":
                        doing++;
                        break;
                    case "c":
                        done++;
                        break;
                    case "d":
                        failed++;
                        break;
                    default:
                        break;
                }
                // An isdelay value of b counts as delayed; a counts as normal.
                switch (isdelay) {
                    case "a":
                        normal++;
                        break;
                    case "b":
                        delay++;
                        break;
                    default:
                        break;
                }

                // The labels are rewritten on every counted row with the running totals. After the
                // loop they show the figures as of the last non-task-set row.
                Label label_not_start = view.getControl(LAB_NOT_START);
                Label label_doing = view.getControl(LAB_DOING);
                Label label_done = view.getControl(LAB_DONE);
                Label label_failed = view.getControl(LAB_FAILED);
                Label label_delay = view.getControl(LAB_DELAY);

                label_not_start.setText(String.valueOf(notStart));
                label_doing.setText(String.valueOf(doing));
                label_done.setText(String.valueOf(done));
                label_failed.setText(String.valueOf(failed));
                label_delay.setText(String.valueOf(delay));
            }
        }

        Label label_checkplanname = view.getControl(LAB_CHECKPLANNAME);
        Label label_checkplannum = view.getControl(LAB_CHECKPLANNUM);
        // getCheckPlan reads checkmethod/date/month from the model again; when no plan matches,
        // both plan labels are blanked.
        DynamicObject checkPlan = getCheckPlan(view);
        label_checkplanname.setText(null == checkPlan ? "" : checkPlan.getString("name"));
        label_checkplannum.setText(null == checkPlan ? "" : checkPlan.getString("number"));

        Label label_org = view.getControl(LAB_ORG);
        Label label_status = view.getControl(LAB_STATUS);
        Label label_process = view.getControl(LAB_PROCESS);
        //进度条
        ProgressBar process_barap = view.getControl(PROCESS_BARAP);

        // The organization tree's focused node decides which organization name and progress apply.
        // With no focus the header is cleared and the bar hidden.
        TreeView orgTree = view.getControl("treeviewap");
        Map<String, Object> focusNodeMap = orgTree.getTreeState().getFocusNode();
        if (null == focusNodeMap || focusNodeMap.isEmpty()) {
            label_status.setText("");
            label_process.setText("");
            label_org.setText("");
            //未选权限组织时，隐藏进度条
            view.setVisible(false, new String[]{PROCESS_BARAP});
        } else {
            // The node's display text is used as the organization name.
            String orgname = (String) focusNodeMap.get("text");
            // Only the part before the first underscore is kept, so a node text of "North_2/5"
            // becomes "North".
            if (orgname.contains("_")) {
                int index = orgname.indexOf("_");
                orgname = orgname.substring(0, index);
            }
            //每次取新数据前，先清空
            label_status.setText("");
            label_process.setText("");
            //每次取新数据前，先隐藏
            view.setVisible(false, new String[]{PROCESS_BARAP});
            //显示取得的权限组织名称
            label_org.setText(orgname);
            // total excludes rows with an unrecognised status. Delayed rows are counted separately
            // in delay and overlap these four counts.
            int total = notStart + doing + done + failed;
            // Without counted tasks no percentage can be computed, so the method stops with the
            // status and progress labels empty and the bar hidden.
            if (total == 0) {
                //不获取状态，看板无数据，就不继续求百分比了，下面代码要求右侧面板是有数据的
                label_org.setText(orgname);
                return;
            }
            //进度条内小数进度
            double taskpercent = (double) done / total * 100.0;
            //四舍五入之后使用整数的进度条
            int roundedTaskPercen = (int) Math.round(taskpercent);

            // The bar shows done/total as a percentage rounded to an integer: done 3 of 8 is 37.5
            // and is shown as 38. Since done never exceeds total, the five branches cover every
            // case. Example: notStart 2, doing 1, done 1, delay 0 misses the first two branches
            // and lands on in progress, with text "1/4" and bar 25. Every branch sets the same
            // progress text and bar; only the status text and its colour differ.
            if (delay == 0 && notStart == total) {
                //状态： 未开始
                label_status.setText(ResManager.loadKDString("未开始", "WorkBenchFormUtils_0", "fi-fcc-formplugin",
                        new Object[0]));
                //进度条右侧，不包含百分号的进度： 数字 / 数字
                label_process.setText(done + "/" + total);
                //显示进度条：已取得状态
                view.setVisible(true, new String[]{PROCESS_BARAP});
                //进度条进度
                process_barap.setPercent(roundedTaskPercen);
                //状态标签文字样式
                setLableStyle("#212121", view);
            } else if (delay == 0 && done == total) {
                //状态： 已结账
                label_status.setText(ResManager.loadKDString("已结账", "WorkBenchFormUtils_1", "fi-fcc-formplugin",
                        new Object[0]));
                //进度条右侧，不包含百分号的进度： 数字 / 数字
                label_process.setText(done + "/" + total);
                //显示进度条：已取得状态
                view.setVisible(true, new String[]{PROCESS_BARAP});
                //进度条进度
                process_barap.setPercent(roundedTaskPercen);
                //状态标签文字样式
                setLableStyle("#1BA854", view);
            } else if (delay == 0 && done < total) {
                //状态： 进行中
                label_status.setText(ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin",
                        new Object[0]));
                //进度条右侧，不包含百分号的进度： 数字 / 数字
                label_process.setText(done + "/" + total);
                //显示进度条：已取得状态
                view.setVisible(true, new String[]{PROCESS_BARAP});
                //进度条进度
                process_barap.setPercent(roundedTaskPercen);
                //状态标签文字样式
                setLableStyle("#276FF5", view);
            } else if (delay > 0 && done == total) {
                //状态： 延期完成
                label_status.setText(ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin",
                        new Object[0]));
                //进度条右侧，不包含百分号的进度： 数字 / 数字
                label_process.setText(done + "/" + total);
                //显示进度条：已取得状态
                view.setVisible(true, new String[]{PROCESS_BARAP});
                //进度条进度
                process_barap.setPercent(roundedTaskPercen);
                //状态标签文字样式
                setLableStyle("#FF991C", view);
            } else if (delay > 0 && done < total) {
                //状态： 已延期
                label_status.setText(ResManager.loadKDString("已延期", "WorkBenchFormUtils_4", "fi-fcc-formplugin",
                        new Object[0]));
                //进度条右侧，不包含百分号的进度： 数字 / 数字
                label_process.setText(done + "/" + total);
                //显示进度条：已取得状态
                view.setVisible(true, new String[]{PROCESS_BARAP});
                //进度条进度
                process_barap.setPercent(roundedTaskPercen);
                //状态标签文字样式
                setLableStyle("#FF991C", view);
            }
        }


    }

    /**
     * 描述: 设置状态标签文字颜色
     *
     * @param color
     * @param view
     * @return void
     */
    private static void setLableStyle(String color, IFormView view) {
        // Sends the colour under the metadata key fc for the status label only; no other control
        // is restyled.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", color);
        view.updateControlMetadata(LAB_STATUS, map);
    }

    /**
     * 校验任务是否延期
     *
     * @param dynamicObject
     * @return 是否延期
     */
    public static boolean checkIsDelay(DynamicObject dynamicObject, IFormView view) {
        // The reference time is now, or, for a task in DONE status with an actual end time, that
        // end time. A finished task is therefore judged by when it actually finished.
        Date trueEndtime = dynamicObject.getDate(TRUEENDTIME);
        Date currentDate = new Date();
        if (dynamicObject.getString(TASKSTATUS).equals(TaskStatusEnum.DONE.getType())
                && trueEndtime != null) {
            currentDate = trueEndtime;
        }
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        if (DAY_CHECK.equals(checkMethod)) {
            // In daily mode the planned end is the form's selected date at local midnight plus
            // enddaytime seconds. For example 64800 seconds gives 18:00:00 on that date, and the
            // task is delayed if that moment lies before the reference time.
            int planDayEndTimeSeconds = dynamicObject.getInt(PLANDAYENDTIME);
            // A negative seconds value means no end time of day, so the task is never treated as
            // delayed in daily mode.
            if (planDayEndTimeSeconds >= 0) {
                int hours = planDayEndTimeSeconds / 3600;
                int minutes = (planDayEndTimeSeconds % 3600) / 60;
                int seconds = planDayEndTimeSeconds % 60;
                // The plan day comes from the form's date field, not from the task, so every task
                // is measured against the same selected day.
                Date date = (Date) view.getModel().getValue("date");
                LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
                LocalDateTime updatedDateTime = localDateTime.toLocalDate().atStartOfDay().plusHours(hours).plusMinutes(minutes).plusSeconds(seconds);
                Date planDayEndTime = Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
                return planDayEndTime.before(currentDate);
            } else {
                return false;
            }
        } else {
            // Outside daily mode, the task's own endtime is compared with the reference time. A
            // task with no planned end is never delayed.
            Date planEndTime = dynamicObject.getDate(PLANENDTIME);
            if (null != planEndTime) {
                return planEndTime.before(currentDate);
            }
        }
        return false;
    }

    /**
     * 获取任务集节点的状态
     *
     * @param childStatus
     * @return 任务集状态
     */
    public static String getTaskSetStatus(List<String> childStatus) {
        // Fallback for a mixed list: if neither all-not-started nor all-done holds, the set is in
        // progress. For example, one NOT_START and one DONE child give DOING.
        String status = TaskStatusEnum.DOING.getType();
        if (null != childStatus && !childStatus.isEmpty()) {
            if (childStatus.stream().allMatch(element -> element.equals(TaskStatusEnum.NOT_START.getType()))) {
                return TaskStatusEnum.NOT_START.getType();
            } else if (childStatus.stream().allMatch(element -> element.equals(TaskStatusEnum.DONE.getType()))) {
                return TaskStatusEnum.DONE.getType();
            }
        } else {
            // A null or empty child list yields an empty string, not a status.
            return "";
        }
        return status;

    }

    /**
     * 判断该组织下是否存在本次任务
     *
     * @param checkDetails
     * @param id
     * @return
     */
    public static boolean containsTask(DynamicObjectCollection checkDetails, Long id) {
        // Linear scan that stops at the first detail whose pid equals id. The id must not be null
        // because equals is called on it; an empty collection gives false.
        boolean isContains = false;
        for (DynamicObject checkDetail : checkDetails) {
            Long pid = checkDetail.getLong("pid");
            if (id.equals(pid)) {
                isContains = true;
                break;
            }
        }
        return isContains;
    }

    /**
     * 判断该组织下是否存在本人需要完成的任务
     *
     * @param checkDetails
     * @param id
     * @return
     */
    public static boolean containsPersonTask(DynamicObjectCollection checkDetails, Long id, String currentUserId) {
        // A detail counts only if its pid equals id and its executor's id string equals
        // currentUserId. Details without an executor are skipped.
        boolean isContains = false;
        for (DynamicObject checkDetail : checkDetails) {
            Long pid = checkDetail.getLong("pid");
            if (!id.equals(pid)) {
                continue;
            }
            DynamicObject taskuser = checkDetail.getDynamicObject("executor");
            //判断任务是否为本人的
            if (null != taskuser && taskuser.getString("id").equals(currentUserId)) {
                isContains = true;
                break;
            }
        }
        // Logs the boolean outcome of every call.
        logger.info("【fcc】：是否存在本人任务_containsPersonTask------" + SerializationUtils.toJsonString(isContains));
        return isContains;
    }



    /**
     * 获取查询任务明细需要查询的字段
     *
     * @return fields String
     */
    public static List<String> getFields() {
        // Returns 20 names: id and org on the head, and 18 taskentry-prefixed entry fields. The
        // initial capacity only sizes the backing array.
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("org");
        String takEntry = "taskentry.";
        fields.add(takEntry + "id");
        fields.add(takEntry + "pid");
        fields.add(takEntry + "tasknumber");
        fields.add(takEntry + "eorg");
        fields.add(takEntry + "ebizorg");
        fields.add(takEntry + "type");
        fields.add(takEntry + "bizbooktype");
        fields.add(takEntry + "executor");
        fields.add(takEntry + "starttime");
        fields.add(takEntry + "endtime");
        fields.add(takEntry + "startdaytime");
        fields.add(takEntry + "enddaytime");
        fields.add(takEntry + "taskstatus");
        fields.add(takEntry + "isdelay");
        fields.add(takEntry + "truestarttime");
        fields.add(takEntry + "trueendtime");
        fields.add(takEntry + "checkoutexplain");
        fields.add(takEntry + "attachment");
        return fields;
    }


    /**
     * 描述: 获取所有叶子节点组织和查询后状态的map
     *
     * @param checkPlan
     * @param leafOrgIds
     * @param view
     * @return Map<String, String>
     */
    public static Map<String, String> getAllLeafOrgToStatus(DynamicObject checkPlan, List<Long> leafOrgIds, String openFormName, IFormView view) {
       // A null plan or an empty leaf list gives an empty map; leafOrgIds itself must not be null.
       if (null != checkPlan && !leafOrgIds.isEmpty()) {
            //拼装查询条件
            QFilter qFilter1 = new QFilter("org", "in", leafOrgIds);
            QFilter qFilter2 = new QFilter("plan", "=", checkPlan.getLong("id"));
            QFilter qFilter3 = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.confirm.getType());
            QFilter qFilter4 = new QFilter("taskentry.tasknumber.tasktype", "!=", TASKSET);
            // Filters 5 and 6 are always built but only added to the list when their conditions
            // below hold.
            QFilter qFilter5 = new QFilter("taskentry.executor.id", "=", UserServiceHelper.getCurrentUserId());
            // In daily mode only flows whose flowdate equals the form's selected date are
            // considered.
            QFilter qFilter6 = new QFilter("flowdate", "=", (Date) view.getModel().getValue("date"));
            List<QFilter> filters = new ArrayList<>(6);
            filters.add(qFilter1);
            filters.add(qFilter2);
            filters.add(qFilter3);
            filters.add(qFilter4);
            String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
            if (WorkBenchFormUtils.PERSON_WORKBENCH.equals(openFormName)) {
                filters.add(qFilter5);
            }
            if (DAY_CHECK.equals(checkMethod)) {
                filters.add(qFilter6);
            }

            //分组查询组织下的任务
            DynamicObjectCollection checkFlows = QueryServiceHelper.query("fcc_checkout_flow_detail", "org,taskentry.executor,taskentry.endtime,taskentry.trueendtime,taskentry.taskstatus,taskentry.enddaytime"
                    , filters.toArray(new QFilter[0]));

            //根据组织分组
            Map<Object, List<DynamicObject>> groupByOrg = checkFlows.stream().collect(Collectors.groupingBy(flow -> flow.get("org")));
            Map<String, String> leafOrgToStatus = new HashMap<>(groupByOrg.size());
            for (Map.Entry<Object, List<DynamicObject>> entry : groupByOrg.entrySet()) {
                List<DynamicObject> checkoutFlowDetails = entry.getValue();
                // Keys are the org value's string form; values are the status text plus done/total
                // that getTreeText builds from that organization's rows.
                leafOrgToStatus.put(entry.getKey().toString(), getTreeText(checkoutFlowDetails, view));

            }
            return leafOrgToStatus;
        }
        return new HashMap<>();
    }

    /**
     * 描述: 查询所有有权限的叶子节点组织主键
     *
     * @param planId
     * @return List<Long>
     */
    public static List<Long> getAllLeafOrgId(Long planId) {
        // Permission is checked for the current user on the fcc_checkout_flow_detail entity with
        // the view permission value.
        List<Long> leafOrgIds = new ArrayList<>(50);
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "fcc", "fcc_checkout_flow_detail", OrgPermissionEnum.VIEW.getValue());
        QFilter qFilter = null;
        Set<Long> orgIds = new HashSet<>();
        // With permission on all organizations no filter is built (qFilter stays null) and the
        // whole organization view of the plan is read.
        if (!permOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            // Permitted organizations are widened with all their superiors in the plan's
            // organization view. Otherwise the permitted leaves could not be connected to the
            // tree.
            long orgViewSchemaId = CheckOutViewUtil.getView(planId);
            Map<Long, List<Long>> allSuperiorOrgs = WorkBenchTreeUtils.getAllSuperiorOrgs(orgViewSchemaId, hasPermOrgs);
            if (!allSuperiorOrgs.isEmpty()) {
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    orgIds.add(key);
                    orgIds.addAll(value);
                }
            } else {
                // If no superiors are found, only the directly permitted organizations are used.
                orgIds.addAll(hasPermOrgs);
            }
            qFilter = new QFilter("org", "in", orgIds);
        }
        // The result is keyed by organization id as a string, with node attributes as values. The
        // next step keeps entries whose isleaf is "1" and parses their keys to Long.
        Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, false);
        //过滤出叶子节点
        leafOrgIds = orgTreeMap.entrySet().stream().filter(entry -> "1".equals(entry.getValue().get("isleaf"))).map(entry -> Long.parseLong(entry.getKey())).collect(Collectors.toList());
        return leafOrgIds;
    }

    /**
     * 描述: 更新任务实体状态
     *
     * @param taskId
     * @param taskStatus
     * @param trueStartTime
     * @param view
     * @param selectRow
     * @return void
     */
    public static void updateTaskDetail(Long taskId, String taskStatus, Date trueStartTime, IFormView view, int selectRow) {
        // One timestamp serves both the database write and the form fields, so the stored and
        // displayed times are equal.
        Date date = new Date();
        //前端页面和数据库里都更新实际开始、结束状态
        if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
            //如果没有实际开始时间，两个时间都更新为当前时间；否则只更新结束时间
            if (null == trueStartTime) {
                // Done with no recorded start: start and end are both set to now, in the database
                // and on the selected grid row.
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, taskStatus, date, date);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUESTARTTIME, date, selectRow);
                view.getModel().setValue(TRUEENDTIME, date, selectRow);
            } else {
                // Done with a recorded start: a null start is passed and only the end time is
                // written, so the form keeps its existing start.
                CheckOutTaskHelper.writeTaskFlowStatus(taskId, taskStatus, null, date);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUEENDTIME, date, selectRow);
            }
        } else {
            //如果没有实际开始时间，开始时间更新为当前时间；结束时间清空
            if (null == trueStartTime) {
                // Not done and never started: start is set to now and the end time is cleared on
                // both sides.
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, taskStatus, date, null);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUESTARTTIME, date, selectRow);
                view.getModel().setValue(TRUEENDTIME, null, selectRow);
            } else {
                // Not done with an existing start: the original start is written back unchanged
                // and the end time is cleared.
                CheckOutTaskHelper.writeTaskFlowStatusAndTwoDate(taskId, taskStatus, trueStartTime, null);
                view.getModel().setValue(TASKSTATUS, taskStatus, selectRow);
                view.getModel().setValue(TRUEENDTIME, null, selectRow);
            }
        }

    }

    /**
     * 描述: 删除结束时间
     *
     * @param taskId
     * @return void
     */
    public static void deleteEndTime(Long taskId) {
        // Sets the actual end time of one task-entry row, matched by its entry id, to null through
        // the fi database route.
        String sql = "UPDATE t_fcc_checkflow_det_entry SET ftrueendtime = ? WHERE fentryid=?;";
        //更新参数
        Object[] params = {null, taskId};
        DB.update(DBRoute.of("fi"), sql, params);
    }



    /**
     * 描述: 根据任务状态过滤任务
     *
     * @param checkoutFlows
     * @param filterStatus
     * @param notDoneStatus
     * @param view
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    public static DynamicObject[] filterByTaskStatus(DynamicObject[] checkoutFlows, String filterStatus, Boolean notDoneStatus, IFormView view) {
        //过滤筛选的状态
        for (DynamicObject checkoutFlow : checkoutFlows) {
            // Filters each flow's taskentry collection in place, so the passed objects are changed
            // and the same array is returned.
            DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
            Iterator<DynamicObject> iterator = checkDetails.iterator();
            while (iterator.hasNext()) {
                DynamicObject checkDetail = iterator.next();
                String status = checkDetail.getString(TASKSTATUS);
                String taskType = checkDetail.getString(TASKTYPE);
                // Task-set rows are always kept, whatever the filter.
                if (TASKSET.equals(taskType)) {
                    continue;
                }
                // When notDoneStatus is true, rows in DONE status are dropped before the status
                // filter applies.
                if (notDoneStatus && TaskStatusEnum.DONE.getType().equals(status)) {
                    iterator.remove();
                    continue;
                }
                // The pseudo-status DELAY keeps rows that checkIsDelay judges late, using the
                // form's check method and date.
                if ("DELAY".equals(filterStatus)) {
                    if (!checkIsDelay(checkDetail, view)) {
                        iterator.remove();
                        continue;
                    }
                } else {
                    // Any other filter keeps only rows whose taskstatus equals filterStatus
                    // exactly; filterStatus must not be null here.
                    if (!filterStatus.equals(status)) {
                        iterator.remove();
                    }
                }
            }
            // Writes the pruned collection back onto the flow.
            checkoutFlow.set("taskentry", checkDetails);
        }
        return checkoutFlows;
    }

    /**
     * 描述: 设置统计标签背景色
     *
     * @param labKey       需要设置背景色的控件key
     * @param filterStatus 筛选任务状态
     * @param view
     * @return void
     */
    public static void setLabFilterBackColor(String labKey, String filterStatus, IFormView view) {
        // Key bc carries a background colour: the first map highlights, the second restores the
        // normal background.
        HashMap<String, Object> fieldMap = new HashMap<>(1);
        fieldMap.put("bc", "#e5e5e5");
        HashMap<String, Object> nomarMap = new HashMap<>(1);
        nomarMap.put("bc", "#ffffff");

        //默认全部背景色为白色
        setLabNormalBackColor(view);
        //无筛选值时全部为白色，否则高亮指定标签
        if (StringUtils.isEmpty(filterStatus)) {
            // An empty filter leaves every count label with the normal background.
            for (String labkey : LAB_ARRAY) {
                view.updateControlMetadata(labkey, nomarMap);
            }

        } else {
            // Otherwise only labKey is highlighted, after all labels have been reset to normal
            // above.
            view.updateControlMetadata(labKey, fieldMap);
        }

    }

    /**
     * 描述: 统计设置背景色默认白色
     *
     * @param view 页面上下文
     * @return void
     */
    public static void setLabNormalBackColor(IFormView view) {
        HashMap<String, Object> nomarMap = new HashMap<>(1);
        nomarMap.put("bc", "#ffffff");
        for (String labkey : LAB_ARRAY) {
            view.updateControlMetadata(labkey, nomarMap);
        }
    }

    /**
     * 描述: 获取日期可选范围
     *
     * @param checkMethod
     * @return java.util.List<java.util.Date>
     */
    public static List<Date> getDateRange(String checkMethod) {
        // The result has two entries for the month-end and day-end method values and is empty for
        // any other value.
        List<Date> rangeList = new ArrayList<>(2);
        QFilter qFilter1 = new QFilter("planstatus", "in", new String[]{"B", "D"});
        QFilter qFilter2 = new QFilter("method", "=", checkMethod);
        //按日期排序后取首尾作为最小、最大日期
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(checkMethod)) {
            // The fourth argument orders the loaded plans by month. The first and last values
            // taken below are then the earliest and latest plan months.
            Map<Object, DynamicObject> monthMap = BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan", "id,month"
                    , new QFilter[]{qFilter1, qFilter2}, "month");
            List<DynamicObject> months = new ArrayList<>(monthMap.values());

            // With no matching plans both bounds are null, and setDateRange then leaves that
            // picker unbounded.
            rangeList.add(months.size() > 0 ? months.get(0).getDate("month") : null);
            rangeList.add(months.size() > 0 ? months.get(months.size() - 1).getDate("month") : null);
        }
        if (CheckoutCycleEnum.DAY_END.getValue().equals(checkMethod)) {
            // Daily plans are ordered by startdate; only the earliest start date is used.
            Map<Object, DynamicObject> startdateMap = BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan", "id,startdate"
                    , new QFilter[]{qFilter1, qFilter2}, "startdate");
            List<DynamicObject> startdates = new ArrayList<>(startdateMap.values());

            rangeList.add(startdates.size() > 0 ? startdates.get(0).getDate("startdate") : null);
            // The daily upper bound is always the moment of the call, so dates after today cannot
            // be picked.
            rangeList.add(new Date());
        }
        return rangeList;
    }

    /**
     * 描述: 将标签计数清零
     *
     * @param view
     * @return void
     */
    private static void setAllLableZero(IFormView view) {
        // Resets all five count labels to "0" before showStatusTotal recounts.
        Label label_not_start = view.getControl(LAB_NOT_START);
        label_not_start.setText("0");
        Label label_doing = view.getControl(LAB_DOING);
        label_doing.setText("0");
        Label label_done = view.getControl(LAB_DONE);
        label_done.setText("0");
        Label label_failed = view.getControl(LAB_FAILED);
        label_failed.setText("0");
        Label label_delay = view.getControl(LAB_DELAY);
        label_delay.setText("0");
    }


    /**
     * 描述: 根据组织下的任务动态显示结账状态
     *
     * @param checkoutFlowDetails
     * @return java.lang.String
     */
    private static String getTreeText(List<DynamicObject> checkoutFlowDetails, IFormView view) {
        // Builds "<status>  <done>/<rows>" for one organization's flat task rows; for example 3
        // done of 5 rows gives the status text, two spaces, then "3/5".
        String text = "";
        Boolean isDelay = false;
        Boolean isDone = false;
        List<String> statusList = new ArrayList<>(checkoutFlowDetails.size());

        for (DynamicObject checkoutFlowDetail : checkoutFlowDetails) {
            statusList.add(checkoutFlowDetail.getString("taskentry.taskstatus"));
            // The delay flag stays true once set, so checkHasDelay is not called again after the
            // first late row.
            if (!isDelay) {
                isDelay = checkHasDelay(checkoutFlowDetail, view);
            }

        }
        //已结账
        long count = statusList.stream().filter(c -> c.equals(TaskStatusEnum.DONE.getType())).count();
        // Every row must be in DONE status. The groups passed in from getAllLeafOrgToStatus are
        // never empty.
        if (count == statusList.size()) {
            isDone = true;
        }
        // Not started wins only with no delay and every row in NOT_START status; done is then 0,
        // so the text ends in "0/<rows>".
        if (!isDelay && statusList.stream().allMatch(element -> element.equals(TaskStatusEnum.NOT_START.getType()))) {
            text = ResManager.loadKDString("未开始", "WorkBenchFormUtils_0", "fi-fcc-formplugin",
                    new Object[0]) + "  " + count + "/" + checkoutFlowDetails.size();
            return text;
        }
        // The remaining four branches cover each combination of the delay and all-done flags, so
        // one of them always returns.
        if (!isDelay && isDone) {
            text = ResManager.loadKDString("已结账", "WorkBenchFormUtils_1", "fi-fcc-formplugin",
                    new Object[0]) + "  " + count + "/" + checkoutFlowDetails.size();
            return text;
        }
        if (!isDelay && !isDone) {
            text = ResManager.loadKDString("进行中", "WorkBenchFormUtils_2", "fi-fcc-formplugin",
                    new Object[0]) + "  " + count + "/" + checkoutFlowDetails.size();
            return text;
        }
        if (isDelay && isDone) {
            text = ResManager.loadKDString("延期完成", "WorkBenchFormUtils_3", "fi-fcc-formplugin",
                    new Object[0]) + "  " + count + "/" + checkoutFlowDetails.size();
            return text;
        }
        if (isDelay && !isDone) {
            text = ResManager.loadKDString("已延期", "WorkBenchFormUtils_4", "fi-fcc-formplugin",
                    new Object[0]) + "  " + count + "/" + checkoutFlowDetails.size();
            return text;
        }
        return text;
    }

    /**
     * 校验任务是否延期
     *
     * @param dynamicObject
     * @return 是否延期
     */
    private static boolean checkHasDelay(DynamicObject dynamicObject, IFormView view) {
        // Same rule as checkIsDelay, but reads the taskentry-prefixed properties that the flat
        // query in getAllLeafOrgToStatus returns.
        Date trueEndtime = dynamicObject.getDate("taskentry.trueendtime");
        Date currentDate = new Date();
        if (dynamicObject.getString("taskentry.taskstatus").equals(TaskStatusEnum.DONE.getType())
                && trueEndtime != null) {
            currentDate = trueEndtime;
        }
        String checkMethod = (String) view.getModel().getValue(CHECK_METHOD);
        if (DAY_CHECK.equals(checkMethod)) {
            // Seconds after midnight on the form's selected date. For example 30600 seconds gives
            // 08:30:00, and the task is late if the reference time is after that moment.
            int planDayEndTimeSeconds = dynamicObject.getInt("taskentry.enddaytime");
            if (planDayEndTimeSeconds >= 0) {
                int hours = planDayEndTimeSeconds / 3600;
                int minutes = (planDayEndTimeSeconds % 3600) / 60;
                int seconds = planDayEndTimeSeconds % 60;
                Date date = (Date) view.getModel().getValue("date");
                LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
                LocalDateTime updatedDateTime = localDateTime.toLocalDate().atStartOfDay().plusHours(hours).plusMinutes(minutes).plusSeconds(seconds);
                Date planDayEndTime = Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
                return planDayEndTime.before(currentDate);
            } else {
                return false;
            }
        } else {
            Date planEndTime = dynamicObject.getDate("taskentry.endtime");
            if (null != planEndTime) {
                return planEndTime.before(currentDate);
            }
        }
        return false;
    }


    /**
     * 描述: 拿到该任务明细所有前置任务
     *
     * @param checkoutFlowDetails
     * @return java.util.Map<java.lang.Long, java.util.Set<java.lang.Long>>
     */
    public static Map<Long, Set<Long>> getPretasks(DynamicObject[] checkoutFlowDetails) {
        //前置实体主键，前置任务主键去重set集合

        Map<Long, Set<Long>> taskToPretasks = new HashMap<>(checkoutFlowDetails.length);
        // Collects the entry ids of every task detail across all passed flows, so one query covers
        // them all.
        List<Long> taskIds = new ArrayList<>(checkoutFlowDetails.length);
        for (DynamicObject checkFlowDetail : checkoutFlowDetails) {
            DynamicObjectCollection checkDetails = checkFlowDetail.getDynamicObjectCollection("taskentry");
            for (DynamicObject checkDetail : checkDetails) {
                taskIds.add(checkDetail.getLong("id"));
            }
        }
        // Predecessor records are keyed by taskrowid. Tasks without a record are missing from the
        // result map rather than mapped to an empty set.
        QFilter qFilter = new QFilter("taskrowid", "in", taskIds);
        DynamicObject[] allPretasks = BusinessDataServiceHelper.load("fcc_checkout_pretasks", "taskrowid, entryentity.othertaskid", new QFilter[]{qFilter});
        for (DynamicObject pretaskRecord : allPretasks) {
            // A set drops repeated predecessor ids within one record.
            Set<Long> pretaskIds = new HashSet<>(checkoutFlowDetails.length);
            DynamicObjectCollection pretasks = pretaskRecord.getDynamicObjectCollection("entryentity");
            for (DynamicObject pretask : pretasks) {
                pretaskIds.add(pretask.getLong("othertaskid"));
            }
            // If two records share a taskrowid, the later one replaces the earlier in the map.
            taskToPretasks.put(pretaskRecord.getLong("taskrowid"), pretaskIds);
        }

        return taskToPretasks;
    }

    /**
     * 描述: 查询前置任务状态
     *
     * @param pretasksId
     * @return java.util.List<java.lang.String>
     */
    public static List<String> getTaskStatus(Set<Long> pretasksId) {
        // A null or empty id set returns an empty list without querying.
        List<String> taskStatus = new ArrayList<>(5);
        if (null != pretasksId && !pretasksId.isEmpty()) {
            //拼接id的sql IN语句比较简单的实现方法
            StringBuilder stringBuilder = new StringBuilder();
            // Builds an IN list from the ids. Two ids, 11 and 12, give "(11,12)" after the
            // trailing comma is removed; the set is known to be non-empty, so a comma is always
            // there to remove.
            stringBuilder.append("(");
            for (Long id : pretasksId) {
                stringBuilder.append(id).append(",");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
            String sqlInStr = stringBuilder.toString();
            String sql = "SELECT ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN " + sqlInStr;
            // One status is returned per row found, so ids with no entry row add nothing and the
            // list can be shorter than the input.
            try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
                for (Row data : status) {
                    taskStatus.add((String) data.get(0));
                }
            }
            return taskStatus;
        } else {
            return taskStatus;
        }
    }

    /**
     * 描述: 查询未完成的前置任务id
     *
     * @param pretasksId
     * @return java.util.List<java.lang.Long>
     */
    public static List<Long> getNotDoneTaskIds(List<Long> pretasksId) {
        // Same IN-list construction as getTaskStatus; a null or empty list returns an empty
        // result.
        List<Long> notDoneTaskIds = new ArrayList<>(5);
        if (null != pretasksId && !pretasksId.isEmpty()) {
            //拼接id的sql IN语句比较简单的实现方法
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("(");
            for (Long id : pretasksId) {
                stringBuilder.append(id).append(",");
            }
            stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
            String sqlInStr = stringBuilder.toString();
            String sql = "SELECT ftaskstatus,fentryid FROM t_fcc_checkflow_det_entry WHERE fentryid IN " + sqlInStr;
            try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
                for (Row data : status) {
                    // Keeps the entry id of every found row whose status is not DONE. Ids missing
                    // from the table are not reported.
                    if (!TaskStatusEnum.DONE.getType().equals(data.get(0))) {
                        notDoneTaskIds.add((Long) data.get(1));
                    }
                }
            }
            return notDoneTaskIds;
        } else {
            return notDoneTaskIds;
        }
    }

    /**
     * 描述: 获取任务名称
     *
     * @param taskId
     * @return java.lang.String
     */
    public static String getTaskName(Long taskId) {
        // A null id yields an empty name without querying.
        if (null == taskId) {
            return "";
        }
        // Looks up the task reference of one entry row, then loads the task itself from the cache
        // by that id.
        String sql = "SELECT ftaskid FROM t_fcc_checkflow_det_entry WHERE fentryid = " + taskId;
        try (DataSet taskIdRows = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
            for (Row data : taskIdRows) {
                DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(data.get(0), "fcc_checkout_task");
                if (null != task) {
                    // Returns the name of the first task that loads; if no row or task is found
                    // the result is an empty string.
                    return task.getString("name");
                }
            }
        }
        return "";
    }

    /**
     * 描述: 更新执行成功数量字段
     *
     * @param successRows 行索引
     * @param isDone      增加执行成功或减少
     * @param model
     * @return void
     */
    public static void updateCheckFlowSuccessNum(Set<Integer> successRows, boolean isDone, IDataModel model) {
        //任务执行成功，父级组织执行成功数量加一；任务重做，父级组织执行成功数量减一
        List<Long> checkFlowIds = new ArrayList<>(successRows.size());
        // Maps each selected grid row to its parent flow detail id; rows whose id is 0 have no
        // parent and are skipped.
        for (int row : successRows) {
            Long checkFlowId = (Long) model.getValue("checkoutflowid", row);
            if (0L != checkFlowId) {
                checkFlowIds.add(checkFlowId);
            }
        }
        //查出所有关联的父级明细实体数组
        Map<Long, Object> checkFlowDtIdToCount = new HashMap<>(successRows.size());
        // Reads the current success counts of all affected parents once, keyed by id, for the
        // increment path below.
        DynamicObject[] checkFlowDts = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "successnum"
                , new QFilter[]{new QFilter("id", "in", checkFlowIds)});
        for (DynamicObject checkFlowDt : checkFlowDts) {
            checkFlowDtIdToCount.put(checkFlowDt.getLong("id"), checkFlowDt.get("successnum"));
        }
        //返回分组计数
        Map<Long, Integer> checkFlowIdGroup = new HashMap<>(checkFlowIds.size());
        // Counts rows per parent: rows belonging to flows 7, 7 and 9 give {7=2, 9=1}, so each
        // parent gets one update.
        for (Long id : checkFlowIds) {
            checkFlowIdGroup.put(id, checkFlowIdGroup.getOrDefault(id, 0) + 1);
        }
        // Increment path: the new value is computed in Java. A stored 4 plus 2 rows writes 6; a
        // missing stored value writes just the row count.
        if (isDone) {
            for (Map.Entry<Long, Integer> entry : checkFlowIdGroup.entrySet()) {
                String sql = "UPDATE t_fcc_checkflow_detail SET fsuccessnum = ? WHERE fid=?;";
                int count = entry.getValue();
                if (null != checkFlowDtIdToCount.get(entry.getKey())) {
                    count = (Integer) checkFlowDtIdToCount.get(entry.getKey()) + entry.getValue();
                }
                //更新参数
                Object[] params = new Object[]{count, entry.getKey()};
                DB.update(DBRoute.of("fi"), sql, params);
            }
        } else {
            // Decrement path: the subtraction happens in SQL on the stored value, so the value
            // loaded above is not used here.
            for (Map.Entry<Long, Integer> entry : checkFlowIdGroup.entrySet()) {
                String sql = "UPDATE t_fcc_checkflow_detail SET fsuccessnum = fsuccessnum - ? WHERE fid=?;";
                //更新参数
                Object[] params = new Object[]{entry.getValue(), entry.getKey()};
                DB.update(DBRoute.of("fi"), sql, params);
            }
        }
    }

    /**
     * 描述: 更新执行失败数量字段
     *
     * @param failedExcuteRows 行索引
     * @param isAddFail        增加执行失败或减少
     * @param model
     * @return void
     */
    public static void updateCheckFlowFailedNum(Set<Integer> failedExcuteRows, boolean isAddFail, IDataModel model) {
        //任务执行失败，父级组织执行失败数量加一；失败重做，父级组织执行失败数量减一
        List<Long> checkFlowIds = new ArrayList<>(failedExcuteRows.size());
        // Same flow as updateCheckFlowSuccessNum, applied to the failure counter: collect parent
        // ids, skipping 0.
        for (int row : failedExcuteRows) {
            Long checkFlowId = (Long) model.getValue("checkoutflowid", row);
            if (0L != checkFlowId) {
                checkFlowIds.add(checkFlowId);
            }
        }
        //查出所有关联的父级明细实体数组
        Map<Long, Object> checkFlowDtIdToCount = new HashMap<>(failedExcuteRows.size());
        // Loads current failure counts for the increment path.
        DynamicObject[] checkFlowDts = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "failednum"
                , new QFilter[]{new QFilter("id", "in", checkFlowIds)});
        for (DynamicObject checkFlowDt : checkFlowDts) {
            checkFlowDtIdToCount.put(checkFlowDt.getLong("id"), checkFlowDt.get("failednum"));
        }
        //返回分组计数
        Map<Long, Integer> checkFlowIdGroup = new HashMap<>(checkFlowIds.size());
        // Row count per parent, for example {7=2, 9=1}, so each parent is updated once by its row
        // count.
        for (Long id : checkFlowIds) {
            checkFlowIdGroup.put(id, checkFlowIdGroup.getOrDefault(id, 0) + 1);
        }
        // Adding failures writes stored count plus rows (for example 1 + 2 writes 3), or just the
        // row count when none is stored.
        if (isAddFail) {
            for (Map.Entry<Long, Integer> entry : checkFlowIdGroup.entrySet()) {
                String sql = "UPDATE t_fcc_checkflow_detail SET ffailednum = ? WHERE fid=?;";
                int count = entry.getValue();
                if (null != checkFlowDtIdToCount.get(entry.getKey())) {
                    count = (Integer) checkFlowDtIdToCount.get(entry.getKey()) + entry.getValue();
                }
                //更新参数
                Object[] params = new Object[]{count, entry.getKey()};
                DB.update(DBRoute.of("fi"), sql, params);
            }
        } else {
            // Removing failures subtracts the row count in SQL from the stored value.
            for (Map.Entry<Long, Integer> entry : checkFlowIdGroup.entrySet()) {
                String sql = "UPDATE t_fcc_checkflow_detail SET ffailednum = ffailednum - ? WHERE fid=?;";
                //更新参数
                Object[] params = new Object[]{entry.getValue(), entry.getKey()};
                DB.update(DBRoute.of("fi"), sql, params);
            }
        }
    }

}
