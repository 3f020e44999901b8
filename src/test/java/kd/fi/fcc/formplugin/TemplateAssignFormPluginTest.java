/*
 * Checks the template assign dialog opened for a plan: which templates and orgs it lists for the
 * current user and the chosen template, what it hands the assign operation, and the tips shown
 * when orgs or a template are missing. The last test goes through the checkout flow form's assign
 * button instead and reads the task rows that each chosen org's flow detail receives. The test
 * that switches user relies on signOut to restore ADMIN afterwards.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import standin.FormView;
import standin.Host;
import standin.Store;

class TemplateAssignFormPluginTest {

    /**
     * Plan id set by reset and read by the static open(), which passes it to every dialog.
     */
    private static long PLAN;

    /** An enabled checkout view reaching the org view, a plan; month-end templates A (scope, East), B (global, West). */
    @BeforeEach
    void reset() {
        Store.reset();
        // The view is enabled and numbered as the org view so that the plan reaches the base
        // data's orgs.
        Object view = Fixtures.save("fcc_checkout_view", "number", Fixtures.ORG_VIEW, "enable", true).getPkValue();
        PLAN = Fixtures.save("fcc_checkout_plan", "method", "1", "month", Fixtures.day(2024, 1, 1), "checkoutview", view)
            .getLong("id");
        Fixtures.save("fcc_checkout_template", "number", "A", "checkouttype", "1", "ctrlstrategy", "2", "createorg", Fixtures.EAST);
        Fixtures.save("fcc_checkout_template", "number", "B", "checkouttype", "1", "ctrlstrategy", "1", "createorg", Fixtures.WEST);
        // C has another checkout type and D is disabled; neither is listed in a method 1 dialog,
        // which leaves admin with two templates.
        Fixtures.save("fcc_checkout_template", "number", "C", "checkouttype", "2", "ctrlstrategy", "1", "createorg", Fixtures.WEST);
        Fixtures.save("fcc_checkout_template", "number", "D", "checkouttype", "1", "enable", "0", "createorg", Fixtures.WEST);
    }

    @AfterEach
    void signOut() {
        // Restores ADMIN after a test switches to WEST_USER, so the next test starts as ADMIN.
        RequestContext.get().setCurrUserId(Fixtures.ADMIN);
    }

    private static FormView open() {
        // Opens the dialog for PLAN with method 1, the checkout type of templates A, B and D.
        return Host.openNew("fcc_template_assign", Map.of("plan", PLAN, "method", "1"));
    }

    /**
     * Primary keys of the rows of one list control of the dialog, in row order.
     */
    private static List<Object> ids(FormView dialog, String list) {
        List<Object> ids = new ArrayList<>();
        dialog.<BillList>getControl(list).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void assignHandsTemplateOrgsAndPlanOnAndReportsSuccess() {
        FormView dialog = open();
        Host.selectRows(dialog, "orglist", 0, 1);
        Host.selectRows(dialog, "templatelist", 1);
        // The operation is invoked directly with an option the test keeps, so the variables the
        // plugin puts on it can be read back.
        OperateOption option = OperateOption.create();
        dialog.invokeOperation("assign", option);

        // The template is passed as its id string, the orgs as a bracketed comma list of the first
        // two org rows, and the plan as its id string.
        assertEquals(ids(dialog, "templatelist").get(1).toString(), option.getVariableValue("template"));
        assertEquals("[" + Fixtures.EAST_SALES + "," + Fixtures.EAST_FACTORY + "]", option.getVariableValue("org"));
        assertEquals(String.valueOf(PLAN), option.getVariableValue("plan"));
        assertEquals("success", dialog.returnData());
    }

    @Test
    void incompleteChoiceIsRefused() {
        FormView dialog = open();
        // A template without an org is refused first, then an org without a template; neither sets
        // return data.
        Host.selectRows(dialog, "templatelist", 0);
        Host.operate(dialog, "assign");
        assertEquals(List.of("tip: 请选择组织后再分配。"), dialog.notes());

        Host.selectRows(dialog, "orglist", 0);
        Host.selectRows(dialog, "templatelist");
        Host.operate(dialog, "assign");
        assertEquals("tip: 请选择方案后再分配。", dialog.notes().get(1));
        assertNull(dialog.returnData());
    }

    @Test
    void listsFollowPermissionAndControlStrategy() {
        FormView admin = open();
        // Admin sees two templates and all four leaf orgs.
        assertEquals(2, ids(admin, "templatelist").size());
        assertEquals(List.of(Fixtures.EAST_SALES, Fixtures.EAST_FACTORY, Fixtures.WEST_SALES, Fixtures.WEST_FACTORY),
            ids(admin, "orglist"));
        // Clicking row 0 narrows the orgs to the East pair, and row 1 lists all four again.
        Host.clickRow(admin, "templatelist", 0);
        assertEquals(List.of(Fixtures.EAST_SALES, Fixtures.EAST_FACTORY), ids(admin, "orglist"));
        Host.clickRow(admin, "templatelist", 1);
        assertEquals(4, ids(admin, "orglist").size());

        // The West user only reaches WEST_SALES, so row 0's East orgs leave an empty list and row
        // 1 keeps WEST_SALES.
        RequestContext.get().setCurrUserId(Fixtures.WEST_USER);
        FormView west = open();
        assertEquals(List.of(Fixtures.WEST_SALES), ids(west, "orglist"));
        Host.clickRow(west, "templatelist", 0);
        assertTrue(ids(west, "orglist").isEmpty());
        Host.clickRow(west, "templatelist", 1);
        assertEquals(List.of(Fixtures.WEST_SALES), ids(west, "orglist"));
    }

    @Test
    void assignGivesEachChosenOrgsFlowDetailTheTemplatesSetsAndTasks() {
        // Starts over with the data of CheckoutFlowDetailFormPluginTest.data(1), enables its
        // checkout view, and builds template E around its set and first subtask.
        Store.reset();
        CheckoutFlowDetailFormPluginTest.data(1);
        Store.stored("fcc_checkout_view").get(0).set("enable", true);
        long set = CheckoutFlowDetailFormPluginTest.set;
        long other = Fixtures.save("fcc_checkout_task", "number", "S2", "name", "Set 2", "tasktype", "1").getLong("id");
        DynamicObject template = Fixtures.make("fcc_checkout_template", "number", "E", "checkouttype", "1", "ctrlstrategy", "1");
        // Template rows carry their own ids and pid; on the flow detail the rows get new ids but
        // keep the parent link, and the subtask's startdate 3 with starttime 0 becomes midnight of
        // 2024-02-03.
        Fixtures.row(template, "taskentry", "id", 1L, "task", set);
        Fixtures.row(template, "taskentry", "id", 2L, "pid", 1L, "task", CheckoutFlowDetailFormPluginTest.subtasks.get(0),
            "startdate", 3, "enddate", 4, "starttime", 0, "endtime", 3600);
        Fixtures.row(template, "taskentry", "id", 3L, "task", other);
        Fixtures.save(template);
        // The flow form is reached as the parent of the opened view, and its assign button opens
        // the dialog.
        FormView flow = Host.openNew("fcc_checkout_flow").getParentView();
        FormView dialog = Host.clickItem(flow, "toolbarap", "tblassign");
        Host.selectRows(dialog, "orglist", 0, 1);
        Host.selectRows(dialog, "templatelist", 0);
        // Closes the view that the assign operation returns before the flow form is read.
        Host.close(Host.operate(dialog, "assign"));

        // East Sales gets all three template rows, with the child pointing at the new id of the
        // set row.
        FormView sales = Host.clickNode(flow, "treeviewap", String.valueOf(Fixtures.EAST_SALES));
        assertEquals(3, sales.getModel().getEntryRowCount("taskentry"));
        assertEquals(sales.getModel().getValue("id", 0), sales.getModel().getValue("pid", 1));
        assertEquals(Fixtures.day(2024, 2, 3), sales.getModel().getValue("starttime", 1));
        // The subtask row's executor is EAST_USER for East Sales, while for East Factory it is
        // empty and its business org is the factory itself.
        assertEquals(Fixtures.EAST_USER, ((DynamicObject) sales.getModel().getValue("executor", 1)).getLong("id"));
        assertEquals(other, ((DynamicObject) sales.getModel().getValue("tasknumber", 2)).getLong("id"));
        FormView factory = Host.clickNode(flow, "treeviewap", String.valueOf(Fixtures.EAST_FACTORY));
        assertEquals(Fixtures.EAST_FACTORY, ((DynamicObject) factory.getModel().getValue("ebizorg", 1)).getLong("id"));
        assertNull(factory.getModel().getValue("executor", 1));
    }
}
