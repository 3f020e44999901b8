/*
 * Checks the checkout-member form: a new record takes the current user's main org, and a business
 * system picked in one row is not offered in another until that row is deleted. It also checks
 * that the member picker is single-select and that an import refuses an org that already has a
 * record. The user is switched through RequestContext and set back to the admin after each test.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutMemberFormPluginTest {

    @AfterEach
    void signOut() {
        RequestContext.get().setCurrUserId(Fixtures.ADMIN);
    }

    private static Map<String, Object> importedOrg(long org) {
        // Imported rows give the org as a map that holds its id.
        return new HashMap<>(Map.of("org", Map.of("id", org)));
    }

    @Test
    void newRecordTakesOrgAndPicksEachBusinessSystemOnce() {
        Store.reset();
        // The business systems are saved through their own form, so they pass its save logic
        // before the pickers read them.
        for (String number : new String[] {"GL", "AR"}) {
            FormView biz = Host.openNew("fcc_bizsystem");
            Host.setValue(biz, "number", number);
            Host.operate(biz, "save");
        }
        RequestContext.get().setCurrUserId(Fixtures.WEST_USER);
        FormView form = Host.openNew("fcc_checkout_user");
        assertEquals(Fixtures.WEST_SALES, ((DynamicObject) form.getModel().getValue("org")).getPkValue());

        Host.operate(form, "newentry");
        Host.pick((ListView) Host.openF7(form, "businesssystem", 0), 0);
        Host.operate(form, "newentry");
        ListView picker = (ListView) Host.openF7(form, "businesssystem", 1);
        // GL is already picked in row 0, so row 1 offers only AR.
        assertEquals(List.of("AR"), Fixtures.numbers(picker));
        Host.close(picker);
        ListView members = (ListView) Host.openF7(form, "member", 1);
        assertFalse(((ListShowParameter) members.getFormShowParameter()).isMultiSelect());
        Host.pick(members, 2);
        Host.operate(form, "save");
        Host.selectRows(form, "fcc_checkout_members", 0);
        Host.operate(form, "deleteentry");
        // After the row holding GL is deleted, both systems are offered again.
        assertEquals(List.of("GL", "AR"), Fixtures.numbers(Host.openF7(form, "businesssystem", 0)));

        // A second record for West Sales is refused with a duplicate-value error on the accounting
        // org and nothing is stored, while an import for East Sales succeeds.
        FormView refused = Host.importRow("fcc_checkout_user", importedOrg(Fixtures.WEST_SALES));
        assertEquals(List.of("error: “核算组织” 值 “West Sales” 已存在，请输入其他值。"), refused.notes());
        assertEquals(1, Store.all("fcc_checkout_user").size());
        Host.importRow("fcc_checkout_user", importedOrg(Fixtures.EAST_SALES));
        assertEquals(2, Store.all("fcc_checkout_user").size());
    }

    @Test
    void parentOrMissingMainOrgLeavesOrgEmpty() {
        Store.reset();
        assertNull(Host.openNew("fcc_checkout_user").getModel().getValue("org"));

        DynamicObject west = Store.get("bos_user", Fixtures.WEST_USER);
        // Clearing the West user's main org makes the form leave org empty and show a tip that the
        // user has no org assigned.
        west.set("org", null);
        Fixtures.save(west);
        RequestContext.get().setCurrUserId(Fixtures.WEST_USER);
        FormView form = Host.openNew("fcc_checkout_user");
        assertNull(form.getModel().getValue("org"));
        assertEquals(List.of("tip: 当前用户未分配组织。"), form.notes());
        Host.importRow("fcc_checkout_user", new HashMap<>());
        assertEquals(1, Store.all("fcc_checkout_user").size());
    }
}
