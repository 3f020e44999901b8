/*
 * Saves a source system through its form with the preset flag on or off, then reopens the stored
 * record; a preset record opens with its base info panel and save button disabled, while an own
 * one keeps both enabled.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.Store;

class SourceSystemFormPluginTest {

    @BeforeEach
    void reset() {
        // Empties the Store so each test's saved record is the only one.
        Store.reset();
    }

    /** Saves a source system through its form and opens the stored record again. */
    private static FormView saveAndReopen(String number, boolean preset) {
        FormView form = Host.openNew("fcc_sourcesys");
        Host.setValue(form, "number", number);
        Host.setValue(form, "ispreset", preset);
        Host.operate(form, "save");
        // Reopened by the saved id, so the checked state comes from loading the record, not from
        // the form that saved it.
        return Host.openRecord("fcc_sourcesys", form.getModel().getValue("id"));
    }

    @Test
    void presetSourceSystemOpensWithBaseInfoAndSaveDisabled() {
        FormView view = saveAndReopen("KDIERP", true);
        assertFalse(view.<Control>getControl("fs_baseinfo").getEnabled());
        assertFalse(view.<Control>getControl("button_save").getEnabled());
    }

    @Test
    void ownSourceSystemStaysEditable() {
        FormView view = saveAndReopen("OWN", false);
        assertTrue(view.<Control>getControl("fs_baseinfo").getEnabled());
        assertTrue(view.<Control>getControl("button_save").getEnabled());
    }
}
