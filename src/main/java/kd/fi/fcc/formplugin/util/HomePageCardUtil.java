/*
 * Loads checkout flow details for a checkout plan across the plan's org and every org under it in
 * the workbench org tree, and reads task statuses for given detail entry ids. getAllCheckFlows
 * builds that tree with WorkBenchTreeUtils, collects every node id, and filters the cached load by
 * org, plan, flow status "2" and, for day checks, the selected date. getTaskStatus queries the
 * entry table directly by id.
 */
package kd.fi.fcc.formplugin.util;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HomePageCardUtil {

    /**
     * The tree is built with an empty status map, so leaf texts get no status suffix; only node
     * ids are used. When checkmethod is not day_check, flowDateFilter stays null and is still
     * placed in the filter array.
     */
    public static Map<Object, DynamicObject> getAllCheckFlows(DynamicObject checkoutPlan, IFormView view) {
        //整理当前检查方案所有子级节点
        TreeNode orgTreeNode = WorkBenchTreeUtils.getTreeNode(checkoutPlan.getLong("id"), new HashMap<>());
        List<TreeNode> allChildrenNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
        Set<Long> allNodeIds = new HashSet<>(allChildrenNode.size());
        for (TreeNode node : allChildrenNode) {
            allNodeIds.add(Long.valueOf(node.getId()));
        }
        String checkMethod = (String) view.getModel().getValue("checkmethod");
        QFilter flowDateFilter = null;
        if ("day_check".equals(checkMethod)) {
            Date dayDate = (Date) view.getModel().getValue("date");
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
        }
        Map<Object, DynamicObject> checkoutFlows = BusinessDataServiceHelper.loadFromCache("fcc_checkout_flow_detail", String.join(",", WorkBenchFormUtils.getFields()), new QFilter[]{new QFilter("org", "in", allNodeIds), new QFilter("plan", "=", checkoutPlan.getLong("id")), new QFilter("flowstatus", "=", "2"), flowDateFilter});
        return checkoutFlows;
    }



    public static Map<Long, String> getTaskStatus(List<Long> pretasksId) {
        Map<Long, String> taskStatus = new HashMap<>(5);
        if (null == pretasksId || pretasksId.isEmpty()) {
            return taskStatus;
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        for (Long id : pretasksId) {
            stringBuilder.append(id).append(",");
        }
        // For ids 11 and 12 the builder holds "(11,12," and the trailing comma is swapped for ")",
        // giving "(11,12)"; the early return above keeps an empty list from producing a bare ")".
        stringBuilder.deleteCharAt(stringBuilder.length() - 1).append(")");
        String sqlInStr = stringBuilder.toString();
        String sql = "SELECT fentryid,ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN " + sqlInStr;
        try (DataSet status = DB.queryDataSet("WorkBenchFormUtils.getTaskStatus", DBRoute.of("fi"), sql)) {
            for (Row data : status) {
                // Rows with a null status are left out, so such ids are absent from the map rather
                // than mapped to null.
                if (null != data.get(1)) {
                    // 去除空值
                    taskStatus.put((Long) data.get(0), (String) data.get(1));
                }
            }
        }
        return taskStatus;
    }
}
