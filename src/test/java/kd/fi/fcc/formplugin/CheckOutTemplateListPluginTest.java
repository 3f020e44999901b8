/*
 * Checks the template list's modify button. With two rows selected it refuses with a tip and hands
 * back the list itself. With one row selected it opens that template for editing, with base info
 * enabled and modify hidden, and the list's isModify page-cache entry is gone afterwards.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutTemplateListPluginTest {

    @Test
    void modifyTakesOneTemplateOnly() {
        Store.reset();
        // Two stored templates give the list the rows 0 and 1 that the selections use.
        Fixtures.save("fcc_checkout_template", "number", "T1");
        Fixtures.save("fcc_checkout_template", "number", "T2");
        ListView list = Host.openList("fcc_checkout_template");

        Host.selectRows(list, 0, 1);
        // A batch modify opens no form, so clickItem returns the list itself.
        assertSame(list, Host.clickItem(list, "toolbarap", "tblmodify"));
        assertEquals("tip: 不支持批量修改，请重新选择数据。", Fixtures.lastNote(list));

        // One row: the list marks isModify and the template opens for editing, taking the mark.
        Host.selectRows(list, 1);
        FormView bill = Host.clickItem(list, "toolbarap", "tblmodify");
        assertEquals("T2", bill.getModel().getValue("number"));
        assertFalse(bill.<Control>getControl("bar_modify").getVisible());
        assertTrue(bill.<Control>getControl("fs_baseinfo").getEnabled());
        assertNull(list.getPageCache().get("isModify"));
    }
}
