package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.OrgPermissionEnum;

/**
 * 结账组织视图：结账计划所用结账视图（fcc_checkout_view）对应的组织视图，及该视图下的组织
 * （bos_org_structure）。结账视图与其组织视图编码相同。
 */
public final class CheckOutViewUtil {

    private static final String ORG_STRUCTURE = "bos_org_structure";

    private CheckOutViewUtil() {
    }

    /**
     * The id of the org view of the plan's checkout view; plan id 0 takes the enabled checkout
     * view. 0 when there is no such view.
     */
    public static long getView(long planId) {
        DynamicObject checkoutView;
        if (planId == 0L) {
            checkoutView = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_view", "id,number",
                    new QFilter[]{new QFilter("enable", "=", true)});
        } else {
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(planId, "fcc_checkout_plan");
            checkoutView = plan == null ? null : plan.getDynamicObject("checkoutview");
        }
        if (checkoutView == null) {
            return 0L;
        }
        DynamicObject orgView = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id",
                new QFilter[]{new QFilter("number", "=", checkoutView.getString("number"))});
        return orgView == null ? 0L : orgView.getLong("id");
    }

    /**
     * The orgs of the plan's org view that pass orgFilter (on the structure's fields, may be
     * null), only enabled orgs when enableOnly: org id → id, name, number, longnumber, parentid
     * and isleaf ("1" or "0"). Empty when the plan has no view.
     */
    public static Map<String, Map<String, String>> getAllOrgByViewId(long planId, QFilter orgFilter, boolean enableOnly) {
        Map<String, Map<String, String>> orgs = new LinkedHashMap<>();
        long viewId = getView(planId);
        if (viewId == 0L) {
            return orgs;
        }
        QFilter filter = new QFilter("view", "=", viewId);
        if (enableOnly) {
            filter.and("org.enable", "=", "1");
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(ORG_STRUCTURE,
                "org,org.name,org.number,longnumber,parent,isleaf", new QFilter[]{filter, orgFilter});
        for (DynamicObject row : rows) {
            String orgId = String.valueOf(row.getLong("org"));
            Map<String, String> org = new LinkedHashMap<>();
            org.put("id", orgId);
            org.put("name", row.getString("org.name"));
            org.put("number", row.getString("org.number"));
            org.put("longnumber", row.getString("longnumber"));
            org.put("parentid", String.valueOf(row.getLong("parent")));
            org.put("isleaf", row.getBoolean("isleaf") ? "1" : "0");
            orgs.put(orgId, org);
        }
        return orgs;
    }

    /** The structure rows of the view whose org the user may view flow details of, keyed by id. */
    public static Map<Object, DynamicObject> getHasPermOrgByView(long viewId) {
        return getPermOrgStructures(new QFilter("view", "=", viewId));
    }

    /** The structure rows of the view's enabled leaf orgs that the user may view, keyed by id. */
    public static Map<Object, DynamicObject> getEnableLeafOrgByView(long viewId) {
        QFilter filter = new QFilter("view", "=", viewId);
        filter.and("isleaf", "=", "1");
        filter.and("org.enable", "=", "1");
        return getPermOrgStructures(filter);
    }

    /** The ids of all leaf orgs of the view, in a list the caller may change. */
    public static List<Long> getAllLeaveOrgs(long viewId) {
        QFilter filter = new QFilter("view", "=", viewId);
        filter.and("isleaf", "=", "1");
        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(ORG_STRUCTURE, "org", new QFilter[]{filter})) {
            orgIds.add(row.getLong("org"));
        }
        return orgIds;
    }

    private static Map<Object, DynamicObject> getPermOrgStructures(QFilter filter) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "fcc",
                "fcc_checkout_flow_detail", OrgPermissionEnum.VIEW.getValue());
        if (!permOrgs.hasAllOrgPerm()) {
            filter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        return BusinessDataServiceHelper.loadFromCache(ORG_STRUCTURE,
                "id,org.id,org.name,org.number,parent.id,isleaf,longnumber", new QFilter[]{filter});
    }
}
