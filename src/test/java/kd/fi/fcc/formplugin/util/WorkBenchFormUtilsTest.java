/*
 * Checks the workbench helpers in WorkBenchFormUtils, plus one in HomePageCardUtil, against
 * records that each test saves through Fixtures. Tests combine saved plans, checkout tasks and
 * flow details with a personal workbench view opened through Host. They cover the status of a task
 * set, delay judgement by month or day, status totals on the form, per-org status texts, lookups
 * by task entry id and the success and failure counters. The static helpers plan, task, flow and
 * workbench are package-visible because WorkBenchTreeUtilsTest builds its data with them too.
 */
package kd.fi.fcc.formplugin.util;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.WEST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.fcc.formplugin.Fixtures;
import standin.FormView;
import standin.Host;
import standin.Store;

class WorkBenchFormUtilsTest {

    /**
     * Midnight of 1 May 2024, which is day(1) with no hours. It is both the plan's month and the
     * month of every workbench opened here, and the tree test imports it too.
     */
    static final Date MAY = day(1);
    /**
     * Five count labels in the order counts(FormView) reads them. These are the first five numbers
     * of each totals string: rows of status a, b, c and d, then rows whose delay code is b.
     */
    private static final String[] COUNTS = {"label_notstart_data", "label_doing_data", "label_done_data",
        "label_failed_data", "label_delay_data"};

    @BeforeEach
    void reset() {
        // Runs before every test, so the counts and lookups below see only the records that the
        // test itself saves.
        Store.reset();
    }

    /** Midnight of a day of May 2024, plus hours. */
    static Date day(int day, double... hours) {
        // The hours go on to Fixtures.day, so day(2, 0.5) is 00:30 on 2 May and day(2, 2) is
        // 02:00.
        return Fixtures.day(2024, 5, day, hours);
    }

    /** A released month-end plan of May 2024 whose checkout view reaches the org view. */
    static DynamicObject plan() {
        // The arguments alternate field name and value. The totals test compares
        // label_checkplanname with this plan's name, and the tree tests take its id.
        return Fixtures.planOnOrgView("number", "P05", "name", "May close", "planstatus", "B", "method", "1",
            "month", MAY);
    }

    static Object task(String type) {
        // The number and name come from the type code: task("3") gives number T3 and name "Task
        // 3", which getTaskName is expected to return. Callers get only the pk, which they put in
        // a row's tasknumber.
        return Fixtures.save("fcc_checkout_task", "number", "T" + type, "name", "Task " + type, "tasktype", type)
            .getPkValue();
    }

    /** A confirmed flow detail of the plan for an org, not yet saved. */
    static DynamicObject flow(DynamicObject plan, long org, Date flowDate, Object... pairs) {
        // Later pairs override these defaults, as with flowstatus "1" or successnum 2 below. The
        // caller adds taskentry rows before saving, so the rows are stored with the flow.
        DynamicObject flow = Fixtures.make("fcc_checkout_flow_detail", "plan", plan.getPkValue(), "org", org,
            "flowstatus", "2", "flowdate", flowDate);
        // The pairs are read two at a time, so an odd count fails on the missing value.
        for (int i = 0; i < pairs.length; i += 2) {
            flow.set((String) pairs[i], pairs[i + 1]);
        }
        return flow;
    }

    /** The personal workbench opened on a check method and day (month May 2024). */
    static FormView workbench(String method, Date date) {
        // checkmethod "month_check" or "day_check" decides how checkIsDelay reads a row's planned
        // end. date is the selected day that day checks count enddaytime from.
        return Host.openNew("fcc_workbench_person", Map.of("checkmethod", method, "month", MAY, "date", date));
    }

    @Test
    void taskSetStatusFollowsItsChildren() {
        // A null list and an empty list both give the empty string rather than a status.
        assertEquals("", WorkBenchFormUtils.getTaskSetStatus(null));
        assertEquals("", WorkBenchFormUtils.getTaskSetStatus(List.of()));
        // Children that all share one status give that status. The mix of a and c on the last line
        // gives b.
        assertEquals("a", WorkBenchFormUtils.getTaskSetStatus(List.of("a", "a")));
        assertEquals("c", WorkBenchFormUtils.getTaskSetStatus(List.of("c", "c")));
        assertEquals("b", WorkBenchFormUtils.getTaskSetStatus(List.of("a", "c")));
    }

