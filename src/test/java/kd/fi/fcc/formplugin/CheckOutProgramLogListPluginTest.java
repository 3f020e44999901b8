/*
 * Checks the execute-task-log list's filter pickers. The org filter starts with no value and
 * offers leaf orgs of the enabled org view, and the plan picker leaves out plans in status A.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutProgramLogListPluginTest {

    @Test
    void filterPickersAreNarrowedAndOrgStartsBlank() {
        Store.reset();
        Fixtures.save("fcc_checkout_view", "number", "OFF", "enable", false);
        Fixtures.save("fcc_checkout_view", "number", Fixtures.ORG_VIEW, "enable", true);
        for (String status : new String[] {"A", "B", "D"}) {
            Fixtures.save("fcc_checkout_plan", "number", "P" + status, "planstatus", status);
        }
        ListView list = Host.openList("fcc_execute_task_log");
        assertFalse(list.controlFilters().getFilters().containsKey("eorg.id"));

        ListView orgs = (ListView) Host.openF7(list, "eorg.id");
        // The org picker is told to show only leaves of the view numbered ORG_VIEW rather than
        // OFF, which is disabled.
        assertEquals(Map.of("isOnlyDisplayOrgLeaves", true, "orgViewSchemeNumber", Fixtures.ORG_VIEW),
            orgs.getFormShowParameter().getCustomParams());
        assertEquals(List.of("G0101", "G0102", "G0201", "G0202"), Fixtures.numbers(orgs));

        ListView plans = (ListView) Host.openF7(list, "checkoutplan.id");
        // PA has status A and is left out.
        assertEquals(List.of("PB", "PD"), Fixtures.numbers(plans));
    }
}
