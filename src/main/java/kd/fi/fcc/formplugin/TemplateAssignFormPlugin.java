/*
 * Drives a form with two lists, templates and organizations, and packs the chosen pair into an
 * assign operation. On creation the template list is filtered by the form's "method" custom
 * parameter and enabled flag. The org list starts as the leaf orgs of checkout view 0, narrowed by
 * the user's NEW permission on fcc_template_assign. Each template row click rebuilds the org list
 * from the full leaf set, narrowed by the template's control strategy and the user's VIEW
 * permission. Before an operation the selected orgs, the first selected template and the "plan"
 * parameter become operation variables, and a successful "assign" returns "success" to the parent
 * view.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.constant.CheckoutTemplateEntity;
import kd.fi.fcc.common.enums.CtrlStrategy;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 模板分配-表单
 */
public class TemplateAssignFormPlugin extends AbstractFormPlugin {

    /**
     * Used only by the row click handler to trace the org list before and after each narrowing
     * step.
     */
    private static final Log log = LogFactory.getLog(TemplateAssignFormPlugin.class);

    /**
     * Fills the org list with the leaf orgs of the enabled checkout view. Unless the user has
     * all-org permission, the list keeps only orgs where the user holds NEW permission on
     * fcc_template_assign. Then the template list is limited.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "10", "fcc", "fcc_template_assign", OrgPermissionEnum.NEW.getValue());
        // The returned list is narrowed in place by retainAll, so it must be modifiable.
        List<Long> orgIds = CheckOutViewUtil.getAllLeaveOrgs(CheckOutViewUtil.getView(0L));
        if (!permOrgs.hasAllOrgPerm()) { // 权限组织
            List<Long> orgs = permOrgs.getHasPermOrgs();
            // Keeps only leaf orgs the user also has permission on, for example leaves [1, 2, 3]
            // and permitted [2, 3, 5] give [2, 3].
            orgIds.retainAll(orgs);
        }
        // 范围组织
        setOrgFilter(orgIds);
        // The template filter is set once here and is not touched by later row clicks.
        setTemplateFilter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getView().getControl("templatelist");
        // Each click starts again from the full leaf list, so narrowing from an earlier click does
        // not carry over to the next one.
        billList.addListRowClickListener(new ListRowClickListener() {
            @Override
            public void listRowClick(ListRowClickEvent evt) {
                ListSelectedRow row = evt.getCurrentListSelectedRow();
                List<Long> orgIds = CheckOutViewUtil.getAllLeaveOrgs(CheckOutViewUtil.getView(0L));
                log.info("TemplateAssignFormPlugin.orgIds:"+orgIds.toString());
                // With no current row the full leaf list is applied as is, without the NEW
                // permission narrowing done at creation.
                if (row != null) {
                    Long id = (Long) evt.getCurrentListSelectedRow().getPrimaryKeyValue();
                    DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "fcc_checkout_template", "createorg,ctrlstrategy");
                    String ctrlStrategy = template.getString("ctrlstrategy");
                    DynamicObject view = BaseDataServiceHelper.getCtrlview("fcc_checkout_template");
                    // A global_share template keeps every leaf org; scope_share keeps only orgs
                    // under the template's createorg in the control view; any other strategy skips
                    // this step.
                    if (!CtrlStrategy.global_share.getValue().equals(ctrlStrategy)) {
                        if (CtrlStrategy.scope_share.getValue().equals(ctrlStrategy)) {
                            List<Long> subordinateOrgs = OrgServiceHelper.getAllSubordinateOrgs(view.getLong("id"), Collections.singletonList(template.getLong(CheckoutTemplateEntity.id_("createorg"))), true);
                            if (subordinateOrgs != null) {
                                log.info("TemplateAssignFormPlugin.subordinateOrgs:"+subordinateOrgs.toString());
                            } else {
                                log.info("TemplateAssignFormPlugin.subordinateOrgs:null");
                            }
                            orgIds.retainAll(subordinateOrgs);
                        }
                    }
                    // The VIEW permission check runs for every strategy, using the tree type of
                    // the template control view.
                    HasPermOrgResult permOrg = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), view.getString("treetype"), "44W6RTUA4SKG", "fcc_checkout_template", OrgPermissionEnum.VIEW.getValue());
                    if (!permOrg.hasAllOrgPerm()) {
                        orgIds.retainAll(permOrg.getHasPermOrgs());
                        if (permOrg.getHasPermOrgs() != null) {
                            log.info("TemplateAssignFormPlugin.getHasPermOrgs:"+permOrg.getHasPermOrgs().toString());
                        }
                    }
                }
                log.info("TemplateAssignFormPlugin.orgIdsFinal:"+orgIds.toString());
                setOrgFilter(orgIds);
            }
        });
    }

    /**
     * Replaces the whole query filter of orglist with a single id "in" condition and reloads it,
     * so earlier filters are dropped rather than combined.
     */
    private void setOrgFilter(List<Long> orgIds) {
        BillList orgList = this.getControl("orglist");
        FilterParameter param = orgList.getQueryFilterParameter();
        List<QFilter> filter = new ArrayList(1);
        filter.add(new QFilter("id", "in", orgIds));
        param.setQFilters(filter);
        orgList.refresh();
    }

