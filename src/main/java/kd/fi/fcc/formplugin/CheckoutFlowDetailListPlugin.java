/*
 * Lists checkout flow detail rows for one plan, limited to the leaf orgs of the plan's view that
 * the user may see. filterContainerInit runs first: when the list is opened from a plan or flow
 * form, it sets the plan and status filter defaults and caches sourceFlag and planId in the page
 * cache. On later inits it re-reads planId from the current plan.id filter. The org picker, the
 * org column filter and setFilter all read that cached planId and build an org-id condition
 * through getCheckoutViewOrgIds; setFilter also adds a flowdate condition taken from the plan.
 * Confirm operations are stopped when the cached plan cannot be found or has status B, and any
 * operation other than refresh is followed by a refresh.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

public class CheckoutFlowDetailListPlugin extends AbstractListPlugin {

    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_FLOW = "fcc_checkout_flow";

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object sourceFlag = params.get("sourceFlag");

        // The plan and org pickers are narrowed only when the list was opened with a sourceFlag
        // that starts with fcc_checkout_plan or equals fcc_checkout_flow; otherwise both pickers
        // open unfiltered.
        if (sourceFlag != null && (sourceFlag.toString().startsWith(FCC_CHECKOUT_PLAN) || FCC_CHECKOUT_FLOW.equals(sourceFlag.toString()))) {
            String fieldName = args.getFieldName();
            if ("plan.id".equals(fieldName)) {
                // 只可选计划状态为 A 的计划
                args.addCustomQFilter(new QFilter("planstatus", "=", "A"));
            } else if ("org.id".equals(fieldName)) {
                args.getCustomParams().put("isIncludeAllSub", true);
                String planId = getPageCache().get("planId");

                // Uses the planId cached by filterContainerInit, which caches it under the same
                // sourceFlag conditions, so the picker offers only the view's enabled leaf orgs
                // that the user may view.
                List<Long> viewOrgIds = getCheckoutViewOrgIds(Long.parseLong(planId));
                QFilter qFilter = new QFilter("id", "in", viewOrgIds);

                args.addCustomQFilter(qFilter);
            }
        }
        super.filterContainerBeforeF7Select(args);
    }

    /**
     * 获取视图下有权限且已启用的末级组织
     */
    private Map<Object, DynamicObject> getEnableLeafOrgByView(long view) {
        // Collects the orgs where the current user holds the view permission on the flow detail
        // entity in the fcc app.
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "fcc", FCC_CHECKOUT_FLOW_DETAIL, OrgPermissionEnum.VIEW.getValue());
        QFilter viewFilter = new QFilter("view", "=", view);
        viewFilter.and("isleaf", "=", "1");
        viewFilter.and("org.enable", "=", "1");
        // With all-org permission no org condition is added, so every enabled leaf org in the view
        // qualifies.
        if (!permOrgResult.hasAllOrgPerm()) {
            viewFilter.and("org", "in", permOrgResult.getHasPermOrgs());
        }
        QFilter[] qfilters = new QFilter[1];
        qfilters[0] = viewFilter;
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        // loadFromCache returns the matching structure rows keyed by their own id; callers use
        // only the values, through their org.id.
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectProperties, qfilters);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        String fieldName = args.getFieldName();
        if ("org.id".equals(fieldName)) {
            // The plan is the one cached by filterContainerInit, kept in step with the plan filter;
            // without one (the list opened directly), plan id 0 takes the enabled checkout view.
            String planid = getPageCache().get("planId");

            List<Long> viewOrgIds = getCheckoutViewOrgIds(StringUtils.isEmpty(planid) ? 0L : Long.parseLong(planid));
            QFilter qFilter = new QFilter("id", "in", viewOrgIds);

            args.addCustomQFilter(qFilter);
        }
    }

    public List<Long> getCheckoutViewOrgIds(long planid) {
        // Resolves the org view for the plan, then flattens the qualifying structure rows to their
        // org ids; each caller wraps the result in an in condition on an org id field.
        long view = CheckOutViewUtil.getView(planid);
        Map<Object, DynamicObject> orgStructures = getEnableLeafOrgByView(view);

        return orgStructures.values().stream()
                .map(dy -> dy.getLong("org.id"))
                .collect(Collectors.toList());
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object sourceFlag = params.get("sourceFlag");
        Long planid = (Long) params.get("planid");

        String paramStr = getPageCache().get("sourceFlag");
        // The empty-cache check makes this branch run once per page. The first init from a plan or
        // flow form caches sourceFlag and planId and sets the defaults; every later init falls to
        // the else branch.
        if(StringUtils.isEmpty(paramStr) && sourceFlag != null && (sourceFlag.toString().startsWith(FCC_CHECKOUT_PLAN) || sourceFlag.toString().equals(FCC_CHECKOUT_FLOW))) {
            getPageCache().put("sourceFlag", sourceFlag.toString());
            getPageCache().put("planId", params.get("planid").toString());
            FilterColumn planidFilter = args.getFilterColumn("plan.id");
            planidFilter.setDefaultValue(String.valueOf(planid));

            FilterColumn flowstatusFilter = args.getFilterColumn("flowstatus");
            // When opened from a plan field, the status filter takes the single flowstatus passed
            // in; other plan or flow sources default the status filter to 1 and 2.
            if (sourceFlag.equals("fcc_checkout_plan_field")) {
                String flowstatus = params.get("flowstatus").toString();
                flowstatusFilter.setDefaultValues(new Object[] {flowstatus});
            } else {
                List<Object> defaultParams = new ArrayList<>(2);
                defaultParams.add("1");
                defaultParams.add("2");
                flowstatusFilter.setDefaultValues(defaultParams);
            }

            FilterColumn orgidFilter = args.getFilterColumn("org.id");
            // The org column starts with no default value, even though the org picker and column
            // filter are narrowed by plan.
            orgidFilter.setDefaultValue(null);
        } else {
            FilterColumn filterColumn = args.getFilterColumn("plan.id");
            ControlFilters controlFilters = filterColumn.getContext().getControlFilters();
            if (controlFilters != null) {
                Map<String, ControlFilter> filters = controlFilters.getFilters();
                // Conditions on other columns alone leave the cached planId as it is.
                if (filters.get("plan.id") != null) {
                    ControlFilter controlFilter = filters.get("plan.id");
                    // 记录当前所在计划ID
                    String planId = controlFilter.getValue().get(0).toString();
                    getPageCache().put("planId", planId);
                    // 设置默认过滤
                    filterColumn.setDefaultValue(controlFilter.getValue().get(0).toString());
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both confirm and canconfirm re-read the cached plan before running, so a list left open
        // cannot act on a plan that is gone or already published.
        if ("confirm".equals(operateKey) || "canconfirm".equals(operateKey)) {
            // 校验计划是否存在，不存在则提示，刷新后重试
            String planId = getPageCache().get("planId");
            // The cached planId string is passed as the key, and the result map is then read with
            // the parsed long id.
            Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(new Object[] {planId}, FCC_CHECKOUT_PLAN);
            // Without a cached plan (the list opened directly) no plan is found either.
            DynamicObject plan = StringUtils.isEmpty(planId) ? null : plans.get(Long.parseLong(planId));
            if (plan == null) {
                getView().showTipNotification(ResManager.loadKDString("未查询到计划，请刷新后重试。", "CheckoutFlowDetailListPlugin_0", "fi-fcc-formplugin"));
                args.setCancel(true);
                return;
            }
            // Status B ends the operation with a tip; any other status lets it run.
            if ("B".equals(plan.getString("planstatus"))) {
                getView().showTipNotification(ResManager.loadKDString("计划已发布，请刷新后重试。", "CheckoutFlowDetailListPlugin_1", "fi-fcc-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Refresh itself is excluded, so the refresh invoked here does not start another one.
        if (!"refresh".equals(operateKey)) {
            // 非刷新操作后手动刷新列表视图
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // setFilter depends on the planId cached by filterContainerInit. Without a plan (the list
        // opened directly, or from the flow form with plan id 0), only the orgs of the enabled
        // checkout view are kept.
        String planId = getPageCache().get("planId");
        // The org condition is built before the plan check because it is applied both with and
        // without a plan.
        List<Long> viewOrgIds = getCheckoutViewOrgIds(StringUtils.isEmpty(planId) ? 0L : Long.parseLong(planId));
        QFilter qFilter = new QFilter("org.id", "in", viewOrgIds);
        // Plan id 0 counts as no plan, so only the org condition is added and rows of every flow
        // date show.
        if (StringUtils.isEmpty(planId) || "0".equals(planId)) {
            e.addCustomQFilter(qFilter);
            return;
        }

        // The plan's method picks the date rule: month-end plans match their month field exactly,
        // and other methods use the start date or the latest flow date.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, FCC_CHECKOUT_PLAN);
        String method = plan.getString("method");
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            qFilter.and(new QFilter("flowdate", "=", plan.getDate("month")));
        } else {
            // 开始日期晚于当前日期时取开始日期，否则取不晚于当前日期的最大流水日期
            Date startDate = plan.getDate("startdate");
            Date currentDate = DateUtils.getCurrentDate();
            // Example: with a start on the 10th, today the 15th and detail rows on the 12th, 14th
            // and 16th, the start is not after today, so the descending load up to the 15th
            // returns the 14th and only the 14th's rows show; with a start on the 20th, the rows
            // dated the 20th show.
            if (startDate.after(currentDate)) {
                qFilter.and(new QFilter("flowdate", "=", startDate));
            } else {
                QFilter flowDateFilter = new QFilter("flowdate", "<=", DateUtils.getCurrentDate());
                flowDateFilter.and("plan", "=", plan.getPkValue());
                // Loads one row ordered by flowdate descending, which gives the plan's latest
                // flowdate not after today. If no row is found, no date condition is added.
                DynamicObject[] flowDateDescs = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id,flowdate", new QFilter[]{flowDateFilter}, "flowdate desc", 1);
                if (flowDateDescs.length > 0) {
                    DynamicObject flowdateDesc = flowDateDescs[0];
                    qFilter.and(new QFilter("flowdate", "=", flowdateDesc.getDate("flowdate")));
                }
            }
        }

        // The org condition, with any date condition joined to it by and, is added once here.
        e.addCustomQFilter(qFilter);
    }

}