    @Test
    void delayIsJudgedByPlannedEndOfMonthOrDay() {
        // This object is only the parent for Fixtures.row and is never saved. checkIsDelay works
        // from the row and the view alone.
        DynamicObject rows = Fixtures.make("fcc_checkout_flow_detail");
        // Measured from the clock, so an unfinished task whose end is still ahead counts as not
        // delayed. Day 10 of May 2024 is already past, so the first case counts as delayed.
        Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
        FormView month = workbench("month_check", MAY);
        assertTrue(delayed(month, rows, "taskstatus", "b", "endtime", day(10)));
        assertFalse(delayed(month, rows, "taskstatus", "b", "endtime", tomorrow));
        // Done tasks compare trueendtime with endtime: finished on the 9th against the 10th is on
        // time, and the 11th is late. A done row with no trueendtime counts as delayed.
        assertFalse(delayed(month, rows, "taskstatus", "c", "endtime", day(10), "trueendtime", day(9)));
        assertTrue(delayed(month, rows, "taskstatus", "c", "endtime", day(10), "trueendtime", day(11)));
        assertTrue(delayed(month, rows, "taskstatus", "c", "endtime", day(10)));
        assertFalse(delayed(month, rows, "taskstatus", "b"));
        // by day: seconds after midnight of the selected day; negative means no planned end
        FormView byDay = workbench("day_check", day(2));
        // enddaytime 3600 means 01:00 on 2 May. An open task past that time is delayed, a finish
        // at 00:30 is on time and a finish at 02:00 is late.
        assertTrue(delayed(byDay, rows, "taskstatus", "b", "enddaytime", 3600));
        assertFalse(delayed(byDay, rows, "taskstatus", "c", "enddaytime", 3600, "trueendtime", day(2, 0.5)));
        assertTrue(delayed(byDay, rows, "taskstatus", "c", "enddaytime", 3600, "trueendtime", day(2, 2)));
        assertFalse(delayed(byDay, rows, "taskstatus", "b", "enddaytime", -1));
    }

    private static boolean delayed(FormView view, DynamicObject flow, Object... pairs) {
        // Each call appends another row to the same flow, but only the newly added row is judged.
        return WorkBenchFormUtils.checkIsDelay(Fixtures.row(flow, "taskentry", pairs), view);
    }

    @Test
    void statusTotalsAndTheirLabels() {
        DynamicObject plan = plan();
        Object set = task("1");
        Object manual = task("3");
        FormView view = workbench("month_check", MAY);
        // The string holds the five counts, the status text, done/total, the status label's fc
        // value and the progress bar. For example, a, b, c and d once each give 1 done of 4, so 25
        // percent.
        assertEquals("2 0 0 0 0 未开始 0/2 #212121 percent=0", totals(view, set, manual, "aa", "aa"));
        assertEquals("1 1 1 1 0 进行中 1/4 #276FF5 percent=25", totals(view, set, manual, "aa", "ba", "ca", "da"));
        // All rows done with no delay code b gives 100 percent and a different text and colour.
        // With one delayed row, as in the next line, the colour changes to #FF991C.
        assertEquals("0 0 2 0 0 已结账 2/2 #1BA854 percent=100", totals(view, set, manual, "ca", "ca"));
        assertEquals("0 0 2 0 1 延期完成 2/2 #FF991C percent=100", totals(view, set, manual, "cb", "ca"));
        // One row open and one row with delay code b gives 1/2 at 50 percent and the same colour
        // as a late finish.
        assertEquals("1 0 1 0 1 已延期 1/2 #FF991C percent=50", totals(view, set, manual, "ab", "ca"));
        assertEquals("Group", view.<Label>getControl("label_org").getText());
        assertEquals(plan.getString("name"), view.<Label>getControl("label_checkplanname").getText());
        // With no rows every count is 0, both texts are empty and the progress bar is hidden.
        view.getModel().getEntryEntity("treeentryentity").clear();
        WorkBenchFormUtils.showStatusTotal(view.getModel(), view);
        assertEquals("0 0 0 0 0  ", counts(view) + view.<Label>getControl("label_status").getText() + " "
            + view.<Label>getControl("label_process").getText());
        assertFalse(view.<Control>getControl("progressbarap").getVisible());
    }

