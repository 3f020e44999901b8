/*
 * Checks how WorkBenchTreeUtils builds the org tree of a plan's org view for the signed-in user,
 * along with WorkBenchFormUtils.getAllLeafOrgId. Test data comes from the WorkBenchFormUtilsTest
 * helpers. A user only sees the orgs they have permission on, plus those orgs' superiors up to the
 * root. The user is switched through the one shared RequestContext, so each test is signed back in
 * as ADMIN afterwards.
 */
package kd.fi.fcc.formplugin.util;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.WEST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.WEST_USER;
import static kd.fi.fcc.formplugin.util.WorkBenchFormUtilsTest.MAY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.fi.fcc.formplugin.Fixtures;
import standin.FormView;
import standin.Store;

class WorkBenchTreeUtilsTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @AfterEach
    void signOut() {
        // RequestContext.get() returns one shared context, so without this a user set in one test
        // would remain for later tests. The person view in WorkBenchFormUtilsTest relies on ADMIN.
        RequestContext.get().setCurrUserId(ADMIN);
    }

    /** A node's text followed by its children's in brackets. */
    private static String text(TreeNode node) {
        List<String> children = new ArrayList<>();
        // A node with null children is treated as a leaf, and its text is printed without
        // brackets.
        for (TreeNode child : node.getChildren() == null ? List.<TreeNode>of() : node.getChildren()) {
            children.add(text(child));
        }
        return node.getText() + (children.isEmpty() ? "" : children.toString());
    }

    @Test
    void orgTreeHoldsPermittedOrgsAndTheirSuperiors() {
        long planId = WorkBenchFormUtilsTest.plan().getLong("id");
        // The map is keyed by org id as text. Only the matching leaf gets " _ " and its status
        // appended, and the other nodes keep their plain names.
        TreeNode all = WorkBenchTreeUtils.getTreeNode(planId, Map.of(String.valueOf(EAST_SALES), "未开始  0/1"));
        assertEquals("Group[East Company[East Sales _ 未开始  0/1, East Factory], West Company[West Sales, West Factory]]",
            text(all));
        List<String> ids = new ArrayList<>();
        WorkBenchTreeUtils.getAllChildrenAndSelf(all).forEach(n -> ids.add(n.getId()));
        // The order is level by level: the root, then both companies, then the four leaves. A
        // depth-first order would put 2200000111 right after 2200000011.
        assertEquals(List.of("2200000001", "2200000011", "2200000012", "2200000111", "2200000112", "2200000121",
            "2200000122"), ids);
        assertEquals(List.of(EAST_SALES, EAST_FACTORY, WEST_SALES, WEST_FACTORY),
            WorkBenchFormUtils.getAllLeafOrgId(planId));
        // EAST_USER keeps only the east leaves, with East Company and Group above them so the tree
        // still reaches the root.
        RequestContext.get().setCurrUserId(EAST_USER);
        assertEquals("Group[East Company[East Sales, East Factory]]", text(WorkBenchTreeUtils.getTreeNode(planId, Map.of())));
        assertEquals(List.of(EAST_SALES, EAST_FACTORY), WorkBenchFormUtils.getAllLeafOrgId(planId));
        RequestContext.get().setCurrUserId(WEST_USER);
        assertEquals("Group[West Company[West Sales]]", text(WorkBenchTreeUtils.getTreeNode(planId, Map.of())));
        assertEquals(List.of(WEST_SALES), WorkBenchFormUtils.getAllLeafOrgId(planId));
        // more than 1000 permitted orgs: the others are not in the plan's org view
        for (int i = 0; i < 1000; i++) {
            Object org = Fixtures.save("bos_org", "number", "X" + i, "name", "Shop " + i).getPkValue();
            Fixtures.save("standin_orgperm", "user", WEST_USER, "org", org);
        }
        assertEquals("Group[West Company[West Sales]]", text(WorkBenchTreeUtils.getTreeNode(planId, Map.of())));
    }

    @Test
    void refreshedTreeShowsLeafStatusesAndKeepsFocus() {
        DynamicObject plan = WorkBenchFormUtilsTest.plan();
        DynamicObject flow = WorkBenchFormUtilsTest.flow(plan, WEST_SALES, MAY);
        Fixtures.row(flow, "taskentry", "tasknumber", WorkBenchFormUtilsTest.task("3"), "taskstatus", "c",
            "executor", WEST_USER);
        Fixtures.save(flow);
        // WEST_USER owns the flow's only task, so the refreshed leaf shows it done at 1/1.
        RequestContext.get().setCurrUserId(WEST_USER);
        FormView view = WorkBenchFormUtilsTest.workbench("month_check", MAY);
        // Removing the entry first means the assertNotNull at the end shows that refreshOrgTree
        // itself wrote it, not the opening of the view.
        view.getPageCache().remove("treenode");
        WorkBenchTreeUtils.refreshOrgTree(view, List.of(WEST_SALES), String.valueOf(WEST_SALES));
        TreeView tree = view.getControl("treeviewap");
        assertEquals("Group[West Company[West Sales _ 已结账  1/1]]", text(tree.getRoots().get(0)));
        // The id passed to refreshOrgTree becomes the tree's focus node.
        assertEquals(String.valueOf(WEST_SALES), tree.getTreeState().getFocusNodeId());
        assertNotNull(view.getPageCache().get("treenode"));
    }
}
