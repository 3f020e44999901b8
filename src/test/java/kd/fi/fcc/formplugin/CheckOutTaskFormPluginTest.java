/*
 * Checks the checkout-task form opened from the task list: the task types offered for a set or a
 * task under it, the program-only advanced area, and the service and preservice pickers. It also
 * checks which fields an opened task locks, and the confirm asked before saving a task that a
 * published plan's flow detail uses. Each test starts from a fresh Store with a KDIERP source
 * system selected in the list's tree.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.enabled;
import static kd.fi.fcc.formplugin.Fixtures.numbers;
import static kd.fi.fcc.formplugin.Fixtures.visible;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutTaskFormPluginTest {

    private ListView list;
    private Object srcsys;

    @BeforeEach
    void openList() {
        Store.reset();
        srcsys = Fixtures.save("fcc_sourcesys", "number", "KDIERP").getPkValue();
        list = Host.openList("fcc_checkout_task");
        // Selecting the source-system node sets the system whose services the service picker later
        // offers.
        Host.clickNode(list, "treeview", String.valueOf(srcsys));
    }

    /** A new task under the selected list row (none: a task set), saved. */
    private FormView saveNew(String number, int... selected) {
        // Selected rows decide the parent: none makes a task set, and row 0 makes a task under it.
        Host.selectRows(list, selected);
        return Fixtures.saveNewTask(list, number);
    }

    @Test
    void newTaskLayoutAndServicePickers() {
        Object other = Fixtures.save("fcc_sourcesys", "number", "OTHER").getPkValue();
        for (String n : new String[] {"S0", "S1", "S2"}) {
            Fixtures.save("fcc_checkout_integration", "number", n, "srcsys", srcsys);
        }
        Fixtures.save("fcc_checkout_integration", "number", "X", "srcsys", other);

        FormView set = saveNew("SET");
        // With nothing selected, only type 1, the task set, is offered.
        assertTrue(set.<ComboEdit>getControl("tasktype").describe().contains("items=[1:任务集]"));

        Host.selectRows(list, 0);
        FormView task = Host.clickItem(list, "toolbarap", "tblnew");
        // Under a set the choices are 2, program task, and 3, manual task.
        assertTrue(task.<ComboEdit>getControl("tasktype").describe().contains("items=[2:程序任务, 3:手工任务]"));
        Host.setValue(task, "tasktype", "3");
        // The advanced-condition area shows only for program tasks.
        assertFalse(visible(task, "advconap"));
        Host.setValue(task, "tasktype", "2");
        assertTrue(visible(task, "advconap"));

        // The service picker: this source system's services not chosen yet.
        FormView picker = Host.openF7(Host.operate(task, "newentry"), "service", 0);
        // X belongs to another source system, so only S0 to S2 are offered.
        assertEquals(List.of("S0", "S1", "S2"), numbers(picker));
        Host.pick((ListView) picker, 0);
        for (int i = 1; i < 3; i++) {
            Host.pick((ListView) Host.openF7(Host.operate(task, "newentry"), "service", i), 0);
        }
        // With all three services chosen, none is offered again, even for row 0.
        assertEquals(List.of(), numbers(Host.openF7(task, "service", 0)));

        // S2 after S0: S0 may not come after S2 (a cycle), only after S1.
        Host.pick((ListView) Host.openF7(task, "preservice", 2), 0);
        assertEquals(List.of("S1"), numbers(Host.openF7(task, "preservice", 0)));
        // Row 2 sees S0, its current pick, and S1, but never itself.
        assertEquals(List.of("S0", "S1"), numbers(Host.openF7(task, "preservice", 2)));
        // A new row with no service picked yet offers no preservice.
        assertEquals(List.of(), numbers(Host.openF7(Host.operate(task, "newentry"), "preservice", 3)));
    }

    @Test
    void openedTaskLayoutAndModifyUnlocks() {
        saveNew("SET");
        // A task set with no tasks locks its number but leaves bizsystem editable.
        FormView empty = Host.clickLink(list, "number", 0);
        assertFalse(enabled(empty, "number"));
        assertTrue(enabled(empty, "bizsystem"));

        Host.selectRows(list, 0);
        FormView manual = Host.clickItem(list, "toolbarap", "tblnew");
        Host.setValue(manual, "tasktype", "3");
        Host.setValue(manual, "number", "M1");
        Host.operate(manual, "save");
        Host.operate(list, "refresh");

        // A task set with tasks keeps only name and explain editable.
        FormView full = Host.clickLink(list, "number", 0);
        assertFalse(enabled(full, "bizsystem"));
        assertTrue(enabled(full, "name"));

        // The manual task opens read-only, with the advanced area hidden and base info locked,
        // until bar_modify unlocks it and shows bar_save.
        FormView view = Host.clickLink(list, "number", 1);
        assertFalse(visible(view, "advconap"));
        assertFalse(enabled(view, "fs_baseinfo"));
        assertTrue(visible(view, "bar_modify"));
        Host.clickItem(view, "toolbarap", "bar_modify");
        assertTrue(enabled(view, "fs_baseinfo"));
        assertTrue(visible(view, "bar_save"));
    }

    @Test
    void savingTaskOfPublishedPlanAsksFirst() {
        saveNew("SET");
        DynamicObject task = saveNew("P1", 0).getModel().getDataEntity();
        // A flow detail of Plan A holding the task counts as a reference, but status A does not
        // trigger the confirm.
        DynamicObject plan = Fixtures.save("fcc_checkout_plan", "name", "Plan A", "planstatus", "A");
        DynamicObject detail = Fixtures.make("fcc_checkout_flow_detail", "plan", plan.getPkValue());
        Fixtures.row(detail, "taskentry", "tasknumber", task.getPkValue());
        Fixtures.save(detail);

        Host.selectRows(list, 1);
        FormView edit = Host.clickItem(list, "toolbarap", "tblmodifty");
        Host.setValue(edit, "explain", "draft");
        Host.operate(edit, "save");
        assertNull(edit.pendingConfirm());

        // Status B makes the same reference trigger the confirm.
        plan.set("planstatus", "B");
        Fixtures.save(plan);
        Host.setValue(edit, "explain", "changed");
        Host.operate(edit, "newentry");
        Host.clickItem(edit, "toolbarap", "bar_save");
        // The confirm names the plan and asks whether to modify the task anyway; until it is
        // answered, the stored explain is still draft.
        assertEquals("confirm: 当前任务已被结账计划“Plan A”引用，确认修改任务吗？", edit.notes().get(0));
        assertEquals("draft", Store.get("fcc_checkout_task", task.getPkValue()).getString("explain"));

        // Answering Yes saves the pending change and shows a success note.
        Host.answer(edit, MessageBoxResult.Yes);
        DynamicObject saved = Store.get("fcc_checkout_task", task.getPkValue());
        assertEquals("changed", saved.getString("explain"));
        // The blank entry row added before saving is not stored.
        assertEquals(0, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("success: 修改成功！", edit.notes().get(1));
    }
}
