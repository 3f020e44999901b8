// Stand-in for the host platform (stubs/): a tree; keeps its root nodes and focus. treeNodeClick
// asks the client to click a node, so the listeners hear it after the current event, as on the host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import standin.FormView;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> listeners = new ArrayList<>();
    private final TreeState state = new TreeState();
    private final List<String> shown = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        listeners.add(listener);
    }

    public void deleteAllNodes() {
        roots.clear();
        state.focus = null;
    }

    public void addNode(TreeNode node) {
        roots.add(node);
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The node of that id among all nodes, or null. */
    public TreeNode find(String id) {
        for (TreeNode root : roots) {
            TreeNode n = root.getTreeNode(id);
            if (n != null) {
                return n;
            }
        }
        return null;
    }

    public void focusNode(TreeNode node) {
        state.focus = node;
    }

    public void showNode(String id) {
        shown.add(id);
    }

    /**
     * Clicks a node as the client would: the listeners hear it once the current event is done,
     * unless the plugin has meanwhile focused another node (the client ends on that node).
     */
    public void treeNodeClick(String parentId, Object nodeId) {
        ((FormView) view).later(() -> {
            if (state.focus == null || state.focus.getId().equals(String.valueOf(nodeId))) {
                click(parentId, nodeId);
            }
        });
    }

    /** A person's click on a node: focus it and tell the listeners. */
    public void click(Object parentId, Object nodeId) {
        TreeNode node = find(String.valueOf(nodeId));
        if (node != null) {
            state.focus = node;
        }
        for (TreeNodeClickListener l : new ArrayList<>(listeners)) {
            l.treeNodeClick(new TreeNodeEvent(this, parentId, nodeId));
        }
    }

    public TreeState getTreeState() {
        return state;
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (TreeNode root : roots) {
            print(sb, root, 0);
        }
        if (state.focus != null) {
            sb.append(" focus=").append(state.focus.getText());
        }
        return (sb.toString().trim() + " " + super.describe()).trim();
    }

    private static void print(StringBuilder sb, TreeNode node, int depth) {
        sb.append("\n      ").append("  ".repeat(depth)).append(node.getText()).append(" [").append(node.getId()).append(']');
        if (node.getChildren() != null) {
            for (TreeNode c : node.getChildren()) {
                print(sb, c, depth + 1);
            }
        }
    }

    /** The tree's focus as the client reports it. */
    public static class TreeState {

        private TreeNode focus;

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        /** The focused node as a map (id, parentid, text, isParent, leaf), empty without focus. */
        public Map<String, Object> getFocusNode() {
            Map<String, Object> map = new HashMap<>();
            if (focus != null) {
                boolean leaf = focus.isLeaf() || focus.getChildren() == null || focus.getChildren().isEmpty();
                map.put("id", focus.getId());
                map.put("parentid", focus.getParentid());
                map.put("text", focus.getText());
                map.put("isParent", !leaf);
                map.put("leaf", leaf);
            }
            return map;
        }
    }
}
