/*
 * Drives the checkout plan list through Host and checks its plugin in four areas: the
 * unconfirmed-flow count column, the count link and flow-confirm button that open the flow detail
 * list, copying with its confirmation, and the toolbar status operations. Each test starts from an
 * emptied Store, saves plans and flow details through Fixtures, opens the list and reads back
 * rows, notes and stored records. The assertions read list rows by index in the order the plans
 * were saved.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.EAST;
import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.lastNote;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckoutPlanListPluginTest {

    private static final String PLAN = "fcc_checkout_plan";
    /**
     * Month-end date used as the plan month, the plan start date and the in-period flow date.
     */
    private static final Date JAN = Date.valueOf("2024-01-31");

    @BeforeEach
    void reset() {
        // Clears stored data so the plans and flows of one test do not add to the counts of the
        // next.
        Store.reset();
    }

    /**
     * Saves a plan whose checkout view reaches the base data's org view, with month and start date
     * both JAN; method and status vary per test.
     */
    private DynamicObject plan(String number, String method, String status) {
        return Fixtures.planOnOrgView("number", number, "method", method, "month", JAN, "startdate", JAN,
            "planstatus", status);
    }

    /**
     * Saves one flow detail of the plan for an org on the given day with the given status; these
     * tests treat status "1" as unconfirmed.
     */
    private static void flow(DynamicObject plan, long org, String date, String status) {
        Fixtures.save("fcc_checkout_flow_detail", "plan", plan.getPkValue(), "org", org, "flowdate",
            Date.valueOf(date), "flowstatus", status);
    }

    @Test
    void countsUnconfirmedFlowsOfTheEnabledLeafOrgsForThePlanPeriod() {
        // Of plan M's six flows only the first two count, giving 2: EAST_FACTORY is disabled
        // below, EAST is a parent org, the December flow lies outside January, and the last one
        // has status 2.
        DynamicObject month = plan("M", "1", "A");
        flow(month, EAST_SALES, "2024-01-31", "1");
        flow(month, WEST_SALES, "2024-01-31", "1");
        flow(month, EAST_FACTORY, "2024-01-31", "1");
        flow(month, EAST, "2024-01-31", "1");
        flow(month, EAST_SALES, "2023-12-31", "1");
        flow(month, WEST_SALES, "2024-01-31", "2");
        // Plan D uses the other method and has three unconfirmed flows in March, and the list
        // shows 2 for it.
        DynamicObject day = plan("D", "2", "A");
        flow(day, EAST_SALES, "2024-03-01", "1");
        flow(day, EAST_SALES, "2024-03-02", "1");
        flow(day, WEST_SALES, "2024-03-02", "1");
        // Plan E has no flows, so its count must come out as 0.
        plan("E", "1", "A");
        // The org is disabled only after its flow is saved, which shows that the count reads the
        // enable flag when the list opens.
        Store.stored("bos_org").stream().filter(o -> o.getLong("id") == EAST_FACTORY).forEach(o -> o.set("enable", false));

        ListView list = Host.openList(PLAN);
        // Rows are read in saving order: M, D, E.
        assertEquals(2, list.billList().getRows().get(0).getInt("unconfirmednum"));
        assertEquals(2, list.billList().getRows().get(1).getInt("unconfirmednum"));
        assertEquals(0, list.billList().getRows().get(2).getInt("unconfirmednum"));
    }

    @Test
    void countLinkAndFlowConfirmOpenTheUnconfirmedFlowsOfOneUnreleasedPlan() {
        DynamicObject open = plan("A", "1", "A");
        flow(open, EAST_SALES, "2024-01-31", "1");
        plan("B", "1", "B");
        ListView list = Host.openList(PLAN);
        // Clicking row 0's count opens the flow detail list for that plan's unconfirmed flows,
        // with a source flag that marks it as opened from the field.
        FormView flows = Host.clickLink(list, "unconfirmednum", 0);
        assertEquals("fcc_checkout_flow_detail", flows.getEntityId());
        assertEquals(Map.of("planid", open.getPkValue(), "flowstatus", "1", "sourceFlag", "fcc_checkout_plan_field"),
            flows.getFormShowParameter().getCustomParams());
        // Only plan A's single flow is listed.
        assertEquals(1, ((ListView) flows).billList().getRows().size());

        // Plan B has status B, so the link opens nothing: the same list view comes back and a tip
        // is shown.
        assertSame(list, Host.clickLink(list, "unconfirmednum", 1));
        assertEquals("tip: 结账计划是“未发布”状态才能批量确认。", lastNote(list));

        // With no rows selected, flow confirm only shows a tip.
        Host.selectRows(list);
        Host.clickItem(list, "toolbarap", "flowconfirm");
        assertEquals("tip: 请选择要执行的数据。", lastNote(list));
        // Two different plans selected together are refused.
        Host.selectRows(list, 0, 1);
        Host.clickItem(list, "toolbarap", "flowconfirm");
        assertEquals("tip: 不支持选择多个结账计划，请重新选择数据。", lastNote(list));
        // Row 1 alone is refused for its status, with the same tip as the link.
        Host.selectRows(list, 1);
        assertSame(list, Host.clickItem(list, "toolbarap", "flowconfirm"));
        assertEquals("tip: 结账计划是“未发布”状态才能批量确认。", lastNote(list));

        // Selecting row 0 twice still counts as one plan, so the button opens the flow details
        // with the button's source flag.
        Host.selectRows(list, 0, 0);
        flows = Host.clickItem(list, "toolbarap", "flowconfirm");
        assertEquals("fcc_checkout_plan_btn", flows.getFormShowParameter().getCustomParam("sourceFlag"));
        assertEquals(open.getPkValue(), flows.getFormShowParameter().getCustomParam("planid"));
    }

    @Test
    void copyAsksFirstAndStatusOperationsRefreshTheList() {
        DynamicObject source = plan("A", "1", "A");
        plan("B", "1", "A");
        ListView list = Host.openList(PLAN);
        // An empty selection and a two-row selection are each refused before any question is
        // asked.
        Host.selectRows(list);
        Host.clickItem(list, "toolbarap", "tblcopy");
        assertEquals("tip: 请选择要执行的数据。", lastNote(list));
        Host.selectRows(list, 0, 1);
        Host.clickItem(list, "toolbarap", "tblcopy");
        assertEquals("tip: 不支持批量复制，请重新选择数据。", lastNote(list));

        // A single row asks a confirmation first, and the copy form opens only on the answer.
        Host.selectRows(list, 0);
        Host.clickItem(list, "toolbarap", "tblcopy");
        assertEquals("confirm: 是否按人员管理更新结账任务执行人？", lastNote(list));
        // Answering Yes opens the copy form; the answer's value and the source's primary key are
        // passed as strings, and the number "A" is carried over from the source.
        FormView copy = Host.answer(list, MessageBoxResult.Yes);
        assertEquals(String.valueOf(MessageBoxResult.Yes.getValue()), copy.getFormShowParameter().getCustomParam("afterCopyConfirm"));
        assertEquals(source.getPkValue().toString(), copy.getFormShowParameter().getCustomParam("sourcePk"));
        assertEquals("A", copy.getModel().getValue("number"));

        // Each status operation must refresh the list: a plan saved just before the operation
        // shows up as the last row afterwards.
        for (String op : new String[] {"release", "unrelease", "invalid", "closeplan", "openplan"}) {
            plan(op, "1", "A");
            Host.operate(list, op);
            assertEquals(op, list.billList().getRows().get(list.billList().getRows().size() - 1).getString("number"));
        }
    }

    @Test
    void statusItemsSetThePlanStatusAndAReleasedPlanOpensTheWorkbenchAndHomePage() {
        // Plan month as a java.util.Date at local midnight, compared later with the month the
        // workbench and app home open on.
        java.util.Date month = Fixtures.day(2024, 1, 1);
        Object id = Fixtures.planOnOrgView("number", "R", "method", "1", "month", month).getPkValue();
        ListView list = Host.openList(PLAN);
        // Each step clicks a toolbar item and expects the stored status: invalid C, open B, close
        // D, unrelease A, release B, so the plan ends released.
        String[][] steps = {{"tblinvalid", "C"}, {"tblopenplan", "B"}, {"tblcloseplan", "D"}, {"tblunrelease", "A"},
            {"tblrelease", "B"}};
        for (String[] step : steps) {
            Host.selectRows(list, 0);
            Host.clickItem(list, "toolbarap", step[0]);
            // Read from the Store, so each operation must have saved the status, not only shown
            // it.
            assertEquals(step[1], Store.get(PLAN, id).getString("planstatus"));
        }
        // With the plan released, both the personal workbench and the app home open on its month.
        assertEquals(month, Host.openNew("fcc_workbench_person").getModel().getValue("month"));
        assertEquals(month, Host.openNew("fcc_apphome").getModel().getValue("month"));
    }
}
