/*
 * Drives the checkout task edit form. On new data it builds the task-type combo from keys a parent
 * page cache holds ("parentid", "bizsystem", "group"). On each bind it locks or hides fields and
 * toolbar buttons according to task type, whether a task set has child tasks, and an "isModify"
 * flag in the parent cache. A save is cancelled when a plan with status "B" references the task
 * number; the Yes/No confirm callback then removes blank grid rows and saves directly. The entry
 * grid's "service" and "preservice" pickers are filtered so a service cannot be picked twice and
 * prerequisites stay among the grid's other services.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.OperationEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

public class CheckOutTaskFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Ties the confirm opened in isUsedByPlan to confirmCallBack, which compares it without regard
     * to case.
     */
    private static final String CALL_BACK_SAVE = "saveTaskCallBack";

    @Override
    public void registerListener(EventObject e) {
        // Both basedata fields report to this plugin so beforeF7Select can replace the picker's
        // list filter before it opens.
        BasedataEdit service = getView().getControl("service");
        service.addBeforeF7SelectListener(this);
        BasedataEdit preService = getView().getControl("preservice");
        preService.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Order matters: this sets "tasktype" and the "isNewData" cache flag,
        // newDataSetVisibleAndEnable then reads "tasktype", and the later afterBindData sees
        // "isNewData" and skips its view-mode setup once.
        buildTaskTypeComboItems();
        newDataSetVisibleAndEnable();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        taskTypeSetVisibleAndEnable();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        // The plan-reference check runs only for the Save operation and only while no cancel
        // message has been set on the operation.
        if(source instanceof Save && null == args.getCancelMessage()){
            isUsedByPlan(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (OperationEnum.SAVE.getType().equals(operateKey)) {
            // The form returns to read-only only after a successful save; a failed save leaves the
            // fields editable.
            if (args.getOperationResult().isSuccess()) {
                saveSetVisibleAndEnable();
            }
        } else if (OperationEnum.MODIFY.getType().equals(operateKey)) {
            // The modify branch writes "isModify" into the parent cache before it re-runs the bind
            // logic.
            modifySetVisibleAndEnable();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String propertyName = property.getName();
        if("tasktype".equals(propertyName)){
            taskTypeChange();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only a Yes answer saves; No leaves the save that isUsedByPlan cancelled without any
        // change.
        if(CALL_BACK_SAVE.equalsIgnoreCase(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())){
            IDataModel model = getModel();
            DynamicObject dataEntity = model.getDataEntity(true);
            List<DynamicObject> blankObjList = new ArrayList<>(1);
            DynamicObjectCollection services = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject service : services) {
                // A row is blank when it has no service and its preservice collection is null or
                // empty; such rows are gathered first and removed after the loop, so the
                // collection is not changed while it is being iterated.
                if(null == service.get("service") && (null == service.get("preservice") || ((MulBasedataDynamicObjectCollection) service.get("preservice")).size() == 0)){
                    blankObjList.add(service);
                }
            }
            services.removeAll(blankObjList);
            // The entity is saved through the service helper, not the form's Save operation, so
            // beforeDoOperation does not run and the plan confirm is not shown a second time.
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
            saveSetVisibleAndEnable();
            // The grid is refreshed because blank rows were removed from the entity after it was
            // bound.
            getView().updateView("entryentity");
            getView().showSuccessNotification(ResManager.loadKDString("修改成功！", "CheckOutTaskFormPlugin_4", "fi-fcc-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        if(name.equals("service")){
            filterService(f7);
        }else if(name.equals("preservice")){
            filterPreService(f7);
        }
    }

    /**
     * treeView目录界面 --> 新增 --> 初始化检查任务类型combo条目
     */
    private void buildTaskTypeComboItems() {
        IDataModel model = getModel();
        IFormView view = getView();
        IFormView parentView = view.getParentView();
        String parentId = null;
        String bizSystemId = null;
        String sourceSystemId = null;
        // The keys are read from the parent view's cache. The list plugin writes them with
        // String.valueOf, so a missing id can arrive as the text "null", which the checks below
        // skip.
        if(null != parentView){
            parentId = parentView.getPageCache().get("parentid");
            bizSystemId = parentView.getPageCache().get("bizsystem");
            sourceSystemId = parentView.getPageCache().get("group");
        }
        List<ComboItem> comboItems = new ArrayList<>(2);
        // With a parent id, the task goes under a task set and may be a program or a manual task.
        // Without one, only TASK_SET is offered and the combo is locked. For example, a list "add"
        // with no row selected removes "parentid", so the new record is a task set.
        if (null != parentId) {
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setValue(TaskTypeEnum.PROGRAM_TASK.getType());
            comboItem1.setCaption(new LocaleString(TaskTypeEnum.PROGRAM_TASK.getName()));
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue(TaskTypeEnum.MANUAL_TASKS.getType());
            comboItem2.setCaption(new LocaleString(TaskTypeEnum.MANUAL_TASKS.getName()));
            comboItems.add(comboItem1);
            comboItems.add(comboItem2);
            if(null != parentId && !StringUtils.equals(parentId,"null")){
                model.setValue("virtualtask",parentId);
            }
            if (null != bizSystemId && !StringUtils.equals(bizSystemId,"null")) {
                model.setValue("bizsystem", bizSystemId);
            }
            if (null != sourceSystemId && !StringUtils.equals(sourceSystemId,"null")) {
                model.setValue("group", sourceSystemId);
            }
            // New child tasks default to PROGRAM_TASK, and the combo stays enabled so the user can
            // switch to MANUAL_TASKS.
            model.setValue("tasktype", TaskTypeEnum.PROGRAM_TASK.getType());
            view.setEnable(true, "tasktype");
        } else {
            ComboItem comboItem = new ComboItem();
            comboItem.setValue(TaskTypeEnum.TASK_SET.getType());
            comboItem.setCaption(new LocaleString(TaskTypeEnum.TASK_SET.getName()));
            comboItems.add(comboItem);
            model.setValue("tasktype", TaskTypeEnum.TASK_SET.getType());
            view.setVisible(false,"advconap");
            view.setVisible(false,"attachmentpanelap");
            view.setEnable(false, "tasktype");
        }
        ComboEdit comboEdit = getControl("tasktype");
        comboEdit.setComboItems(comboItems);
        // One-shot flag: taskTypeSetVisibleAndEnable removes it on the first bind of a new record
        // and returns without further changes.
        getView().getPageCache().put("isNewData","true");
    }

    /**
     * 修改弹框(新增)处于新增态
     */
    private void newDataSetVisibleAndEnable(){
        IDataModel model = getModel();
        IFormView view = getView();
        String taskType = (String) model.getValue("tasktype");
        // A task set has no parent task or operation info, so those are hidden. For child tasks
        // "bizsystem" is locked because it was filled from the parent cache.
        if(StringUtils.equals(taskType,TaskTypeEnum.TASK_SET.getType())){
            view.setVisible(false,"virtualtask","operationinfo");
        }else{
            view.setEnable(false,"bizsystem");
        }
        view.setVisible(false,"bar_modify","bar_disable");
        view.setEnable(false,"group","createorg");
    }

    /**
     *  界面包括：目录（检查任务集新增），修改/禁用弹框(修改)，抬头（检查任务新增、修改、查看）
     */
    private void taskTypeSetVisibleAndEnable(){
        IDataModel model = getModel();
        IFormView view = getView();
        String taskType = (String) model.getValue("tasktype");
        // The id is used to find child tasks whose "virtualtask" points at this record.
        Long id = (Long) model.getValue("id");
        IFormView parentView = view.getParentView();
        String isModify = null;
        if(null != parentView){
            // "isModify" is present only when the form was opened or switched for editing, and it
            // selects edit mode instead of view mode below.
            isModify = parentView.getPageCache().get("isModify");
        }
        String isNewData = view.getPageCache().get("isNewData");
        //判断父界面
        String parentEntity = "";
        if(null != view.getParentView()){
            parentEntity = view.getParentView().getEntityId();
        }

        //新增数据不做处理
        if (null != isNewData){
            // The flag is removed here, so later binds of the same record after save or modify run
            // the full setup.
            view.getPageCache().remove("isNewData");
            return;
        }

        //检查任务集
        if(StringUtils.equals(taskType,TaskTypeEnum.TASK_SET.getType())){
            boolean existsChildTask = QueryServiceHelper.exists("fcc_checkout_task",new QFilter[]{new QFilter("virtualtask.id", "=", id)});
            if (existsChildTask) {
                //检查任务集下若存在子任务则除名称、说明外均不可修改
                DataEntityPropertyCollection properties = model.getDataEntity().getDataEntityType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String name = property.getName();
                    view.setEnable(false, name);
                }
                view.setEnable(true, "explain","name");
            }else{
                view.setEnable(false,"number","group","tasktype");
            }
            view.setVisible(false,"tasktype","virtualtask","operationinfo","advconap","attachmentpanelap");
        }else if(StringUtils.equals(taskType,TaskTypeEnum.PROGRAM_TASK.getType()) || StringUtils.equals(taskType,TaskTypeEnum.MANUAL_TASKS.getType())){
            // Existing program and manual tasks get a combo holding only these two kinds, so they
            // can switch between them but never become a task set.
            List<ComboItem> comboItems = new ArrayList<>(2);
            ComboItem comboItem1 = new ComboItem();
            comboItem1.setValue(TaskTypeEnum.PROGRAM_TASK.getType());
            comboItem1.setCaption(new LocaleString(TaskTypeEnum.PROGRAM_TASK.getName()));
            ComboItem comboItem2 = new ComboItem();
            comboItem2.setValue(TaskTypeEnum.MANUAL_TASKS.getType());
            comboItem2.setCaption(new LocaleString(TaskTypeEnum.MANUAL_TASKS.getName()));
            comboItems.add(comboItem1);
            comboItems.add(comboItem2);
            ComboEdit comboEdit = getControl("tasktype");
            comboEdit.setComboItems(comboItems);
            view.setEnable(false,"number","group","virtualtask","bizsystem");
        }
        if(StringUtils.equals(taskType,TaskTypeEnum.MANUAL_TASKS.getType())){
            view.setVisible(false,"advconap");
        }
        // View mode: panels are locked and the modify, delete and disable buttons replace save.
        if(null == isModify){
            view.setEnable(false,"fs_baseinfo","operationinfo","advconap","attachmentpanelap");
            view.setVisible(false,"bar_save");
            view.setVisible(true,"bar_modify","bar_delete","bar_disable");
        }

        //修改弹框界面
        if(null != isModify){
            view.setVisible(false,"bar_modify","bar_delete","bar_disable");
        }
        // Those three buttons are kept only when the parent page is "bos_templatetreelist"; under
        // any other parent they stay hidden even in view mode.
        if(!StringUtils.equals(parentEntity,"bos_templatetreelist")){
            view.setVisible(false,"bar_modify","bar_delete","bar_disable");
        }
        view.setEnable(false, "createorg","group");
        //清除临时变量
        if(null != parentView){
            // The flag is cleared after use so the next bind from the same parent starts in view
            // mode unless "isModify" is set again.
            if(null != isModify){
                parentView.getPageCache().remove("isModify");
            }
        }
    }

    /**
     * 如果该条检查任务被状态为B的结账计划引用，则提示确认并取消本次保存
     * @param args 保存操作参数
     */
    private void isUsedByPlan(BeforeDoOperationEventArgs args){
        // Looks up flow-detail rows whose task entry number equals this task's number and whose
        // plan status is "B". An empty result lets the save go ahead.
        IDataModel model = getModel();
        String number = (String) model.getValue("number");
        QFilter qFilter1 = new QFilter("taskentry.tasknumber.number","=", number);
        QFilter qFilter2 = new QFilter("plan.planstatus", "=","B");
        DynamicObjectCollection plans = QueryServiceHelper.query("fcc_checkout_flow_detail", "plan.name", new QFilter[]{qFilter1 , qFilter2});
        StringBuilder planNames = new StringBuilder();
        if(null == plans || plans.size() == 0){
            return;
        }
        for (DynamicObject plan : plans) {
            String name = plan.getString("plan.name");
            // Plan names are appended as returned, separated by "、", and passed as the single %s
            // argument.
            if(planNames.length() > 0){
                planNames.append("、");
            }
            planNames.append(name);
        }
        this.getView().showConfirm(String.format(ResManager.loadKDString("当前任务已被结账计划“%s”引用，确认修改任务吗？", "CheckOutTaskFormPlugin_3", "fi-fcc-formplugin", new Object[0]), planNames), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALL_BACK_SAVE));
        // Whenever any such plan exists the save is cancelled here; it can only continue through
        // the Yes branch of confirmCallBack.
        args.setCancel(Boolean.TRUE);
    }

    private void saveSetVisibleAndEnable(){
        IFormView view = getView();
        //抬头
        view.setVisible(true,"bar_modify","bar_delete","bar_disable");
        view.setVisible(false,"bar_save");
        view.setEnable(false,"fs_baseinfo","operationinfo","advconap","attachmentpanelap");
    }

    private void modifySetVisibleAndEnable(){
        // The flag goes into the parent cache because taskTypeSetVisibleAndEnable, called last,
        // reads it there to choose edit mode and then removes it.
        getView().getParentView().getPageCache().put("isModify", "true");
        IFormView view = getView();
        //抬头
        view.setVisible(false, "bar_modify", "bar_delete", "bar_disable");
        view.setVisible(true, "bar_save");
        view.setEnable(true, "fs_baseinfo", "operationinfo", "advconap", "attachmentpanelap");
        taskTypeSetVisibleAndEnable();
    }

    private void taskTypeChange(){
        IFormView view = getView();
        IDataModel model = getModel();
        String taskType = (String) model.getValue("tasktype");
        // Manual tasks hide the advanced panel and program tasks show both panels. Any other value
        // leaves visibility unchanged.
        if(StringUtils.equals(taskType,TaskTypeEnum.MANUAL_TASKS.getType())){
            view.setVisible(false,"advconap");
        }else if(StringUtils.equals(taskType,TaskTypeEnum.PROGRAM_TASK.getType())){
            view.setVisible(true,"advconap");
            view.setVisible(true,"attachmentpanelap");
        }
    }

    /**
     * 业务检查任务：排除已选任务，限定当前来源系统
     */
    private void filterService(BeforeF7SelectEvent f7) {
        IDataModel model = getModel();
        List<Long> serviceIdList = new ArrayList<>(2);
        List<QFilter> qFilterList = new ArrayList<>(2);
        DynamicObject system = (DynamicObject)model.getValue("group");
        // With no group selected, systemId stays 0, so only rows whose "srcsys.id" equals 0 match
        // the filter.
        Long systemId = 0L;
        if(null != system){
            systemId = system.getLong("id");
        }
        DynamicObjectCollection serviceEntries = model.getEntryEntity("entryentity");
        // Services already chosen in any grid row, including the row being edited, are excluded so
        // a service cannot appear twice.
        for (DynamicObject serviceEntry : serviceEntries) {
            DynamicObject service = (DynamicObject) serviceEntry.get("service");
            if (null == service) {
                continue;
            }
            serviceIdList.add(service.getLong("id"));
        }
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        QFilter qFilter1 = new QFilter("id", "not in", serviceIdList);
        QFilter qFilter2 = new QFilter("srcsys.id","=",systemId);
        qFilterList.add(qFilter1);
        qFilterList.add(qFilter2);
        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }

    /**
     * 前置检查任务
     */
    private void filterPreService(BeforeF7SelectEvent f7) {
        IDataModel model = getModel();
        //获取业务检查任务列表
        DynamicObjectCollection serviceEntries = model.getEntryEntity("entryentity");
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<Long> serviceIdList = new ArrayList<>(2);
        List<Long> enableIdList = new ArrayList<>(2);
        Map<Long,List<Long>> servicesMap = new HashMap<>(2);
        int row = f7.getRow();
        // The picker row's own service is the task whose prerequisites are being chosen; without
        // one, no candidates are built.
        DynamicObject currentService = (DynamicObject)model.getValue("service", row);
        boolean isEnable = true;
        if(null != currentService){
            Long currentServiceId = currentService.getLong("id");
            for (DynamicObject serviceEntry : serviceEntries) {
                List<Long> preIdList = new ArrayList<>(2);
                MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection)serviceEntry.get("preservice");
                DynamicObject service = (DynamicObject) serviceEntry.get("service");
                if (null == service) {
                    continue;
                }
                Long id = service.getLong("id");
                // The row's own service is skipped, so a task cannot be its own prerequisite.
                if(id.equals(currentServiceId)){
                    continue;
                }
                // enableIdList collects every other service on the grid, whether or not it has
                // prerequisites, and these form the candidate set.
                enableIdList.add(id);
                if(null == preServices){
                    continue;
                }
                for (DynamicObject preService : preServices) {
                    // Each multi-basedata row holds the chosen task's id in "fbasedataid_id".
                    preIdList.add(preService.getLong("fbasedataid_id"));
                }
                // A service that already lists the current one as a prerequisite is excluded
                // directly. For example, if row B's preservice holds C and C is being edited, B
                // cannot be offered to C.
                if(preIdList.contains(currentServiceId)){
                    serviceIdList.add(id);
                }
                servicesMap.put(id,preIdList);
            }
            // The current service is mapped to every other service, as if all were its
            // prerequisites, so hasCycle can test each candidate against that map.
            servicesMap.put(currentServiceId,enableIdList);
            for (DynamicObject serviceEntry : serviceEntries) {
                DynamicObject service = (DynamicObject) serviceEntry.get("service");
                if (null == service) {
                    continue;
                }
                Long id = service.getLong("id");
                if(id.equals(currentServiceId)){
                    continue;
                }
                Boolean hasCycle = HasCycleUtils.hasCycle(id, servicesMap);
                //如果存在循环则加入过滤
                if (hasCycle){
                    serviceIdList.add(id);
                }
            }
        }else{
            // No service in the row means no prerequisites can be offered.
            isEnable = false;
        }

        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();

        if(!isEnable){
            // setFilter replaces the list filter with "id = 0" instead of offering candidates.
            QFilter qFilter = new QFilter("id", "=", 0L);
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        }
        if(null != serviceIdList && serviceIdList.size() > 0){
            QFilter qFilter1 = new QFilter("id", "not in", serviceIdList);
            qFilterList.add(qFilter1);
        }
        // Candidates are limited to the grid's other services minus the excluded ones; when the
        // grid has no other services, "id = 0" is used in place of an empty "in".
        if(null != enableIdList && enableIdList.size()>0){
            QFilter qFilter2 = new QFilter("id", "in", enableIdList);
            qFilterList.add(qFilter2);
        }else{
            QFilter qFilter2 = new QFilter("id", "=", 0L);
            qFilterList.add(qFilter2);
        }
        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }
}
