/*
 * Checks the business-system form: localsys shows or hides the bizapp and type fields, and the
 * bizapp picker offers only deployed apps of type 0. A pick fills number and name, and switching
 * back to non-local clears bizapp and number but keeps the name.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.visible;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class BizSystemFormPluginTest {

    @Test
    void localSwitchAndBizappPicker() {
        Store.reset();
        // Of the three apps only gl has deploystatus 2 and type 0; ar is not deployed and ext has
        // type 1, so the picker should hold one row.
        Fixtures.save("bos_devportal_bizapp", "number", "gl", "name", "General ledger", "deploystatus", "2", "type", "0");
        Fixtures.save("bos_devportal_bizapp", "number", "ar", "name", "Receivables", "deploystatus", "1", "type", "0");
        Fixtures.save("bos_devportal_bizapp", "number", "ext", "name", "Extension", "deploystatus", "2", "type", "1");
        FormView form = Host.openNew("fcc_bizsystem");
        Host.setValue(form, "localsys", "0");
        assertFalse(visible(form, "bizapp"));
        assertFalse(visible(form, "type"));
        Host.setValue(form, "localsys", "1");
        assertTrue(visible(form, "bizapp"));
        assertTrue(visible(form, "type"));

        // Only deployed apps of type 0 are offered; the pick fills number and name.
        ListView picker = (ListView) Host.openF7(form, "bizapp");
        assertEquals(1, picker.billList().getRows().size());
        Host.pick(picker, 0);
        assertEquals("gl", form.getModel().getValue("number"));
        assertEquals("General ledger", form.getModel().getValue("name").toString());

        // Going non-local empties bizapp and number, but the name filled by the earlier pick
        // remains.
        Host.setValue(form, "localsys", "0");
        assertNull(form.getModel().getValue("bizapp"));
        assertNull(form.getModel().getValue("number"));
        assertEquals("General ledger", form.getModel().getValue("name").toString());
    }

    @Test
    void typedNameStaysAndNonLocalRecordOpensWithoutBizapp() {
        Store.reset();
        Object app = Fixtures.save("bos_devportal_bizapp", "number", "gl", "name", "General ledger").getPkValue();
        FormView form = Host.openNew("fcc_bizsystem");
        // A name typed before the pick is kept, while the pick still fills the number.
        Host.setValue(form, "name", "My ledger");
        Host.setValue(form, "bizapp", app);
        assertEquals("gl", form.getModel().getValue("number"));
        assertEquals("My ledger", form.getModel().getValue("name").toString());

        // A stored record with localsys 0 opens with bizapp hidden, so the layout follows the
        // saved flag and not only value changes.
        Object stored = Fixtures.save("fcc_bizsystem", "number", "P", "localsys", "0").getPkValue();
        assertFalse(visible(Host.openRecord("fcc_bizsystem", stored), "bizapp"));
    }
}
