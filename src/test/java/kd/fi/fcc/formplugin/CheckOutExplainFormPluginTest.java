/*
 * Checks the explanation dialog opened from a selected row of the personal workbench. OK hands the
 * text and uploaded attachments back to the workbench row, which also writes them to the matching
 * task row of the stored flow detail, and reopening the dialog shows them again. Closing without
 * OK changes nothing, and the org workbench opens no dialog at all.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The explanation dialog of a personal workbench row. */
class CheckOutExplainFormPluginTest {

    private static List<Object> ids(DynamicObjectCollection attachments) {
        // Each attachment row refers to its file through fbasedataid_id, so comparing these lists
        // compares the files attached.
        return attachments.stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList());
    }

    private static FormView explain(FormView wb, int row) {
        // The button acts on the selected tree row, so the row is selected before the click.
        Host.selectRows(wb, "treeentryentity", row);
        return Host.click(wb, "checkoutexplain");
    }

    @Test
    void okReturnsTextAndAttachmentsAndTheWorkbenchSavesThemOnTheTask() {
        DynamicObject flow = WorkbenchTplFormPluginTest.flow();
        FormView wb = Host.openNew("fcc_workbench_person");
        FormView dialog = explain(wb, 1);
        assertEquals("fcc_checkout_explain", dialog.getEntityId());
        Host.setValue(dialog, "checkout_explain", "Ledger checked");
        Host.upload(dialog, "attachmentfield", "ledger.pdf");
        Host.click(dialog, "btnok");

        // The attachment records in the Store are the files expected on both the workbench row and
        // the stored task.
        List<Object> files = Store.all("bd_attachment").stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals("Ledger checked", wb.getModel().getValue("checkoutexplain", 1));
        assertEquals(files, ids((DynamicObjectCollection) wb.getModel().getValue("attachment", 1)));
        DynamicObject task = Store.get("fcc_checkout_flow_detail", flow.getPkValue()).getDynamicObjectCollection("taskentry").get(1);
        assertEquals("Ledger checked", task.getString("checkoutexplain"));
        assertEquals(files, ids(task.getDynamicObjectCollection("attachment")));
        // The attachment's interid holds the flow detail's primary key as a string, tying the file
        // to the record that owns the task.
        assertEquals(String.valueOf(flow.getPkValue()), Store.all("bd_attachment").get(0).getString("interid"));

        FormView again = explain(Host.openNew("fcc_workbench_person"), 1);
        assertEquals("Ledger checked", again.getModel().getValue("checkout_explain"));
        assertEquals(files, ids((DynamicObjectCollection) again.getModel().getValue("attachmentfield")));
    }

    @Test
    void closingWithoutOkOrOnTheOrgWorkbenchChangesNothing() {
        DynamicObject flow = WorkbenchTplFormPluginTest.flow();
        FormView wb = Host.openNew("fcc_workbench_person");
        FormView dialog = explain(wb, 1);
        Host.setValue(dialog, "checkout_explain", "Draft");
        Host.close(dialog);
        assertEquals("", wb.getModel().getValue("checkoutexplain", 1));

        FormView org = Host.openNew("fcc_workbench_org");
        // On the org workbench the click returns the workbench itself and opens no child form.
        assertEquals(org, explain(org, 1));
        assertTrue(org.children().isEmpty());
        assertEquals("", Store.get("fcc_checkout_flow_detail", flow.getPkValue())
            .getDynamicObjectCollection("taskentry").get(1).getString("checkoutexplain"));
    }
}
