/*
 * Drives the org workbench form through Host and checks its grid, org tree, status cards, date
 * method and linked-object operation against plans and flows held in Store. flow() wipes Store and
 * builds one fixed plan with a confirmed East Sales flow, which most tests open the workbench on;
 * tasks() and label() read back the grid's task numbers in row order and a label's text. Because
 * MONTH is derived from today, the plan always falls in the current month, the month the grid
 * shows in these tests.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;
import standin.Store;

/**
 * The org workbench (fcc_workbench_org) and the rules both workbenches share. {@link #flow()} makes
 * the data the workbench tests run on.
 */
class WorkbenchTplFormPluginTest {

    /**
     * Midnight, in the system zone, of the first day of the current month; run on the 17th of a
     * month, it is the 1st of that month at 00:00. Tests compare it with the model's month value,
     * so it must equal the plan's month exactly.
     */
    static final Date MONTH = Date.from(LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant());

    /**
     * A published month-end plan of this month on the org view and its confirmed flow detail of
     * East Sales; taskentry rows: 0 set S1, 1 manual M1 (admin), 2 manual M2 (east), 3 program G1
     * (admin, done), 4 manual M3 (admin) that waits on M1.
     */
    static DynamicObject flow() {
        // Wipes every stored object, so ids and rows from an earlier test cannot reach the grid.
        Store.reset();
        // Method "1" is the month-end method, as the day-end helper elsewhere uses "2"; status "B"
        // is the published status the javadoc names.
        Object plan = Fixtures.planOnOrgView("number", "P1", "name", "Plan One", "method", "1", "planstatus", "B",
            "month", MONTH).getPkValue();
        // Flow status "2" marks the detail confirmed, and its org decides which tree node shows
        // these rows.
        DynamicObject flow = Fixtures.make("fcc_checkout_flow_detail", "plan", plan, "org", EAST_SALES, "flowstatus", "2");
        // The set row gets a fresh id up front, so the task rows after it can point at it through
        // pid.
        long set = Store.newId();
        // The order of these calls is the taskentry order the grid must keep, and rowId below
        // reads rows by this same index.
        task(flow, "S1", "1", null, "a").set("id", set);
        task(flow, "M1", "3", ADMIN, "a").set("pid", set);
        task(flow, "M2", "3", EAST_USER, "a").set("pid", set);
        task(flow, "G1", "2", ADMIN, "c").set("pid", set);
        task(flow, "M3", "3", ADMIN, "a").set("pid", set);
        Fixtures.save(flow);
        // Records that M3 (row 4) waits on M1 (row 1); it follows the save of the flow and picks
        // rows by index, so reordering the task calls above would point it at other rows.
        DynamicObject pre = Fixtures.make("fcc_checkout_pretasks", "flowid", flow.getPkValue(), "taskrowid", rowId(flow, 4));
        Fixtures.row(pre, "entryentity", "othertaskid", rowId(flow, 1));
        Fixtures.save(pre);
        return flow;
    }

    /**
     * Saves a task whose number and name are both the given number, then appends a taskentry row
     * for it with East Sales as org and business org; the returned row lets the caller set its id
     * or pid.
     */
    private static DynamicObject task(DynamicObject flow, String number, String type, Long executor, String status) {
        Object task = Fixtures.save("fcc_checkout_task", "number", number, "name", number, "tasktype", type).getPkValue();
        return Fixtures.row(flow, "taskentry", "tasknumber", task, "eorg", EAST_SALES, "ebizorg", EAST_SALES,
            "executor", executor, "taskstatus", status);
    }

    /**
     * Reads the id of the taskentry row at that index, throwing when the index is past the last
     * row.
     */
    static long rowId(DynamicObject flow, int row) {
        return flow.getDynamicObjectCollection("taskentry").get(row).getLong("id");
    }

    /** The task numbers of the workbench grid, in grid order. */
    static List<String> tasks(FormView wb) {
        return wb.getModel().getEntryEntity("treeentryentity").stream()
            .map(r -> r.getString("tasknumber.number")).collect(Collectors.toList());
    }

