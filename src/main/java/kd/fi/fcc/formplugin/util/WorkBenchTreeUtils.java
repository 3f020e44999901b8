/*
 * Builds the org tree shown in the workbench tree control for a checkout plan. getTreeNode
 * restricts the plan's orgs to those the user may view for checkout flow details, plus every
 * superior of them. It then builds TreeNodes recursively from the root org and appends each leaf's
 * status text. Superiors come from the "!"-separated longnumber paths in bos_org_structure,
 * resolved to ids through bos_org. refreshOrgTree redraws the control from getTreeNode and stores
 * the tree as JSON in the page cache under "treenode". getAllChildrenAndSelf flattens a built
 * tree.
 */
package kd.fi.fcc.formplugin.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

public class WorkBenchTreeUtils {

    /**
     * 刷新组织树
     * @param view
     * @param leafOrgIdList
     * @param focusNodeId
     */
    public static void refreshOrgTree(IFormView view, List<Long> leafOrgIdList, String focusNodeId) {
        // 刷新树
        TreeView orgTree = view.getControl("treeviewap");
        DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(view);
        // Nodes are cleared before the plan check, so a view without a checkout plan ends with an
        // empty tree.
        orgTree.deleteAllNodes();
        if (null == checkoutPlan) {
            return;
        }
        String viewName = view.getModel().getDataEntityType().getName();
        Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIdList, viewName, view);
        TreeNode orgTreeNode = WorkBenchTreeUtils.getTreeNode(checkoutPlan.getLong("id"), leafOrgToStatus);
        if (orgTreeNode != null) {
            view.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
            // Both branches add the same root; only a non-empty focusNodeId also focuses the node
            // with that id found inside the built tree.
            if (StringUtils.isNotEmpty(focusNodeId)) {
                orgTree.addNode(orgTreeNode);
                orgTree.focusNode(orgTreeNode.getTreeNode(focusNodeId));
            } else {
                orgTree.addNode(orgTreeNode);
            }
        }
    }


    /**
     * 返回节点和所有子节点
     * @param parentNode
     * @return
     */
    public static List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode) {
        List<TreeNode> allChildren = new ArrayList<>(5);
        if (null == parentNode) {
            return allChildren;
        }
        allChildren = getAllChildren(parentNode);
        // getAllChildren returns a new list, so inserting the parent at index 0 leaves the node's
        // own children untouched.
        allChildren.add(0, parentNode);
        return allChildren;
    }


    /**
     * 递归获取所有节点
     * @param parentNode
     * @return
     */

    public static List<TreeNode> getAllChildren(TreeNode parentNode) {
        List<TreeNode> children = parentNode.getChildren();
        if (children == null || children.size() == 0) {
            return new ArrayList<>();
        } else {
            // Direct children come first, then each child's descendants in child order: root A
            // with children B and C, where B has child D, yields B, C, D.
            List<TreeNode> result = new ArrayList<>(children);
            Iterator<TreeNode> childIterator = children.iterator();
            while (childIterator.hasNext()) {
                TreeNode child = childIterator.next();
                result.addAll(getAllChildren(child));
            }
            return result;
        }
    }


    public static TreeNode getTreeNode(Long planId, Map<String, String> leafOrgToStatus) {
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "fcc", "fcc_checkout_flow_detail", OrgPermissionEnum.VIEW.getValue());
        QFilter qFilter = null;
        Set<Long> orgIds = new HashSet<>();
        // With all-org permission qFilter stays null and every org in the plan's view is loaded.
        // Otherwise only permitted orgs and their superiors pass, so each permitted org can still
        // be reached from the root when children are attached below.
        if (!permOrgResult.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            // 通过planId得到视图
            long orgViewSchemaId = CheckOutViewUtil.getView(planId);
            // 获取hasPermOrgs的所有上级组织，得到map
            Map<Long, List<Long>> allSuperiorOrgs = getAllSuperiorOrgs(orgViewSchemaId, hasPermOrgs);
            // 遍历map，得到key和value，组合为set
            if (!allSuperiorOrgs.isEmpty()) {
                // Keys are permitted orgs found in the view's structure and values their superior
                // ids; both go into one set, so shared superiors appear once.
                Iterator<Map.Entry<Long, List<Long>>> superiorIterator = allSuperiorOrgs.entrySet().iterator();
                while (superiorIterator.hasNext()) {
                    Map.Entry<Long, List<Long>> entry = superiorIterator.next();
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    orgIds.add(key);
                    orgIds.addAll(value);
                }
            } else {
                // If none of the permitted orgs is found in the view, only the permitted orgs
                // themselves are kept.
                orgIds.addAll(hasPermOrgs);
            }
            qFilter = new QFilter("org", "in", orgIds);
        }
        Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, false);
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(orgTreeMap);
        // The tree always starts at the root org; if the loaded org map lacks it, createTreeNode
        // returns null and so does this method.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        TreeNode rootTreeNode = createTreeNode(orgTreeMap, Long.toString(rootOrgId));
        if (rootTreeNode != null && flatOrgTreeMap.size() > 0) {
            createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode, leafOrgToStatus);
        }
        return rootTreeNode;
    }


    /**
     * Maps each org to the ids of its superiors.
     */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(long viewId, List<Long> orgIds) {
        // An empty id list returns an empty map without querying.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap(0);
        } else {
            QFilter filter = new QFilter("view", "=", viewId);
            QFilter orgFilter = new QFilter("org", "in", orgIds);
            filter = filter.and(orgFilter);
            return getAllSuperiorOrgs(filter, orgIds.size());
        }
    }


    private static Map<Long, List<Long>> getAllSuperiorOrgs(QFilter filter, int count) {
        Map<Long, List<Long>> parentIdMap = new HashMap(count);
        Set<String> parentNumbers = new HashSet(count);
        Map<Long, String> parentLongNumberMap = new HashMap(count);
        Map<String, Long> numberIdMap = new HashMap(count);
        QFilter[] filters = new QFilter[]{filter};
        // A longnumber lists org numbers from the top down, separated by "!", ending with the
        // org's own number. For org 7 with "01!0101!010101", numberIdMap gets 010101 to 7,
        // parentNumbers gets 01 and 0101, and parentLongNumberMap gets 7 to "01!0101". A blank or
        // single-segment longnumber gives an empty superior list.
        DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllSuperiorOrgs", "bos_org_structure", "org,longnumber", filters, "");
        Throwable primaryException = null;
        try {
            Iterator<Row> rowIterator = ds.iterator();
            while (rowIterator.hasNext()) {
                Row row = rowIterator.next();
                String longNumber = row.getString("longnumber");
                Long orgId = row.getLong("org");
                if (kd.bos.dataentity.utils.StringUtils.isBlank(longNumber)) {
                    parentIdMap.put(orgId, new ArrayList(0));
                } else if (longNumber.indexOf("!") == -1) {
                    parentIdMap.put(orgId, new ArrayList(0));
                    numberIdMap.put(longNumber, orgId);
                } else {
                    String[] numbers = longNumber.split("!");
                    int currentNumberIndex = numbers.length - 1;
                    String currentNumber = numbers[currentNumberIndex];
                    numberIdMap.put(currentNumber, orgId);
                    for (int i = 0; i < currentNumberIndex; ++i) {
                        String number = numbers[i];
                        parentNumbers.add(number);
                    }
                    parentLongNumberMap.put(orgId, kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumber, "!"));
                    parentIdMap.put(orgId, new ArrayList(numbers.length));
                }
            }
        } catch (Throwable throwable) {
            primaryException = throwable;
            throw throwable;
        } finally {
            if (ds != null) {
                if (primaryException != null) {
                    try {
                        ds.close();
                    } catch (Throwable closeException) {
                        primaryException.addSuppressed(closeException);
                    }
                } else {
                    ds.close();
                }
            }
        }
        // Numbers already mapped from the query rows need no lookup, so only the remaining
        // superior numbers are fetched from bos_org.
        parentNumbers.removeAll(numberIdMap.keySet());
        numberIdMap.putAll(getOrgNumberIdMap(parentNumbers));
        Map<String, List<Long>> longNumberIdMap = new HashMap(numberIdMap.size());
        // longNumberIdMap is shared across all entries, so each distinct parent path is resolved
        // only once.
        Iterator<Map.Entry<Long, String>> entryIterator = parentLongNumberMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<Long, String> parentEntry = entryIterator.next();
            getParentIdByLongNumber(parentIdMap.get(parentEntry.getKey()), parentEntry.getValue(), numberIdMap, longNumberIdMap);
        }
        return parentIdMap;
    }

    private static void getParentIdByLongNumber(List<Long> orgIds, String parentLongNumber, Map<String, Long> numberIdMap, Map<String, List<Long>> longNumberIdMap) {
        // For a cached path, the ids are copied into this org's list. On first sight the org's own
        // list is stored as the cached value, and numbers with no id are skipped. For "01!0101"
        // the ids of 01 and then 0101 are added, in that order.
        List<Long> parentIds = longNumberIdMap.get(parentLongNumber);
        if (parentIds != null) {
            orgIds.addAll(parentIds);
        } else {
            String[] numbers = parentLongNumber.split("!");
            if (numbers.length != 0) {
                for (int index = 0; index < numbers.length; ++index) {
                    String number = numbers[index];
                    Long orgId = numberIdMap.get(number);
                    if (orgId != null) {
                        orgIds.add(orgId);
                    }
                }
                longNumberIdMap.put(parentLongNumber, orgIds);
            }
        }
    }

    private static Map<String, Long> getOrgNumberIdMap(Collection<String> numbers) {
        if (numbers.isEmpty()) {
            return new HashMap(0);
        } else {
            QFilter numberFilter = new QFilter("number", "in", numbers);
            QFilter[] filters = new QFilter[]{numberFilter};
            // Orgs are matched by number only; if two share a number, the one met later in the map
            // overwrites the earlier id.
            Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "number", filters);
            if (CollectionUtils.isEmpty(orgObjMap)) {
                return new HashMap(0);
            } else {
                Map<String, Long> numberIdMap = new HashMap(orgObjMap.size());
                Iterator<Map.Entry<Object, DynamicObject>> orgIterator = orgObjMap.entrySet().iterator();
                while (orgIterator.hasNext()) {
                    Map.Entry<Object, DynamicObject> orgEntry = orgIterator.next();
                    DynamicObject orgObj = orgEntry.getValue();
                    numberIdMap.put(orgObj.getString("number"), orgObj.getLong("id"));
                }
                return numberIdMap;
            }
        }
    }

    /**
     * Returns null when the org is absent, which stops the whole build. The root gets level 1 and
     * a fullname equal to its name, which child fullnames extend.
     */
    private static TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap, String orgId) {
        if (orgTreeMap != null && orgTreeMap.size() != 0 && orgTreeMap.containsKey(orgId)) {
            String rootName = orgTreeMap.get(orgId).get("name");
            TreeNode root = new TreeNode();
            root.setParentid("");
            root.setId(orgId);
            root.setText(rootName);
            root.setIsOpened(true);
            root.setLongNumber(orgTreeMap.get(orgId).get("longnumber"));
            Map<String, String> dataMap = new HashMap();
            dataMap.put("isleaf", "0");
            dataMap.put("level", "1");
            dataMap.put("fullname", rootName);
            root.setData(dataMap);
            return root;
        } else {
            return null;
        }
    }


    private static TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String rootId, TreeNode root, Map<String, String> leafOrgToStatus) {
        // The guard keeps a missing map, id or root from reaching buildTreeNode, which reads the
        // map and the node's data without checks.
        if (orgTreeMap != null && rootId != null && orgTreeMap.size() != 0 && root != null) {
            buildTreeNode(orgTreeMap, rootId, root, leafOrgToStatus);
            return root;
        } else {
            return null;
        }
    }

    private static void buildTreeNode(Map<String, List<Map<String, String>>> orgTreeMap, String rootId, TreeNode treeNode, Map<String, String> leafOrgToStatus) {
        // orgTreeMap is keyed by parent id, so the children of a node are looked up by that node's
        // own id.
        List<Map<String, String>> childList = orgTreeMap.get(rootId);
        Map<String, String> dataMap = (Map) treeNode.getData();
        if (childList != null && childList.size() != 0) {
            String parentName = dataMap.get("fullname");
            Iterator<Map<String, String>> orgIterator = childList.iterator();
            while (orgIterator.hasNext()) {
                Map<String, String> org = orgIterator.next();
                TreeNode childrenTree = new TreeNode();
                String orgid = org.get("id");
                // Entries with id 0 or an empty name are skipped together with their whole
                // subtree. A non-numeric id makes Long.valueOf throw.
                if (!Long.valueOf(0L).equals(Long.valueOf(orgid)) && !StringUtils.isEmpty(org.get("name"))) {
                    childrenTree.setParentid(org.get("parentid"));
                    childrenTree.setId(orgid);
                    childrenTree.setText(org.get("name"));
                    childrenTree.setIsOpened(false);
                    childrenTree.setLongNumber(org.get("longnumber"));
                    HashMap childDataMap = new HashMap(3);
                    childDataMap.put("isleaf", "0");
                    // Level is the number of longnumber segments, so "01!0101" gives level 2.
                    childDataMap.put("level", String.valueOf(childrenTree.getLongNumber().split("!").length));
                    // Fullnames chain every ancestor's name, e.g. "Group_East_Shanghai".
                    childDataMap.put("fullname", parentName + "_" + org.get("name"));
                    childrenTree.setData(childDataMap);
                    treeNode.addChild(childrenTree);
                    buildTreeNode(orgTreeMap, orgid, childrenTree, leafOrgToStatus);
                }
            }
            // Children are sorted only after all of them, with their subtrees, have been attached.
            AccountingSysUtil.sortTreeNode(treeNode.getChildren());
        } else {
            // Only a node with no child entries becomes a leaf; one whose entries were all skipped
            // keeps isleaf "0" and has no children. A leaf "Shanghai" with status "Done" reads
            // "Shanghai _ Done". leafOrgToStatus must be non-null here.
            dataMap.put("isleaf", "1");
            treeNode.setLeaf(true);
            String appendText = leafOrgToStatus.get(treeNode.getId());
            if (StringUtils.isNotEmpty(appendText)) {
                String nodeText = treeNode.getText();
                treeNode.setText(nodeText + " _ " + appendText);
            }
        }

    }
}
