/*
 * Drives the checkout-task list through Host. A source-system node is clicked in the tree, new
 * tasks are saved from the list, and the row selection decides the type and parent of the next new
 * task. Each test starts from an emptied Store holding one source system, so the list rows reflect
 * only what the test saves. The second test checks that new and modify hand back the list itself
 * and leave a tip when the tree or row selection does not fit.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.lastNote;
import static kd.fi.fcc.formplugin.Fixtures.saveNewTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutTaskListPluginTest {

    private ListView list;
    private Object srcsys;

    @BeforeEach
    void openList() {
        // Store is reset before the source system is saved, so records from earlier tests cannot
        // add rows and shift the indices that selectRows uses.
        Store.reset();
        srcsys = Fixtures.save("fcc_sourcesys", "number", "KDIERP").getPkValue();
        list = Host.openList("fcc_checkout_task");
    }

    @Test
    void newUnderSourceSystemOrBesideTaskAndModifyOneRow() {
        Host.clickNode(list, "treeview", String.valueOf(srcsys));
        // Only the source-system node is chosen and no row is selected, so the new task is a set:
        // tasktype "1", with the node's record as its group.
        FormView set = saveNewTask(list, "SET");
        assertEquals("1", set.getModel().getValue("tasktype"));
        assertEquals(srcsys, ((DynamicObject) set.getModel().getValue("group")).getPkValue());

        Host.selectRows(list, 0);
        // Row 0 is the set, so the next new task becomes a program task of type "2" with the set
        // as its virtualtask.
        FormView program = saveNewTask(list, "P1");
        assertEquals("2", program.getModel().getValue("tasktype"));
        assertEquals("SET", ((DynamicObject) program.getModel().getValue("virtualtask")).getString("number"));

        // Beside a program task: its task set becomes the parent.
        Host.selectRows(list, 1);
        FormView sibling = Host.clickItem(list, "toolbarap", "tblnew");
        assertEquals("SET", ((DynamicObject) sibling.getModel().getValue("virtualtask")).getString("number"));
        assertEquals(srcsys, ((DynamicObject) sibling.getModel().getValue("group")).getPkValue());

        Host.selectRows(list, 1);
        // Modify on one program row opens that task in EDIT status, with its own modify button
        // hidden.
        FormView edit = Host.clickItem(list, "toolbarap", "tblmodifty");
        assertEquals(OperationStatus.EDIT, edit.getFormShowParameter().getStatus());
        assertEquals("P1", edit.getModel().getValue("number"));
        assertFalse(edit.<Control>getControl("bar_modify").getVisible());
    }

    @Test
    void newAndModifyAreRefused() {
        // With no tree node chosen, new opens nothing: clickItem returns the list itself and the
        // last note is the source-system tip.
        assertSame(list, Host.clickItem(list, "toolbarap", "tblnew"));
        assertEquals("tip: 请选择来源系统。", lastNote(list));

        Host.clickNode(list, "treeview", String.valueOf(srcsys));
        saveNewTask(list, "A");
        saveNewTask(list, "B");
        Host.selectRows(list, 0, 1);
        assertSame(list, Host.clickItem(list, "toolbarap", "tblnew"));
        assertEquals("tip: 不支持多条任务执行新增操作。", lastNote(list));
        assertSame(list, Host.clickItem(list, "toolbarap", "tblmodifty"));
        assertEquals("tip: 不支持批量修改，请重新选择数据。", lastNote(list));
        // The refused clicks add no child view, so the two children are the ones opened by
        // saveNewTask.
        assertEquals(2, list.children().size());
    }
}