    /**
     * Returns the text of a label control; any other control type fails the cast.
     */
    static String label(FormView wb, String key) {
        return ((Label) wb.getControl(key)).getText();
    }

    @Test
    void orgWorkbenchShowsEveryTaskOfTheOrg() {
        flow();
        FormView wb = Host.openNew("fcc_workbench_org");
        // The set comes first and its four tasks follow in taskentry order.
        assertEquals(List.of("S1", "M1", "M2", "G1", "M3"), tasks(wb));
        TreeView tree = wb.getControl("treeviewap");
        // 1/4 is done over tasks without the set: among M1, M2, G1 and M3 only G1 has status "c".
        // The same ratio gives the 25 percent bar below.
        assertTrue(tree.find(String.valueOf(EAST_SALES)).getText().contains("1/4"));
        // 3 counts M1, M2 and M3, the three rows with status "a".
        assertEquals("3", label(wb, "label_notstart_data"));
        assertTrue(Host.show(wb).contains("progressbarap: percent=25"));
        assertFalse(wb.control("checkoutexplain").getEnabled());

        // West has no flow, so picking its node empties the grid.
        Host.clickNode(wb, "treeviewap", String.valueOf(Fixtures.WEST));
        assertEquals(List.of(), tasks(wb));
        // A hit moves tree focus to East Sales and reloads its five rows; the lower-case search
        // finds nothing and only adds a tip note, so matching is case-sensitive as asserted.
        Host.search(wb, "searchap", "Sales");
        assertEquals(String.valueOf(EAST_SALES), tree.getTreeState().getFocusNodeId());
        assertEquals(5, tasks(wb).size());
        Host.search(wb, "searchap", "sales");
        assertTrue(wb.notes().contains("tip: 搜索不到符合条件的数据。"));
    }

    @Test
    void statusCardFiltersUntilClickedAgainOrAnotherNodeIsPicked() {
        flow();
        FormView wb = Host.openNew("fcc_workbench_org");
        // The done card keeps G1 and also S1, whose own status is "a", because S1 is G1's set; the
        // card turns grey while its filter is on.
        Host.click(wb, "label_done_data");
        assertEquals(List.of("S1", "G1"), tasks(wb));
        assertEquals("#e5e5e5", wb.control("label_done_data").getMetadata().get("bc"));
        // A second click on the same card drops the filter.
        Host.click(wb, "label_done_data");
        assertEquals(5, tasks(wb).size());

        // No row has status "b", so the doing card shows nothing; picking a tree node clears the
        // card filter, and clicking the card again applies it afresh.
        Host.click(wb, "label_doing_data");
        assertEquals(List.of(), tasks(wb));
        Host.clickNode(wb, "treeviewap", String.valueOf(EAST_SALES));
        assertEquals(5, tasks(wb).size());
        Host.click(wb, "label_doing_data");
        assertEquals(List.of(), tasks(wb));
    }

    @Test
    void aTaskGoesUnderItsOwnSetWhenLaterSetsAlreadyHaveRows() {
        // Builds its own data: two sets with one task under each, entered as S1, S2, A1, B1.
        Store.reset();
        Object plan = Fixtures.planOnOrgView("number", "P1", "name", "Plan One", "method", "1", "planstatus", "B",
            "month", MONTH).getPkValue();
        DynamicObject flow = Fixtures.make("fcc_checkout_flow_detail", "plan", plan, "org", EAST_SALES, "flowstatus", "2");
        long first = Store.newId();
        long second = Store.newId();
        task(flow, "S1", "1", null, "a").set("id", first);
        task(flow, "S2", "1", null, "a").set("id", second);
        // A1 is doing ("b") and ended on 1 May 2024, before any current run date, so it is late;
        // B1 ends in 2099 and is not.
        DynamicObject late = task(flow, "A1", "3", ADMIN, "b");
        late.set("pid", first);
        late.set("endtime", Fixtures.day(2024, 5, 1));
        DynamicObject onTime = task(flow, "B1", "3", ADMIN, "a");
        onTime.set("pid", second);
        onTime.set("endtime", Fixtures.day(2099, 1, 1));
        Fixtures.save(flow);
        // Both workbenches must place A1 under S1 although S2 was entered between them, and flag a
        // set late when its task is: isdelay is "b" for S1 and A1 and "a" for S2 and B1.
        for (String form : new String[] {"fcc_workbench_org", "fcc_workbench_person"}) {
            FormView wb = Host.openNew(form);
            assertEquals(List.of("S1", "A1", "S2", "B1"), tasks(wb));
            assertEquals(List.of("b", "b", "a", "a"), wb.getModel().getEntryEntity("treeentryentity").stream()
                .map(r -> r.getString("isdelay")).collect(Collectors.toList()));
        }
    }

