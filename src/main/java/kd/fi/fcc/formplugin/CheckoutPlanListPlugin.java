/*
 * List plugin for checkout plans that computes each row's unconfirmed flow count, opens the
 * unconfirmed flow details of one plan, and guards the copy flow. A wrapped data provider fills
 * unconfirmednum for every loaded page by querying flow detail records. The unconfirmednum
 * hyperlink and the flowconfirm operation both lead to openFlowConfirmView, and only for a single
 * plan whose planstatus is A. The copy operation runs twice: the first pass is cancelled to ask a
 * question, and confirmCallBack re-invokes it with the answer. beforeShowBill then forwards that
 * answer and the source key to the copied bill form.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * 结账计划单据列表插件
 */
public class CheckoutPlanListPlugin extends AbstractListPlugin {

    /**
     * Entity numbers used for loading records and for opening the flow detail list.
     */
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

    /**
     * Ties the confirm dialog opened in beforeDoOperation to its handling in confirmCallBack.
     */
    private static final String COPY_PLAN_CALLBACK = "copyPlanCallback";
    /**
     * Must equal the key CheckoutPlanFormPlugin reads from its custom params and caches.
     */
    private static final String PARAM_AFTER_CONFIRM = "afterCopyConfirm";   // 复制后弹框确认按钮

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);

        // The default provider loads the page for start and limit first, then each row's
        // unconfirmednum is overwritten in memory before display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection data = super.getData(start, limit);
                // An empty page returns at once, so no flow detail queries run.
                if (data.isEmpty()) {
                    return data;
                }
                List<Object> ids = new ArrayList<>();
                data.forEach(v -> {
                    ids.add(v.getPkValue());
                });

                if (ids.size() > 0) {
                    // 设置未确认数
                    setUnconfirmedNum(data, ids);
                }
                return data;
            }
        });

    }

    /**
     * 设置未确认数
     * @param data
     * @param ids
     */
    private void setUnconfirmedNum(DynamicObjectCollection data, List<Object> ids) {
        QFilter qFilter = new QFilter("plan", "in", ids);
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());

        for (DynamicObject datum : data) {
            // 取当前计划当前周期当前视图下的未确认流程数，赋值到未确认数
            String method = datum.getString("method");
            // Each row costs its own view lookup, org lookup and flow detail load, so the query
            // count grows with the page size.
            int unconfirmedNum = getUnconfirmedNum(datum);
            // A zero count leaves the row's loaded value as it was rather than writing 0.
            if (unconfirmedNum > 0) {
                datum.set("unconfirmednum", unconfirmedNum);
            }
        }

    }

    /**
     * 获取未确认数
     * @param plan
     * @return
     */
    private int getUnconfirmedNum(DynamicObject plan) {
        // The count is restricted in turn to the plan, to a flow date, to the plan view's enabled
        // leaf orgs, and to unconfirmed status.
        long planId = plan.getLong("id");

        QFilter qFilter = new QFilter("plan", "=", planId);
        String method = plan.getString("method");
        // Month-end plans match flows on the plan's month date. Other methods use the latest flow
        // date, and when there is none no date condition is added, so unconfirmed flows of every
        // date are counted.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
            qFilter.and("flowdate", "=", plan.getDate("month"));
        }else{
            //计算流程明细最近一期的业务日期
            Date latestFlowDate = FccUtil.getLatestFlowDate(planId);
            if (latestFlowDate != null){
                qFilter.and("flowdate", "=", latestFlowDate);
            }
        }
        //1、获取视图
        long viewId = CheckOutViewUtil.getView(planId);
        // 2、获取视图下启用的归属组织
        Map<Object, DynamicObject> orgByView = CheckOutViewUtil.getEnableLeafOrgByView(viewId);
        // A null or empty org map adds no org condition, so flows of every org are counted.
        if (orgByView != null && orgByView.size() > 0){
            List<Long> viewOrgIds = orgByView.values().stream().map(dynamicObject -> {
                return dynamicObject.getLong("org.id");
            }).collect(Collectors.toList());
            qFilter.and("org", "in", viewOrgIds);
        }
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());
        DynamicObject[] flowDetails = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id", new QFilter[] {qFilter});
        // Only id is loaded, and the result is the number of matching flow detail records.
        return flowDetails.length;
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
    }

    private ListColumn createListColumn(String key, String caption) {
        ListColumn listColumn = new ListColumn();
        listColumn.setKey(key);
        listColumn.setListFieldKey(key);
        listColumn.setCaption(new LocaleString(caption));
        listColumn.setHyperlink(true);
        return listColumn;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();

        if ("unconfirmednum".equals(fieldName)) {
            // Cancels the platform's own handling of the click so that only the flow view below
            // opens.
            args.setCancel(true);
            // 未确认数：超链接
            BillList billList = this.getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), FCC_CHECKOUT_PLAN);
            String planstatus = dynamicObject.getString("planstatus");
            // Any planstatus other than A stops here with the same tip that flowconfirm shows.
            if (!"A".equals(planstatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("结账计划是“未发布”状态才能批量确认。", "CheckoutPlanListPlugin_2",
                        "fi-fcc-formplugin", new Object[0]));
                return;
            }
            // The source flag tells the opened list whether it came from this field or from the
            // button, which passes fcc_checkout_plan_btn.
            openFlowConfirmView(dynamicObject, "fcc_checkout_plan_field");
        }

    }

    /**
     * 弹出结账流程明细单据界面（带确认）
     * @param dynamicObject
     * @param sourceFlag
     */
    public void openFlowConfirmView(DynamicObject dynamicObject, String sourceFlag){

        // Opens the flow detail list in a new main tab in view status. The custom params planid,
        // flowstatus and sourceFlag are what the opened list receives.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(FCC_CHECKOUT_FLOW_DETAIL);
        listShowParameter.setStatus(OperationStatus.VIEW);
        Map<String, Object> params = new HashMap<String, Object>(3);
        params.put("planid", dynamicObject.getPkValue());
        params.put("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
        params.put("sourceFlag", sourceFlag);
        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Fetched for every toolbar click, though only the tblcopy branch uses it.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if ("flowconfirm".equals(itemKey)) {
            // 批量确认在 beforeDoOperation 中校验
        }else if("tblcopy".equals(itemKey)){
            // With nothing selected the copy is cancelled before any operation runs.
            if (selectedRows.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // 需要控制多选时，只能单户

            if (isMultiSelect(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "CheckoutPlanListPlugin_4",
                        "fi-fcc-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("copy".equals(operateKey)) {
            // The first pass has no answer variable, so it is cancelled and the question is asked.
            // confirmCallBack then re-runs copy with an option that contains the variable, so the
            // second pass is let through.
            if(!source.getOption().containsVariable(PARAM_AFTER_CONFIRM)){
                args.setCancel(true);
                String confirmTip = ResManager.loadKDString("是否按人员管理更新结账任务执行人？", "CheckoutPlanListPlugin_5",
                        "fi-fcc-formplugin", new Object[0]);
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, new ConfirmCallBackListener(COPY_PLAN_CALLBACK));
            }
        }else if("flowconfirm".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutPlanListPlugin_3",
                        "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (isMultiSelect(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持选择多个结账计划，请重新选择数据。", "CheckoutPlanListPlugin_1",
                        "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // The earlier checks guarantee that every selected row belongs to this one plan.
            ListSelectedRow selectedRow = selectedRows.get(0);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), FCC_CHECKOUT_PLAN);
            String planstatus = dynamicObject.getString("planstatus");
            if (!"A".equals(planstatus)){
                this.getView().showTipNotification(ResManager.loadKDString("结账计划是“未发布”状态才能批量确认。", "CheckoutPlanListPlugin_2",
                        "fi-fcc-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            openFlowConfirmView(dynamicObject, "fcc_checkout_plan_btn");
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if(callBackId.equals(COPY_PLAN_CALLBACK)){
            OperateOption operateOption = OperateOption.create();
            // The answer is copied whether the user chose yes or no, so copy always proceeds. It
            // is also cached, because beforeShowBill reads it from the page cache, not from the
            // option.
            operateOption.setVariableValue(PARAM_AFTER_CONFIRM, String.valueOf(messageBoxClosedEvent.getResult().getValue()));
            this.getPageCache().put(PARAM_AFTER_CONFIRM, String.valueOf(messageBoxClosedEvent.getResult().getValue()));
            this.getView().invokeOperation("copy", operateOption);
        }
    }

    // 弹出单据卡片
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // 获取传入参数
        Boolean isCopy = (Boolean) e.getParameter().getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            BillShowParameter parameter = e.getParameter();
            // 设置本次复制时参数
            parameter.setCustomParam(PARAM_AFTER_CONFIRM, this.getPageCache().get(PARAM_AFTER_CONFIRM));
            // The first selected row supplies the source key. For tblcopy, beforeItemClick has
            // already limited the selection to one plan.
            parameter.setCustomParam("sourcePk", selectedRows.get(0).getPrimaryKeyValue().toString());
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
    }

    public static boolean isMultiSelect(ListSelectedRowCollection rows) {
        // Compares neighbouring keys and stops at the first difference. For keys 5, 5, 7 the pair
        // 5/5 matches and 5/7 differs, so the result is true. For keys 5, 5, or for zero or one
        // row, the result is false.
        if(rows.size()>1) {
            for(int i=0;i<rows.size()-1;i++) {
                ListSelectedRow curr = rows.get(i);
                ListSelectedRow next = rows.get(i + 1);
                if(!curr.getPrimaryKeyValue().equals(next.getPrimaryKeyValue())) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After these status-changing operations the list is refreshed, which reloads rows through
        // the data provider and recomputes unconfirmednum.
        if ("release".equals(operateKey) || "unrelease".equals(operateKey) || "invalid".equals(operateKey) ||
            "closeplan".equals(operateKey) || "openplan".equals(operateKey)) {
            this.getView().invokeOperation("refresh");
        }

    }
}
