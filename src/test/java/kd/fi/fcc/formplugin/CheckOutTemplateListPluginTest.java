package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Meta;
import standin.Store;

class CheckOutTemplateListPluginTest {

    private static DynamicObject template(String number) {
        DynamicObject t = new DynamicObject(Meta.type("fcc_checkout_template"));
        t.set("number", number);
        return t;
    }

    @Test
    void modifyTakesOneTemplateOnly() {
        Store.reset();
        SaveServiceHelper.save(new DynamicObject[] {template("T1"), template("T2")});
        ListView list = Host.openList("fcc_checkout_template");

        Host.selectRows(list, 0, 1);
        assertSame(list, Host.clickItem(list, "toolbarap", "tblmodify"));
        assertEquals("tip: 不支持批量修改，请重新选择数据。", list.notes().get(list.notes().size() - 1));
        assertNull(list.getPageCache().get("isModify"));

        Host.selectRows(list, 1);
        FormView bill = Host.clickItem(list, "toolbarap", "tblmodify");
        assertEquals("true", list.getPageCache().get("isModify"));
        assertEquals("T2", bill.getModel().getValue("number"));
    }
}
