/*
 * Backs a popup grid that lists the pretasks of one checkout task and lets the user reset or chase
 * them. beforeBindData reads the opener's custom parameters and loads the flow detail from cache.
 * It fills one grid row per matching task entry through setCheckFields. A refresh click resets the
 * selected done or failed rows to not started and saves that status. It then updates the parent
 * view's task, task-set and pretask-status cells, its org tree and its totals, and messages the
 * executors of the rows that were reset. A press click messages the executor of every selected
 * row. The parent view is shared state throughout: its model supplies checkmethod and date, and
 * its page cache supplies the task-to-row and task-relation maps as JSON.
 */
package kd.fi.fcc.formplugin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

/**
 * 结账前置任务插件
 */
public class CheckOutPretaskFormPlugin extends AbstractFormPlugin {

    /**
     * Field on the parent model whose value, day_check or month_check, decides which pair of time
     * columns beforeBindData hides.
     */
    private static final String CHECK_METHOD = "checkmethod";

    private static final String DAY_CHECK = "day_check";

    private static final String MONTH_CHECK = "month_check";

    private static final String REFRESH_BTN = "refresh";

    private static final String PRESS_BTN = "press";

    private static final String ENTRY = "entryentity";

    private static final String TASKSTATUS = "taskstatus";

    private static final String DELAYSTATUS = "isdelay";

    private static final String TRUEENDTIME = "trueendtime";

    private static final String STARTTIME = "starttime";

    private static final String ENDTIME = "endtime";

    private static final String STARTDAYTIME = "startdaytime";

    private static final String ENDDAYTIME = "enddaytime";

    private static final String CHECKOUTFLOW_ID = "checkoutflowid";

    private static final String PID = "pid";

    /**
     * Form name of the caller for which both buttons stay visible; it is also used as the entity
     * number and formId of every message sent.
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    /**
     * Column on the parent grid holding a task's aggregate pretask status, recomputed by
     * refreshPreTaskStatus.
     */
    private static final String PRETASKSTATUS = "pretaskstatus";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both buttons must be registered here or click never receives their events.
        this.addClickListeners(REFRESH_BTN, PRESS_BTN);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener passes formName, taskStatus, checkOutId and taskIdSet here; each one is
        // optional and is checked separately.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        //根据从那个页面显示前置任务信息判断是否有 刷新按钮
        if (customParams.containsKey("formName")) {
            String formName = (String) customParams.get("formName");
            // Without a formName parameter both buttons stay visible.
            if (!PERSON_WORKBENCH.equals(formName)) {
                this.getView().setVisible(false, REFRESH_BTN, PRESS_BTN);
            }
        }
        if (customParams.containsKey("taskStatus")) {
            if (TaskStatusEnum.DONE.getType().equals(customParams.get("taskStatus"))) {
                // Only refresh is disabled for a done task; press stays enabled.
                this.getView().setEnable(false, REFRESH_BTN);
            }
        }
        // Any other check method value leaves all four time columns visible.
        String checkMethod = (String) this.getView().getParentView().getModel().getValue(CHECK_METHOD);
        if (DAY_CHECK.equals(checkMethod)) {
            this.getView().setVisible(false, STARTTIME, ENDTIME);
        } else if (MONTH_CHECK.equals(checkMethod)) {
            this.getView().setVisible(false, STARTDAYTIME, ENDDAYTIME);
        }

