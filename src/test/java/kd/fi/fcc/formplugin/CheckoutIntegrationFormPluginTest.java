/*
 * Checks the integration service form's layout per open mode, its reaction to the integrationcloud
 * setting and to the source system, and how dependent fields fill and clear each other. reset
 * saves a non-ISC source system numbered KDIERP and an ISC one before each test; integrationCloud
 * changes the stored setting that later form opens read, and service saves a service on the ISC
 * system. Opens go through the list, a direct record, code with no parent view, or a new form, and
 * each test checks layout through Fixtures' visible and enabled.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.enabled;
import static kd.fi.fcc.formplugin.Fixtures.visible;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckoutIntegrationFormPluginTest {

    private static final String FORM = "fcc_checkout_integration";
    private DynamicObject kdierp;
    private DynamicObject isc;

    @BeforeEach
    void reset() {
        Store.reset();
        // The number KDIERP matters: with the integrationcloud switch off, new forms default their
        // source system to this record.
        kdierp = Fixtures.save("fcc_sourcesys", "number", "KDIERP", "isisc", "0");
        isc = Fixtures.save("fcc_sourcesys", "number", "SAP", "isisc", "1");
    }

    private static void integrationCloud(String value) {
        // Sets the value on each stored setting numbered integrationcloud; forms opened afterwards
        // read the new value.
        Store.stored("standin_setting").stream().filter(s -> "integrationcloud".equals(s.getString("number")))
            .forEach(s -> s.set("value", value));
    }

    private DynamicObject service(String number, String enable) {
        return Fixtures.save(FORM, "number", number, "enable", enable, "srcsys", isc.getPkValue());
    }

    @Test
    void newEditAndViewOpenWithTheirLayout() {
        // A new form hides bar_modify and keeps bizapp locked until a business cloud is chosen;
        // the isNewData mark is not left in its page cache.
        service("OFF", "0");
        ListView list = Host.openList(FORM);
        FormView created = Host.clickItem(list, "toolbarap", "tblnew");
        assertFalse(visible(created, "bar_modify"));
        assertFalse(enabled(created, "bizapp"));
        assertNull(created.getPageCache().get("isNewData"));

        // Modify from the list unlocks the base info except number, and the list's isModify mark
        // is consumed.
        Host.selectRows(list, 0);
        FormView edit = Host.clickItem(list, "toolbarap", "tblmodify");
        assertTrue(enabled(edit, "fs_baseinfo"));
        assertFalse(enabled(edit, "number"));
        assertTrue(visible(edit, "bar_save"));
        assertFalse(visible(edit, "bar_modify"));
        assertNull(list.getPageCache().get("isModify"));

        // The number link opens the record read only, with modify offered.
        FormView view = Host.clickLink(list, "number", 0);
        assertFalse(enabled(view, "fs_baseinfo"));
        assertFalse(enabled(view, "advconap"));
        assertFalse(visible(view, "bar_save"));
        assertTrue(visible(view, "bar_modify"));

        // Opened without the list, the record is read only and cannot be modified either.
        FormView direct = Host.openRecord(FORM, list.billList().getRows().get(0).getPkValue());
        assertFalse(visible(direct, "bar_save"));
        assertFalse(visible(direct, "bar_modify"));

        // Opened by code with no parent view, it binds read only as well.
        BillShowParameter alone = new BillShowParameter();
        alone.setFormId(FORM);
        alone.setPkId(list.billList().getRows().get(0).getPkValue());
        assertFalse(visible(FormView.open(alone, null), "bar_modify"));
    }

    @Test
    void integrationCloudSwitchOffLocksTheSourceSystemOnNewAndCopy() {
        // With the switch off, a new form takes the KDIERP source system and locks it.
        integrationCloud("false");
        FormView created = Host.openNew(FORM);
        assertEquals(kdierp.getPkValue(), ((DynamicObject) created.getModel().getValue("srcsys")).getPkValue());
        assertFalse(enabled(created, "srcsys"));

        service("OFF", "0");
        ListView list = Host.openList(FORM);
        Host.selectRows(list, 0);
        // The copied service pointed at the ISC system, yet the copy ends with KDIERP and the
        // field locked.
        FormView copy = Host.clickItem(list, "toolbarap", "copy");
        assertEquals("KDIERP", ((DynamicObject) copy.getModel().getValue("srcsys")).getString("number"));
        assertFalse(enabled(copy, "srcsys"));

        // Switch on, or off with no KDIERP record: the source system is left free.
        integrationCloud("true");
        FormView free = Host.openNew(FORM);
        assertNull(free.getModel().getValue("srcsys"));
        assertTrue(enabled(free, "srcsys"));
        integrationCloud("false");
        // Deleting KDIERP leaves nothing to default to, so the field stays empty and editable.
        Store.delete("fcc_sourcesys", kdierp.getPkValue());
        free = Host.openNew(FORM);
        assertNull(free.getModel().getValue("srcsys"));
        assertTrue(enabled(free, "srcsys"));
    }

    @Test
    void modifyOfAnEnabledServiceDisablesItFirstAndSaveLocksAgain() {
        DynamicObject on = service("ON", "1");
        FormView form = Host.openRecord(FORM, on.getPkValue());
        // Modifying an enabled service first asks to disable it, keeping the base info locked
        // until answered.
        Host.operate(form, "modify");
        assertEquals("confirm: 结账集成服务禁用后才能修改，确定要禁用吗？", form.notes().get(0));
        assertFalse(enabled(form, "fs_baseinfo"));
        // Answering No leaves the stored enable at "1".
        Host.answer(form, MessageBoxResult.No);
        assertEquals("1", Store.get(FORM, on.getPkValue()).getString("enable"));

        Host.operate(form, "modify");
        // Yes stores enable "0" and opens the fields for editing.
        Host.answer(form, MessageBoxResult.Yes);
        assertEquals("0", Store.get(FORM, on.getPkValue()).getString("enable"));
        assertTrue(enabled(form, "fs_baseinfo"));
        assertTrue(visible(form, "bar_save"));
        // An ISC source system with the switch on keeps the service fields locked while editing.
        assertTrue(visible(form, "serviceapitype"));
        assertFalse(enabled(form, "servicetype"));
        assertFalse(enabled(form, "bizapp"));

        // Saving returns the form to the read-only layout with modify shown.
        Host.operate(form, "save");
        assertFalse(enabled(form, "fs_baseinfo"));
        assertFalse(visible(form, "bar_save"));
        assertTrue(visible(form, "bar_modify"));

        // A record with sysinitialize set is refused with a tip and no confirm is left pending.
        DynamicObject preset = Fixtures.save(FORM, "number", "P", "enable", "1", "sysinitialize", true);
        FormView presetForm = Host.openRecord(FORM, preset.getPkValue());
        Host.operate(presetForm, "modify");
        assertEquals(List.of("tip: 系统预置数据不可修改。"), presetForm.notes());
        assertNull(presetForm.pendingConfirm());
    }

    @Test
    void sourceSystemAndServiceFieldsFillEachOtherInOrder() {
        DynamicObject plain = Fixtures.save("fcc_sourcesys", "number", "OA", "isisc", "0");
        FormView form = Host.openNew(FORM);
        // With the switch on, choosing the ISC system fills the service api type, type, cloud,
        // app, interface and method and locks them.
        Host.setValue(form, "srcsys", isc.getPkValue());
        assertEquals("1", form.getModel().getValue("serviceapitype"));
        assertEquals("1", form.getModel().getValue("servicetype"));
        assertEquals("EIP", ((DynamicObject) form.getModel().getValue("bizcloud")).getString("number"));
        assertEquals("iscb", ((DynamicObject) form.getModel().getValue("bizapp")).getString("number"));
        assertEquals("IscApicService", form.getModel().getValue("serviceinterface"));
        assertEquals("invokeApi", form.getModel().getValue("servicemethod"));
        assertTrue(visible(form, "serviceapitype"));
        assertFalse(enabled(form, "bizcloud"));

        // A source system without ISC clears the ISC service and frees the fields.
        Host.setValue(form, "srcsys", plain.getPkValue());
        assertNull(form.getModel().getValue("bizcloud"));
        assertNull(form.getModel().getValue("serviceinterface"));
        assertFalse(visible(form, "serviceapitype"));
        assertTrue(enabled(form, "servicetype"));

        // The cloud and app are set by id; bizapp unlocks once a cloud is set, and clearing the
        // cloud clears the app and locks it again.
        Host.setValue(form, "bizcloud", 2200005001L);
        assertTrue(enabled(form, "bizapp"));
        Host.setValue(form, "bizapp", 2200005011L);
        Host.setValue(form, "bizcloud", null);
        assertNull(form.getModel().getValue("bizapp"));
        assertFalse(enabled(form, "bizapp"));

        // Api type "2" switches the interface and method to the service-flow pair.
        Host.setValue(form, "serviceapitype", "2");
        assertEquals("IscServiceFlowService", form.getModel().getValue("serviceinterface"));
        assertEquals("startServiceFlow", form.getModel().getValue("servicemethod"));
        // isvid shows only for service type "2"; leaving that type hides it and clears its value.
        Host.setValue(form, "servicetype", "2");
        assertTrue(visible(form, "isvid"));
        Host.setValue(form, "isvid", "isv1");
        Host.setValue(form, "servicetype", "3");
        assertFalse(visible(form, "isvid"));
        assertNull(form.getModel().getValue("isvid"));

        // Switch off: an ISC source system fills nothing.
        integrationCloud("false");
        FormView off = Host.openNew(FORM);
        Host.setValue(off, "srcsys", isc.getPkValue());
        assertNull(off.getModel().getValue("bizcloud"));
        assertFalse(visible(off, "serviceapitype"));
    }

    @Test
    void bizAppPickerShowsTheDeployedAppsOfTheCloud() {
        // Only gl is in cloud FI with deploy status "2" and type "0"; the other apps differ in
        // exactly one of those three, so each is a case the picker leaves out.
        DynamicObject fi = Fixtures.save("bos_devportal_bizcloud", "number", "FI");
        DynamicObject other = Fixtures.save("bos_devportal_bizcloud", "number", "HR");
        DynamicObject gl = Fixtures.save("bos_devportal_bizapp", "number", "gl", "bizcloud", fi.getPkValue(),
            "deploystatus", "2", "type", "0");
        Fixtures.save("bos_devportal_bizapp", "number", "draft", "bizcloud", fi.getPkValue(), "deploystatus", "1", "type", "0");
        Fixtures.save("bos_devportal_bizapp", "number", "ext", "bizcloud", fi.getPkValue(), "deploystatus", "2", "type", "1");
        Fixtures.save("bos_devportal_bizapp", "number", "hr", "bizcloud", other.getPkValue(), "deploystatus", "2", "type", "0");
        FormView form = Host.openNew(FORM);
        // Without a business cloud the app picker lists nothing.
        assertTrue(((ListView) Host.openF7(form, "bizapp")).billList().getRows().isEmpty());

        Host.setValue(form, "bizcloud", fi.getPkValue());
        ListView picker = (ListView) Host.openF7(form, "bizapp");
        assertEquals(1, picker.billList().getRows().size());
        // The picker's tree filter is limited to the chosen cloud's id.
        assertEquals("[id = " + fi.getPkValue() + "]",
            ((ListShowParameter) picker.getFormShowParameter()).getTreeFilterParameter().getQFilters().toString());
        Host.pick(picker, 0);
        assertEquals(gl.getPkValue(), ((DynamicObject) form.getModel().getValue("bizapp")).getPkValue());
    }
}
