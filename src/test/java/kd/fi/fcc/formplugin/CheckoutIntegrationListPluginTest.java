package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.ListView;
import standin.Meta;
import standin.Store;

class CheckoutIntegrationListPluginTest {

    private static DynamicObject service(String number, String enable) {
        DynamicObject s = new DynamicObject(Meta.type("fcc_checkout_integration"));
        s.set("number", number);
        s.set("enable", enable);
        return s;
    }

    private static String lastNote(ListView list) {
        return list.notes().get(list.notes().size() - 1);
    }

    @Test
    void modifyTakesOneDisabledServiceAndCopyIsMarked() {
        Store.reset();
        SaveServiceHelper.save(new DynamicObject[] {service("ON", "1"), service("OFF", "0")});
        ListView list = Host.openList("fcc_checkout_integration");

        Host.selectRows(list, 0, 1);
        Host.clickItem(list, "toolbarap", "tblmodify");
        assertEquals("tip: 不支持批量修改，请重新选择数据。", lastNote(list));

        Host.selectRows(list, 0);
        Host.clickItem(list, "toolbarap", "tblmodify");
        assertEquals("tip: 结账集成服务禁用后才能修改。", lastNote(list));
        assertNull(list.getPageCache().get("isModify"));

        Host.selectRows(list, 1);
        Host.clickItem(list, "toolbarap", "tblmodify");
        assertEquals("true", list.getPageCache().get("isModify"));

        Host.clickItem(list, "toolbarap", "copy");
        assertEquals("true", list.getPageCache().get("isCopy"));
    }
}
