// Stand-in for the host platform (stubs/): the list plugin of a basedata list with a group tree;
// the host calls initTreeToolbar when it sets up the tree's toolbar. The tree "treeview" holds a
// root node and one node per record of the entity's group (the basedata field "group"); clicking
// a group shows its records, and a new record opened under a group gets it (custom param "group").
package kd.bos.form.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import standin.ListView;
import standin.Store;

public class TemplateGroupBaseDataPlugin extends AbstractListPlugin {

    private static final String ROOT = "root";

    public void initTreeToolbar(EventObject e) {
    }

    /** Fills the group tree and filters the list by the clicked group (done by the host, not a plugin event). */
    public void buildGroupTree(EventObject e) {
        ListView list = (ListView) getView();
        TreeView tree = getControl("treeview");
        TreeNode root = new TreeNode();
        root.setId(ROOT);
        root.setText("全部");
        String groupEntity = list.getModel().getDataEntityType().field("group").entity;
        for (DynamicObject g : Store.all(groupEntity)) {
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(g.getPkValue()));
            node.setParentid(ROOT);
            node.setText(g.getString("number"));
            root.addChild(node);
        }
        tree.addNode(root);
        tree.addTreeNodeClickListener(evt -> {
            String id = String.valueOf(evt.getNodeId());
            if (ROOT.equals(id)) {
                list.controlFilters().getFilters().remove("group.id");
            } else {
                list.controlFilters().getFilters().put("group.id", new ControlFilter(List.of(Store.toLong(id))));
            }
            list.reload();
        });
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        String focus = this.<TreeView>getControl("treeview").getTreeState().getFocusNodeId();
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW && focus != null && !ROOT.equals(focus)) {
            e.getParameter().setCustomParam("group", Store.toLong(focus));
        }
    }
}
