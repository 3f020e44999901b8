/*
 * Runs the check-out template form, whose tree entry "taskentry" holds task-group rows (pid 0)
 * with their child tasks nested under them. Lifecycle events set toolbar visibility and field and
 * row locks. They pass state through page-cache flags ("isNewData", "isCopyData" and the parent
 * view's "isModify"), which bindDataSetVisibleAndEnable reads and partly clears. Choosing a task
 * goes through beforeF7Select, which builds the list filters; the chosen fcc_checkout_task records
 * then fill rows in closedCallBack or propertyChanged, copying dates and times and inserting a
 * group's child tasks below it. The "setItem" flag carries a client-side pick from beforeF7Select
 * to changeTaskInfo, and predecessor choices are narrowed to this template's ordinary tasks, minus
 * those that HasCycleUtils flags.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.OperationEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * Acts as the F7 listener for both the "task" and "pretasks" fields, so one beforeF7Select serves
 * both and tells them apart by property name.
 */
public class CheckOutTemplateFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both lookups route to this.beforeF7Select; the toolbar listener added below is what
        // makes beforeItemClick receive the "newchildtask" item.
        BasedataEdit preTask = this.getView().getControl("pretasks");
        preTask.addBeforeF7SelectListener(this);
 
        BasedataEdit task = this.getView().getControl("task");
        task.addBeforeF7SelectListener(this);
        // 注册工具栏事件
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The "isNewData" flag written by newDataSetVisibleAndEnable is removed by the next
        // afterBindData, which then returns early so a new record is not put into the read-only
        // state.
        super.afterCreateNewData(e);
        // 设置新增成功后的视图隐藏和禁用
        newDataSetVisibleAndEnable();
    }

    @Override
    public void afterCopyData(EventObject e) {
        // bindDataSetVisibleAndEnable checks this flag to skip its read-only branch and to enable
        // number, name, type, explanation, the task entry and its toolbar.
        super.afterCopyData(e);
        // 复制单据时,设置标记isCopyData
        this.getView().getPageCache().put("isCopyData", "true");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 打开单据时,设置视图隐藏和禁用
        bindDataSetVisibleAndEnable();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Only "newchildtask" is handled; insertChildTaskEntry may cancel the event, which stops
        // the toolbar's own action from running.
        String itemKey = evt.getItemKey();
        if (StringUtils.equals("newchildtask", itemKey)) {
            // 新增子任务行
            insertChildTaskEntry(evt);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Save relocks the form only when the operation succeeded, so a failed save leaves it
        // editable; modify unlocks without checking any result.
        if (OperationEnum.SAVE.getType().equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                // 保存成功后重新修改视图可用性
                saveSetVisibleAndEnable();
            }
        } else if (OperationEnum.MODIFY.getType().equals(operateKey)) {
            // 点击修改按钮后设置视图可用性和可见性.
            modifySetVisibleAndEnable();
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        // 设置子页面过滤条件
        String name = f7.getProperty().getName();
        // The source method tells how the lookup was triggered: "click" opens the picker,
        // "getLookUpList" fetches matches for typed text, and "setItemByIdFromClient" sets a value
        // chosen on the client.
        String sourceMethod = f7.getSourceMethod();
        // 任务过滤
        if (name.equals("task")) {
            // The built-in picker is cancelled and a multi-select list is opened instead, so that
            // its close callback with action id "task" can fill several rows; filterTask writes
            // into this new parameter. For a typed lookup filterTask gets null and writes into the
            // event's own parameter. A client-side pick only sets "setItem", which changeTaskInfo
            // consumes when the task value changes.
            if(StringUtils.equals("click", sourceMethod)) {
                // 重新过滤任务
                f7.setCancel(true);
                ListShowParameter showListForm = ShowFormHelper.createShowListForm("fcc_checkout_task", true);
                showListForm.setCloseCallBack(new CloseCallBack(this, "task"));
                this.filterTask(showListForm, f7);
                this.getView().showForm(showListForm);  
            }else if(StringUtils.equals("getLookUpList", sourceMethod)) {
                this.filterTask(null, f7);
                this.getView().getPageCache().remove("showListForm");
            }else if (StringUtils.equals("setItemByIdFromClient", sourceMethod)) {
                // 新增行,标记需要重新拉取子任务
                this.getView().getPageCache().put("setItem", "true");
            }
   
        } else if (name.equals("pretasks")) {
            // 前置任务过滤
            this.filterPreTask(f7);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only the "task" picker is handled; null return data means it closed without a pick, so
        // no rows change. After the rows are built, lockEntry(false) locks filled group rows and
        // unlocks child rows.
        if(StringUtils.equals(closedCallBackEvent.getActionId(), "task")) {
            if(null != closedCallBackEvent.getReturnData()) {
                // 新增任务行
                this.changeTaskEntry(closedCallBackEvent);
                lockEntry(false);
            }
            this.getView().getPageCache().remove("showListForm");
        }
       
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // For "task", changeTaskInfo runs before clearTaskInfo. Both use the same changed row
        // index; changeTaskInfo writes its children at that index plus an offset, which leaves the
        // index itself to clearTaskInfo.
        if (StringUtils.equals("checkouttype", propertyName)) {
            // 检查方案修改
            this.checkoutTypeChange();
        } else if (StringUtils.equals("task", propertyName)) {      
            // 拉取子任务行
            this.changeTaskInfo(e);
            // 清空任务行
            this.clearTaskInfo(e);
            
        }
    }

    /**
     * 新增成功后的视图可用性和可见性.
     */
    private void newDataSetVisibleAndEnable() {
        // The "isNewData" flag set at the end makes the following bind step return before it locks
        // anything.
        IFormView view = getView();
        // 设置修改，删除，禁用不可见
        view.setVisible(false, "bar_modify", "bar_delete", "bar_disable");
        // 设置模板类型，业务系统，创建组织不可用
        view.setEnable(false, "temptype", "bizsystem", "createorg");
        this.getView().getPageCache().put("isNewData", "true");
    }

    /**
     * 打开单据时视图可用性和可见性.
     */
    private void bindDataSetVisibleAndEnable() {
        // Picks one of four states. A new record only clears its flag. With neither flag set the
        // form is read-only: all rows are locked, base info is disabled, and the save button and
        // entry toolbar are hidden. A parent "isModify" flag opens the form for editing except org
        // and number, and "isCopyData" enables the copied fields. The modify and copy checks are
        // independent, so both can apply.
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        String isModify = null;
        if (null != parentView) {
            // "isModify" lives in the parent view's cache, so it is seen only when this form is
            // opened from a parent that holds the flag.
            isModify = parentView.getPageCache().get("isModify");
        }
        String isNewData = view.getPageCache().get("isNewData");
        String isCopyData = view.getPageCache().get("isCopyData");
        // 新增单据时清除标识后直接返回
        if (null != isNewData) {
            // Returning here also skips checkoutTypeChange, so for a new record the date columns
            // are not adjusted in this step.
            view.getPageCache().remove("isNewData");
            return;
        }
        // 不是新增单据时,设置视图为不可用.
        if (null == isModify && null == isCopyData) {
            lockEntry(true);
            view.setEnable(false,  "fs_baseinfo");
            view.setVisible(false, "bar_save", "advcontoolbarap");
        }
        // 是修改单据时,设置视图可用性
        if (null != isModify) {
            // 设置修改，删除，禁用不可见
            view.setVisible(false, "bar_modify", "bar_delete", "bar_disable");
            // 设置组织，编码不可用
            view.setEnable(false, "createorg", "number");
            // 任务行解锁
            lockEntry(false);
        }
        // 是复制单据时,设置视图可用性;
        if (null != isCopyData) {
            view.setEnable(true, "createorg", "number", "name", "checkouttype", "explain", "taskentry",
                    "advcontoolbarap");
        }

        // 清除父页面的修改标识
        if (null != parentView && null != isModify) {
            // The parent's flag is removed once used, so the next form opened from that parent
            // starts read-only unless the flag is set again. The checkoutTypeChange call after it
            // needs checkouttype to hold a value.
            this.getView().getParentView().getPageCache().remove("isModify");
        }
        // 需要绑定时触发一下检查任务
        this.checkoutTypeChange();
    }

    /**
     * 保存成功后的视图可用性和可见性.
     */
    private void saveSetVisibleAndEnable() {
        // Every row is locked and modify, delete and disable show again while save and the entry
        // toolbar are hidden; updateView redraws taskentry with the new locks.
        IFormView view = getView();
        // 任务行禁止修改
        this.lockEntry(true);
        view.setVisible(true, "bar_modify", "bar_delete", "bar_disable");
        view.setVisible(false, "advcontoolbarap", "bar_save");
        // 设置基础信息不可用
        view.setEnable(false, "fs_baseinfo");
        view.updateView("taskentry");
    }

    /**
     * 锁定/解锁任务行.
     */
    private void lockEntry(boolean isLock) {
        // With isLock true every row index is locked. With false, each row is sorted by its pid.
        // Child rows (pid not 0) go into rows and are unlocked, filled group rows (pid 0 with a
        // task) go into pRows and are locked, and empty group rows get -1 in both and are left as
        // they are. Example: a group row, one child and an empty root row give rows [-1,1,-1] and
        // pRows [0,-1,-1].
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid entryGrid = view.getControl("taskentry");
        DynamicObjectCollection taskEntries = model.getEntryEntity("taskentry");
        int rowCount = taskEntries.getRowCount();
        int[] rows = new int[rowCount];
        int[] pRows = new int[rowCount];
        if (isLock) {
            for (int i = 0; i < rowCount; i++) {
                rows[i] = i;
            }
        } else {
            for (int i = 0; i < taskEntries.size(); i++) {
                DynamicObject taskEntry = taskEntries.get(i);
                Long pid = taskEntry.getLong("pid");
                Object task = taskEntry.get("task");
                if (pid != 0L) {
                    rows[i] = i;
                    pRows[i] = -1;
                } else if (pid == 0L && null != task) {
                    rows[i] = -1;
                    pRows[i] = i;
                } else {
                    rows[i] = -1;
                    pRows[i] = -1;
                }
            }
            // pRows is locked before rows is unlocked; when locking, pRows stays unused.
            entryGrid.setRowLock(true, pRows);
        }

        entryGrid.setRowLock(isLock, rows);
    }

    /**
     * 点击修改时，设置视图可用性和可见性.
     */
    private void modifySetVisibleAndEnable() {
        // Rows are opened through lockEntry(false), so group rows stay locked and only child rows
        // become editable.
        IFormView view = this.getView();
        // 任务行解锁
        this.lockEntry(false);
        // 设置修改，删除，禁用不可见
        view.setVisible(false, "bar_modify", "bar_delete", "bar_disable");
        view.setVisible(true, "advcontoolbarap", "bar_save");
        // 设置基础信息可用
        view.setEnable(true, "fs_baseinfo", "taskentry");
        // 设置组织，编码不可用
        view.setEnable(false, "createorg", "number");
    }

    /**
     * 新增任务行. <br>
     * 
     * @param closedCallBackEvent
     */
    private void changeTaskEntry(ClosedCallBackEvent closedCallBackEvent) {
        // The current row's pid picks the branch. A root row (pid 0) takes task groups and is
        // rebuilt with their children, while a child row takes ordinary tasks from the picker.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("taskentry");
        DynamicObjectCollection taskEntry = this.getModel().getEntryEntity("taskentry");
        DynamicObject task = taskEntry.get(rowIndex);
        Long pid = (Long) task.get("pid");
        if (pid.equals(0L)) {
            this.buildRootTaskEntry(closedCallBackEvent);
        } else {
            this.buildTaskEntry(closedCallBackEvent, pid);
        }
    }

    /**
     * 重新构建根任务行
     * 
     * @param closedCallBackEvent
     */
    private void buildRootTaskEntry(ClosedCallBackEvent closedCallBackEvent) {
        // Selected keys are task-group ids. Their child tasks are those whose virtualtask.id is
        // one of them, limited by the create org's base-data filter when an org is set, and
        // grouped by that group id. The first group goes into the current row, and each further
        // group gets a new row at the end. Children are inserted under the group row and written
        // at rowIndex plus their count so far. Example: group A with two children picked into row
        // 4 fills rows 5 and 6 with its children.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        List<Long> taskIdList = new ArrayList<>();
        // 加载任务信息
        for (ListSelectedRow selectedRow : returnData) {
            Long id = (Long) selectedRow.getPrimaryKeyValue();
            taskIdList.add(id);
        }
        // When no org is set, only the second slot is filled.
        QFilter[] qFilters = new QFilter[2];
        // 根据虚拟任务信息查询具体任务
        DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
        Long orgId = createOrg != null ? createOrg.getLong("id") : null;
        if (null != orgId) {
            QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("fcc_checkout_task", orgId);
            qFilters[0] = qFilter1;
        }
        QFilter qFilter2 = new QFilter("virtualtask.id", "in", taskIdList);
        qFilters[1] = qFilter2;
        Map<Object, DynamicObject> taskLoadMap = BusinessDataServiceHelper.loadFromCache("fcc_checkout_task",
                "id,number,name,taskType,startdate,enddate,starttime,endtime,virtualtask.id", qFilters, "number");
        Map<Long, List<DynamicObject>> taskMap = taskLoadMap.values().stream()
                .collect(Collectors.groupingBy((t) -> t.getLong("virtualtask.id")));
        // 重新构建任务信息
        int rowIndex = model.getEntryCurrentRowIndex("taskentry");
        for (int i = 0; i < taskIdList.size(); i++) {
            int index = 0;
            if (i > 0) {
                model.createNewEntryRow("taskentry");
                rowIndex = model.getEntryRowCount("taskentry") - 1;
            }
            Long id = taskIdList.get(i);
            // The group itself is written into the row before its children are inserted under it.
            model.setValue("task", id, rowIndex);
            // 查询子任务组
            List<DynamicObject> tasksList = taskMap.get(id);
            if (null != tasksList && tasksList.size() != 0) {
                for (DynamicObject task : tasksList) {
                    index++;
                    model.insertEntryRow("taskentry", rowIndex);
                    model.setValue("task", task.getLong("id"), rowIndex + index);
                    model.setValue("startdate", task.getInt("startdate"), rowIndex + index);
                    // A stored start or end time of -1 is written as 0; the dates are copied as
                    // they are.
                    model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0,
                            rowIndex + index);
                    model.setValue("enddate", task.getInt("enddate"), rowIndex + index);
                    model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, rowIndex + index);
                }
            }
        }
        TreeEntryGrid treeEntryGrid = view.getControl("taskentry");
        // setCollapse(false) expands the tree so the newly inserted children are shown.
        treeEntryGrid.setCollapse(false);
        view.updateView("taskentry");
    }

    /**
     * 重新构建任务明细
     * 
     * @param closedCallBackEvent
     *            窗口关闭事件
     * @param rootId
     *            根id
     */
    private void buildTaskEntry(ClosedCallBackEvent closedCallBackEvent, Long rootId) {
        // Each selected key is an ordinary task, loaded by id into taskMap. The first pick fills
        // the current row. For each further pick the index moves down by one, a row is appended
        // with the previous index as argument, and the values are written at the advanced index.
        // Example: three picks starting at row 2 are written at rows 2, 3 and 4, with dates copied
        // and -1 times turned into 0.
        IDataModel model = this.getModel();
        model.getEntryEntity("taskentry");
        int currentRowIndex = model.getEntryCurrentRowIndex("taskentry");
        List<Long> taskIdList = new ArrayList<>(2);
        ListSelectedRowCollection taskCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        for (ListSelectedRow selectedRow : taskCollection) {
            Long pkId = (Long) selectedRow.getPrimaryKeyValue();
            taskIdList.add(pkId);
        }
        // 查询新增的任务列表
        Map<Long, DynamicObject> taskMap = Arrays
                .stream(BusinessDataServiceHelper.load("fcc_checkout_task",
                        "id,number,name,tasktype,startdate,enddate,starttime,endtime",
                        new QFilter[] { new QFilter("id", "in", taskIdList) }))
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t));

        for (int i = 0; i < taskCollection.size(); i++) {
            if (i > 0) {
                currentRowIndex = currentRowIndex + 1;
                model.appendEntryRow("taskentry", currentRowIndex - 1, 1);
            }
            Long pkId = (Long) taskCollection.get(i).getPrimaryKeyValue();
            DynamicObject task = taskMap.get(pkId);
            // 编辑新增行的信息
            model.setValue("task", pkId, currentRowIndex);
            model.setValue("startdate", task.getInt("startdate"), currentRowIndex);
            model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0, currentRowIndex);
            model.setValue("enddate", task.getInt("enddate"), currentRowIndex);
            model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, currentRowIndex);
        }

    }

    /**
     * 过滤新增行下的任务. <br>
     * 
     * @param f7
     */
    private void filterTask(ListShowParameter showListForm, BeforeF7SelectEvent f7) {
        // Builds the picker filters for a task row. For a root row (pid 0) the list shows task
        // groups not yet used in a root row that have at least one non-group task pointing to them
        // by virtualtask.id. For a child row the list shows tasks whose virtualtask.id is the
        // parent row's task, minus those already under that parent, and the tree is narrowed to
        // that parent task's "group.id". Both cases add the create org's base-data filter when an
        // org is set.
        IDataModel model = this.getModel();
        List<Long> taskPidList = new ArrayList<>();
        List<Long> groupIdList = new ArrayList<>();
        DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
        DynamicObject createOrg = (DynamicObject) model.getValue("createorg");
        DynamicObject current = taskEntry.get(f7.getRow());
        Long currentPid = (Long) current.get("pid");
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<QFilter> treeQFilterList = new ArrayList<>(1);
        // 过滤根任务
        if (currentPid.equals(0L)) {
            // 已添加的根任务需要过滤
            for (DynamicObject entry : taskEntry) {
                Long pid = (Long) entry.get("pid");
                DynamicObject task = (DynamicObject) entry.get("task");
                if (pid.equals(0L) && null != task) {
                    taskPidList.add(task.getLong("id"));
                }
            }
            QFilter qFilter1 = new QFilter("tasktype", "=", TaskTypeEnum.TASK_SET.getType());
            qFilterList.add(qFilter1);

            QFilter qFilter2 = new QFilter("id", "not in", taskPidList);
            qFilterList.add(qFilter2);

            // 只保留包含子任务的任务组
            Set<Long> taskIdSet = new HashSet<>(1);
            QFilter[] qFilters = new QFilter[2];
            QFilter qFilter3 = new QFilter("tasktype", "!=", TaskTypeEnum.TASK_SET.getType());
            qFilters[0] = qFilter3;
            // 增加组织过滤
            Long orgId = createOrg != null ? createOrg.getLong("id") : null;
            if (null != orgId) {
                QFilter qFilter4 = BaseDataServiceHelper.getBaseDataFilter("fcc_checkout_task", orgId);
                qFilters[1] = qFilter4;
            }
            Map<Object, DynamicObject> childTasks = BusinessDataServiceHelper.loadFromCache("fcc_checkout_task",
                    "virtualtask.id", qFilters);
            for (DynamicObject task : childTasks.values()) {
                taskIdSet.add(task.getLong("virtualtask.id"));
            }
            QFilter qFilter5 = new QFilter("id", "in", taskIdSet);
            qFilterList.add(qFilter5);
        } else {
            // 获取当前任务
            Long currentId = -1L;
            for (DynamicObject entry : taskEntry) {
                Long pid = (Long) entry.get("pid");
                Long id = (Long) entry.get("id");
                DynamicObject task = (DynamicObject) entry.get("task");
                // Rows that share the current row's pid include the current row itself, so its
                // present task is excluded along with its siblings' tasks.
                if (pid.equals(currentPid) && null != task) {
                    taskPidList.add(task.getLong("id"));
                }
                if (currentPid.equals(id) && null != task) {
                    currentId = task.getLong("id");
                    Long groupId = (Long) task.get("group.id");
                    groupIdList.add(groupId);
                }
            }
            QFilter qFilter1 = new QFilter("virtualtask.id", "=", currentId);
            QFilter qFilter2 = new QFilter("id", "not in", taskPidList);
            qFilterList.add(qFilter1);
            qFilterList.add(qFilter2);

            QFilter treeQFilter = new QFilter("id", "in", groupIdList);
            treeQFilterList.add(treeQFilter);

        }
        // 增加组织过滤
        Long orgId = createOrg != null ? createOrg.getLong("id") : null;
        if (null != orgId) {
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("fcc_checkout_task", orgId);
            qFilterList.add(qFilter);
        }
        // A typed lookup passes no parameter, so the filters go onto the event's own list
        // parameter.
        if(null == showListForm) {
            showListForm = (ListShowParameter) f7.getFormShowParameter();
        }
        
        showListForm.getListFilterParameter().setQFilters(qFilterList);
        if(null != treeQFilterList && treeQFilterList.size()>0) {
            showListForm.getTreeFilterParameter().setQFilters(treeQFilterList);
        }
    }

    /**
     * 过滤前置任务.
     * 
     */
    private void filterPreTask(BeforeF7SelectEvent f7) {
        // Eligible tasks are the template's non-group tasks other than the current row's. tasksMap
        // maps each eligible task to its chosen predecessor ids and maps the current task to all
        // eligible ones; it is then passed with each other row's task id to
        // HasCycleUtils.hasCycle. The list excludes the current task, any task that already lists
        // it as a predecessor, and any task for which hasCycle is true. Example: if T2 has
        // predecessor T1, choosing for T1 excludes T2, since each would then precede the other.
        IDataModel model = this.getModel();
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<QFilter> treeQFilterList = new ArrayList<>(2);
        // 需要排除的任务ids
        List<Long> taskIdList = new ArrayList<>(2);
        List<Long> enableTaskIdList = new ArrayList<>(2);
        List<Long> enableGroupIdList = new ArrayList<>(2);
        Map<Long, List<Long>> tasksMap = new HashMap<>(2);
        int row = f7.getRow();
        boolean isEnable = true;
        DynamicObject currentTask = (DynamicObject) model.getValue("task", row);
        if (null != currentTask) {
            Long currentTaskId = currentTask.getLong("id");
            DynamicObjectCollection taskEntry = model.getEntryEntity("taskentry");
            for (DynamicObject taskDetail : taskEntry) {
                MulBasedataDynamicObjectCollection preTasks =
                    (MulBasedataDynamicObjectCollection) taskDetail.get("pretasks");
                List<Long> preTaskIdList = new ArrayList<>(2);
                DynamicObject task = taskDetail.getDynamicObject("task");
                if (null == task) {
                    continue;
                }
                Long id = task.getLong("id");
                String taskType = task.getString("tasktype");
                // 需要过滤掉当前任务和任务组
                if (!id.equals(currentTaskId) && !StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                    enableTaskIdList.add(id);
                    enableGroupIdList.add(task.getLong("group.id"));
                    // A row without a pretasks collection still counts as eligible but gets no
                    // tasksMap entry.
                    if (null == preTasks) {
                        continue;
                    }
                    // 已选的前置任务
                    for (DynamicObject preTask : preTasks) {
                        // Each predecessor entry holds its task id in "fbasedataid_id".
                        preTaskIdList.add(preTask.getLong("fbasedataid_id"));
                    }
                    // 校验前置任务是否包含当前任务,选中的是后置任务,予以过滤
                    if (preTaskIdList.contains(currentTaskId)) {
                        taskIdList.add(id);
                    }
                    tasksMap.put(id, preTaskIdList);
                }
            }
            taskIdList.add(currentTaskId);
            tasksMap.put(currentTaskId, enableTaskIdList);
            for (DynamicObject taskDetail : taskEntry) {
                DynamicObject task = (DynamicObject) taskDetail.get("task");
                if (null == task) {
                    continue;
                }
                Long id = task.getLong("id");
                if (id.equals(currentTaskId)) {
                    continue;
                }
                Boolean hasCycle = HasCycleUtils.hasCycle(id, tasksMap);
                if (hasCycle) {
                    taskIdList.add(id);
                }
            }
        } else {
            // 当前任务为空,禁止选择前置任务
            isEnable = false;
        }

        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        // 禁用前置任务, 避免用户误选任务
        if (!isEnable) {
            // This returns before the other filters are built, so with no current task the list
            // and the tree both filter only on id = 0.
            QFilter qFilter = new QFilter("id", "=", 0L);
            treeQFilterList.add(qFilter);
            showParameter.getListFilterParameter().setFilter(qFilter);
            showParameter.getTreeFilterParameter().setQFilters(treeQFilterList);
            return;
        }
        // 已添加的任务过滤
        if (null != taskIdList && taskIdList.size() > 0) {
            QFilter qFilter1 = new QFilter("id", "not in", taskIdList);
            qFilterList.add(qFilter1);
        }
        // 只能选择当前模板中的普通任务
        if (null != enableTaskIdList && enableTaskIdList.size() > 0) {
            QFilter qFilter2 = new QFilter("id", "in", enableTaskIdList);
            qFilterList.add(qFilter2);
        } else {
            // An empty eligible list falls back to an id = 0 filter instead of an empty "in" list,
            // and the tree filter below does the same.
            QFilter qFilter2 = new QFilter("id", "=", 0L);
            qFilterList.add(qFilter2);
        }
        // 增加树形过滤
        if (null != enableGroupIdList && enableGroupIdList.size() > 0) {
            QFilter treeQFilter = new QFilter("id", "in", enableGroupIdList);
            treeQFilterList.add(treeQFilter);
        } else {
            QFilter treeQFilter = new QFilter("id", "=", 0L);
            treeQFilterList.add(treeQFilter);
        }
        showParameter.getTreeFilterParameter().setQFilters(treeQFilterList);
        showParameter.getListFilterParameter().setQFilters(qFilterList);

    }

    /**
     * 新增子任务行. <br>
     * 
     * @param evt
     */
    private void insertChildTaskEntry(BeforeItemClickEvent evt) {
        // Requires exactly one selected row; none or several cancels the click with a tip. On a
        // root row (pid 0) the event is not cancelled, so the toolbar's own action runs. On a
        // child row the new row goes under that row's parent instead. The parent is the row whose
        // entry id equals pid, and its 1-based seq minus 1 is its row index. Example: a parent
        // with seq 3 gets insertEntryRow at index 2, which gives the selected row a sibling.
        EntryGrid entryGrid = this.getControl("taskentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            evt.setCancel(true);
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择要执行的数据。", "CheckOutTemplateFormPlugin_0", "fi-fcc-formplugin"));
            return;
        }
        if (selectRows.length > 1) {
            evt.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量任务新增子任务，请重新选择数据。",
                "CheckOutTemplateFormPlugin_1", "fi-fcc-formplugin"));
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("taskentry");
        DynamicObject dataEntity = entryEntity.get(selectRows[0]);
        Long pid = dataEntity.getLong("pid");
        if (0L != pid) {
            // 禁止默认行为
            evt.setCancel(true);
            // 找到父任务行
            List<DynamicObject> parentTasks =
                entryEntity.stream().filter(task -> task.getLong("id") == pid).collect(Collectors.toList());
            // get(0) needs the parent row to be present in the entry.
            DynamicObject parentTask = parentTasks.get(0);
            int seq = parentTask.getInt("seq");
            getModel().insertEntryRow("taskentry", seq - 1);
        }
    }

    /**
     * 检查方案修改. <br>
     */
    private void checkoutTypeChange() {
        // DAY_END hides the start and end date columns and every other type shows them;
        // checkouttype must hold a value, since equals is called on it.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 根据检查方案类型动态改变界面
        String checkoutType = (String) model.getValue("checkouttype");
        if (checkoutType.equals(CheckoutCycleEnum.DAY_END.getValue())) {
            view.setVisible(false, "startdate");
            view.setVisible(false, "enddate");
        } else {
            view.setVisible(true, "startdate");
            view.setVisible(true, "enddate");
        }
    }

    /**
     * 清空任务行. <br>
     * 
     * @param e
     */
    private void clearTaskInfo(PropertyChangedArgs e) {
        // Only the first change in the set is read. With no old value, as on a first pick, nothing
        // is reset. Otherwise pretasks is set to null, and if the new task is not null its dates
        // and times are copied into the changed row.
        IDataModel model = this.getModel();
        // 获取当前修改行
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        DynamicObject task = (DynamicObject) changeData.getNewValue();
        Object oldValue = changeData.getOldValue();

        // 修改前值为空时,不用去修改后继行
        if (null == oldValue) {
            return;
        }
        model.setValue("pretasks", null);
        // 新任务为空时不再处理
        if (null == task) {
            return;
        }
        // Values are read from the new task. A null date stays null and a time of -1 becomes 0.
        model.setValue("startdate", task.get("startdate") != null ? task.getInt("startdate") : null, rowIndex);
        model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0, rowIndex);
        model.setValue("enddate", task.get("enddate") != null ? task.getInt("enddate") : null, rowIndex);
        model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, rowIndex);

    }
    
    /**
     * 点击新增行填充默认值时自动填充子任务无法拉取任务信息，
     * 所以需要调用方法手动重新拉取任务并保存原始行信息。
     * @param e
     */
    private void changeTaskInfo(PropertyChangedArgs e) {
        // Runs only after a client-side pick has left "setItem", and removes the flag first, so
        // one pick pulls its children once. Only a TASK_SET task brings children, namely those
        // whose virtualtask.id is its id, loaded ordered by number. They are inserted as in
        // buildRootTaskEntry, then the tree is expanded and the rows are relocked with
        // lockEntry(false).
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        String setItem = this.getView().getPageCache().get("setItem");
        if(null == setItem) {
            return;
        }
        this.getView().getPageCache().remove("setItem");
        // 获取当前修改行
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        int index = 0;
        DynamicObject taskEn = changeData.getDataEntity();
        if (null == taskEn) {
            return;
        }
        DynamicObject pTask = (DynamicObject) taskEn.get("task");
        if (null == pTask) {
            return;
        }
        String taskType = pTask.getString("tasktype");
        if(!StringUtils.equals(taskType, TaskTypeEnum.TASK_SET.getType())) {
            return;
        }
        Long taskId = pTask.getLong("id");
        Map<Object, DynamicObject> taskLoadMap = BusinessDataServiceHelper.loadFromCache("fcc_checkout_task",
                "id,number,name,taskType,startdate,enddate,starttime,endtime,virtualtask.id", new QFilter[] {new QFilter("virtualtask.id", "=", taskId)}, "number");
        // 查询子任务组
        List<DynamicObject> tasksList = taskLoadMap.values().stream().collect(Collectors.toList());
        if (null != tasksList && tasksList.size() != 0) {
            for (DynamicObject task : tasksList) {
                index++;
                model.insertEntryRow("taskentry", rowIndex);
                model.setValue("task", task.getLong("id"), rowIndex + index);
                model.setValue("startdate", task.getInt("startdate"), rowIndex + index);
                model.setValue("starttime", task.getInt("starttime") != -1 ? task.get("starttime") : 0,
                        rowIndex + index);
                model.setValue("enddate", task.getInt("enddate"), rowIndex + index);
                model.setValue("endtime", task.getInt("endtime") != -1 ? task.get("endtime") : 0, rowIndex + index);
            }
            // The setItem flag was already cleared on entry, whatever the pick was.
            this.getView().getPageCache().remove("setItem");
            TreeEntryGrid treeEntryGrid = view.getControl("taskentry");
            // Expanding the tree shows the inserted children at once.
            treeEntryGrid.setCollapse(false);
            this.lockEntry(false);
        }
    }

}
