/*
 * Checks the process card on the home page: ADMIN's done and all task counts, the done and all org
 * counts, and the four bars beside them. shown() joins the two label pairs and each bar's
 * description into one string.
 */
package kd.fi.fcc.formplugin.homepage;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
import static kd.fi.fcc.formplugin.Fixtures.EAST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.EAST_SALES;
import static kd.fi.fcc.formplugin.Fixtures.EAST_USER;
import static kd.fi.fcc.formplugin.Fixtures.WEST_FACTORY;
import static kd.fi.fcc.formplugin.Fixtures.WEST_SALES;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.flow;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.may;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.plan;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.task;
import static kd.fi.fcc.formplugin.homepage.HomePageFormPluginTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.Store;

class ProcessCardFormPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** Done/all tasks and done/all orgs, then the four bars. */
    private static String shown(FormView home) {
        FormView card = HomePageFormPluginTest.card(home, HomePageFormPluginTest.CARDS[1]);
        StringBuilder sb = new StringBuilder(text(card, "label_done_task") + "/" + text(card, "label_all_task") + " "
            + text(card, "label_done_org") + "/" + text(card, "label_all_org"));
        for (String bar : new String[] {"done_task_process", "done_task_process_percent", "done_org_process",
            "done_org_process_percent"}) {
            sb.append(" | ").append(((Control) card.getControl(bar)).describe());
        }
        return sb.toString();
    }

    @Test
    void showsMyDoneAndAllTasksAndTheDoneAndAllLeafOrgs() {
        DynamicObject plan = plan("B", may(1));
        // ADMIN's non-set tasks are T1, T2, T4 and T5. T1, T4 and T5 are done ("c"), giving 3/4
        // and 75%.
        flow(plan, EAST_SALES, may(31), task("set", ADMIN, "b", may(2), may(3)), task("T1", ADMIN, "c", may(2), may(3)),
            task("T2", ADMIN, "b", may(2), may(3)), task("T3", EAST_USER, "c", may(2), may(3)));
        flow(plan, WEST_SALES, may(31), task("T4", ADMIN, "c", may(2), may(3), "trueendtime", may(2)));
        // finished late: still a done org
        flow(plan, WEST_FACTORY, may(31), task("T5", ADMIN, "c", may(2), may(3), "trueendtime", may(4)),
            task("T6", EAST_USER, "a", may(2), may(3)));
        flow(plan, EAST_FACTORY, may(31), task("T7", EAST_USER, "c", may(2), may(3)));
        // The org pair is 2 of 3, and 66.7% shows as 67 on both org bars.
        assertEquals("3/4 2/3 | percent=75 | percent=75 75% | percent=67 | percent=67 67%",
            shown(Host.openNew("fcc_apphome")));
    }

    @Test
    void withoutPlanFlowsOrTasksOfMineItShowsZero() {
        // The only task belongs to EAST_USER, so nothing is ADMIN's and every count and percent is
        // zero.
        flow(plan("B", may(1)), EAST_SALES, may(31), task("T1", EAST_USER, "c", may(2), may(3)));
        FormView home = Host.openNew("fcc_apphome");
        assertEquals("0/0 0/0 | percent=0 | percent=0 0% | percent=0 | percent=0 0%", shown(home));
        // Under the day method there is no plan at all, and the same zeros show.
        Host.setValue(home, "checkmethod", "day_check");
        assertEquals("0/0 0/0 | percent=0 | percent=0 0% | percent=0 | percent=0 0%", shown(home));
    }
}
