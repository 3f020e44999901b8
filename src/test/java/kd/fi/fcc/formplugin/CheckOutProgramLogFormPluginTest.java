/*
 * Checks that the task-status link of a program task on the personal workbench opens, in view
 * mode, the newest execution log for that flow-detail row, with service statuses shown by their
 * labels. The link opens nothing on another row or on a row whose status is b.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;

/** The execution log a program task's status link opens. */
class CheckOutProgramLogFormPluginTest {

    @Test
    void statusLinkOfAProgramTaskOpensItsNewestLog() {
        DynamicObject flow = WorkbenchTplFormPluginTest.flow();
        DynamicObject program = flow.getDynamicObjectCollection("taskentry").get(3);
        Object service = Fixtures.save("fcc_checkout_integration", "number", "S1", "name", "Close ledger").getPkValue();
        for (String run : new String[] {"first", "second"}) {
            // The two logs for the same flow-detail row differ only in taskmessage, so the message
            // shows which one opened.
            DynamicObject log = Fixtures.make("fcc_execute_task_log", "checkoutplan", flow.get("plan_id"),
                "eorg", Fixtures.EAST_SALES, "ebizorg", Fixtures.EAST_SALES, "checkflowdetail", program.getLong("id"),
                "checkouttask", program.get("tasknumber_id"), "taskstatus", "c", "taskmessage", run);
            Fixtures.row(log, "entryentity", "servicestatus", "c", "servicemessage", run + " ok", "service", service);
            // A service row with the unlisted status zz checks how a value outside the combo's
            // items is shown.
            Fixtures.row(log, "entryentity", "servicestatus", "zz", "servicemessage", "odd", "service", service);
            Fixtures.save(log);
        }
        FormView wb = Host.openNew("fcc_workbench_person");
        FormView log = Host.clickLink(wb, "taskstatus", 2);
        assertEquals("fcc_execute_task_log", log.getEntityId());
        assertEquals(OperationStatus.VIEW, log.getFormShowParameter().getStatus());
        assertEquals("second", log.getModel().getValue("taskmessage"));
        assertEquals(program.getLong("id"), log.getModel().getValue("checkflowdetail"));
        List<String> rows = log.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("servicestatus") + "/" + r.getString("servicemessage") + "/" + r.getString("service.name"))
            .collect(Collectors.toList());
        // Status c is shown as its label, meaning completed, while zz shows as blank.
        assertEquals(List.of("已完成/second ok/Close ledger", "/odd/Close ledger"), rows);

        assertEquals(wb, Host.clickLink(wb, "taskstatus", 1));
        wb.getModel().setValue("taskstatus", "b", 2);
        // Setting the program row to status b stops the link, and the only child form is the log
        // opened earlier.
        assertEquals(wb, Host.clickLink(wb, "taskstatus", 2));
        assertEquals(1, wb.children().size());
    }
}
