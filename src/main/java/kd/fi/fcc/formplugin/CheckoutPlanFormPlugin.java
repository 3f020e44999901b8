/*
 * Form plugin for a checkout plan bill that carries the copy-from-list context through to the save
 * operation and reports what that save changed. When the form opens as a copy, the list passes
 * iscopy, sourcePk and afterCopyConfirm as custom params. afterCopyData moves sourcePk and
 * afterCopyConfirm into the page cache. On save, beforeDoOperation hands the cached values, or
 * otherwise the form's status, to the operation as option variables. After a successful save of a
 * copy, afterDoOperation clears the cache and shows any messages the operation put back into its
 * option.
 */
package kd.fi.fcc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 结账计划单据插件
 *
 */
public class CheckoutPlanFormPlugin extends AbstractFormPlugin {

    /**
     * Must match the key CheckoutPlanListPlugin uses, because the list writes this custom param
     * and this form reads it.
     */
    private static final String PARAM_AFTER_CONFIRM = "afterCopyConfirm";   // 复制后弹框确认按钮

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 获取传入参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The param is absent on a normal open, so the cast yields null and the null check below
        // guards the unboxing.
        Boolean isCopy = (Boolean) formShowParameter.getCustomParam("iscopy");
        if (isCopy != null && isCopy) {
            // 复制新增时不允许修改计划方案
            getView().setEnable(Boolean.FALSE, "method");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // afterCopyConfirm 表示复制时是否按人员管理更新结账任务执行人
        if(params.get("sourcePk") != null && params.get(PARAM_AFTER_CONFIRM) != null){
            // 缓存复制来源和确认结果，保存时传给操作
            this.getPageCache().put("sourcePk", params.get("sourcePk").toString());
            // Both values are cached as strings and only when both are present, so a later save
            // sees an empty cache unless this form really was opened by a list copy.
            this.getPageCache().put(PARAM_AFTER_CONFIRM, params.get(PARAM_AFTER_CONFIRM).toString());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("save".equals(operateKey)) {
            // A non-empty cached answer marks a copy, so the confirmation and source key are
            // passed. Only non-copy saves receive the OperationStatus variable.
            if(!StringUtils.isEmpty(this.getPageCache().get(PARAM_AFTER_CONFIRM))){
                source.getOption().setVariableValue(PARAM_AFTER_CONFIRM, this.getPageCache().get(PARAM_AFTER_CONFIRM));
                source.getOption().setVariableValue("sourcePk", this.getPageCache().get("sourcePk"));
            }else {
                // 传递单据的状态
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                // The enum constant's name is passed as text, because option variables here are
                // strings.
                OperationStatus status = formShowParameter.getStatus();
                source.getOption().setVariableValue("OperationStatus",status.name());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        FormOperate source = (FormOperate) args.getSource();
        OperateOption option = source.getOption();
        if ("save".equals(operateKey)) {
            // On failure the cache is kept, so a retried save still sends the copy values.
            if(!args.getOperationResult().isSuccess()){
                return;
            }
            // Messages are joined without a separator. If only changeViewMessage is set, the tip
            // is that text alone. If both are set, deleteTaskMessage comes first and
            // changeViewMessage follows directly.
            String tipMessage = "";
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Boolean iscopy = (Boolean) formShowParameter.getCustomParam("iscopy");
            if (iscopy != null && iscopy) {
                // 保存成功后清除缓存的数据
                this.getPageCache().remove(PARAM_AFTER_CONFIRM);
                this.getPageCache().remove("sourcePk");
                if(option.containsVariable("deleteTaskMessage")) {
                    tipMessage = tipMessage + option.getVariableValue("deleteTaskMessage");
                }
                if(option.containsVariable("changeViewMessage")) {
                    tipMessage = tipMessage + option.getVariableValue("changeViewMessage");
                }
                if(StringUtils.isNotEmpty(tipMessage)){
                    showCustomConfirm(tipMessage);
                }
            }
        }
    }

    // 自定义弹框
    private void showCustomConfirm(String message) {
        // Builds the dialog title by putting the bill's number field into the %1$s placeholder.
        String msg = String.format(ResManager.loadKDString("“%1$s”保存成功。", "CheckoutPlanFormPlugin_0", "fi-fcc-formplugin", new Object[0]), this.getModel().getValue("number"));
        MessageBoxOptions options = MessageBoxOptions.OK;
        ConfirmTypes confirmTypes = ConfirmTypes.Save;
        Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
        // Key 2 relabels that message box button. The dialog is raised on the parent view rather
        // than on this form.
        btnNameMaps.put(2, ResManager.loadKDString("我知道了", "CheckoutPlanFormPlugin_3", "fi-fcc-formplugin", new Object[0]));
        this.getView().getParentView().showConfirm(msg, message, options, confirmTypes, null, btnNameMaps, null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String name = e.getProperty().getName();
        // A different plan method makes the period fields meaningless, so month, startdate and
        // enddate are cleared.
        if ("method".equals(name)) {
            this.getModel().setValue("month", null);
            this.getModel().setValue("startdate", null);
            this.getModel().setValue("enddate", null);
        }
    }
}