    /**
     * Replaces the template list filter with checkouttype equal to the "method" custom parameter
     * and enable equal to "1", then reloads the list.
     */
    private void setTemplateFilter() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String method = (String) showParameter.getCustomParam("method");
        BillList templateList = this.getControl("templatelist");
        FilterParameter param = templateList.getQueryFilterParameter();
        List<QFilter> filter = new ArrayList(1);
        filter.add(new QFilter("checkouttype", "=", method));
        filter.add(new QFilter("enable", "=", "1"));
        param.setQFilters(filter);
        templateList.refresh();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        BillList orgList = this.getControl("orglist");
        ListSelectedRowCollection orgSelectList = orgList.getSelectedRows();
        if (CollectionUtils.isEmpty(orgSelectList)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织后再分配。", "TemplateAssignFormPlugin_0", "fi-fcc-formplugin"));
            args.setCancel(true);
        } else {
            List<Long> orgIds = new ArrayList(orgSelectList.size());
            Iterator<ListSelectedRow> orgsiterator = orgSelectList.iterator();

            while(orgsiterator.hasNext()) {
                ListSelectedRow row = orgsiterator.next();
                // The key goes through toString and Long.valueOf, so both Long and numeric String
                // keys give the same id.
                orgIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
            }

            BillList templateList = this.getControl("templatelist");
            ListSelectedRowCollection templateSelectList = templateList.getSelectedRows();
            if (CollectionUtils.isEmpty(templateSelectList)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择方案后再分配。", "TemplateAssignFormPlugin_1", "fi-fcc-formplugin"));
                args.setCancel(true);
            } else {
                // Only the first selected template row is used, even when several are selected.
                Long templateId = Long.valueOf(templateSelectList.get(0).toString());
                FormOperate formOp = (FormOperate)args.getSource();
                OperateOption op = formOp.getOption();
                // All variables are strings: the template id, the org ids as a JSON array such as
                // [101,102], and the "plan" custom parameter through toString.
                op.setVariableValue("template", templateId.toString());
                op.setVariableValue("org", SerializationUtils.toJsonString(orgIds));
                op.setVariableValue("plan", this.getView().getFormShowParameter().getCustomParam("plan").toString());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        // Only a successful assign returns data to the parent; a failed one leaves this form open.
        if ("assign".equals(key)) {
            OperationResult result = afterDoOperationEventArgs.getOperationResult();
            if (result.isSuccess()) {
                this.getView().returnDataToParent("success");
            }
        }
    }
}
