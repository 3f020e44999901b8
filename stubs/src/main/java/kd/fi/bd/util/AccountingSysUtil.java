// Stand-in for a sister module of the host platform (stubs/): org tree helpers for tree views.
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class AccountingSysUtil {

    /**
     * Groups orgs (org id → {name, longnumber, ...}) by their parent's id. The parent is the
     * "parentid" of the org's map when given, else the org of the map whose longnumber is the
     * org's longnumber without its last "!" part; orgs without a parent in the map go under "0".
     * Each child is a map of id, name, parentid and longnumber.
     */
    public static Map<String, List<Map<String, String>>> getOrgTreeMap(Map<String, Map<String, String>> orgs) {
        Map<String, String> idByLongNumber = new HashMap<>();
        orgs.forEach((id, org) -> idByLongNumber.put(org.get("longnumber"), id));
        Map<String, List<Map<String, String>>> tree = new LinkedHashMap<>();
        orgs.forEach((id, org) -> {
            String parentId = org.get("parentid");
            String longNumber = org.get("longnumber");
            if ((parentId == null || parentId.isEmpty()) && longNumber != null && longNumber.contains("!")) {
                parentId = idByLongNumber.get(longNumber.substring(0, longNumber.lastIndexOf('!')));
            }
            if (parentId == null || parentId.isEmpty()) {
                parentId = "0";
            }
            Map<String, String> child = new HashMap<>();
            child.put("id", id);
            child.put("name", org.get("name"));
            child.put("parentid", parentId);
            child.put("longnumber", longNumber);
            tree.computeIfAbsent(parentId, k -> new ArrayList<>()).add(child);
        });
        return tree;
    }

    /** Sorts sibling nodes by long number. */
    public static void sortTreeNode(List<TreeNode> nodes) {
        if (nodes != null) {
            nodes.sort(Comparator.comparing(TreeNode::getLongNumber, Comparator.nullsFirst(Comparator.naturalOrder())));
        }
    }
}