        if (customParams.containsKey("checkOutId") && customParams.containsKey("taskIdSet")) {
            // The casts expect checkOutId as a Long and taskIdSet as a List of Long ids of task
            // entries.
            Long checkOutId = (Long) customParams.get("checkOutId");
            List<Long> pretaskIds = (List<Long>) customParams.get("taskIdSet");

            // The select list comes from getFields, so setCheckFields can read every column it
            // maps.
            DynamicObject checkOut = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_flow_detail",
                    String.join(",", this.getFields()),
                    new QFilter[]{new QFilter("id", "=", checkOutId)});
            if (null != checkOut) {
                DynamicObjectCollection tasks = checkOut.getDynamicObjectCollection("taskentry");
                // Rows follow taskentry order, not taskIdSet order; ids with no matching entry are
                // skipped, and a repeated id still gives one row.
                List<DynamicObject> pretasks = tasks.stream().filter(r -> pretaskIds.contains(r.getLong("id")))
                        .collect(Collectors.toList());
                // row is the index of the row just appended, starting at 0, and is passed to
                // setCheckFields for that row.
                int row = 0;
                for (DynamicObject pretask : pretasks) {
                    getModel().createNewEntryRow(ENTRY);
                    this.setCheckFields(pretask, row, checkOut.getLong("id"));
                    row ++;
                }
                // Stores how many rows were filled, as a string.
                this.getPageCache().put("pretaskNum", String.valueOf(row));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = ((Control) evt.getSource());
        String key = control.getKey();
        // 获取表格
        EntryGrid entryGrid = this.getControl(ENTRY);
        // 获得当前选中的行号
        int[] selectRows = entryGrid.getSelectRows();
        if (REFRESH_BTN.equals(key)) {
            //逻辑处理：重置前置任务状态。
            // 只有已完成或失败的结账任务才能重置状态
            Set<Integer> successRows = this.refreshTaskStatus(selectRows);
            this.getView().updateView(ENTRY);
             if(successRows != null && successRows.size()>0){
                 int btnType = 1;
                 // Messages go only to rows that were reset; for example, selecting rows {0,2,3}
                 // where only row 2 was done gives [2].
                 selectRows = successRows.stream().mapToInt(Integer::intValue).toArray();
                 this.sendMessageWithBusiness(selectRows, btnType);
             }
        } else if (PRESS_BTN.equals(key)) {
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的任务。", "CheckOutPretaskFormPlugin_0", "fi-fcc-formplugin", new Object[0]));
                return;
            }
            int btnType = 2;
            // Unlike refresh, press messages every selected row whatever its status.
            this.sendMessageWithBusiness(selectRows, btnType);
            this.getView().showSuccessNotification(ResManager.loadKDString("催办消息发送成功。", "CheckOutPretaskFormPlugin_10", "fi-fcc-formplugin", new Object[0]));
        }
    }

    /**
     * 重置任务状态
     * @param selectRows 选中的行
     * @return 返回重置成功的行号
     */
    private Set<Integer> refreshTaskStatus(int[] selectRows) {
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择要执行的任务。", "CheckOutPretaskFormPlugin_0", "fi-fcc-formplugin", new Object[0])));
            return null;
        }
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY);

        // 记录任务重置成功的行号，用于后面这条任务下的子任务联动
        Set<Integer> successRows = new HashSet<>(selectRows.length);
        // 任务重置成功的数量
        int successCount = 0;
        for (int selectRow : selectRows) {
            // Selected indexes are used directly as positions in the entry collection.
            DynamicObject dynamicObject = entity.get(selectRow);
            String taskStatus = dynamicObject.getString(TASKSTATUS);
            // Rows in any other status, such as not started, are skipped and not counted.
            if (TaskStatusEnum.DONE.getType().equals(taskStatus) || TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                // This only changes this form's model; the status is saved to the database later
                // in the overload.
                this.getModel().setValue(TASKSTATUS, TaskStatusEnum.NOT_START.getType(), selectRow);
                successRows.add(selectRow);
                successCount++;
            }
        }

        // Shown before the cache check below, so the count appears even when the method then
        // reports a cache error.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("已完成或失败的结账任务才能重置状态，已成功重置%s个任务状态。", "CheckOutPretaskFormPlugin_1", "fi-fcc-formplugin", new Object[0]), successCount));

        // Three JSON maps written to the parent page cache: task id to parent grid row, task-set
        // id to child task ids, and task id to pretask ids. Keys are strings because they come
        // from JSON.
        String taskSetRowStr = this.getView().getParentView().getPageCache().get("taskSetRow");
        String parentToChildStr = this.getView().getParentView().getPageCache().get("parentToChild");
        String taskToPretasksStr = this.getView().getParentView().getPageCache().get("taskToPretasks");
        // If any map is missing, local rows are already reset, but nothing is saved, the parent is
        // not updated, and no message is sent, because click receives null.
        if (StringUtils.isEmpty(taskSetRowStr) || StringUtils.isEmpty(parentToChildStr) || StringUtils.isEmpty(taskToPretasksStr)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。", "CheckOutPretaskFormPlugin_2", "fi-fcc-formplugin", new Object[0])));
            return null;

        }

        Map<String, Integer> taskSetRowMap = SerializationUtils.fromJsonString(taskSetRowStr, Map.class);
        Map<String, List<Long>> parentToChildMap = SerializationUtils.fromJsonString(parentToChildStr, Map.class);
        Map<String, List<Long>> taskToPretasksMap = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);

        // 这里更新父页面的数据
        this.refreshTaskStatus(successRows, taskSetRowMap, parentToChildMap, taskToPretasksMap);

        this.refreshPreTaskStatus(successRows, taskToPretasksMap, taskSetRowMap);

        IFormView parentView = this.getView().getParentView();

        // 更新父页面的状态统计
        WorkBenchFormUtils.showStatusTotal(parentView.getModel(), parentView);
        this.getView().sendFormAction(parentView);
        return successRows;
    }

    /**
     * 更新父页面前置任务数据
     * @param successRows 重置成功的行号
     * @param taskSetRowMap 父页面中的任务对应行号
     * @param parentToChildMap 父子任务关系
     */
    private void refreshTaskStatus(Set<Integer> successRows,
                                   Map<String, Integer> taskSetRowMap,
                                   Map<String, List<Long>> parentToChildMap,
                                   Map<String, List<Long>> taskToPretasksMap) {
        // Nothing was reset, so there is nothing to save or propagate.
        if (successRows.size() == 0) {
            return;
        }
        // 重置成功任务的id
        List<String> successRowIds = successRows.stream()
                .map(r -> this.getModel().getValue("id", r).toString())
                .collect(Collectors.toList());
        for (String successRowId : successRowIds) {
            // Each reset task is saved as not started with the two trailing arguments null, and
            // its saved end time is cleared.
            CheckOutTaskHelper.writeTaskFlowStatus(Long.valueOf(successRowId),
                    TaskStatusEnum.NOT_START.getType(), null, null);
            WorkBenchFormUtils.deleteEndTime(Long.valueOf(successRowId));
        }

        IFormView parentView = this.getView().getParentView();

        // 需要更新父任务所在行号
        List<Integer> parentSuccessRows = successRowIds.stream()
                .filter(taskSetRowMap::containsKey)
                .map(taskSetRowMap::get)
                .collect(Collectors.toList());
        for (int parentSuccessRow : parentSuccessRows) {
            parentView.getModel().setValue(TASKSTATUS, TaskStatusEnum.NOT_START.getType(), parentSuccessRow);
            parentView.getModel().setValue(TRUEENDTIME, null, parentSuccessRow);
            parentView.updateView(TASKSTATUS, parentSuccessRow);
            parentView.updateView(TRUEENDTIME, parentSuccessRow);
            // Each sendFormAction pushes the pending parent changes to the parent's client.
            this.getView().sendFormAction(parentView);
        }
        if (!parentSuccessRows.isEmpty()) {
            // The parent's org tree is rebuilt from the cached leaf org ids, keeping the cached
            // focused node, so its status marks follow the reset.
            String focusNodeID = parentView.getPageCache().get("focusNodeId");
            String leafOrgIds = parentView.getPageCache().get("leafOrgIds");
            List<Long> leafOrgIdList = SerializationUtils.fromJsonString(leafOrgIds, List.class);
            WorkBenchTreeUtils.refreshOrgTree(parentView, leafOrgIdList, focusNodeID);
            this.getView().sendFormAction(parentView);
        }
        // 以下更新有子任务的任务组
        Set<Long> taskSetIds = new HashSet<>(successRows.size());
        for (int row : successRows) {
            taskSetIds.add((Long) this.getModel().getValue(PID, row));
        }
        for (Long taskSetId : taskSetIds) {
            // Task sets with no cached children are skipped.
            List<Long> childIds = parentToChildMap.get(taskSetId.toString());
            if (null == childIds) continue;
            List<String> childStatus = new ArrayList<>(childIds.size());
            for (Long childId : childIds) {
                // Children not present on the parent grid are left out of the aggregate.
                if (taskSetRowMap.containsKey(childId.toString())) {
                    childStatus.add((String) parentView.getModel().getValue(TASKSTATUS, taskSetRowMap.get(childId.toString())));
                }
            }
            // Aggregate status from the children's current parent-grid statuses, which already
            // include the resets made above.
            String status = WorkBenchFormUtils.getTaskSetStatus(childStatus);
            if (taskSetRowMap.containsKey(taskSetId.toString())) {
                int row = taskSetRowMap.get(taskSetId.toString());
                // The task set is saved as not started with its end time cleared, while its grid
                // cell shows the aggregate status computed from its children.
                CheckOutTaskHelper.writeTaskFlowStatus((Long) parentView.getModel().getValue("id", row),
                        TaskStatusEnum.NOT_START.getType(),null, null);
                WorkBenchFormUtils.deleteEndTime((Long) parentView.getModel().getValue("id", row));
                parentView.getModel().setValue(TASKSTATUS, status, row);
                parentView.getModel().setValue(TRUEENDTIME, null, row);
                parentView.updateView(TASKSTATUS, row);
                parentView.updateView(TRUEENDTIME, row);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    /**
     * For each reset row, finds the parent-grid tasks that list it as a pretask and rewrites their
     * pretask status cell. The status comes from getTaskStatus over that task's full pretask id
     * set, so pretasks that were not reset also count. A task with two reset pretasks is
     * recomputed once per reset row.
     */
    private void refreshPreTaskStatus(Set<Integer> successRows, Map<String, List<Long>> taskToPretasksMap,
                                      Map<String, Integer> taskSetRowMap) {
        for (int row : successRows) {
            // Same task entry id held in the id column, compared against the cached pretask id
            // lists.
            Long pretaskId = (Long) this.getModel().getValue("id", row);
            // Every task on the parent grid that lists a reset row as a pretask gets its pretask
            // status recomputed from all of its pretasks.
            for (Map.Entry<String, List<Long>> entry : taskToPretasksMap.entrySet()) {
                List<Long> pretasks = entry.getValue();
                // Tasks that are not on the parent grid are skipped because they have no row to
                // update.
                if (pretasks.contains(pretaskId) && taskSetRowMap.containsKey(entry.getKey())) {
                    String taskId = entry.getKey();
                    int taskRow = taskSetRowMap.get(taskId);
                    List<String> preTaskStatus = WorkBenchFormUtils.getTaskStatus(new HashSet<>(pretasks));
                    String parentPreTaskStatus = WorkBenchFormUtils.getTaskSetStatus(preTaskStatus);
                    IFormView parentView = this.getView().getParentView();
                    parentView.getModel().setValue(PRETASKSTATUS, parentPreTaskStatus, taskRow);
                    parentView.updateView(PRETASKSTATUS, taskRow);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }


    /**
     * Copies one task entry into grid row row, keyed by getFields with the taskentry. prefix
     * dropped. Checkout flow id and pid are set directly; the two day-time seconds columns become
     * dates on the parent's date; isdelay is computed; every other column is copied.
     */
    private void setCheckFields(DynamicObject pretask, int row, Long checkOutId) {
        List<String> fields = this.getFields();
        for (String field : fields) {
            //checkoutflowid
            getModel().setValue(CHECKOUTFLOW_ID, checkOutId, row);
            //pid
            getModel().setValue(PID, pretask.getLong(PID), row);
            // id here is the flow detail's own id, already written as checkoutflowid;
            // taskentry.pid is already written as pid.
            if (field.equals("id") || field.equals("taskentry.pid") || field.equals("org")) {
                continue;
            } else {
                // 46 is the character code of '.', so taskentry.taskstatus becomes taskstatus and
                // taskentry.id becomes id.
                field = field.substring(field.lastIndexOf(46) + 1);
            }
            //startdaytime 和 enddaytime 按秒数换算为时分秒，其他字段直接映射
            if (STARTDAYTIME.equals(field) || ENDDAYTIME.equals(field)) {
                if (null != pretask.get(field) && pretask.getInt(field) > 0) {
                    int totalSeconds = pretask.getInt(field);
                    // startdaytime and enddaytime hold seconds since midnight. For example, 30600
                    // gives 8:30:00, and 86400 gives hours = 24, the midnight that ends the day.
                    // Values that are null or not above zero leave the cell empty.
                    int hours = totalSeconds / 3600;
                    int minutes = totalSeconds % 3600 / 60;
                    int seconds = totalSeconds % 60;
                    //将父页面日期设置为对应的时分秒
                    Date date = (Date) this.getView().getParentView().getModel().getValue("date");
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), java.time.ZoneId.systemDefault());
                    LocalDateTime updatedDateTime = localDateTime.toLocalDate().atStartOfDay().plusHours(hours)
                            .plusMinutes(minutes)
                            .plusSeconds(seconds);
                    // The system default zone is used both ways, so the time is counted from the
                    // start of the parent date's calendar day.
                    Date updatedDate = Date.from(updatedDateTime.atZone(java.time.ZoneId.systemDefault()).toInstant());
                    getModel().setValue(field, updatedDate, row);
                }
            } else if (DELAYSTATUS.equals(field)) {
                //判断当前任务是否延时
                String isDelay = WorkBenchFormUtils.checkIsDelay(pretask, this.getView().getParentView()) ? DelayStatusEnum.DELAY.getType() : DelayStatusEnum.NORMAL.getType();
                getModel().setValue(field, isDelay, row);
            } else {
                // Copies the stored value as it is, including the executor, eorg and tasknumber
                // references that sendMessageWithBusiness reads later.
                getModel().setValue(field, pretask.get(field), row);
            }
        }

    }

    /**
     * Select list for the cached load: the first entry is the flow detail's id and the rest are
     * taskentry fields. setCheckFields iterates the same list, so a column added here is also
     * copied into the grid.
     */
    private List<String> getFields() {
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("taskentry.id");
        fields.add("taskentry.pid");
        fields.add("taskentry.eorg");
        fields.add("taskentry.ebizorg");
        fields.add("taskentry.type");
        fields.add("taskentry.bizbooktype");
        fields.add("taskentry.isdelay");
        fields.add("taskentry.tasknumber");
        fields.add("taskentry.taskstatus");
        fields.add("taskentry.starttime");
        fields.add("taskentry.endtime");
        fields.add("taskentry.startdaytime");
        fields.add("taskentry.enddaytime");
        fields.add("taskentry.trueendtime");
        fields.add("taskentry.checkoutexplain");
        fields.add("taskentry.executor");
        return fields;
    }

    /**
     * 发送消息
     * @param selectRows 选中的行号
     * @param btnType 按钮类型 1-重置 2-催办
     */
    private void sendMessageWithBusiness(int[] selectRows, int btnType) {
        // 获取当前表格的所有行
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY);
        // The current user is the sender, and their user name fills %4$s as the successor task's
        // executor.
        long currUserId = UserServiceHelper.getCurrentUserId();
        String userName = RequestContext.get().getUserName();
        LocaleString tagName = ResManager.getLocaleString("结账驾驶舱", "CheckOutPretaskFormPlugin_11",
                "fi-fcc-formplugin");
        LocaleString title = ResManager.getLocaleString("结账任务状态重置", "CheckOutPretaskFormPlugin_12",
                "fi-fcc-formplugin");
        // btnType 2 switches the title to the reminder title, and the reminder template is chosen
        // below; any btnType other than 1 or 2 leaves the content null.
        if (btnType == 2) {
            title = ResManager.getLocaleString("结账任务催办", "CheckOutPretaskFormPlugin_13",
                    "fi-fcc-formplugin");
        }
        String entityNumber = PERSON_WORKBENCH;
        // Distinct flow ids, so the plan names of all rows are loaded with one query.
        Set<Long> checkoutFlowIds = new HashSet<>(16);

        // 循环遍历出所有checkoutflowid
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            long checkoutflowid = dynamicObject.getLong(CHECKOUTFLOW_ID);
            checkoutFlowIds.add(checkoutflowid);
        }
        // 查询出所有的checkoutflowid
        QFilter qFilter = new QFilter("id", "in", checkoutFlowIds);
        DynamicObject[] flowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                "id,plan.name",
                new QFilter[]{qFilter});
        // 获取所有的结账计划
        Map<Long, ILocaleString> planNameMap = Arrays.stream(flowDetails).collect(Collectors.toMap(k -> k.getLong("id"), v -> (ILocaleString) v.get("plan.name")));


        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            // 任务执行人名称
            DynamicObject executor = dynamicObject.getDynamicObject("executor");
            // The names are locale strings, read per language key when the content is formatted.
            ILocaleString executorName = (ILocaleString) executor.get("name");
            long executorId = executor.getLong("id");
            // 核算组织名称
            DynamicObject eorg = dynamicObject.getDynamicObject("eorg");
            ILocaleString orgName = (ILocaleString) eorg.get("name");
            // 任务名
            DynamicObject tasknumber = dynamicObject.getDynamicObject("tasknumber");
            ILocaleString taskName = (ILocaleString) tasknumber.get("name");
            long checkoutflowid = dynamicObject.getLong(CHECKOUTFLOW_ID);

            // 消息内容
            ILocaleString localeContent = null;
            Map<String, String> contentValues = new HashMap<>();
            if (btnType == 2) {
                // For each language key k of the template, formats that language's template with
                // the plan, org and task names in the same language plus the user name, giving one
                // localized content.
                ResManager.getLocaleString("您负责的结账计划“%1$s”核算组织“%2$s”的结账任务“%3$s”未完成，已影响后置任务执行，" +
                                "后置任务执行人%4$s提醒您尽快处理。",
                        "CheckOutPretaskFormPlugin_15", "fi-fcc-formplugin").forEach((k, v) -> {
                    String content = String.format(v, planNameMap.get(checkoutflowid).get(k), orgName.get(k), taskName.get(k), userName);
                    contentValues.put(k, content);
                });
                localeContent = LocaleString.fromMap(contentValues);
            } else if (btnType == 1) {

                // Same formatting as the reminder, with the reset-notice template.
                ResManager.getLocaleString("您负责的结账计划“%1$s”核算组织“%2$s”" +
                                        "结账任务“%3$s”的状态已被后置任务执行人“%4$s”重置，请及时关注处理。" +
                                        "操作路径：【结账驾驶舱>个人工作台】。",
                        "CheckOutPretaskFormPlugin_14", "fi-fcc-formplugin").forEach((k, v) -> {
                    String content = String.format(v, planNameMap.get(checkoutflowid).get(k), orgName.get(k), taskName.get(k), userName);
                    contentValues.put(k, content);
                });
                localeContent = LocaleString.fromMap(contentValues);
            }

            // 接受消息人数
            Set<Long> receivers = new HashSet<>(16);
            receivers.add(executorId);
            // 发送消息
            this.sendMessage(title,localeContent,currUserId,tagName,entityNumber,receivers);
        }
    }


    /**
     * 向消息中心发送消息
     */
    private void sendMessage(ILocaleString title,
                             ILocaleString content,
                             long senderId,
                             ILocaleString tag,
                             String entityNumber,
                             Set<Long> receivers){
        // One MessageInfo is built and sent through the batch API as a one-element list.
        List<MessageInfo> messageInfos = new ArrayList<>();
        MessageInfo message = new MessageInfo();
        // 消息标题
        message.setMessageTitle(title);
        // 消息内容
        message.setMessageContent(content);
        // 消息标签
        message.setMessageTag(tag);
        // 接收者
        message.setUserIds(receivers.stream().collect(Collectors.toList()));
        // 发送者
        message.setSenderId(senderId);
        message.setEntityNumber(entityNumber);
        message.setType("message");
        // 操作
        message.setOperation("submit");
        // 单据id
        message.setBizDataId(1972058526805354496L);

        message.setNestBillno(String.valueOf(1972058526805354496L));

        // 设置点击消息卡片后的跳转地址
        // 获得客户端路径
        String clientUrl = UrlService.getDomainContextUrl();
        // Clicking the message opens the form named by entityNumber, with that fixed pkId, under
        // the current domain context URL.
        message.setContentUrl(clientUrl + "/index.html?formId=" + entityNumber + "&pkId=" + 1972058526805354496L);
        // 消息渠道
        StringBuilder notifyType = new StringBuilder();
        // Only the message center channel is set, so no other notify channel is requested.
        notifyType.append(MessageChannels.MC.getNumber());
        message.setNotifyType(notifyType.toString());
        messageInfos.add(message);
        MessageCenterServiceHelper.batchSendMessages(messageInfos);
    }
}