    /** Fills the grid with a task-set row and rows given as status + delay codes, then counts. */
    private static String totals(FormView view, Object set, Object task, String... rows) {
        DynamicObjectCollection grid = view.getModel().getEntryEntity("treeentryentity");
        // Clears whatever rows the view loaded on opening, so only the rows given here are
        // counted.
        grid.clear();
        // The first row holds only the task of type 1. The totals skip it: two rows "aa" give 0/2,
        // not 0/3.
        grid.addNew().set("tasknumber", set);
        for (String r : rows) {
            DynamicObject row = grid.addNew();
            row.set("tasknumber", task);
            // The first character is the status and the rest is the delay code, so "cb" is status
            // c with isdelay b.
            row.set("taskstatus", r.substring(0, 1));
            row.set("isdelay", r.substring(1));
        }
        WorkBenchFormUtils.showStatusTotal(view.getModel(), view);
        Label status = view.getControl("label_status");
        return counts(view) + status.getText() + " " + view.<Label>getControl("label_process").getText() + " "
            + status.getMetadata().get("fc") + " " + view.<Control>getControl("progressbarap").describe();
    }

    private static String counts(FormView view) {
        StringBuilder s = new StringBuilder();
        // Each label text is followed by one space, so an empty grid reads "0 0 0 0 0 ".
        for (String key : COUNTS) {
            s.append(view.<Label>getControl(key).getText()).append(' ');
        }
        return s.toString();
    }

