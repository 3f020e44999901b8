package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.ListView;
import standin.Meta;
import standin.Store;

class CheckOutProgramLogListPluginTest {

    private static DynamicObject make(String entity, String number, String field, Object value) {
        DynamicObject obj = new DynamicObject(Meta.type(entity));
        obj.set("number", number);
        obj.set(field, value);
        return obj;
    }

    @Test
    void filterPickersAreNarrowedAndOrgStartsBlank() {
        Store.reset();
        SaveServiceHelper.save(new DynamicObject[] {make("fcc_checkout_view", "OFF", "enable", false),
            make("fcc_checkout_view", "V1", "enable", true)});
        SaveServiceHelper.save(new DynamicObject[] {make("fcc_checkout_plan", "PA", "planstatus", "A"),
            make("fcc_checkout_plan", "PB", "planstatus", "B"), make("fcc_checkout_plan", "PD", "planstatus", "D")});
        ListView list = Host.openList("fcc_execute_task_log");
        assertFalse(list.controlFilters().getFilters().containsKey("eorg.id"));

        ListView orgs = (ListView) Host.openF7(list, "eorg.id");
        assertEquals(Map.of("isOnlyDisplayOrgLeaves", true, "orgViewSchemeNumber", "V1"),
            orgs.getFormShowParameter().getCustomParams());

        ListView plans = (ListView) Host.openF7(list, "checkoutplan.id");
        List<String> numbers = plans.billList().getRows().stream().map(p -> p.getString("number")).collect(Collectors.toList());
        assertEquals(List.of("PB", "PD"), numbers);
    }
}