    @Test
    void dateMethodAndRefreshRebuildOrEmptyTheWorkbench() {
        DynamicObject flow = flow();
        FormView wb = Host.openNew("fcc_workbench_org");
        // No day-end plan exists, so the day method leaves an empty grid, a tip note and the month
        // picker hidden.
        Host.setValue(wb, "checkmethod", "day_check");
        assertTrue(wb.notes().contains("tip: 所选日期没有结账计划。"));
        assertEquals(List.of(), tasks(wb));
        assertFalse(wb.control("month").getVisible());
        Host.setValue(wb, "checkmethod", "month_check");
        assertEquals(5, tasks(wb).size());
        // Clearing the month does not stick: the model falls back to MONTH.
        Host.setValue(wb, "month", null);
        assertEquals(MONTH, wb.getModel().getValue("month"));

        // Changes the stored copy, not the grid, so only the refresh below can show M1 as failed
        // ("d").
        DynamicObject stored = Store.get("fcc_checkout_flow_detail", flow.getPkValue());
        stored.getDynamicObjectCollection("taskentry").get(1).set("taskstatus", "d");
        Store.save(stored);
        Host.clickItem(wb, "toolbarap", "refresh");
        assertEquals("1", label(wb, "label_failed_data"));
        // The refresh adds no note; the one note is the tip from the day method.
        assertEquals(1, wb.notes().size());
    }

    @Test
    void tobizentityOpensTheLinkedObjectWithTheRowsOrgAndPeriod() {
        DynamicObject flow = flow();
        // The first entity object Store already holds; the assertion below shows it opens as
        // bos_org.
        Object list = Store.all("bos_entityobject").get(0).getPkValue();
        Object report = Fixtures.save("bos_entityobject", "number", "gl_rpt_balance", "modeltype", "ReportFormModel").getPkValue();
        // Taskentry rows 1 (M1) and 3 (G1) are also grid rows 1 and 3, since grid order equals
        // taskentry order, so each link lands on the row clicked below.
        for (Object[] link : new Object[][] {{1, list}, {3, report}}) {
            DynamicObject task = flow.getDynamicObjectCollection("taskentry").get((Integer) link[0]).getDynamicObject("tasknumber");
            task.set("tobizentity", link[1]);
            Fixtures.save(task);
        }
        FormView wb = Host.openNew("fcc_workbench_org");
        // The opened form gets the row's org as both org and business org, book type 0 and the
        // workbench month.
        FormView opened = Host.clickOperation(wb, "treeentryentity", 1, "tobizentity");
        assertEquals("bos_org", opened.getEntityId());
        assertEquals(Map.of("fcc_org", EAST_SALES, "fcc_bizOrg", EAST_SALES, "fcc_bizBookType", 0L, "fcc_date", MONTH),
            opened.getFormShowParameter().getCustomParams());
        assertEquals("gl_rpt_balance", Host.clickOperation(wb, "treeentryentity", 3, "tobizentity").getEntityId());
        // The set row opens nothing and returns the workbench itself; M2, with no linked object,
        // only adds a tip note, so exactly two child forms exist.
        assertEquals(wb, Host.clickOperation(wb, "treeentryentity", 0, "tobizentity"));
        Host.clickOperation(wb, "treeentryentity", 2, "tobizentity");
        assertEquals(List.of("tip: 请在任务管理中设置“联查业务对象”。"), wb.notes());
        assertEquals(2, wb.children().size());
    }
}
