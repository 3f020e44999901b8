/*
 * Checks the plan form's save options and the flows a copied plan produces. A copy starts from a
 * confirm on the list; the answer and the source pk travel with the copy's first save as
 * OperateOption variables, and later saves and new plans pass OperationStatus instead.
 * copyAndOpenFlow copies and saves a plan, then opens the flow form on East Sales, where the
 * copy's detail shows the status, times and executors the copy produced.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckoutPlanFormPluginTest {

    private static final String PLAN = "fcc_checkout_plan";

    @Test
    void copySavesWithTheAnswerAndSourceAndShowsTheSaveMessagesOnTheList() {
        Store.reset();
        DynamicObject source = Fixtures.save(PLAN, "number", "P1", "method", "1", "month", Date.valueOf("2024-01-31"));
        ListView list = Host.openList(PLAN);
        Host.selectRows(list, 0);
        // Copying asks a confirm on the list, and answering it opens the copy form.
        Host.clickItem(list, "toolbarap", "tblcopy");
        FormView copy = Host.answer(list, MessageBoxResult.No);
        // The method cannot be changed on a copy, while a new plan leaves it editable.
        assertFalse(copy.control("method").getEnabled());

        Host.setValue(copy, "number", "P2");
        // The save's server side is not in the project: the option stands in for what it returns.
        OperateOption option = OperateOption.create();
        option.setVariableValue("deleteTaskMessage", "Task A dropped. ");
        option.setVariableValue("changeViewMessage", "View changed.");
        copy.operate("save", option);
        // afterCopyConfirm holds the answer's numeric value as a string, and sourcePk the copied
        // plan's primary key.
        assertEquals(String.valueOf(MessageBoxResult.No.getValue()), option.getVariableValue("afterCopyConfirm"));
        assertEquals(source.getPkValue().toString(), option.getVariableValue("sourcePk"));
        assertFalse(option.containsVariable("OperationStatus"));
        // The list receives one confirm joining the save success with the two messages read from
        // the option.
        assertEquals("confirm: “P2”保存成功。 / Task A dropped. View changed.", Fixtures.lastNote(list));

        // The copy answer goes with the first save only; later saves pass the form status.
        OperateOption again = OperateOption.create();
        copy.operate("save", again);
        assertEquals("EDIT", again.getVariableValue("OperationStatus"));
        assertFalse(again.containsVariable("afterCopyConfirm"));
    }

    @Test
    void newPlanSavesItsStatusAndMethodChangeClearsTheDates() {
        Store.reset();
        FormView form = Host.openNew(PLAN);
        assertTrue(form.control("method").getEnabled());
        Host.setValue(form, "month", Date.valueOf("2024-01-31"));
        Host.setValue(form, "startdate", Date.valueOf("2024-01-01"));
        Host.setValue(form, "enddate", Date.valueOf("2024-01-31"));
        // Changing the method clears the month and both dates, so values chosen for one method do
        // not carry over.
        Host.setValue(form, "method", "2");
        assertNull(form.getModel().getValue("month"));
        assertNull(form.getModel().getValue("startdate"));
        assertNull(form.getModel().getValue("enddate"));

        OperateOption option = OperateOption.create();
        form.operate("save", option);
        assertEquals("ADDNEW", option.getVariableValue("OperationStatus"));
        assertFalse(option.containsVariable("afterCopyConfirm"));
    }

    /** Copies the list's first plan with an answer, saves the copy on a month, opens the flow form's detail of East Sales. */
    private static FormView copyAndOpenFlow(MessageBoxResult answer, java.util.Date month) {
        ListView list = Host.openList(PLAN);
        Host.selectRows(list, 0);
        Host.clickItem(list, "toolbarap", "tblcopy");
        FormView copy = Host.answer(list, answer);
        // Naming the copy after the answer keeps the Yes and No copies' numbers distinct.
        Host.setValue(copy, "number", answer.name());
        Host.setValue(copy, "month", month);
        Host.operate(copy, "save");
        // openNew returns the embedded detail, so its parent is the flow form, which opens on its
        // latest plan: the No copy is a month after the Yes copy and is the one shown by the
        // second call.
        FormView flow = Host.openNew("fcc_checkout_flow").getParentView();
        return Host.clickNode(flow, "treeviewap", String.valueOf(Fixtures.EAST_SALES));
    }

    private static long executor(FormView detail) {
        // Row 1 is the subtask row, whose executor differs between the two answers.
        return ((DynamicObject) detail.getModel().getValue("executor", 1)).getLong("id");
    }

    @Test
    void copyTakesTheSourceFlowsUnconfirmedWithNewTimesAndWithYesTheMembersExecutors() {
        Store.reset();
        CheckoutFlowDetailFormPluginTest.data(1);
        DynamicObject flow = Fixtures.make("fcc_checkout_flow_detail", "plan", CheckoutFlowDetailFormPluginTest.plan,
            "org", Fixtures.EAST_SALES, "flowdate", CheckoutFlowDetailFormPluginTest.MONTH, "flowstatus", "2");
        // Row 1 is the task set and row 2 its subtask, linked through pid 1; the subtask's
        // executor is WEST_USER.
        Fixtures.row(flow, "taskentry", "id", 1L, "tasknumber", CheckoutFlowDetailFormPluginTest.set);
        Fixtures.row(flow, "taskentry", "pid", 1L, "tasknumber", CheckoutFlowDetailFormPluginTest.subtasks.get(0),
            "executor", Fixtures.WEST_USER);
        Fixtures.save(flow);

        FormView yes = copyAndOpenFlow(MessageBoxResult.Yes, Fixtures.day(2024, 2, 1));
        // The source flow was confirmed with status "2", but the copy starts unconfirmed with
        // status "1".
        assertEquals("1", yes.getModel().getValue("flowstatus"));
        assertEquals(Fixtures.day(2024, 3, 1, 1), yes.getModel().getValue("starttime", 1));
        // With Yes the subtask takes EAST_USER as executor, while with No it keeps the source's
        // WEST_USER.
        assertEquals(Fixtures.EAST_USER, executor(yes));
        FormView no = copyAndOpenFlow(MessageBoxResult.No, Fixtures.day(2024, 3, 1));
        // For the copy on 2024-03-01 the subtask's end time is expected at day(2024, 4, 2, 2).
        assertEquals(Fixtures.day(2024, 4, 2, 2), no.getModel().getValue("endtime", 1));
        assertEquals(Fixtures.WEST_USER, executor(no));
    }
}
