/*
 * Checks the pending card on the home page, which lists ADMIN's unfinished tasks with a delay
 * flag. rows() flattens the card's rows into one string of org initial, task number, status and
 * delay flag, optionally with start and end times, so order and content are compared in one
 * assertion.
 */
package kd.fi.fcc.formplugin.homepage;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.day;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.flow;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.may;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.plan;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fcc.formplugin.Fixtures;
import standin.FormView;
import standin.Host;
import standin.Store;

class PendingCardFormPluginTest {

    /**
     * A date far enough ahead that an end then is never late and a start then lies after today.
     */
    private static final Date LATER = day(2099, 1, 1);

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** The card's rows as "org task status delay", and with times when asked. */
    private static String rows(FormView home, boolean times) {
        FormView card = HomePageFormPluginTest.card(home, HomePageFormPluginTest.CARDS[2]);
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : card.getModel().getEntryEntity("entryentity")) {
            // Keeps only the first letter of the org name, E or W.
            sb.append(sb.length() > 0 ? ", " : "").append(row.getDynamicObject("org").getString("name").charAt(0))
                .append(row.getDynamicObject("tasknumber").getString("number")).append(row.getString("taskstatus"))
                .append(row.getString("isdelay"));
            if (times) {
                sb.append(' ').append(row.getDate("starttime")).append(" - ").append(row.getDate("endtime"));
            }
        }
        return sb.toString();
    }

    @Test
    void listsMyUnfinishedTasksDelayedFirstEachByStartNoneStartingAfterToday() {
        DynamicObject plan = plan("B", may(1));
        // T1 (doing) and T3 (failed) are past their ends and flagged "b"; T2 and West's T6 end in
        // 2099. T4 is done, T5 belongs to another user, T7 starts after today, and the set row is
        // left out.
        flow(plan, EAST_SALES, may(31), task("set", ADMIN, "a", may(1), may(2)), task("T1", ADMIN, "b", may(4), may(5)),
            task("T2", ADMIN, "a", may(2), LATER), task("T3", ADMIN, "d", may(3), may(4)),
            task("T4", ADMIN, "c", may(1), may(2)), task("T5", EAST_USER, "a", may(1), may(2)));
        flow(plan, WEST_SALES, may(31), task("T6", ADMIN, "a", may(1), LATER), task("T7", ADMIN, "a", LATER, LATER));
        // Delayed rows come first, each group ordered by start: T3 (3 May) before T1 (4 May), then
        // T6 (1 May) before T2 (2 May).
        assertEquals("ET3db, ET1bb, WT6aa, ET2aa", rows(Host.openNew("fcc_apphome"), false));
    }

    @Test
    void sameOpenTasksRefreshOnlyTheirStatusesAndAPlanWithoutFlowsEmptiesTheList() {
        DynamicObject plan = plan("B", may(1));
        // An April plan with no flows, used below to switch months.
        plan("B", day(2024, 4, 1));
        DynamicObject flow = flow(plan, EAST_SALES, may(31), task("T1", ADMIN, "a", may(2), LATER));
        FormView home = Host.openNew("fcc_apphome");
        DynamicObject row = flow.getDynamicObjectCollection("taskentry").get(0);
        row.set("taskstatus", "b");
        row.set("starttime", may(9));
        // The stored row now reads doing with a 9 May start.
        Fixtures.save(flow);
        Host.clickItem(home, "toolbarap", "bar_refresh");
        // The refresh takes the new status "b" but keeps the 2 May start, since the same open task
        // stays in the list.
        assertEquals("ET1ba " + may(2) + " - " + LATER, rows(home, true));
        // April has no flows, so the list empties; returning to May rebuilds the rows and picks up
        // the 9 May start.
        Host.setValue(home, "month", day(2024, 4, 1));
        assertEquals("", rows(home, false));
        Host.setValue(home, "month", may(1));
        assertEquals("ET1ba " + may(9) + " - " + LATER, rows(home, true));
    }

    @Test
    void byDayTheTimesOfDayArePlacedOnTheChosenDay() {
        DynamicObject plan = plan("B", null, may(10), may(20));
        // Times of day are seconds from midnight: 30600 is 8.5 hours, 61200 is 17 hours and 32400
        // is 9 hours.
        flow(plan, EAST_SALES, may(15), task("T1", ADMIN, "a", null, null, "startdaytime", 30600, "enddaytime", 61200),
            task("T2", ADMIN, "a", null, null, "startdaytime", 32400, "enddaytime", 86400));
        FormView home = Host.openNew("fcc_apphome");
        Host.setValue(home, "checkmethod", "day_check");
        // Picking 15 May places each row's times on that day; both rows end before today, so both
        // are flagged "b".
        Host.setValue(home, "date", may(15));
        // 86400 seconds, the end of the day, is midnight at the start of the next day
        assertEquals("ET1ab " + day(2024, 5, 15, 8.5) + " - " + day(2024, 5, 15, 17) + ", ET2ab " + day(2024, 5, 15, 9)
            + " - " + day(2024, 5, 16), rows(home, true));
    }
}
