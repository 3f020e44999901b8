/*
 * Checks that the accounting-org config form copies the business system's type into every entry
 * row, and that each row's book-type picker offers only enabled book types of books its business
 * org owns. It also checks that the picked book type is cleared when the org changes, and that the
 * business system is cleared when the source system moves between local and non-local. Store.reset
 * before each test keeps records saved by one test out of another's pickers.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class AccountingOrgConfigFormPluginTest {

    @BeforeEach
    void reset() {
        Store.reset();
    }

    /** The numbers the book-type picker of a row offers. */
    private static List<String> offered(FormView form, int row) {
        // Opens the picker on the row's bizbooktype field and reduces it to the numbers of the
        // rows it lists, in list order.
        return Fixtures.numbers(Host.openF7(form, "bizbooktype", row));
    }

    /** A book type of the entity and a book of that type for an org (bookEntity, org field, type field). */
    private static void book(String typeEntity, String number, String bookEntity, String orgField, String typeField,
        long org, boolean enable) {
        Object type = Fixtures.save(typeEntity, "number", number).getPkValue();
        Fixtures.save(bookEntity, orgField, org, typeField, type, "enable", enable);
    }

    @Test
    void bizappTypeSourceSwitchAndBookTypePicker() {
        // KDIERP acts as the local system here: the later switch to OTHER clears bizapp, while
        // OTHER to THIRD keeps it.
        Object local = Fixtures.save("fcc_sourcesys", "number", "KDIERP").getPkValue();
        Object other = Fixtures.save("fcc_sourcesys", "number", "OTHER").getPkValue();
        Object third = Fixtures.save("fcc_sourcesys", "number", "THIRD").getPkValue();
        Object fa = Fixtures.save("fcc_bizsystem", "number", "FA", "type", "fa_depreuse").getPkValue();
        // East Sales owns D0 (enabled) and D1 (disabled), and West Sales owns only D2, so each org
        // should be offered exactly one number.
        book("fa_depreuse", "D0", "fa_assetbook", "org", "depreuse", Fixtures.EAST_SALES, true);
        book("fa_depreuse", "D1", "fa_assetbook", "org", "depreuse", Fixtures.EAST_SALES, false);
        book("fa_depreuse", "D2", "fa_assetbook", "org", "depreuse", Fixtures.WEST_SALES, true);

        FormView form = Host.openNew("fcc_accountorg_config");
        Host.operate(form, "newentry");
        Host.setValue(form, "sourcesys", local);
        Host.setValue(form, "bizapp", fa);
        // The second row is added after bizapp is set and still receives the type, so rows added
        // later copy it too.
        Host.operate(form, "newentry");
        assertEquals("fa_depreuse", form.getModel().getValue("type", 0));
        assertEquals("fa_depreuse", form.getModel().getValue("type", 1));

        Host.setValue(form, "bizorg", Fixtures.EAST_SALES, 1);
        // D1 is left out because its book is disabled, and D2 because it belongs to West Sales.
        assertEquals(List.of("D0"), offered(form, 1));
        Host.pick((ListView) Host.openF7(form, "bizbooktype", 1), 0);
        assertNotNull(form.getModel().getValue("bizbooktype", 1));
        Host.setValue(form, "bizorg", Fixtures.WEST_SALES, 1);
        // Changing the business org drops the book type picked for the old org, since D0 is not a
        // book type of West Sales.
        assertNull(form.getModel().getValue("bizbooktype", 1));
        assertEquals(List.of("D2"), offered(form, 1));

        // Between two non-local systems bizapp stays; across local/non-local it is cleared.
        Host.setValue(form, "sourcesys", other);
        assertNull(form.getModel().getValue("bizapp"));
        assertNull(form.getModel().getValue("type", 0));
        Host.setValue(form, "bizapp", fa);
        Host.setValue(form, "sourcesys", third);
        assertNotNull(form.getModel().getValue("bizapp"));
    }

    @Test
    void eachBookTypeReadsItsOwnBooks() {
        // General ledger, receivables and cost accounting keep org and type in differently named
        // fields: org/bookstype, useorg/policytype and calorg/booktype.
        book("bd_accountbookstype", "GL", "gl_accountbook", "org", "bookstype", Fixtures.EAST_SALES, true);
        book("ar_policytype", "AR", "ar_policy", "useorg", "policytype", Fixtures.EAST_SALES, true);
        book("cal_bd_costaccounttype", "CA", "cal_bd_costaccount", "calorg", "booktype", Fixtures.EAST_SALES, true);
        String[][] cases = {{"bd_accountbookstype", "GL"}, {"ar_policytype", "AR"}, {"cal_bd_costaccounttype", "CA"}};
        for (String[] c : cases) {
            Object biz = Fixtures.save("fcc_bizsystem", "number", c[1], "type", c[0]).getPkValue();
            FormView form = Host.openNew("fcc_accountorg_config");
            Host.setValue(form, "bizapp", biz);
            Host.operate(form, "newentry");
            Host.setValue(form, "bizorg", Fixtures.EAST_SALES, 0);
            assertEquals(List.of(c[1]), offered(form, 0), c[0]);
            Host.setValue(form, "bizorg", Fixtures.WEST_SALES, 0);
            // West Sales owns no book in any of the three entities, so an empty picker shows that
            // each entity's own org field is filtered.
            assertEquals(List.of(), offered(form, 0), c[0]);
        }
    }
}
