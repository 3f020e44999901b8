/*
 * Edit form for a checkout integration service record that switches field visibility and
 * editability between new, copy, edit and view states and reacts to the "integrationcloud" app
 * parameter. The state comes from page cache flags: "isNewData" in this view's cache, and
 * "isModify" or "isCopy" in the parent view's cache, each removed once it has been used. Modify
 * operations are intercepted: preset records are refused, and enabled records get a Yes/No prompt
 * whose Yes runs disable and then modify. Changes to the source system, business cloud, API type
 * and service type fill, clear or lock dependent fields, and the bizapp lookup is filtered by the
 * chosen business cloud.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.fcc.common.enums.OperationEnum;
import kd.fi.fcc.common.enums.ServiceApiType;

/**
 * 结账集成服务应用表单插件
 *
 */
public class CheckoutIntegrationFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Ties the confirm box raised in isModifyCheck to the branch in confirmCallBack.
     */
    private final static String CALL_BACK_MODIFY = "modifyTaskCallBack";
    private final static String CACHE_IS_NEW = "isNewData";
    /**
     * These two keys are the same strings the list plugin writes into its page cache; this form
     * reads them through its parent view.
     */
    private final static String CACHE_IS_MODIFY = "isModify";
    private final static String CACHE_IS_COPY = "isCopy";
    private final static String PARAM_INTEGRATION_CLOUD = "integrationcloud";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizApp = this.getView().getControl("bizapp");
        // Lets beforeF7Select filter the bizapp lookup.
        bizApp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "isNewData" flag written here is later read and removed by
        // bindDataSetVisibleAndEnable, so that binding takes the new-record branch.
        newDataSetVisibleAndEnable();
        isEnableIntegrationCloud();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindDataSetVisibleAndEnable();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // Copied records get the same source-system default and lock as new ones.
        isEnableIntegrationCloud();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only Modify operations are checked; other operations pass through unchanged.
        if(args.getSource() instanceof Modify) {
             isModifyCheck(args);

        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        if(name.equals("bizapp")){
            filterBizApp(f7);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Save locks the form only when it succeeded, while modify switches to the edit layout
        // whatever the result.
        if(OperationEnum.SAVE.getType().equals(operateKey)) {
            if(args.getOperationResult().isSuccess()) {
                saveSetVisibleAndEnable();
            }
        }else if(OperationEnum.MODIFY.getType().equals(operateKey)) {
            modifySetVisibleAndEnable();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        final String callBackId = evt.getCallBackId();
        if (CALL_BACK_MODIFY.equalsIgnoreCase(callBackId)) {
            // Disable runs before modify because modify passes through beforeDoOperation again,
            // where isModifyCheck cancels it while enable still reads "1".
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                getView().invokeOperation("disable");
                getView().invokeOperation("modify");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Fields not listed here trigger no dependent changes.
        if (StringUtils.equals(name, "srcsys")) {
            sourceSysChange(e);
        }else if(StringUtils.equals(name, "bizcloud")){
            bizCloudChange(e);
        }else if(StringUtils.equals(name, "serviceapitype")){
            serviceApiTypeChange(e);
        }else if(StringUtils.equals(name, "servicetype")){
            serviceTypeChange(e);
        }
    }

    private void newDataSetVisibleAndEnable() {
        IFormView view = getView();
        // A new record has no modify button, and bizapp stays locked until a business cloud is
        // picked, since bizCloudChange re-enables it.
        view.setVisible(false,"bar_modify");
        view.setEnable(false,"bizapp");
        getView().getPageCache().put(CACHE_IS_NEW,"true");

    }

    private void isEnableIntegrationCloud(){
        IFormView view = getView();
        IDataModel model = getModel();
        AppParam param = new AppParam("44W6RTUA4SKG",RequestContext.get().getOrgId());  // 44W6RTUA4SKG fcc
        Object integrationCloud = SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_INTEGRATION_CLOUD);
        // Only an explicit false changes anything; a missing parameter or true leaves srcsys
        // editable.
        if(null != integrationCloud && !(Boolean) integrationCloud) {
            // 集成云开关参数为False时，来源系统默认为KDIERP，且无法手工修改
            DynamicObject sourceSys = BusinessDataServiceHelper.loadSingleFromCache("fcc_sourcesys", "id", new QFilter[]{new QFilter("number", "=", "KDIERP")});
            // If no source system numbered KDIERP exists, srcsys is left empty and editable.
            if(null == sourceSys) {
                return;
            }
            Long id = sourceSys.getLong("id");
            model.setValue("srcsys",id);
            view.setEnable(false,"srcsys");
        }
    }


    private void bindDataSetVisibleAndEnable() {
        IFormView view = this.getView();
        IDataModel model = getModel();
        String isNewData = view.getPageCache().get(CACHE_IS_NEW);
        IFormView parentView = view.getParentView();
        String isModify = null;
        String isCopy = null;
        // serviceapitype is hidden on every bind; the edit layout or a source-system change may
        // show it again.
        view.setVisible(false,"serviceapitype");
        String serviceType = (String)model.getValue("servicetype");
        // Any service type other than "2", including null, hides and clears isvid, matching
        // serviceTypeChange.
        if(!StringUtils.equals("2", serviceType)){
            view.setVisible(false,"isvid");
            model.setValue("isvid",null);
        }
        if(null != parentView){
            isModify = parentView.getPageCache().get(CACHE_IS_MODIFY);
            isCopy = parentView.getPageCache().get(CACHE_IS_COPY);
        }
        // Checks run in the order new, copy, edit, then view; because each flag is removed after
        // use, a later bind with no flag set falls through to view.
        if(null != isNewData) {
            // 新增
            view.getPageCache().remove(CACHE_IS_NEW);
        }else if(null != isCopy) {
            // 复制
            view.setVisible(false,"bar_modify");
            if(null != parentView) {
                parentView.getPageCache().remove(CACHE_IS_COPY);
            }
        }else if(null != isModify) {
            // 编辑
            modifySetVisibleAndEnable();
        }else {
            // 查看
            view.setEnable(false,"fs_baseinfo","advconap");
            view.setVisible(false,"bar_save");
            String parentEntityId = null == parentView ? null : parentView.getEntityId();
            String entityId = view.getEntityId();
            // For example, a form with no parent gives parentEntityId null, which differs from its
            // own entity id, so both buttons are hidden; a parent that is the same entity or
            // "bos_list" keeps modify visible.
            if(!StringUtils.equals(parentEntityId, entityId) && !StringUtils.equals("bos_list", parentEntityId)) {
                view.setVisible(false,"bar_save","bar_modify");
            }
        }
    }


    /**
     * 业务应用字段过滤
     * @param f7
     */
    private void filterBizApp(BeforeF7SelectEvent f7) {
        IDataModel model = getModel();
        List<QFilter> qFilterList = new ArrayList<>(2);
        List<QFilter> treeQFilterList = new ArrayList<>(2);
        DynamicObject bizCloud =(DynamicObject) model.getValue("bizcloud");
        // With no business cloud the list is restricted to id "0", and no tree filter is added.
        if(null == bizCloud) {
            QFilter qFilter = new QFilter("id","=","0");
            qFilterList.add(qFilter);
        }else {
            // With a cloud chosen, apps must belong to that cloud number and have deploystatus "2"
            // and type "0", and the tree is limited to the cloud's id.
            String number = bizCloud.getString("number");
            String id = bizCloud.getString("id");
            QFilter qFilter1 = new QFilter("bizcloud.number","=",number);
            QFilter qFilter2 = new QFilter("deploystatus","=","2");
            QFilter qFilter3 = new QFilter("type","=","0");
            QFilter treeQFilter = new QFilter("id","=",id);
            qFilterList.add(qFilter1);
            qFilterList.add(qFilter2);
            qFilterList.add(qFilter3);
            treeQFilterList.add(treeQFilter);

        }
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
       // 设置树形过滤
        showParameter.getTreeFilterParameter().setQFilters(treeQFilterList);
        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }


    /**
     * 修改校验
     * @param args
     */
    private void isModifyCheck(BeforeDoOperationEventArgs args) {
        IDataModel model = getModel();
        String enable = (String)model.getValue("enable");
        Boolean sysInitialize = (Boolean)model.getValue("sysinitialize");
        // The preset check comes first, so a preset record is refused even if it is also enabled.
        if(sysInitialize) {
            // 系统预置数据不允许修改
            getView().showTipNotification(String.format(ResManager.loadKDString("系统预置数据不可修改。", "CheckoutIntegrationFormPlugin_1", "fi-fcc-formplugin")));
            args.setCancel(Boolean.TRUE);
            return;
        }
        // enable is read as a String and compared with "1"; this modify is cancelled in either
        // case, and only the confirm callback can start it again.
        if(StringUtils.equals("1",enable)) {
            // 启用状态的集成服务需要禁用后再编辑
            getView().showConfirm(
                    ResManager.loadKDString("结账集成服务禁用后才能修改，确定要禁用吗？", "CheckoutIntegrationFormPlugin_2", "fi-fcc-formplugin"), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(CALL_BACK_MODIFY));
            args.setCancel(Boolean.TRUE);
        }
    }

    /**
     * 保存后设置视图属性
     */
    private void saveSetVisibleAndEnable() {
        IFormView view = getView();
        // After a save the form becomes read-only, with save hidden and modify shown.
        view.setEnable(false,"fs_baseinfo","advconap");
        view.setVisible(false,"bar_save");
        view.setVisible(true,"bar_modify");
    }

    /**
     * 编辑态设置视图属性
     */
    private void modifySetVisibleAndEnable() {
        IFormView view = getView();
        view.setEnable(true,"fs_baseinfo","advconap");
        // The number stays locked even in the edit layout.
        view.setEnable(false,"number");
        view.setVisible(true,"bar_save");
        view.setVisible(false,"bar_modify");

        IDataModel model = getModel();
        DynamicObject sourceSys =(DynamicObject) model.getValue("srcsys");
        AppParam param = new AppParam("44W6RTUA4SKG",RequestContext.get().getOrgId());  // 44W6RTUA4SKG fcc
        // The parameter is read again here instead of reusing the value loaded for new data.
        Object integrationCloud =(Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_INTEGRATION_CLOUD);   // 当前的开关状态
        String number = sourceSys.getString("number"); //源系统来源标识
       if(null != integrationCloud && !(Boolean) integrationCloud) {
          // 集成云开关为False时，来源系统字段不可编辑
           view.setEnable(false,"srcsys");
       }

       String isIsc = sourceSys.getString("isisc");
        if(null != integrationCloud && (Boolean) integrationCloud && !StringUtils.equals(number, "KDIERP") && StringUtils.equals("1",isIsc)){
            // 集成云开关为True、来源系统不为KDIERP且绑定第三方应用时，显示服务接入类型，锁定服务相关字段
            view.setVisible(true,"serviceapitype");
            view.setEnable(false, "servicetype","bizcloud","bizapp","serviceinterface","servicemethod");
       }

        IFormView parentView = view.getParentView();
        if(null != parentView) {
            // Clearing the flag keeps a later bind from entering the edit layout again.
            parentView.getPageCache().remove(CACHE_IS_MODIFY);
        }
    }

    /**
     * 来源系统改变触发
     * @param e
     */
    private void sourceSysChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        IFormView view = getView();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is used.
        ChangeData changeData = changeSet[0];
        DynamicObject sourceSys =(DynamicObject) changeData.getNewValue();
        // Clearing the source system leaves the dependent fields and their lock states unchanged.
        if(null == sourceSys) {
            return;
        }
        AppParam param = new AppParam("44W6RTUA4SKG",RequestContext.get().getOrgId());  // 44W6RTUA4SKG fcc
        Object integrationCloud =(Boolean) SystemParamServiceHelper.loadAppParameterFromCache(param, PARAM_INTEGRATION_CLOUD); //  当前是否启用集成云
        // 参数为True、来源系统不为KDIERP且绑定第三方应用时，服务接入类型为API，业务云为EIP，业务应用为iscb，并且均不可编辑
        String number = sourceSys.getString("number"); //源系统来源标识
        String isIsc = sourceSys.getString("isisc");
        // Each setValue below raises propertyChanged, so bizcloud must be set before bizapp,
        // because bizCloudChange clears bizapp; setting servicetype to "1" also clears isvid
        // through serviceTypeChange. For example, with the switch true, number "ABC" and isisc
        // "1", all six fields are filled and five are locked.
        if(null != integrationCloud && (Boolean) integrationCloud && !StringUtils.equals(number, "KDIERP") && StringUtils.equals("1",isIsc)) {
            DynamicObject bizCloud = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizcloud", "id", new QFilter[]{new QFilter("number", "=", "EIP")});
            DynamicObject bizApp = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id", new QFilter[]{new QFilter("number", "=", "iscb")});
            model.setValue("serviceapitype", ServiceApiType.API.getType());
            model.setValue("servicetype", "1");
            model.setValue("bizcloud", bizCloud.getString("id"));
            model.setValue("bizapp", bizApp.getString("id"));
            model.setValue("serviceinterface", ServiceApiType.API.getsInterface());
            model.setValue("servicemethod", ServiceApiType.API.getsMethod());
            view.setVisible(true, "serviceapitype");
            view.setEnable(false, "servicetype", "bizcloud", "bizapp", "serviceinterface", "servicemethod");
            // 参数为True且来源系统未绑定第三方应用时，清空原集成服务字段，隐藏服务接入类型并恢复可编辑
        }else if(null != integrationCloud && (Boolean) integrationCloud && StringUtils.equals("0",isIsc)){
             String serviceInterface =(String) model.getValue("serviceinterface");
             // Fields are cleared only when serviceinterface holds "IscApicService"; any other
             // interface value is kept as entered. Clearing bizcloud disables bizapp through
             // bizCloudChange, and the setEnable call below enables it again.
             if(StringUtils.equals("IscApicService",serviceInterface)){
                 model.setValue("servicetype", null);
                 model.setValue("bizcloud", null);
                 model.setValue("bizapp", null);
                 model.setValue("serviceinterface", null);
                 model.setValue("servicemethod", null);
                 view.setVisible(false, "serviceapitype");
                 view.setEnable(true,"servicetype","bizcloud","bizapp","serviceinterface","servicemethod");
                 }

        }else{
            // Switch off or missing, a KDIERP source with isisc "1", or isisc neither "0" nor "1":
            // only serviceapitype is hidden, and field values and lock states stay as they are.
            view.setVisible(false, "serviceapitype");
        }
    }

    /**
     * 业务云发生改变
     * @param e
     */
    private void bizCloudChange(PropertyChangedArgs e) {
        IFormView view = getView();
        IDataModel model = getModel();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        // bizapp can only be edited while a cloud is chosen, and it is always cleared because its
        // lookup depends on the cloud.
        if(null == newValue) {
            view.setEnable(false,"bizapp");
         }else {
            view.setEnable(true, "bizapp");
        }
        model.setValue("bizapp", null);

    }

    private void serviceApiTypeChange(PropertyChangedArgs e) {
        IDataModel model = getModel();
        ChangeData[] changeSet = e.getChangeSet();
        String type = (String) changeSet[0].getNewValue();
        // A blank type leaves serviceinterface and servicemethod as they are; otherwise both come
        // from the ServiceApiType entry for that type.
        if(StringUtils.isNotBlank(type)) {
        model.setValue("serviceinterface", ServiceApiType.getType(type).getsInterface());
        model.setValue("servicemethod", ServiceApiType.getType(type).getsMethod());
        }
    }


    private void serviceTypeChange(PropertyChangedArgs e) {
        IFormView view = getView();
        IDataModel model = getModel();
        ChangeData[] changeSet = e.getChangeSet();
        String type = (String) changeSet[0].getNewValue();
        // Only service type "2" shows isvid; any other value hides it and clears its value.
        if(StringUtils.equals(type,"2")){
            view.setVisible(true,"isvid");
        }else{
            view.setVisible(false,"isvid");
            model.setValue("isvid",null);
        }


    }
}