    @Test
    void leafOrgStatusesCountOwnConfirmedTasks() {
        DynamicObject plan = plan();
        Object set = task("1");
        Object manual = task("3");
        DynamicObject eastSales = flow(plan, EAST_SALES, MAY);
        // The type-1 row is left out of the totals: this org shows 0/2 for its two manual rows,
        // which keep the default status.
        Fixtures.row(eastSales, "taskentry", "tasknumber", set, "taskstatus", "c", "executor", ADMIN);
        Fixtures.row(eastSales, "taskentry", "tasknumber", manual, "executor", ADMIN);
        Fixtures.row(eastSales, "taskentry", "tasknumber", manual, "executor", ADMIN);
        DynamicObject eastFactory = flow(plan, EAST_FACTORY, MAY);
        Fixtures.row(eastFactory, "taskentry", "tasknumber", manual, "taskstatus", "c", "executor", ADMIN);
        // This row's executor is EAST_USER. The person view below counts only ADMIN's done row
        // (1/1), while the org view counts both rows (1/2).
        Fixtures.row(eastFactory, "taskentry", "tasknumber", manual, "taskstatus", "b", "executor", EAST_USER);
        DynamicObject westSales = flow(plan, WEST_SALES, day(2));
        // Finished on the 12th against an end on the 10th, so it is a late finish in the month
        // view. In the 2 May day view, 01:00 is also passed.
        Fixtures.row(westSales, "taskentry", "tasknumber", manual, "taskstatus", "c", "executor", ADMIN,
            "endtime", day(10), "trueendtime", day(12), "enddaytime", 3600);
        DynamicObject westFactory = flow(plan, WEST_FACTORY, day(3));
        // There is no endtime, so the month view shows it as under way. In the 3 May day view the
        // end is 4 May 00:00, now past, so it is delayed.
        Fixtures.row(westFactory, "taskentry", "tasknumber", manual, "taskstatus", "b", "executor", ADMIN,
            "enddaytime", 86400);
        Fixtures.save(eastSales);
        Fixtures.save(eastFactory);
        Fixtures.save(westSales);
        Fixtures.save(westFactory);
        // A second WEST_FACTORY flow with flowstatus 1 and no rows. WEST_FACTORY's result still
        // comes from its confirmed flow.
        Fixtures.save(flow(plan, WEST_FACTORY, MAY, "flowstatus", "1"));
        List<Long> leaves = List.of(EAST_SALES, EAST_FACTORY, WEST_SALES, WEST_FACTORY);
        FormView month = workbench("month_check", MAY);
        assertEquals(Map.of(String.valueOf(EAST_SALES), "未开始  0/2", String.valueOf(EAST_FACTORY), "进行中  1/2",
            String.valueOf(WEST_SALES), "延期完成  1/1", String.valueOf(WEST_FACTORY), "进行中  0/1"),
            new TreeMap<>(WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leaves, "fcc_workbench_org", month)));
        assertEquals("已结账  1/1", WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leaves, "fcc_workbench_person",
            month).get(String.valueOf(EAST_FACTORY)));
        // A day view keeps only orgs whose flowdate is the selected day: 2 May gives WEST_SALES
        // alone. The month view covers flows of 1, 2 and 3 May.
        assertEquals(Map.of(String.valueOf(WEST_SALES), "延期完成  1/1"),
            WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leaves, "fcc_workbench_org", workbench("day_check", day(2))));
        assertEquals(Map.of(String.valueOf(WEST_FACTORY), "已延期  0/1"),
            WorkBenchFormUtils.getAllLeafOrgToStatus(plan, leaves, "fcc_workbench_org", workbench("day_check", day(3))));
        // An empty list of leaf orgs gives an empty map.
        assertTrue(WorkBenchFormUtils.getAllLeafOrgToStatus(plan, List.of(), "fcc_workbench_org", month).isEmpty());
    }

    @Test
    void pretaskStatusesAreReadBySql() {
        DynamicObject flow = flow(plan(), EAST_SALES, MAY);
        Object manual = task("3");
        Fixtures.row(flow, "taskentry", "tasknumber", manual, "taskstatus", "c");
        Fixtures.row(flow, "taskentry", "tasknumber", manual, "taskstatus", "b");
        Fixtures.save(flow);
        // Entry pks exist only after the save, so they are read afterwards.
        Long done = (Long) flow.getDynamicObjectCollection("taskentry").get(0).getPkValue();
        Long doing = (Long) flow.getDynamicObjectCollection("taskentry").get(1).getPkValue();
        // Id 1L matches no row and adds nothing. The result is wrapped in a set so order and
        // duplicates don't affect the check.
        assertEquals(Set.of("c", "b"), new HashSet<>(WorkBenchFormUtils.getTaskStatus(Set.of(done, doing, 1L))));
        assertTrue(WorkBenchFormUtils.getTaskStatus(Set.of()).isEmpty());
        // Only the row whose status is not c is returned.
        assertEquals(List.of(doing), WorkBenchFormUtils.getNotDoneTaskIds(List.of(done, doing)));
        assertEquals("Task 3", WorkBenchFormUtils.getTaskName(doing));
        // An id with no matching row gives the empty string.
        assertEquals("", WorkBenchFormUtils.getTaskName(1L));
        // This returns each found id with its status and leaves out the unknown id 1L.
        assertEquals(Map.of(done, "c", doing, "b"), HomePageCardUtil.getTaskStatus(List.of(done, doing, 1L)));
        assertTrue(HomePageCardUtil.getTaskStatus(List.of()).isEmpty());
    }

    @Test
    void successAndFailedCountsAreWrittenBySql() {
        DynamicObject plan = plan();
        DynamicObject a = Fixtures.save(flow(plan, EAST_SALES, MAY, "successnum", 2));
        DynamicObject b = Fixtures.save(flow(plan, WEST_SALES, MAY));
        FormView view = workbench("month_check", MAY);
        DynamicObjectCollection grid = view.getModel().getEntryEntity("treeentryentity");
        grid.clear();
        // The values are grid rows 0 to 3: flow a twice, then b, then id 0, which matches no saved
        // flow.
        for (Object flowId : new Object[] {a.getPkValue(), a.getPkValue(), b.getPkValue(), 0L}) {
            grid.addNew().set("checkoutflowid", flowId);
        }
        // The set holds grid row indexes. Rows 0 and 1 both add one to a (2 → 4), row 2 adds one
        // to b (0 → 1), and row 3 changes nothing. Then row 0 with false takes a back to 3.
        WorkBenchFormUtils.updateCheckFlowSuccessNum(Set.of(0, 1, 2, 3), true, view.getModel());
        assertEquals("4 1", counts(a, b, "successnum"));
        WorkBenchFormUtils.updateCheckFlowSuccessNum(Set.of(0), false, view.getModel());
        assertEquals("3 1", counts(a, b, "successnum"));
        // failednum: rows 1–3 give a 1 and b 1, row 1 again gives a 2, and row 2 with false gives
        // b 0.
        WorkBenchFormUtils.updateCheckFlowFailedNum(Set.of(1, 2, 3), true, view.getModel());
        WorkBenchFormUtils.updateCheckFlowFailedNum(Set.of(1), true, view.getModel());
        WorkBenchFormUtils.updateCheckFlowFailedNum(Set.of(2), false, view.getModel());
        assertEquals("2 0", counts(a, b, "failednum"));
    }

    private static String counts(DynamicObject a, DynamicObject b, String field) {
        // Reads the stored records again, so the check sees what the updates wrote rather than the
        // values held in a and b.
        return Store.get("fcc_checkout_flow_detail", a.getPkValue()).getInt(field) + " "
            + Store.get("fcc_checkout_flow_detail", b.getPkValue()).getInt(field);
    }
}
