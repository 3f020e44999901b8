/*
 * Drives the checkout flow detail form and its parent flow form through Host. The data method
 * builds one plan, a task set with n subtasks in one business system, a member record giving East
 * Sales an executor for that system, and an org relation to East Factory. detailWithSet opens a
 * detail with the params the flow form passes and picks the set on a first row. Tests trace how a
 * picked set expands into filled subtask rows, how insert, copy and delete check the selection and
 * stored task status, and how save and confirm depend on the plan's status and update the plan
 * list and the flow tree.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.WEST_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckoutFlowDetailFormPluginTest {

    /**
     * The plan month, passed to the detail as plandate and expected back as its flowdate.
     */
    static final Date MONTH = new GregorianCalendar(2024, 0, 1).getTime();
    /**
     * plan, set and subtasks are static so the static helpers and the tests share the ids from the
     * latest data call; each reset rebuilds them.
     */
    static long plan;
    static long set;
    static List<Long> subtasks;

    @BeforeEach
    void reset() {
        Store.reset();
        data(2);
    }

    /**
     * A month-end plan of January 2024, a task set with n subtasks of a ledger business system
     * (start on day 1 at 01:00), East Sales' member for that system and its relation to East Factory.
     */
    static void data(int n) {
        // The business system's type is the value the detail's type column shows on subtask rows.
        long biz = Fixtures.save("fcc_bizsystem", "number", "GL", "name", "Ledger", "type", "bd_accountbookstype").getLong("id");
        set = Fixtures.save("fcc_checkout_task", "number", "S", "name", "Close set", "tasktype", "1").getLong("id");
        subtasks = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            // Subtask i is saved with startdate i, enddate i + 1, starttime 3600 and endtime 7200.
            subtasks.add(Fixtures.save("fcc_checkout_task", "number", "T" + i, "name", "Task " + i, "tasktype", "3",
                "virtualtask", set, "bizsystem", biz, "startdate", i, "enddate", i + 1, "starttime", 3600, "endtime", 7200)
                .getLong("id"));
        }
        // East Sales' member row maps the business system to EAST_USER, who is expected as the
        // executor of each subtask row.
        DynamicObject member = Fixtures.make("fcc_checkout_user", "org", EAST_SALES);
        Fixtures.row(member, "fcc_checkout_members", "businesssystem", biz, "member", EAST_USER);
        Fixtures.save(member);
        // Row 1 expects East Factory as ebizorg, and this relation is what links East Factory to
        // East Sales.
        long rel = Fixtures.save("bos_org_typerelation", "totype", "10").getLong("id");
        Fixtures.save("bos_org_orgrelation", "fromorg", EAST_SALES, "toorg", EAST_FACTORY, "typerelation", rel);
        long view = Fixtures.save("fcc_checkout_view", "number", Fixtures.ORG_VIEW, "name", "View").getLong("id");
        // planstatus "A" lets save and confirm through; a later test sets it to "B" and expects
        // refusals.
        plan = Fixtures.save("fcc_checkout_plan", "number", "P1", "name", "Jan", "method", "1", "month", MONTH,
            "planstatus", "A", "checkoutview", view).getLong("id");
    }

    /** A new detail of East Sales, opened as the flow form opens it, with the task set picked on a new row. */
    static FormView detailWithSet() {
        Map<String, Object> params = new HashMap<>();
        params.put("planId", plan);
        params.put("orgId", EAST_SALES);
        params.put("plandate", MONTH);
        FormView detail = Host.openNew("fcc_checkout_flow_detail", params);
        // tb_new adds row 0, and the picker's first entry there is the set S.
        Host.clickItem(detail, "advcontoolbarap", "tb_new");
        Host.pick((ListView) Host.openF7(detail, "tasknumber", 0), 0);
        return detail;
    }

    /** A field's id (basedata) or long value on a row. */
    private static long id(FormView view, String key, int row) {
        Object v = view.getModel().getValue(key, row);
        // A null value reads as 0, so an empty pid or id compares as 0L.
        return v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v == null ? 0L : ((Number) v).longValue();
    }

    private static String label(FormView view) {
        return view.<Label>getControl("labelap").getText();
    }

    @Test
    void pickingTaskSetBuildsFilledSubtasks() {
        FormView detail = detailWithSet();
        assertEquals(plan, id(detail, "plan", 0));
        assertEquals(MONTH, detail.getModel().getValue("flowdate"));
        assertEquals("1", detail.getModel().getValue("flowstatus"));
        // The set row and its two subtasks give three rows, and row 2 holds the second subtask.
        assertEquals(3, detail.getModel().getEntryRowCount("taskentry"));
        assertEquals(subtasks.get(1), id(detail, "tasknumber", 2));
        assertEquals(EAST_FACTORY, id(detail, "ebizorg", 1));
        assertEquals("bd_accountbookstype", detail.getModel().getValue("type", 1));
        assertEquals(EAST_USER, id(detail, "executor", 1));
        // For T1, startdate 1 and starttime 3600 give day 1 of the month after MONTH, at 01:00.
        assertEquals(new GregorianCalendar(2024, 1, 1, 1, 0).getTime(), detail.getModel().getValue("starttime", 1));
        // The set row gets no start time, and its pretaskstext cell is disabled.
        assertNull(detail.getModel().getValue("starttime", 0));
        assertFalse(detail.isEnabled("pretaskstext", 0));
        // The label counts every row, set row included, while tasknum counts only the two
        // subtasks.
        assertEquals("共3条", label(detail));
        assertEquals(2, detail.getModel().getValue("tasknum"));

        // Setting the executor on the set row copies it to each of its subtask rows.
        Host.setValue(detail, "executor", WEST_USER, 0);
        assertEquals(WEST_USER, id(detail, "executor", 1));
        assertEquals(WEST_USER, id(detail, "executor", 2));

        Host.clickItem(detail, "advcontoolbarap", "tb_new");
        Host.selectRows(detail, "taskentry", 3);
        // tb_new added an empty row 3, and inserting with row 3 selected adds row 4 under it,
        // which makes five rows.
        Host.clickItem(detail, "advcontoolbarap", "tb_insertentry");
        assertEquals("共5条", label(detail));
        // Row 4's parent row holds no set, so the picker is refused: openF7 returns the detail
        // itself and adds a tip.
        assertEquals(detail, Host.openF7(detail, "tasknumber", 4));
        assertEquals(List.of("tip: 请先选择任务集。"), detail.notes());
    }

    @Test
    void pickingSeveralTasksOnSubtaskRowAddsOneRowEach() {
        Store.reset();
        data(4);
        FormView detail = detailWithSet();
        Host.selectRows(detail, "taskentry", 2, 3, 4);
        // Rows 0 to 4 are S and T1 to T4; deleting rows 2 to 4 leaves S and T1.
        Host.clickItem(detail, "advcontoolbarap", "tb_del");
        assertEquals("共2条", label(detail));

        // Picking three tasks on row 1 puts the first pick on that row and adds a row for each
        // other, all with row 0's id as pid. Rows 1 to 3 become T2, T3 and T4, and T1, already on
        // the grid, is not offered.
        Host.pick((ListView) Host.openF7(detail, "tasknumber", 1), 0, 1, 2);
        assertEquals(4, detail.getModel().getEntryRowCount("taskentry"));
        for (int row = 1; row < 4; row++) {
            assertEquals(subtasks.get(row), id(detail, "tasknumber", row));
            assertEquals(id(detail, "id", 0), id(detail, "pid", row));
        }
    }

    @Test
    void typingTaskOnSubtaskRowLeavesLaterCopyOfSetWhole() {
        Store.reset();
        data(3);
        FormView detail = detailWithSet();
        Host.selectRows(detail, "taskentry", 3);
        Host.clickItem(detail, "advcontoolbarap", "tb_del");
        // Typing T3 on row 2 replaces T2 there without adding rows.
        Host.typeIn(detail, "tasknumber", "T3", 2);
        assertEquals(subtasks.get(2), id(detail, "tasknumber", 2));
        Host.selectRows(detail, "taskentry", 0);
        Host.clickItem(detail, "advcontoolbarap", "copyrow");
        // Copying the set row adds three rows to the three on the grid, six in all.
        assertEquals(6, detail.getModel().getEntryRowCount("taskentry"));
    }

    @Test
    void subtaskPickerOffersOnlyEnabledUnusedTasksOfTheSet() {
        Store.reset();
        data(3);
        FormView detail = detailWithSet();
        Host.selectRows(detail, "taskentry", 2, 3);
        // Rows 2 and 3 are deleted, so only S and T1 remain.
        Host.clickItem(detail, "advcontoolbarap", "tb_del");
        DynamicObject t3 = Store.get("fcc_checkout_task", subtasks.get(2));
        t3.set("enable", "0");
        Store.save(t3);
        // T1 is already used and T3 is disabled, so the picker offers T2 alone.
        assertEquals(List.of("T2"), Fixtures.numbers(Host.openF7(detail, "tasknumber", 1)));
    }

    @Test
    void storedRowsKeepTheirLocksWhenAnEarlierSetIsDeleted() {
        DynamicObject flow = Fixtures.make("fcc_checkout_flow_detail", "plan", plan, "org", EAST_SALES, "flowstatus", "1");
        for (String status : new String[] {"a", "b"}) {
            // Each pair shares a fresh id: the set row takes it as id and its subtask row as pid,
            // which ties the subtask to its set.
            long id = Store.newId();
            Fixtures.row(flow, "taskentry", "id", id, "tasknumber", set, "taskstatus", "a");
            Fixtures.row(flow, "taskentry", "pid", id, "tasknumber", subtasks.get(0), "taskstatus", status);
        }
        FormView detail = Host.openRecord("fcc_checkout_flow_detail", Fixtures.save(flow).getPkValue());
        Host.selectRows(detail, "taskentry", 0);
        // Deleting the first set takes its subtask with it, leaving two rows. The second pair's
        // subtask has status "b", and both its rows keep the executor locked.
        Host.clickItem(detail, "advcontoolbarap", "tb_del");
        assertEquals(2, detail.getModel().getEntryRowCount("taskentry"));
        assertFalse(detail.isEnabled("executor", 0));
        assertFalse(detail.isEnabled("executor", 1));
    }

    @Test
    void insertCopyAndDeleteFollowTheirChecks() {
        FormView detail = detailWithSet();
        Host.selectRows(detail, "taskentry");
        // Insert with no row selected adds a tip; the three refusals that follow each add their
        // own.
        Host.clickItem(detail, "advcontoolbarap", "tb_insertentry");
        Host.selectRows(detail, "taskentry", 1, 2);
        Host.clickItem(detail, "advcontoolbarap", "tb_insertentry");
        Host.selectRows(detail, "taskentry", 1);
        Host.clickItem(detail, "advcontoolbarap", "copyrow");
        // Rows 0 and 1 mix a set and a subtask, which delete refuses; no row is added or removed,
        // so three remain.
        Host.selectRows(detail, "taskentry", 0, 1);
        Host.clickItem(detail, "advcontoolbarap", "tb_del");
        assertEquals(List.of("tip: 请选择要执行的数据。", "tip: 不支持批量任务新增子任务，请重新选择数据。",
            "tip: 只有任务集才能复制。", "tip: 删除只能多选任务集或子任务。"), detail.notes());
        assertEquals(3, detail.getModel().getEntryRowCount("taskentry"));

        Host.selectRows(detail, "taskentry", 1);
        Host.clickItem(detail, "advcontoolbarap", "tb_insertentry");
        // Inserting with a subtask row selected adds row 3 under that subtask's set.
        assertEquals(id(detail, "id", 0), id(detail, "pid", 3));
        Host.selectRows(detail, "taskentry", 0);
        Host.clickItem(detail, "advcontoolbarap", "copyrow");
        // Copying the set row duplicates its four rows, so rows 4 and 5 are the copied set and T1.
        assertEquals(8, detail.getModel().getEntryRowCount("taskentry"));
        assertEquals(set, id(detail, "tasknumber", 4));
        assertEquals(subtasks.get(0), id(detail, "tasknumber", 5));

        Host.clickItem(detail, "tbmain", "bar_save");
        // Six of the eight rows are stored; row 3 and its copy are the two rows with no task.
        assertEquals(6, Store.get("fcc_checkout_flow_detail", detail.getModel().getValue("id"))
            .getDynamicObjectCollection("taskentry").size());

        // Status "b" on the stored T1 row marks it executed, so on reopening the set row's
        // executor is locked.
        Store.stored("fcc_checkout_flow_detail").get(0).getDynamicObjectCollection("taskentry").get(1).set("taskstatus", "b");
        detail = Host.openRecord("fcc_checkout_flow_detail", detail.getModel().getValue("id"));
        assertFalse(detail.isEnabled("executor", 0));
        Host.selectRows(detail, "taskentry", 0, 3);
        Host.clickItem(detail, "advcontoolbarap", "tb_del");
        assertEquals(List.of("tip: 结账任务“Task 1”已执行，不允许删除。"), detail.notes());
        // Deleting both sets removes the second set with all its rows and the first set's T2. The
        // first set and the executed Task 1 stay with a tip, leaving two rows.
        assertEquals(List.of(set, subtasks.get(0)), List.of(id(detail, "tasknumber", 0), id(detail, "tasknumber", 1)));
        assertEquals(2, detail.getModel().getEntryRowCount("taskentry"));
    }

    @Test
    void saveAndConfirmAreRefusedOnPublishedPlan() {
        FormView detail = detailWithSet();
        // The plan is published in the Store after the detail opened, so save, confirm and
        // canconfirm each add the same refusal.
        Store.stored("fcc_checkout_plan").get(0).set("planstatus", "B");
        Host.clickItem(detail, "tbmain", "bar_save");
        Host.clickItem(detail, "tbmain", "confirm");
        Host.clickItem(detail, "tbmain", "canconfirm");
        assertEquals(3, detail.notes().stream().filter("tip: 计划已发布，请刷新后重试。"::equals).count());
        assertTrue(Store.all("fcc_checkout_flow_detail").isEmpty());
    }

    @Test
    void confirmRefreshesParentFlowForm() {
        // The flow form is reached as the parent of the view that openNew returns.
        FormView flow = Host.openNew("fcc_checkout_flow").getParentView();
        FormView detail = Host.clickNode(flow, "treeviewap", String.valueOf(EAST_SALES));
        Host.clickItem(detail, "advcontoolbarap", "tb_new");
        Host.pick((ListView) Host.openF7(detail, "tasknumber", 0), 0);
        Host.clickItem(detail, "tbmain", "bar_save");
        Object id = detail.getModel().getValue("id");
        Host.clickItem(detail, "tbmain", "confirm");
        assertTrue(flow.notes().contains("success: 确认成功。"));
        // After confirm the detail closes and the flow form's newest child shows the same record
        // again.
        FormView shown = flow.children().get(flow.children().size() - 1);
        assertTrue(detail.isClosed());
        assertEquals(id, shown.getModel().getValue("id"));
        Host.clickItem(shown, "tbmain", "canconfirm");
        assertTrue(flow.notes().contains("success: 取消确认成功。"));
    }

    @Test
    void confirmedDetailIsLockedAndImportStartsConfirmed() {
        Map<String, Object> values = new HashMap<>();
        values.put("plan", plan);
        values.put("org", EAST_SALES);
        values.put("flowdate", MONTH);
        FormView imported = Host.importData("fcc_checkout_flow_detail", values);
        // The imported detail is stored with flowstatus "2", not the "1" that a new detail gets.
        assertEquals("2", Store.all("fcc_checkout_flow_detail").get(0).getString("flowstatus"));

        FormView detail = Host.openRecord("fcc_checkout_flow_detail", imported.getModel().getValue("id"));
        assertFalse(detail.<Control>getControl("confirm").getVisible());
        assertTrue(detail.<Control>getControl("canconfirm").getVisible());
        assertFalse(detail.<Control>getControl("tb_new").getEnabled());
        // A confirmed detail gets the fc colour shown here on its flowstatus field.
        assertEquals("#1DB363", detail.<Control>getControl("flowstatus").getMetadata().get("fc"));
    }

    @Test
    void confirmStoresTheStatusThatThePlanListCountAndTheFlowTreeShow() {
        // No flowstatus is given, and the plan list counts this detail in unconfirmednum.
        Fixtures.save("fcc_checkout_flow_detail", "plan", plan, "org", EAST_SALES, "flowdate", MONTH);
        ListView plans = Host.openList("fcc_checkout_plan");
        assertEquals(1, plans.billList().getRows().get(0).getInt("unconfirmednum"));
        // The count link opens the list of the plan's unconfirmed details, and confirming there is
        // what refresh then shows as 0.
        ListView flows = (ListView) Host.clickLink(plans, "unconfirmednum", 0);
        Host.selectRows(flows, 0);
        Host.operate(flows, "confirm");
        Host.operate(plans, "refresh");
        assertEquals(0, plans.billList().getRows().get(0).getInt("unconfirmednum"));

        FormView flow = Host.openNew("fcc_checkout_flow").getParentView();
        String node = String.valueOf(EAST_SALES);
        // The tree node joins the org name and the confirm state with a dash and changes with
        // canconfirm.
        assertEquals("East Sales-已确认", flow.<TreeView>getControl("treeviewap").find(node).getText());
        Host.clickItem(Host.clickNode(flow, "treeviewap", node), "tbmain", "canconfirm");
        assertEquals("East Sales-未确认", flow.<TreeView>getControl("treeviewap").find(node).getText());
    }
}
