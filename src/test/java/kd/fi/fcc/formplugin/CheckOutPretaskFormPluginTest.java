/*
 * Checks the pretask dialog opened from a workbench row's pretask-status link, which lists the
 * row's pretasks. Refresh resets the selected finished ones to status a and clears their end time
 * in both the Store and the workbench, and press sends reminders; each action leaves a message for
 * the executor. On the org workbench the buttons are hidden.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The pretask dialog of a workbench row: reset finished pretasks and remind their executors. */
class CheckOutPretaskFormPluginTest {

    private static List<String> messages() {
        // Renders each stored message as title->receiver number so a test can compare the whole
        // message log at once.
        return Store.all("msg_message").stream()
            .map(m -> m.getString("title") + "->" + m.getString("receiver.number")).collect(Collectors.toList());
    }

    @Test
    void refreshResetsFinishedPretasksAndPressRemindsTheirExecutors() {
        DynamicObject flow = WorkbenchTplFormPluginTest.flow();
        FormView wb = Host.openNew("fcc_workbench_person");
        Host.selectRows(wb, "treeentryentity", 1);
        // Marking row 1 done gives row 3 a finished pretask, M1 with status c, to reset.
        Host.clickItem(wb, "toolbarap", "done");
        FormView dialog = Host.clickLink(wb, "pretaskstatus", 3);
        assertEquals("fcc_pretasks", dialog.getEntityId());
        assertEquals(List.of("M1/c"), dialog.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("tasknumber.number") + "/" + r.getString("taskstatus")).collect(Collectors.toList()));

        Host.selectRows(dialog, "entryentity", 0);
        Host.click(dialog, "refresh");
        // The note says only finished or failed tasks can be reset and that one task was reset.
        assertEquals("success: 已完成或失败的结账任务才能重置状态，已成功重置1个任务状态。", dialog.notes().get(0));
        DynamicObject stored = Store.get("fcc_checkout_flow_detail", flow.getPkValue()).getDynamicObjectCollection("taskentry").get(1);
        assertEquals("a", stored.getString("taskstatus"));
        assertNull(stored.getDate("trueendtime"));
        assertEquals("a", wb.getModel().getValue("taskstatus", 1));
        // The workbench refreshes too: row 1's status and row 3's pretask status both return to a.
        assertEquals("a", wb.getModel().getValue("pretaskstatus", 3));
        assertEquals(List.of("结账任务状态重置->admin"), messages());

        // M1 is no longer finished, so a second refresh resets zero tasks.
        Host.click(dialog, "refresh");
        assertEquals("success: 已完成或失败的结账任务才能重置状态，已成功重置0个任务状态。", dialog.notes().get(1));
        Host.click(dialog, "press");
        assertEquals("success: 催办消息发送成功。", dialog.notes().get(2));
        assertEquals(List.of("结账任务状态重置->admin", "结账任务催办->admin"), messages());
        // With no rows selected, refresh stops with a tip asking for a task to be chosen.
        Host.selectRows(dialog, "entryentity");
        Host.click(dialog, "refresh");
        assertEquals("tip: 请选择要执行的任务。", dialog.notes().get(3));
    }

    @Test
    void resetFinishesWhenThePretaskAlsoPrecedesAnotherExecutorsTask() {
        DynamicObject flow = WorkbenchTplFormPluginTest.flow();
        // An extra pretask record also lists row 1 as a pretask of row 2; the reset must still
        // complete and send a single message.
        DynamicObject pre = Fixtures.make("fcc_checkout_pretasks", "flowid", flow.getPkValue(), "taskrowid",
            WorkbenchTplFormPluginTest.rowId(flow, 2));
        Fixtures.row(pre, "entryentity", "othertaskid", WorkbenchTplFormPluginTest.rowId(flow, 1));
        Fixtures.save(pre);
        FormView wb = Host.openNew("fcc_workbench_person");
        Host.selectRows(wb, "treeentryentity", 1);
        Host.clickItem(wb, "toolbarap", "done");
        FormView dialog = Host.clickLink(wb, "pretaskstatus", 3);
        Host.selectRows(dialog, "entryentity", 0);
        Host.click(dialog, "refresh");
        assertEquals("a", wb.getModel().getValue("pretaskstatus", 3));
        assertEquals(List.of("结账任务状态重置->admin"), messages());
    }

    @Test
    void orgWorkbenchAndDoneTasksGetNoButtons() {
        WorkbenchTplFormPluginTest.flow();
        FormView org = Host.openNew("fcc_workbench_org");
        FormView dialog = Host.clickLink(org, "pretaskstatus", 4);
        // The org workbench dialog still lists the one pretask but hides both buttons.
        assertEquals(1, dialog.getModel().getEntryRowCount("entryentity"));
        assertFalse(dialog.control("refresh").getVisible());
        assertFalse(dialog.control("press").getVisible());

        // Once row 4 has status c, refresh is disabled on the dialog it opens.
        org.getModel().setValue("taskstatus", "c", 4);
        assertFalse(Host.clickLink(org, "pretaskstatus", 4).control("refresh").getEnabled());
    }
}
