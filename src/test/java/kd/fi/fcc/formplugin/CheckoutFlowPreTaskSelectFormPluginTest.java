/*
 * Opens the pretask selection dialog directly with hand-built candidate rows and checks what it
 * shows and returns. open saves one task and passes one row per given othertaskid, each with that
 * task and a startdaytime of 3600, together with the plan method, as custom parameters; visible
 * reads a control's visibility. OK returns the othertaskids of the selected rows and closes, and
 * the method decides which time columns show.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.Store;

class CheckoutFlowPreTaskSelectFormPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** Opens the dialog on candidate rows with the given othertaskids, for a plan method. */
    private static FormView open(String method, long... otherTaskIds) {
        long task = Fixtures.save("fcc_checkout_task", "number", "T1", "name", "Task 1").getLong("id");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long other : otherTaskIds) {
            Map<String, Object> row = new HashMap<>();
            row.put("tasknumber", task);
            row.put("startdaytime", 3600);
            row.put("othertaskid", other);
            rows.add(row);
        }
        Map<String, Object> params = new HashMap<>();
        params.put("taskentry", rows);
        params.put("method", method);
        return Host.openNew("fcc_checkout_selecttasks", params);
    }

    private static boolean visible(FormView view, String key) {
        // Only an explicit false counts as hidden; a null visibility counts as shown.
        return !Boolean.FALSE.equals(view.<Control>getControl(key).getVisible());
    }

    @Test
    void okReturnsTheSelectedTaskIds() {
        // Three ids give three grid rows, and method "2" shows the day-offset column startdaytime
        // instead of the date column starttime.
        FormView select = open("2", 11L, 12L, 13L);
        assertEquals(3, select.getModel().getEntryRowCount("entryentity"));
        assertEquals(3600, select.getModel().getValue("startdaytime", 0));
        assertFalse(visible(select, "starttime"));
        assertTrue(visible(select, "startdaytime"));

        // OK with no selected row only adds the tip: the dialog stays open and returns nothing.
        Host.click(select, "btnok");
        assertEquals(List.of("tip: 请选择一行数据。"), select.notes());
        assertFalse(select.isClosed());
        assertNull(select.returnData());

        // Rows 0 and 2 return their othertaskids, 11 and 13, in row order.
        Host.selectRows(select, "entryentity", 0, 2);
        Host.click(select, "btnok");
        assertTrue(select.isClosed());
        assertEquals(List.of(11L, 13L), select.returnData());
    }

    @Test
    void monthEndShowsDatesAndNoCandidatesLeaveTheGridEmpty() {
        // Method "1" shows the date columns and hides the day-offset ones; with no ids the grid
        // stays empty.
        FormView select = open("1");
        assertEquals(0, select.getModel().getEntryRowCount("entryentity"));
        assertTrue(visible(select, "starttime"));
        assertFalse(visible(select, "enddaytime"));
    }
}
