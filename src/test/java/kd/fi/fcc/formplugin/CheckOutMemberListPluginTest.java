/*
 * Checks the checkout-member list. A user with restricted org permission gets filter choices and a
 * picker limited to the permitted enabled leaf orgs. A full-permission user gets no choices list
 * and a picker of every enabled leaf org.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutMemberListPluginTest {

    @AfterEach
    void signOut() {
        RequestContext.get().setCurrUserId(Fixtures.ADMIN);
    }

    private static List<Object> ids(FormView list) {
        List<Object> ids = new ArrayList<>();
        ((ListView) list).billList().getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /** One member record per org; West Factory is disabled. */
    private static List<Object> records() {
        Store.reset();
        // West Factory is disabled so both tests can check that a disabled org stays out of the
        // org picker.
        DynamicObject westFactory = Store.get("bos_org", Fixtures.WEST_FACTORY);
        westFactory.set("enable", false);
        Fixtures.save(westFactory);
        List<Object> ids = new ArrayList<>();
        for (long org : new long[] {Fixtures.EAST, Fixtures.EAST_SALES, Fixtures.EAST_FACTORY, Fixtures.WEST_SALES,
            Fixtures.WEST_FACTORY}) {
            ids.add(Fixtures.save("fcc_checkout_user", "org", org).getPkValue());
        }
        return ids;
    }

    @Test
    void restrictedUserChoosesPermittedLeafOrgs() {
        List<Object> rec = records();
        RequestContext.get().setCurrUserId(Fixtures.EAST_USER);
        ListView list = Host.openList("fcc_checkout_user");
        assertTrue(Host.show(list).contains("filter choices org.id: [" + Fixtures.EAST_SALES + ":East Sales, "
            + Fixtures.EAST_FACTORY + ":East Factory]"));
        // Rows 1 to 3 are the East Sales, East Factory and West Sales records; the East parent and
        // the disabled West Factory are not listed.
        assertEquals(List.of(rec.get(1), rec.get(2), rec.get(3)), ids(list));
        assertEquals(List.of(Fixtures.EAST_SALES, Fixtures.EAST_FACTORY), ids(Host.openF7(list, "org.id")));
    }

    @Test
    void fullPermissionUserGetsAllEnabledLeafOrgs() {
        records();
        ListView list = Host.openList("fcc_checkout_user");
        assertFalse(Host.show(list).contains("filter choices"));
        // East is a parent, not a leaf, and West Factory is disabled, so three orgs remain.
        assertEquals(List.of(Fixtures.EAST_SALES, Fixtures.EAST_FACTORY, Fixtures.WEST_SALES),
            ids(Host.openF7(list, "org.id")));
    }
}
