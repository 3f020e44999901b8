/*
 * Restricts the organization filters of a list over the fcc_checkout_user entity to the current
 * user's view permissions. When the filter panel is built, the org.id common filter's dropdown is
 * replaced with the user's permitted leaf organizations, unless the user holds permission on all
 * orgs. The org.id F7 picker gets a matching id condition. setFilter always adds a condition that
 * keeps list rows within enabled leaf orgs of view 10. Each event queries the permission service
 * again; no result is kept between calls.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fcc.common.enums.OrgPermissionEnum;

public class CheckOutMemberListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(CheckOutMemberListPlugin.class);

    private static final String ENTITY = "fcc_checkout_user";

    private static final String ORG_ID = "org.id";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().
                getCommonFilterColumns();
        Iterator<FilterColumn> iterator = commonFilterColumns.iterator();
        while (iterator.hasNext()) {
            FilterColumn column = iterator.next();
            // The cast assumes every common filter column is a CommonFilterColumn; any other
            // column type throws ClassCastException here, before the name check.
            CommonFilterColumn commFilter = (CommonFilterColumn) column;
            String columnName = column.getFieldName();
            if (ORG_ID.equals(columnName)) {
                // Asks the permission service which orgs the current user may view for this
                // entity; the same lookup is repeated in filterContainerBeforeF7Select.
                Long userId = RequestContext.get().getCurrUserId();
                HasPermOrgResult allPermOrgs =
                        PermissionServiceHelper.getAllPermOrgs(userId, "10", "ssc", ENTITY,
                                OrgPermissionEnum.VIEW.getValue());
                boolean isAllPermission = allPermOrgs.hasAllOrgPerm();
                // With all-org permission the combo items are left as configured; only restricted
                // users get a narrowed dropdown.
                if (!isAllPermission) {
                    List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
                    // 将需要查询权限的组织更正为当前授权组织树的叶子节点上
                    List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);
                    // 设置下拉框选项
                    List<ComboItem> leafOrgCombos = getLeafOrgCombos(leafOrgs);
                    commFilter.setComboItems(leafOrgCombos);
                }
                // Clearing the default means no organization is preselected, whether or not the
                // items were replaced.
                column.setDefaultValue("");
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        Long userId = RequestContext.get().getCurrUserId();
        HasPermOrgResult allPermOrgs =
                PermissionServiceHelper.getAllPermOrgs(userId, "10", "ssc", ENTITY,
                        OrgPermissionEnum.VIEW.getValue());
        boolean isAllPermission = allPermOrgs.hasAllOrgPerm();
        if (!isAllPermission) {
            List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
            // 将需要查询权限的组织更正为当前授权组织树的叶子节点上
            List<Long> leafOrgs = getLeafOrgs(hasPermOrgs);

            String fieldName = args.getFieldName();
            if (ORG_ID.equals(fieldName)) {
                // Picker rows are limited to the same leaf ids that the dropdown shows.
                args.addCustomQFilter(new QFilter("id", "in", leafOrgs));
            }
        } else {
            String fieldName = args.getFieldName();
            if (ORG_ID.equals(fieldName)) {
                // A null QFilter selects the branch of getOrgInfoByViewId that returns enabled
                // leaf orgs of view 10.
                args.addCustomQFilter(new QFilter("id", "in", getOrgInfoByViewId(10L, null)));
            }
        }
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Appended after the base filters, so list rows outside enabled leaf orgs of view 10 are
        // hidden for every user, including those with all-org permission.
        e.getQFilters()
                .add(new QFilter(ORG_ID, "in", getOrgInfoByViewId(10L, null)));
    }

    /**
     * 区分是否有筛选组织,传递参数就筛选出指定组织的下级组织id, 如果是 null 就给该视图下所有启用的叶子组织
     */
    private Set<Long> getOrgInfoByViewId(Long viewId, QFilter qFilter) {
        // Without a filter, all three conditions are ANDed onto one QFilter and the org column is
        // collected into a Set, which collapses duplicate rows.
        if (qFilter == null) {
            QFilter viewFilter = new QFilter("view", "=", viewId);
            viewFilter.and(new QFilter("isleaf", "=", true)).and(
                    new QFilter("org.enable", "=", "1"));
            DynamicObjectCollection orgDyn = QueryServiceHelper.query(
                    "bos_org_structure", "org,isleaf,org.enable",
                    new QFilter[] {viewFilter});
            return orgDyn.stream().map(r -> r.getLong("org")).collect(Collectors.toSet());
        }
        // 有筛选组织
        Set<Long> subOrgIds = new HashSet<>(16);
        // Unchecked cast: the filter value must be a List of Long ids, otherwise a
        // ClassCastException occurs here or in the loop.
        List<Long> orgIds = (List<Long>)qFilter.getValue();
        if (CollectionUtils.isNotEmpty(orgIds)) {
            for (Long orgId : orgIds) {
                // Builds the union of the subordinate ids of every given org; an org with no
                // subordinates adds nothing.
                List<Long> orgs = OrgServiceHelper.getOrgAllSubIds(orgId, "10", false);
                if (CollectionUtils.isNotEmpty(orgs)) {
                    subOrgIds.addAll(orgs);
                }
            }
        }
        // Returns an empty set when the filter value is empty or null.
        return subOrgIds;
    }

    private static List<Long> getLeafOrgs(List<Long> orgIds) {
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        QFilter idFilter = new QFilter("org", "in", orgIds);
        // Array filters are combined with AND: tree type 10, the default view, and the given org
        // ids.
        QFilter[] filters = {treeTypeFilter, defaultViewFilter, idFilter};
        log.info("开始查询叶子组织");
        DynamicObjectCollection orgs =
                QueryServiceHelper.query("bos_org_structure", "org.id,isleaf", filters);
        log.info("结束查询叶子组织");
        List<Long> leafOrgs = new ArrayList<>();
        for (Iterator<DynamicObject> orgIterator = orgs.iterator(); orgIterator.hasNext(); ) {
            DynamicObject row = orgIterator.next();
            Boolean isLeaf = row.getBoolean("isleaf");
            // Unboxes the flag, so a null isleaf value would throw NullPointerException.
            if (isLeaf) {
                leafOrgs.add(row.getLong("org.id"));
            }
        }
        // Sorts ascending so the dropdown order is stable, e.g. [30, 7, 12] becomes [7, 12, 30].
        leafOrgs.sort((v1, v2) -> v1.compareTo(v2));
        log.info("跟踪返回的叶子组织是什么:" + leafOrgs);
        return leafOrgs;
    }

    private List<ComboItem> getLeafOrgCombos(List<Long> allPermissionOrgs) {
        QFilter treeTypeFilter = new QFilter("view.treetype", "=", "10");
        QFilter defaultViewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        // Receives the leaf list from getLeafOrgs, so the query only fetches names for ids already
        // known to be leaves.
        QFilter idFilter = new QFilter("org", "in", allPermissionOrgs);
        QFilter[] filters = {treeTypeFilter, defaultViewFilter, idFilter};
        DynamicObjectCollection orgs =
                QueryServiceHelper.query("bos_org_structure", "org.id,org.name", filters);
        List<ComboItem> leafOrgCombos = new ArrayList<>(10);
        // 去重后再赋值
        Map<String, String> orgIdAndNameMap = new LinkedHashMap<>();
        for (Iterator<DynamicObject> orgIterator = orgs.iterator(); orgIterator.hasNext(); ) {
            DynamicObject row = orgIterator.next();
            // Keying by id string collapses duplicate rows for one org into a single entry, and a
            // later row's name overwrites an earlier one; LinkedHashMap keeps the first-seen
            // order.
            orgIdAndNameMap.put(Long.valueOf(row.getLong("org.id")).toString(),
                    row.getString("org.name"));
        }
        for (Iterator<Map.Entry<String, String>> orgIterator = orgIdAndNameMap.entrySet().iterator(); orgIterator.hasNext(); ) {
            Map.Entry<String, String> entry = orgIterator.next();
            ComboItem comboItem = new ComboItem();
            // The item value is the id as a string, matching the values used by the org.id filter
            // column.
            comboItem.setValue(entry.getKey());
            comboItem.setCaption(new LocaleString(entry.getValue()));
            leafOrgCombos.add(comboItem);
        }
        return leafOrgCombos;
    }

}
