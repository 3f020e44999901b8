/*
 * Checks the to-do card of the home page: its four counts of ADMIN's open tasks and what clicking
 * a count opens. Plans, flows and task rows come from the HomePageFormPluginTest helpers, and
 * Store is wiped before each test so counts see only that test's data.
 */
package kd.fi.fcc.formplugin.homepage;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.day;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.counts;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.flow;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.may;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.plan;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import standin.FormView;
import standin.Host;
import standin.Store;

class DoTaskCardFormPluginTest {

    /**
     * An end time far enough ahead that a task ending then is never late.
     */
    private static final Date LATER = day(2099, 1, 1);

    @BeforeEach
    void reset() {
        Store.reset();
    }

    @Test
    void countsMyOpenTasksAndOpensThePersonWorkbenchOnACount() {
        DynamicObject plan = plan("B", may(1));
        // Only ADMIN's non-set rows count. T1 is not started, T2 is doing and past its end, and T3
        // has failed. T4 is done, T5 belongs to another user and T6 has no executor, so the counts
        // read 1111.
        flow(plan, EAST_SALES, may(31), task("set", ADMIN, "b", may(2), may(3)),
            task("T1", ADMIN, "a", may(2), LATER), task("T2", ADMIN, "b", may(2), may(3)),
            task("T3", ADMIN, "d", may(2), LATER), task("T4", ADMIN, "c", may(2), may(3), "trueendtime", may(4)),
            task("T5", EAST_USER, "b", may(2), may(3)), task("T6", null, "a", may(2), may(3)));
        FormView home = Host.openNew("fcc_apphome");
        assertEquals("1111", counts(home));
        FormView todo = HomePageFormPluginTest.card(home, HomePageFormPluginTest.CARDS[0]);
        // The failed count opens the person workbench in a new main tab, passing the month method,
        // the month, no date, and the clicked label as the status filter.
        FormView bench = Host.click(todo, "label_failed_data");
        assertEquals("fcc_workbench_person", bench.getEntityId());
        assertSame(ShowType.MainNewTabPage, bench.getFormShowParameter().getOpenStyle().getShowType());
        Map<String, Object> params = new HashMap<>();
        params.put("checkmethod", "month_check");
        params.put("month", may(1));
        params.put("date", null);
        params.put("filterStatusKey", "label_failed_data");
        assertEquals(params, bench.getFormShowParameter().getCustomParams());
    }

    @Test
    void withNoPlanEveryCountIsZeroAndAClickOpensNothing() {
        // T1 is doing and past its end, so the month counts are 0101; under the day method no
        // day-end plan exists and all four are zero.
        flow(plan("B", may(1)), EAST_SALES, may(31), task("T1", ADMIN, "b", may(2), may(3)));
        FormView home = Host.openNew("fcc_apphome");
        assertEquals("0101", counts(home));
        Host.setValue(home, "checkmethod", "day_check");
        assertEquals("0000", counts(home));
        FormView todo = HomePageFormPluginTest.card(home, HomePageFormPluginTest.CARDS[0]);
        // With no plan the click returns the card itself and opens no child form.
        assertSame(todo, Host.click(todo, "label_doing_data"));
        assertTrue(todo.children().isEmpty());
    }
}
