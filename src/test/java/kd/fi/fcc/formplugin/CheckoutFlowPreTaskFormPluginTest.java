/*
 * Covers the pretask dialog of a checkout flow detail, which records which other tasks of the same
 * detail must run first. reset saves a detail holding a task set and two subtasks; preTasks
 * selects a row and clicks its pretask text, and the dialog's tb_new opens a selection form whose
 * candidate rows arrive in the taskentry custom parameter that candidates reads back. A saved
 * pretask choice both writes the chosen names into the detail row and narrows the candidates
 * offered later.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.Store;

class CheckoutFlowPreTaskFormPluginTest {

    private FormView detail;

    /** A saved detail: task set on row 0, its subtasks "Task 1" and "Task 2" on rows 1 and 2. */
    @BeforeEach
    void reset() {
        Store.reset();
        CheckoutFlowDetailFormPluginTest.data(2);
        detail = CheckoutFlowDetailFormPluginTest.detailWithSet();
        // Saving first gives the detail an id, which the pretask dialog takes as its flowid.
        Host.clickItem(detail, "tbmain", "bar_save");
    }

    /** Clicks the pretask text of a row of the detail. */
    private FormView preTasks(int row) {
        Host.selectRows(detail, "taskentry", row);
        return Host.click(detail, "pretaskstext");
    }

    private static List<?> candidates(FormView select) {
        return (List<?>) select.getFormShowParameter().getCustomParam("taskentry");
    }

    @Test
    void pickedPretaskNamesGoBackToTheDetailRow() {
        FormView pre = preTasks(2);
        assertEquals(detail.getModel().getValue("id"), pre.getModel().getValue("flowid"));
        FormView select = Host.clickItem(pre, "advcontoolbarap", "tb_new");
        assertEquals(1, select.getModel().getEntryRowCount("entryentity"));
        Host.selectRows(select, "entryentity", 0);
        Host.click(select, "btnok");
        // The picked candidate is Task 1, so its detail row id, row 1, becomes the othertaskid of
        // the pretask row.
        assertEquals(detail.getModel().getValue("id", 1), pre.getModel().getValue("othertaskid", 0));

        Host.operate(pre, "save");
        assertTrue(pre.isClosed());
        // Saving closes the dialog and writes the chosen task names back into pretaskstext of row
        // 2.
        assertEquals("Task 1", detail.getModel().getValue("pretaskstext", 2));
    }

    @Test
    void candidatesLeaveOutChosenTasksAndCycles() {
        // Row 0 is the task set, so clicking its pretask text opens no dialog and Host returns the
        // detail itself.
        assertSame(detail, preTasks(0));

        FormView pre = preTasks(2);
        Host.selectRows(Host.clickItem(pre, "advcontoolbarap", "tb_new"), "entryentity", 0);
        Host.click(pre.children().get(0), "btnok");
        Host.operate(pre, "save");

        FormView again = preTasks(2);
        // Reopening row 2 loads the stored pretask record instead of a new one.
        assertEquals(Store.all("fcc_checkout_pretasks").get(0).getPkValue(), again.getModel().getValue("id"));
        // Task 1 is already chosen and row 0 is the set, so row 2 has nothing left and the
        // parameter is null.
        assertNull(candidates(Host.clickItem(again, "advcontoolbarap", "tb_new")));
        Host.close(again);

        FormView other = preTasks(1);
        // Task 1 may not take Task 2, which already depends on it, so the list is empty rather
        // than null.
        assertTrue(candidates(Host.clickItem(other, "advcontoolbarap", "tb_new")).isEmpty());
    }
}
