package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.list.BillList;
import standin.FormView;
import standin.Host;
import standin.Store;

class TemplateAssignFormPluginTest {

    private static final long PLAN = 4000000001L;

    /** An enabled checkout view reaching the org view; month-end templates A (scope, East), B (global, West). */
    @BeforeEach
    void reset() {
        Store.reset();
        Fixtures.save("fcc_checkout_view", "number", Fixtures.ORG_VIEW, "enable", true);
        Fixtures.save("fcc_checkout_template", "number", "A", "checkouttype", "1", "ctrlstrategy", "2", "createorg", Fixtures.EAST);
        Fixtures.save("fcc_checkout_template", "number", "B", "checkouttype", "1", "ctrlstrategy", "1", "createorg", Fixtures.WEST);
        Fixtures.save("fcc_checkout_template", "number", "C", "checkouttype", "2", "ctrlstrategy", "1", "createorg", Fixtures.WEST);
        Fixtures.save("fcc_checkout_template", "number", "D", "checkouttype", "1", "enable", "0", "createorg", Fixtures.WEST);
    }

    @AfterEach
    void signOut() {
        RequestContext.get().setCurrUserId(Fixtures.ADMIN);
    }

    private static FormView open() {
        return Host.openNew("fcc_template_assign", Map.of("plan", PLAN, "method", "1"));
    }

    private static List<Object> ids(FormView dialog, String list) {
        List<Object> ids = new ArrayList<>();
        dialog.<BillList>getControl(list).getRows().forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    @Test
    void assignHandsTemplateOrgsAndPlanOnAndReportsSuccess() {
        FormView dialog = open();
        Host.selectRows(dialog, "orglist", 0, 1);
        Host.selectRows(dialog, "templatelist", 1);
        OperateOption option = OperateOption.create();
        dialog.invokeOperation("assign", option);

        assertEquals(ids(dialog, "templatelist").get(1).toString(), option.getVariableValue("template"));
        assertEquals("[" + Fixtures.EAST_SALES + "," + Fixtures.EAST_FACTORY + "]", option.getVariableValue("org"));
        assertEquals(String.valueOf(PLAN), option.getVariableValue("plan"));
        assertEquals("success", dialog.returnData());
    }

    @Test
    void incompleteChoiceIsRefused() {
        FormView dialog = open();
        Host.selectRows(dialog, "templatelist", 0);
        Host.operate(dialog, "assign");
        assertEquals(List.of("tip: 请选择组织后再分配。"), dialog.notes());

        Host.selectRows(dialog, "orglist", 0);
        Host.selectRows(dialog, "templatelist");
        Host.operate(dialog, "assign");
        assertEquals("tip: 请选择方案后再分配。", dialog.notes().get(1));
        assertNull(dialog.returnData());
    }

    @Test
    void listsFollowPermissionAndControlStrategy() {
        FormView admin = open();
        assertEquals(2, ids(admin, "templatelist").size());
        assertEquals(List.of(Fixtures.EAST_SALES, Fixtures.EAST_FACTORY, Fixtures.WEST_SALES, Fixtures.WEST_FACTORY),
            ids(admin, "orglist"));
        Host.clickRow(admin, "templatelist", 0);
        assertEquals(List.of(Fixtures.EAST_SALES, Fixtures.EAST_FACTORY), ids(admin, "orglist"));
        Host.clickRow(admin, "templatelist", 1);
        assertEquals(4, ids(admin, "orglist").size());

        RequestContext.get().setCurrUserId(Fixtures.WEST_USER);
        FormView west = open();
        assertEquals(List.of(Fixtures.WEST_SALES), ids(west, "orglist"));
        Host.clickRow(west, "templatelist", 0);
        assertTrue(ids(west, "orglist").isEmpty());
        Host.clickRow(west, "templatelist", 1);
        assertEquals(List.of(Fixtures.WEST_SALES), ids(west, "orglist"));
    }
}
