/*
 * Checks the list-side rules for modifying and copying integration services: modify accepts
 * exactly one selected service, which must be disabled, and both modify and copy pass a mark to
 * the opened form that then drives its editable layout. The list's own page cache no longer holds
 * the mark once the form is open.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.lastNote;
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

class CheckoutIntegrationListPluginTest {

    @Test
    void modifyTakesOneDisabledServiceAndCopyIsMarked() {
        Store.reset();
        Object srcsys = Fixtures.save("fcc_sourcesys", "number", "KDIERP").getPkValue();
        Fixtures.save("fcc_checkout_integration", "number", "ON", "enable", "1", "srcsys", srcsys);
        Fixtures.save("fcc_checkout_integration", "number", "OFF", "enable", "0", "srcsys", srcsys);
        ListView list = Host.openList("fcc_checkout_integration");

        // Two selected rows are refused with a tip, and Host returns the list itself because no
        // form opens.
        Host.selectRows(list, 0, 1);
        assertSame(list, Host.clickItem(list, "toolbarap", "tblmodify"));
        assertEquals("tip: 不支持批量修改，请重新选择数据。", lastNote(list));

        // Row 0 is the enabled service, which cannot be modified from the list.
        Host.selectRows(list, 0);
        assertSame(list, Host.clickItem(list, "toolbarap", "tblmodify"));
        assertEquals("tip: 结账集成服务禁用后才能修改。", lastNote(list));

        // A disabled service opens for editing: the form takes the isModify mark and stays editable.
        Host.selectRows(list, 1);
        FormView bill = Host.clickItem(list, "toolbarap", "tblmodify");
        assertEquals("OFF", bill.getModel().getValue("number"));
        assertTrue(bill.<Control>getControl("fs_baseinfo").getEnabled());
        assertNull(list.getPageCache().get("isModify"));

        // Copy: the form takes the isCopy mark, stays editable and hides modify.
        FormView copy = Host.clickItem(list, "toolbarap", "copy");
        assertTrue(copy.<Control>getControl("fs_baseinfo").getEnabled());
        assertFalse(copy.<Control>getControl("bar_modify").getVisible());
        assertNull(list.getPageCache().get("isCopy"));
    }
}
