/*
 * Drives the checkout flow form end to end: each test empties Store, saves plans and per-org
 * details through Fixtures, opens the form through Host and checks the org tree, the embedded
 * detail form and the toolbar. The helpers plan and detail create the records, open returns the
 * flow view itself, and shownOrg and text read back which detail is displayed and what a tree node
 * says. Tests share only Store and the request context, so each starts with Store.reset and the
 * user switch is undone in a finally block.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.EAST;
import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.ROOT;
import static kd.fi.fcc.formplugin.Fixtures.WEST;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.lastNote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckoutFlowFormPluginTest {

    /**
     * Entity ids of the flow form and of the per-org detail form embedded in it.
     */
    private static final String FLOW = "fcc_checkout_flow";
    private static final String DETAIL = "fcc_checkout_flow_detail";

    /** A month-end plan on the base data's org view. */
    private static DynamicObject plan(String number, String month, String status) {
        // Every plan uses method "1" with a month date, so the tests below exercise the month-end
        // layout only.
        return Fixtures.planOnOrgView("number", number, "method", "1", "month", Date.valueOf(month),
            "planstatus", status);
    }

    private static void detail(DynamicObject plan, long org, String flowstatus) {
        // The flowdate is copied from the plan's month, so each detail belongs to the same month
        // as its plan.
        Fixtures.save(DETAIL, "plan", plan.getPkValue(), "org", org, "flowdate", plan.getDate("month"),
            "flowstatus", flowstatus);
    }

    /** Opens the flow form (its embedded detail opens with it). */
    private static FormView open() {
        FormView v = Host.openNew(FLOW);
        // Host.openNew can hand back the embedded detail view instead of the flow view, so a
        // non-flow entity id means climbing to the parent.
        return FLOW.equals(v.getEntityId()) ? v : v.getParentView();
    }

    /** The org of the detail form shown in the form's container. */
    private static Object shownOrg(FormView flow) {
        // Each node click may open a new detail child, so closed ones are skipped and reduce((a,
        // b) -> b) keeps the last open one, which is the most recently shown; orElseThrow fails
        // the test when none is open.
        FormView detail = flow.children().stream().filter(c -> !c.isClosed() && DETAIL.equals(c.getEntityId()))
            .reduce((a, b) -> b).orElseThrow();
        return ((DynamicObject) detail.getModel().getValue("org")).getPkValue();
    }

    private static String text(FormView flow, long org) {
        // Tree node ids are org primary keys as strings; null means the org was left out of the
        // tree, for example by permission or the unconfirmed-only filter.
        TreeNode node = flow.<TreeView>getControl("treeviewap").find(String.valueOf(org));
        return node == null ? null : node.getText();
    }

    @Test
    void opensOnTheLatestMonthEndPlanAndShowsEachOrgsDetail() {
        // With an empty store there is no plan, so the form shows the tip and hides flexpanelap.
        Store.reset();
        FormView none = open();
        assertEquals("tip: 未查询到结账计划。", lastNote(none));
        assertFalse(none.control("flexpanelap").getVisible());
        // Without a plan the list of details to confirm still opens, with none.
        assertEquals(0, ((ListView) Host.clickItem(none, "toolbarap", "flowconfirm")).billList().getRows().size());

        DynamicObject plan = plan("P5", "2024-05-01", "A");
        plan("P4", "2024-04-01", "A");
        // P9 is later than P5, and P6 is later but has status C, yet P5 is chosen below, so the
        // form's pick excludes both.
        plan("P9", "2099-01-01", "A");
        plan("P6", "2024-06-01", "C");
        // Flowstatus "1" renders with the 未确认 suffix and "2" with 已确认; the root has no detail and
        // shows its bare name.
        detail(plan, EAST_SALES, "1");
        detail(plan, WEST_SALES, "2");
        FormView flow = open();
        assertEquals("P5", ((DynamicObject) flow.getModel().getValue("plan")).getString("number"));
        assertEquals("Group", text(flow, ROOT));
        assertEquals("East Sales-未确认", text(flow, EAST_SALES));
        assertEquals("West Sales-已确认", text(flow, WEST_SALES));
        assertFalse(flow.control("startdate").getVisible());

        // A parent org shows its detail read-only; a leaf one to edit, new or stored.
        assertEquals(ROOT, shownOrg(flow));
        FormView parent = Host.clickNode(flow, "treeviewap", String.valueOf(EAST));
        assertEquals(OperationStatus.VIEW, parent.getFormShowParameter().getStatus());
        FormView leaf = Host.clickNode(flow, "treeviewap", String.valueOf(EAST_FACTORY));
        // EAST_FACTORY has no stored detail, so a new one opens with the current plan filled in;
        // EAST_SALES has one and opens in EDIT.
        assertEquals(OperationStatus.ADDNEW, leaf.getFormShowParameter().getStatus());
        assertEquals(plan.getPkValue(), ((DynamicObject) leaf.getModel().getValue("plan")).getPkValue());
        FormView stored = Host.clickNode(flow, "treeviewap", String.valueOf(EAST_SALES));
        assertEquals(OperationStatus.EDIT, stored.getFormShowParameter().getStatus());
        assertEquals(EAST_SALES, shownOrg(flow));
    }

    @Test
    void treeKeepsPermittedOrgsWithTheirSuperiorsAndCanShowUnconfirmedOnly() {
        Store.reset();
        DynamicObject plan = plan("P5", "2024-05-01", "A");
        detail(plan, EAST_FACTORY, "1");
        // EAST_USER's permissions hide WEST, while superiors such as ROOT stay so the permitted
        // orgs keep their place in the tree.
        RequestContext.get().setCurrUserId(EAST_USER);
        try {
            FormView flow = open();
            assertEquals("Group", text(flow, ROOT));
            assertEquals("East Sales", text(flow, EAST_SALES));
            assertNull(text(flow, WEST));

            // With the unconfirmed-only box set, EAST_SALES, which has no detail, drops out and
            // EAST_FACTORY with status "1" stays.
            Host.setValue(flow, "checkbox", true);
            assertEquals("East Factory-未确认", text(flow, EAST_FACTORY));
            assertNull(text(flow, EAST_SALES));

            // Over a thousand permitted orgs (of other views) keep the tree to them just the same.
            for (int i = 0; i < 1000; i++) {
                Object org = Fixtures.save("bos_org", "number", "X" + i, "name", "Other " + i).getPkValue();
                Fixtures.save("standin_orgperm", "user", EAST_USER, "org", org);
            }
            flow = open();
            assertEquals("East Sales", text(flow, EAST_SALES));
            assertNull(text(flow, WEST));
        } finally {
            // Restoring ADMIN keeps the user switch from leaking into later tests.
            RequestContext.get().setCurrUserId(Fixtures.ADMIN);
        }
    }

    @Test
    void planChangeSearchConfirmRefreshAndToolbarItems() {
        Store.reset();
        DynamicObject plan = plan("P5", "2024-05-01", "A");
        DynamicObject published = plan("P4", "2024-04-01", "B");
        // PX has status C and PD has enable "0"; the picker below lists only two of the four
        // plans, so both of these are excluded.
        Fixtures.save("fcc_checkout_plan", "number", "PX", "planstatus", "C");
        Fixtures.save("fcc_checkout_plan", "number", "PD", "enable", "0");
        detail(plan, EAST_SALES, "1");
        FormView flow = open();

        assertEquals(2, ((ListView) Host.openF7(flow, "plan")).billList().getRows().size());
        // A published plan (status B) disables flowconfirm, and switching back to P5 enables it
        // again.
        Host.setValue(flow, "plan", published.getPkValue());
        assertFalse(flow.control("flowconfirm").getEnabled());
        // Clearing the plan is refused and the previous value, P4, stays.
        Host.setValue(flow, "plan", null);
        assertEquals("tip: 结账计划不允许清空。", lastNote(flow));
        assertEquals("P4", ((DynamicObject) flow.getModel().getValue("plan")).getString("number"));
        Host.setValue(flow, "plan", plan.getPkValue());
        assertTrue(flow.control("flowconfirm").getEnabled());

        // Search matches node texts, status included, and opens the found org.
        Host.search(flow, "searchap", "未确认");
        assertEquals("success: 已完成搜索。", lastNote(flow));
        assertEquals(EAST_SALES, shownOrg(flow));
        Host.search(flow, "searchap", "North");
        assertEquals("tip: 搜索不到符合条件的数据。", lastNote(flow));

        // A confirm in the detail refreshes the form, which keeps the confirmed org in view.
        Host.clickItem(flow.children().get(flow.children().size() - 1), "tbmain", "confirm");
        assertEquals("success: 确认成功。", lastNote(flow));
        assertEquals(String.valueOf(EAST_SALES), flow.<TreeView>getControl("treeviewap").getTreeState().getFocusNodeId());
        assertEquals(EAST_SALES, shownOrg(flow));

        FormView list = Host.clickItem(flow, "toolbarap", "flowconfirm");
        // The confirm list receives the current plan's id through the planid custom parameter.
        assertEquals(plan.getPkValue(), list.getFormShowParameter().getCustomParam("planid"));
        // The assign dialog's "success" refreshes the plan, which also drops the unconfirmed-only box.
        FormView assign = Host.clickItem(flow, "toolbarap", "tblassign");
        // The assign dialog gets the plan's method through the method custom parameter.
        assertEquals("1", assign.getFormShowParameter().getCustomParam("method"));
        Host.setValue(flow, "checkbox", true);
        // Closing without returned data leaves the box as set; only a returned "success" refreshes
        // and clears it.
        Host.close(assign);
        assertEquals(true, flow.getModel().getValue("checkbox"));
        assign = Host.clickItem(flow, "toolbarap", "tblassign");
        assign.returnDataToParent("success");
        Host.close(assign);
        assertEquals(false, flow.getModel().getValue("checkbox"));

        // A plan published meanwhile refuses the list.
        plan.set("planstatus", "B");
        Fixtures.save(plan);
        int opened = flow.children().size();
        Host.clickItem(flow, "toolbarap", "flowconfirm");
        assertEquals("tip: 计划已发布，请刷新后重试。", lastNote(flow));
        // An unchanged child count shows the list did not open.
        assertEquals(opened, flow.children().size());
    }
}
