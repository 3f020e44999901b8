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
        Host.clickItem(list, "toolbarap", "tblcopy");
        FormView copy = Host.answer(list, MessageBoxResult.No);
        assertFalse(copy.control("method").getEnabled());

        Host.setValue(copy, "number", "P2");
        // The save's server side is not in the project: the option stands in for what it returns.
        OperateOption option = OperateOption.create();
        option.setVariableValue("deleteTaskMessage", "Task A dropped. ");
        option.setVariableValue("changeViewMessage", "View changed.");
        copy.operate("save", option);
        assertEquals(String.valueOf(MessageBoxResult.No.getValue()), option.getVariableValue("afterCopyConfirm"));
        assertEquals(source.getPkValue().toString(), option.getVariableValue("sourcePk"));
        assertFalse(option.containsVariable("OperationStatus"));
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
        Host.setValue(form, "method", "2");
        assertNull(form.getModel().getValue("month"));
        assertNull(form.getModel().getValue("startdate"));
        assertNull(form.getModel().getValue("enddate"));

        OperateOption option = OperateOption.create();
        form.operate("save", option);
        assertEquals("ADDNEW", option.getVariableValue("OperationStatus"));
        assertFalse(option.containsVariable("afterCopyConfirm"));
    }
}
