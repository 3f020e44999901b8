/*
 * Tests the flow detail list: which details it shows depending on how it was opened, how its plan
 * and org pickers are narrowed, and when confirm and canconfirm are refused. It is opened from the
 * plan list link, with the flow form's params, or from the menu without a plan. The helpers save
 * details, open the list the way the flow form does, read row org ids, and replay the filter
 * panel's set-up with one condition. planOnOrgView makes plans on the fixtures' org view, and user
 * switches through RequestContext are undone in finally blocks so the rest runs as admin.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.WEST;
import static kd.fi.fcc.formplugin.Fixtures.WEST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.planOnOrgView;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckoutFlowDetailListPluginTest {

    private static final String DETAIL = "fcc_checkout_flow_detail";

    /**
     * Saves one detail of the plan for org, with the given date and status.
     */
    private static void detail(DynamicObject plan, long org, Date flowdate, String flowstatus) {
        Fixtures.save(DETAIL, "plan", plan.getPkValue(), "org", org, "flowdate", flowdate, "flowstatus", flowstatus);
    }

    /** The list as the flow form's flowconfirm item opens it. */
    private static ListView openFromFlow(DynamicObject plan) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(DETAIL);
        // The params carry the plan id, flowstatus "1" and a sourceFlag naming the flow form. The
        // list is opened with no parent view.
        p.setCustomParams(Map.of("planid", plan.getPkValue(), "flowstatus", "1", "sourceFlag", "fcc_checkout_flow"));
        return (ListView) FormView.open(p, null);
    }

    /** The org ids of the list's rows (of a bos_org picker: the row ids). */
    private static List<Object> orgs(ListView list) {
        List<Object> ids = new ArrayList<>();
        // Detail rows carry org and give org_id, while rows of a bos_org picker do not and give
        // their own key.
        list.billList().getRows().forEach(r -> ids.add(r.containsProperty("org") ? r.get("org_id") : r.getPkValue()));
        return ids;
    }

    @Test
    void openedFromThePlanListOrTheFlowFormShowsThePlansDetailsOfItsMonth() {
        Store.reset();
        Date may = Date.valueOf("2024-05-01");
        DynamicObject plan = planOnOrgView("number", "P5", "method", "1", "month", may, "unconfirmednum", 1);
        detail(plan, EAST_SALES, may, "1");
        detail(plan, WEST_SALES, may, "2");
        detail(plan, EAST_FACTORY, Date.valueOf("2024-04-01"), "1");

        // The plan list's unconfirmed-count link shows the unconfirmed ones only.
        ListView plans = Host.openList("fcc_checkout_plan");
        ListView list = (ListView) Host.clickLink(plans, "unconfirmednum", 0);
        // The link opens with a flowstatus filter of "1". West Sales' detail is confirmed and East
        // Factory's is of another month, so East Sales alone shows.
        assertEquals(List.of("1"), list.controlFilters().getFilters().get("flowstatus").getValue());
        assertEquals(List.of(EAST_SALES), orgs(list));

        // From the flow form both statuses, and the plan of the params.
        list = openFromFlow(plan);
        // Despite flowstatus "1" in the params, both details of `may` show, while East Factory's
        // detail of another month is left out.
        assertEquals(List.of(EAST_SALES, WEST_SALES), orgs(list));
    }

    @Test
    void dayEndPlanShowsTheStartDateOrTheLatestDateUpToToday() {
        Store.reset();
        // The latest date is the plan's own: another plan's later detail does not count.
        DynamicObject started = planOnOrgView("number", "D1", "method", "2", "startdate", Date.valueOf("2024-01-01"));
        DynamicObject other = planOnOrgView("number", "D3", "method", "2", "startdate", Date.valueOf("2024-01-01"));
        detail(started, EAST_SALES, Date.valueOf(LocalDate.now().minusDays(1)), "1");
        detail(started, WEST_SALES, Date.valueOf(LocalDate.now().minusDays(2)), "1");
        detail(other, EAST_FACTORY, Date.valueOf(LocalDate.now()), "1");
        // This plan's latest detail date up to today is yesterday, so only East Sales' detail
        // shows; the other plan's detail dated today does not count.
        assertEquals(List.of(EAST_SALES), orgs(openFromFlow(started)));

        Date tomorrow = Date.valueOf(LocalDate.now().plusDays(1));
        DynamicObject coming = planOnOrgView("number", "D2", "method", "2", "startdate", tomorrow);
        detail(coming, EAST_FACTORY, tomorrow, "1");
        // The plan's start date is after today, so the list uses the start date and shows the
        // detail dated on it.
        assertEquals(List.of(EAST_FACTORY), orgs(openFromFlow(coming)));
    }

    /** The filter panel set up again (as the host does) holding one condition. */
    private static void reinitFilters(ListView list, String field, List<Object> values) {
        // The context holds one control filter, and filterContainerInit is fired on the list's
        // plugins with a plan.id column, as when the panel is set up again.
        FilterContext context = new FilterContext();
        context.getControlFilters().getFilters().put(field, new ControlFilter(values));
        FilterContainerInitArgs args = new FilterContainerInitArgs(list, List.of(new CommonFilterColumn("plan.id", context)));
        list.fireList(p -> p.filterContainerInit(args));
    }

    @Test
    void openedDirectlyOrWithAnotherPlanChosenTheListAndOrgPickerFollowTheView() {
        Store.reset();
        Date may = Date.valueOf("2024-05-01");
        DynamicObject plan = planOnOrgView("number", "P5", "method", "1", "month", may);
        detail(plan, EAST_SALES, may, "1");
        detail(plan, WEST_SALES, may, "2");

        // From the menu, without a plan: the user's orgs of the enabled checkout view.
        RequestContext.get().setCurrUserId(EAST_USER);
        try {
            ListView list = Host.openList(DETAIL);
            // West Sales' detail is not shown to this user.
            assertEquals(List.of(EAST_SALES), orgs(list));
            // The org picker offers East Sales and East Factory.
            assertEquals(List.of(EAST_SALES, EAST_FACTORY), orgs((ListView) Host.openF7(list, "org.id")));
            // A condition on the status alone leaves the panel without a plan.
            reinitFilters(list, "flowstatus", List.of("1"));
            assertEquals(List.of(EAST_SALES, EAST_FACTORY), orgs((ListView) Host.openF7(list, "org.id")));
            // With no plan to check, confirm is refused as for a plan not found.
            Host.selectRows(list, 0);
            Host.clickItem(list, "toolbarap", "confirm");
            assertEquals("tip: 未查询到计划，请刷新后重试。", Fixtures.lastNote(list));
            // The refused confirm leaves the stored status at "1".
            assertEquals("1", Store.get(DETAIL, list.billList().getRows().get(0).getPkValue()).getString("flowstatus"));
        } finally {
            RequestContext.get().setCurrUserId(Fixtures.ADMIN);
        }

        // Opened on a plan of a view of the west only, then the plan of the whole group chosen in
        // the panel: the picker offers the chosen plan's orgs.
        Object westView = Fixtures.save("bos_org_viewschema", "number", "westview", "treetype", "10").getPkValue();
        // The west view has West as its parent node and West Sales as its one leaf, with
        // longnumber giving the path.
        Fixtures.save("bos_org_structure", "view", westView, "org", WEST, "longnumber", "G02", "isleaf", false);
        Fixtures.save("bos_org_structure", "view", westView, "org", WEST_SALES, "parent", WEST, "longnumber", "G02!G0201", "isleaf", true);
        DynamicObject west = Fixtures.make("fcc_checkout_plan", "number", "W5", "method", "1", "month", may);
        west.set("checkoutview", Fixtures.save("fcc_checkout_view", "number", "westview").getPkValue());
        Fixtures.save(west);
        ListView list = openFromFlow(west);
        // Only the leaf West Sales is offered, not West itself.
        assertEquals(List.of(WEST_SALES), orgs((ListView) Host.openF7(list, "org.id")));
        // The chosen plan's id is given as a string, the form in which the panel holds it.
        reinitFilters(list, "plan.id", List.of(plan.getPkValue().toString()));
        // The admin now gets the four leaf orgs of the whole group view.
        assertEquals(List.of(EAST_SALES, EAST_FACTORY, WEST_SALES, WEST_FACTORY), orgs((ListView) Host.openF7(list, "org.id")));
    }

    @Test
    void pickersNarrowToOpenPlansAndPermittedLeafOrgsAndConfirmIsGuarded() {
        Store.reset();
        DynamicObject plan = planOnOrgView("number", "P5", "method", "1", "month", Date.valueOf("2024-05-01"));
        planOnOrgView("number", "P4", "method", "1", "month", Date.valueOf("2024-04-01"), "planstatus", "B");
        ListView list = openFromFlow(plan);

        ListView f7 = (ListView) Host.openF7(list, "plan.id");
        // P4 has planstatus "B", so the plan picker offers P5 alone.
        assertEquals(1, f7.billList().getRows().size());
        Host.close(f7);
        RequestContext.get().setCurrUserId(EAST_USER);
        try {
            assertEquals(List.of(EAST_SALES, EAST_FACTORY), orgs((ListView) Host.openF7(list, "org.id")));
        } finally {
            RequestContext.get().setCurrUserId(Fixtures.ADMIN);
        }

        // While the plan is still open, confirm adds no tip.
        Host.clickItem(list, "toolbarap", "confirm");
        assertEquals(List.of(), list.notes());
        // Publishing the plan after the list opened makes canconfirm refuse with a tip.
        plan.set("planstatus", "B");
        Fixtures.save(plan);
        Host.clickItem(list, "toolbarap", "canconfirm");
        assertEquals(List.of("tip: 计划已发布，请刷新后重试。"), list.notes());
        // Once the plan is deleted, confirm adds the plan-not-found tip as the second note.
        Store.delete("fcc_checkout_plan", plan.getPkValue());
        Host.clickItem(list, "toolbarap", "confirm");
        assertEquals("tip: 未查询到计划，请刷新后重试。", list.notes().get(1));
    }
}
