/*
 * Calls HomePageCardUtil directly, using the WorkBenchFormUtilsTest helpers for data. It checks
 * which check flows are picked for a plan, workbench method and user, and that refreshing the
 * pending card leaves no DataSet open. One test changes the current user in RequestContext, so
 * signOut puts ADMIN back after each test.
 */
package kd.fi.fcc.formplugin.util;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.WEST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.WEST_USER;
import static kd.fi.fcc.formplugin.util.WorkBenchFormUtilsTest.MAY;
import static kd.fi.fcc.formplugin.util.WorkBenchFormUtilsTest.day;
import static kd.fi.fcc.formplugin.util.WorkBenchFormUtilsTest.flow;
import static kd.fi.fcc.formplugin.util.WorkBenchFormUtilsTest.workbench;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fcc.formplugin.Fixtures;
import standin.FormView;
import standin.Host;
import standin.Store;

class HomePageCardUtilTest {

    @AfterEach
    void signOut() {
        RequestContext.get().setCurrUserId(ADMIN);
    }

    @Test
    void checkFlowsOfThePlanInPermittedOrgsAndTheDay() {
        Store.reset();
        DynamicObject plan = WorkBenchFormUtilsTest.plan();
        Object east = Fixtures.save(flow(plan, EAST_SALES, day(2))).getPkValue();
        Object west = Fixtures.save(flow(plan, WEST_SALES, day(3))).getPkValue();
        // The flow with status "1" is not taken, and the flow of plan P06 belongs to another plan;
        // neither may appear.
        Fixtures.save(flow(plan, WEST_FACTORY, day(2), "flowstatus", "1"));
        Fixtures.save(flow(Fixtures.save("fcc_checkout_plan", "number", "P06"), WEST_SALES, day(2)));
        // The result is keyed by flow id. The month method takes both the day 2 and day 3 flows,
        // while the day method takes only the East Sales flow of day 2.
        assertEquals(Set.of(east, west), HomePageCardUtil.getAllCheckFlows(plan, workbench("month_check", MAY)).keySet());
        assertEquals(Set.of(east), HomePageCardUtil.getAllCheckFlows(plan, workbench("day_check", day(2))).keySet());
        // As WEST_USER, only the West Sales flow lies in a permitted org.
        RequestContext.get().setCurrUserId(WEST_USER);
        assertEquals(Set.of(west), HomePageCardUtil.getAllCheckFlows(plan, workbench("month_check", MAY)).keySet());
    }

    @Test
    void refreshedPendingCardReadsTheStatusesAndClosesTheQuery() {
        Store.reset();
        DynamicObject flow = flow(WorkBenchFormUtilsTest.plan(), EAST_SALES, MAY);
        Fixtures.row(flow, "taskentry", "tasknumber", WorkBenchFormUtilsTest.task("3"), "taskstatus", "a",
            "executor", ADMIN, "starttime", day(2), "endtime", day(3));
        Fixtures.save(flow);
        // Counts open DataSets before the home page opens, so the count after the refresh must
        // match it.
        int open = DataSet.openCount();
        FormView home = Host.openNew("fcc_apphome");
        Host.clickItem(home, "toolbarap", "bar_refresh");
        assertEquals(open, DataSet.openCount());
    }
}
