/*
 * Checks the org rate card on the home page: up to ten panels, each an org with its completion
 * rate, a done/all tip and a progress bar, first over all tasks and then, on the person tab, over
 * ADMIN's. panels() reads back the panels that are not hidden, in slot order, as one string.
 */
package kd.fi.fcc.formplugin.homepage;

import static kd.fi.fcc.formplugin.Fixtures.ADMIN;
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
import kd.bos.form.control.Label;
import standin.FormView;
import standin.Host;
import standin.Store;

class OrgRateCardFormPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** The shown panels as "org rate% (tip) bar". */
    private static String panels(FormView card) {
        StringBuilder sb = new StringBuilder();
        // Slots 1 to 10 are fixed controls; a panel counts as shown unless its visibility is
        // explicitly FALSE.
        for (int i = 1; i <= 10; i++) {
            if (!Boolean.FALSE.equals(((Control) card.getControl("flexpanelap" + i)).getVisible())) {
                sb.append(sb.length() > 0 ? ", " : "").append(text(card, "lab_org" + i)).append(' ')
                    .append(text(card, "lab_rate" + i)).append(" (")
                    .append(((Label) card.getControl("lab_rate" + i)).getTips().get(0)).append(") ")
                    .append(((Control) card.getControl("progress" + i)).describe());
            }
        }
        return sb.toString();
    }

    @Test
    void showsTheOrgsWithTheLowestCompletionForAllTasksAndForMine() {
        DynamicObject plan = plan("B", may(1));
        // Over non-set tasks, East Sales has T1 and T3 done of three, 2/3 shown as 67%; West Sales
        // has T4 done of three, 33%; West Factory none of one, 0%. Panels run from lowest to
        // highest rate.
        flow(plan, EAST_SALES, may(31), task("set", ADMIN, "a", may(1), may(2)), task("T1", ADMIN, "c", may(1), may(2)),
            task("T2", ADMIN, "a", may(1), may(2)), task("T3", EAST_USER, "c", may(1), may(2)));
        flow(plan, WEST_SALES, may(31), task("T4", ADMIN, "c", may(1), may(2)), task("T5", EAST_USER, "a", may(1), may(2)),
            task("T6", EAST_USER, "b", may(1), may(2)));
        flow(plan, WEST_FACTORY, may(31), task("T7", EAST_USER, "a", may(1), may(2)));
        FormView home = Host.openNew("fcc_apphome");
        FormView card = HomePageFormPluginTest.card(home, HomePageFormPluginTest.CARDS[3]);
        assertEquals("West Factory 0% (0/1) percent=0, West Sales 33% (1/3) percent=33, "
            + "East Sales 67% (2/3) percent=67", panels(card));
        // The person tab counts ADMIN's rows only: East Sales is T1 done of T1 and T2, 50%; West
        // Sales is T4, 100%; West Factory has none of ADMIN's tasks and drops out.
        Host.selectTab(card, "tabap", "person");
        assertEquals("East Sales 50% (1/2) percent=50, West Sales 100% (1/1) percent=100", panels(card));
        // No day-end plan exists, so every panel hides.
        Host.setValue(home, "checkmethod", "day_check");
        assertEquals("", panels(card));
    }
}
