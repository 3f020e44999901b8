/*
 * Shared builders for the home page card tests, plus tests of the home page itself: the month it
 * opens on, the bounds of its month and day pickers, and how changing method, date or month, or
 * refreshing, rebinds its cards. Each builder saves through Fixtures into Store, which every test
 * here wipes first. card() finds a card's view through the page id the home page keeps in its page
 * cache, and counts() joins the to-do card's four labels into one string.
 */
package kd.fi.fcc.formplugin.homepage;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.day;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.fi.fcc.formplugin.Fixtures;
import standin.FormView;
import standin.Host;
import standin.Store;

class HomePageFormPluginTest {

    /**
     * Indexes the card tests use: 0 to-do, 1 process, 2 pending, 3 org rate.
     */
    static final String[] CARDS = {"fcc_apphome_dotask_card", "fcc_apphome_process_card",
        "fcc_apphome_pending_card", "fcc_apphome_orgrate_card"};

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /**
     * A day of May 2024; may(31) is the last.
     */
    static Date may(int day) {
        return day(2024, 5, day);
    }

    /** A plan reaching the org view: month-end on a month, or day-end from a day to a day. */
    static DynamicObject plan(String status, Date month, Date... days) {
        // Store.newId keeps plan numbers unique within a test. With no days the plan is month-end
        // (method "1") on the month; with days it is day-end (method "2") from days[0] to days[1],
        // so a single day throws.
        return Fixtures.planOnOrgView("number", "P" + Store.newId(), "name", "Plan", "planstatus", status,
            "method", days.length == 0 ? "1" : "2", "month", month, "startdate", days.length == 0 ? null : days[0],
            "enddate", days.length == 0 ? null : days[1]);
    }

    /** Saves a confirmed flow of the plan for an org and day, with task rows of that org. */
    static DynamicObject flow(DynamicObject plan, long org, Date date, Object[]... rows) {
        DynamicObject flow = Fixtures.make("fcc_checkout_flow_detail", "plan", plan.getPkValue(), "org", org,
            "flowstatus", "2", "flowdate", date);
        for (Object[] row : rows) {
            // Sets the org after the row's own pairs, so every row belongs to the flow's org.
            Fixtures.row(flow, "taskentry", row).set("eorg", org);
        }
        return Fixtures.save(flow);
    }

    /** A task row: a new task of the name (type "1" is a task set), its executor, status and times. */
    static Object[] task(String name, Object executor, String status, Date start, Date end, Object... more) {
        // Only the name "set" makes a task set (type "1"); any other name makes type "3".
        Object task = Fixtures.save("fcc_checkout_task", "number", name, "name", name, "tasktype",
            "set".equals(name) ? "1" : "3").getPkValue();
        Object[] row = {"tasknumber", task, "executor", executor, "taskstatus", status, "starttime", start,
            "endtime", end};
        // Grows the ten base entries and appends the extra pairs; adding "trueendtime", may(4)
        // gives twelve.
        Object[] all = Arrays.copyOf(row, row.length + more.length);
        System.arraycopy(more, 0, all, row.length, more.length);
        return all;
    }

    /** The card the home page registered under its id. */
    static FormView card(FormView home, String cardId) {
        // The page cache maps each card id to the page id the view lookup needs.
        return (FormView) home.getView(home.getPageCache().get(cardId));
    }

    static String text(FormView view, String key) {
        return ((Label) view.getControl(key)).getText();
    }

    /**
     * Not started, doing, failed and delayed counts in that order; "0101" is one doing and one
     * delayed task.
     */
    static String counts(FormView home) {
        FormView todo = card(home, CARDS[0]);
        return text(todo, "label_notstart_data") + text(todo, "label_doing_data") + text(todo, "label_failed_data")
            + text(todo, "label_delay_data");
    }

    private static String state(FormView view, String key) {
        Control c = view.getControl(key);
        // Only an explicit FALSE visibility adds "hidden "; a null visibility reads as shown.
        return (Boolean.FALSE.equals(c.getVisible()) ? "hidden " : "") + c.describe();
    }

    @Test
    void opensOnTheLatestReleasedMonthWithPickersBoundedByThePlans() {
        // Released ("B") months April, May and 2099, an unreleased June and a May day-end plan.
        // The page must open on May, neither June nor 2099, while the month picker spans April to
        // 2099.
        plan("B", day(2024, 4, 1));
        plan("B", may(1));
        plan("A", day(2024, 6, 1));
        plan("B", day(2099, 1, 1));
        plan("B", null, may(10), may(20));
        FormView home = Host.openNew("fcc_apphome");
        assertEquals(may(1), home.getModel().getValue("month"));
        assertEquals("min=" + day(2024, 4, 1) + " max=" + day(2099, 1, 1), state(home, "month"));
        // The day picker is hidden under the month method and starts at the day plan's first day.
        assertTrue(state(home, "date").startsWith("hidden min=" + may(10) + " max="), "day picker up to now");
        // Each card is a child of the home view.
        for (String id : CARDS) {
            assertSame(home, card(home, id).getParentView());
        }
    }

    @Test
    void methodDateMonthAndRefreshRebindTheCards() {
        DynamicObject may = plan("B", may(1));
        plan("B", day(2024, 4, 1));
        // T1 is doing and ends in 2099, giving 0100. T2, on 15 May under the day plan, is not
        // started.
        flow(may, EAST_SALES, may(31), task("T1", ADMIN, "b", may(2), day(2099, 1, 1)));
        DynamicObject byDay = plan("B", null, may(10), may(20));
        flow(byDay, EAST_SALES, may(15), task("T2", ADMIN, "a", may(15), may(15)));
        FormView home = Host.openNew("fcc_apphome");
        assertEquals("0100", counts(home));
        Host.setValue(home, "checkmethod", "day_check");
        // Under the day method the month picker hides, and its max becomes May, the latest month
        // in this test.
        assertEquals("hidden min=" + day(2024, 4, 1) + " max=" + may(1), state(home, "month"));
        assertTrue(state(home, "date").startsWith("min=" + may(10)));
        // The initial date is not 15 May, so counts stay zero until that date is picked.
        assertEquals("0000", counts(home));
        Host.setValue(home, "date", may(15));
        assertEquals("1000", counts(home));
        // Clearing the date, or later the month, keeps the previous value instead of null.
        Host.setValue(home, "date", null);
        assertEquals(may(15), home.getModel().getValue("date"));
        assertEquals("1000", counts(home));
        Host.setValue(home, "checkmethod", "month_check");
        Host.setValue(home, "month", day(2024, 4, 1));
        // April's plan has no flows, so every count is zero.
        assertEquals("0000", counts(home));
        Host.setValue(home, "month", null);
        assertEquals(day(2024, 4, 1), home.getModel().getValue("month"));
        Host.setValue(home, "month", may(1));
        // A flow saved after binding is not counted until the refresh button; then its failed T3
        // gives 0110.
        flow(may, EAST_SALES, may(31), task("T3", ADMIN, "d", may(2), day(2099, 1, 1)));
        assertEquals("0100", counts(home));
        Host.clickItem(home, "toolbarap", "bar_refresh");
        assertEquals("0110", counts(home));
    }
}
