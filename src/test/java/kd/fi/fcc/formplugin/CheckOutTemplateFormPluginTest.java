/*
 * Exercises the checkout template form through Host, mainly its taskentry tree grid. In that grid
 * a row with pid 0 holds a task set and a row with a nonzero pid holds one of its tasks. The
 * fixture builds sets in two orgs and opens a new East template, so pickers must leave out West
 * sets and the empty set. The tests follow picking or typing a set, which pulls its tasks in, then
 * adding child rows, the pretask pickers, and save, which locks rows until modify unlocks them.
 * The tree and grid helpers read the model and the grid's description to compare layout and locked
 * rows.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.Fixtures.numbers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

class CheckOutTemplateFormPluginTest {

    private static final String FORM = "fcc_checkout_template";
    private static final String BAR = "advcontoolbarap";
    private DynamicObject s1;
    private DynamicObject t3;
    private FormView form;

    /** Sets S1 (T1, T2) and S2 (T3) of East, an empty set S3, a West set S4 (T4); a new East template. */
    @BeforeEach
    void reset() {
        Store.reset();
        s1 = task("S1", "1", null, Fixtures.EAST);
        DynamicObject s2 = task("S2", "1", null, Fixtures.EAST);
        task("S3", "1", null, Fixtures.EAST);
        DynamicObject s4 = task("S4", "1", null, Fixtures.WEST);
        task("T1", "3", s1, Fixtures.EAST, "startdate", 1, "starttime", -1, "endtime", 10);
        task("T2", "3", s1, Fixtures.EAST, "startdate", 2);
        t3 = task("T3", "3", s2, Fixtures.EAST);
        task("T4", "3", s4, Fixtures.WEST);
        form = Host.openNew(FORM);
        Host.setValue(form, "number", "TPL");
        Host.setValue(form, "checkouttype", "1");
        Host.setValue(form, "createorg", Fixtures.EAST);
    }

    /**
     * Saves a checkout task of the given type and org. A null set makes a root, otherwise the
     * set's key becomes virtualtask. The more array is read two entries at a time as field and
     * value, so it needs even length; for example "startdate", 2 sets startdate to 2.
     */
    private static DynamicObject task(String number, String type, DynamicObject set, long org, Object... more) {
        DynamicObject t = Fixtures.make("fcc_checkout_task", "number", number, "name", number, "tasktype", type,
            "createorg", org, "virtualtask", set == null ? null : set.getPkValue());
        for (int i = 0; i < more.length; i += 2) {
            t.set((String) more[i], more[i + 1]);
        }
        return Fixtures.save(t);
    }

    /**
     * A row with pid 0 is written bare and a child row gets a leading "-". A row with no task adds
     * only "" or "-", so S1 with an empty child row gives ["S1", "-T1", "-T2", "-"].
     */
    private List<String> tree() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : form.getModel().getEntryEntity("taskentry")) {
            DynamicObject task = r.getDynamicObject("task");
            rows.add((r.getLong("pid") == 0L ? "" : "-") + (task == null ? "" : task.getString("number")));
        }
        return rows;
    }

    /**
     * The describe text is searched for "locked=[...]" to tell which row indices are read-only.
     */
    private static String grid(FormView view) {
        return view.control("taskentry").describe();
    }

    /**
     * newentry appends, so the new root is the last row, at index row count minus one; typing the
     * set number there pulls in its tasks.
     */
    private FormView rootSet(String number) {
        Host.clickItem(form, BAR, "newentry");
        return Host.typeIn(form, "task", number, form.getModel().getEntryRowCount("taskentry") - 1);
    }

    @Test
    void newCopiedAndStoredTemplatesOpenWithTheirLayout() {
        assertFalse(form.control("bar_modify").getVisible());
        assertFalse(form.control("createorg").getEnabled());
        // A second new template, not the fixture's form whose createorg the fixture set to East,
        // defaults createorg to the ROOT org.
        assertEquals(Fixtures.ROOT, ((DynamicObject) Host.openNew(FORM).getModel().getValue("createorg")).getLong("id"));
        assertNull(form.getPageCache().get("isNewData"));
        rootSet("S1");
        Host.operate(form, "save");

        ListView list = Host.openList(FORM);
        Host.selectRows(list, 0);
        // A copy made from the list carries isCopyData in its page cache, keeps base info editable
        // and locks no row.
        FormView copy = Host.clickItem(list, "toolbarap", "tblcopy");
        assertEquals("true", copy.getPageCache().get("isCopyData"));
        assertTrue(copy.control("fs_baseinfo").getEnabled());
        assertFalse(grid(copy).contains("locked"));

        FormView viewed = Host.openRecord(FORM, form.getModel().getValue("id"));
        assertFalse(viewed.control("fs_baseinfo").getEnabled());
        assertFalse(viewed.control("bar_save").getVisible());
        // Viewing the stored template locks S1 and both of its tasks, rows 0 to 2.
        assertTrue(grid(viewed).contains("locked=[0, 1, 2]"));

        Host.selectRows(list, 0);
        // Modify from the list clears the list's isModify mark and opens the template with only
        // the set row 0 locked and number disabled.
        FormView edited = Host.clickItem(list, "toolbarap", "tblmodify");
        assertNull(list.getPageCache().get("isModify"));
        assertFalse(edited.control("number").getEnabled());
        assertFalse(edited.control("bar_modify").getVisible());
        assertTrue(grid(edited).contains("locked=[0]"));
    }

    @Test
    void taskPickerOffersSetsOnRootsAndSiblingsOnChildren() {
        Host.clickItem(form, BAR, "newentry");
        FormView picker = Host.openF7(form, "task", 0);
        // The picker on a root row allows several selections and lists only East sets that have
        // tasks, so the empty S3 and the West S4 are not offered.
        assertTrue(((ListShowParameter) picker.getFormShowParameter()).isMultiSelect());
        assertEquals(List.of("S1", "S2"), numbers(picker));
        // Each picked set is appended followed by its tasks: S1 at row 0 with T1 and T2, then S2
        // at row 3 with T3.
        Host.pick((ListView) picker, 0, 1);
        assertEquals(List.of("S1", "-T1", "-T2", "S2", "-T3"), tree());
        // T1 was saved with starttime -1 and endtime 10; its row shows starttime 0 and keeps
        // endtime 10.
        assertEquals(0, form.getModel().getValue("starttime", 1));
        assertEquals(10, form.getModel().getValue("endtime", 1));
        assertTrue(grid(form).contains("locked=[0, 3]"));

        // T5 is saved after the pick, so it is the one task of S1 not yet on the grid.
        task("T5", "3", s1, Fixtures.EAST, "startdate", 5);
        Host.selectRows(form, "taskentry", 0);
        // With row 0 selected, newchildtask inserts an empty row after S1's tasks, at index 3. S2
        // moves to row 4, and the locked set rows become 0 and 4.
        Host.clickItem(form, BAR, "newchildtask");
        assertTrue(grid(form).contains("locked=[0, 4]"));
        picker = Host.openF7(form, "task", 3);
        // The child picker lists only S1's tasks not already on the grid: T1 and T2 are used,
        // which leaves T5.
        assertEquals(List.of("T5"), numbers(picker));
        Host.pick((ListView) picker, 0);
        assertEquals(List.of("S1", "-T1", "-T2", "-T5", "S2", "-T3"), tree());
        assertEquals(5, form.getModel().getValue("startdate", 3));
    }

    @Test
    void typedSetPullsItsTasksAndATypedTaskLeavesNoMarkBehind() {
        rootSet("S1");
        assertEquals(List.of("S1", "-T1", "-T2"), tree());
        Host.selectRows(form, "taskentry", 0);
        Host.clickItem(form, BAR, "newchildtask");
        task("T5", "3", s1, Fixtures.EAST);
        // Row 3 is the empty child row under S1, and T5 is typed into it.
        Host.typeIn(form, "task", "T5", 3);
        // Typing a task on a child row leaves no setItem entry in the page cache.
        assertNull(form.getPageCache().get("setItem"));

        Host.clickItem(form, BAR, "newentry");
        // The new root row is index 4. The first offered set there is S2, because S1 is already on
        // the grid, so S2 and T3 are added.
        Host.pick((ListView) Host.openF7(form, "task", 4), 0);
        assertEquals(List.of("S1", "-T1", "-T2", "-T5", "S2", "-T3"), tree());
    }

    @Test
    void changingATaskClearsPretasksAndPretaskPickerLeavesOutCycles() {
        rootSet("S1");
        rootSet("S2");
        FormView picker = Host.openF7(form, "pretasks", 2);
        // Rows are S1, T1, T2, S2, T3. On T2's row the picker offers the other tasks, T1 and T3,
        // but not T2 itself.
        assertEquals(List.of("T1", "T3"), numbers(picker));
        Host.pick((ListView) picker, 0);
        picker = Host.openF7(form, "pretasks", 4);
        assertEquals(List.of("T1", "T2"), numbers(picker));
        // Picking index 1 on T3's row makes T2 its pretask, which gives the chain T1, then T2,
        // then T3.
        Host.pick((ListView) picker, 1);
        // T1's row gets an empty picker: T2 and T3 both depend on T1, so either would close a
        // cycle.
        assertEquals(List.of(), numbers(Host.openF7(form, "pretasks", 1)));
        Host.clickItem(form, BAR, "newentry");
        // A new row that has no task also gets an empty picker.
        assertEquals(List.of(), numbers(Host.openF7(form, "pretasks", 5)));

        // Changing row 2's task to T3 empties that row's pretasks, while row 4 keeps its one
        // pretask, T2.
        Host.setValue(form, "task", t3.getPkValue(), 2);
        assertTrue(form.getModel().getEntryRowEntity("taskentry", 2).getDynamicObjectCollection("pretasks").isEmpty());
        assertEquals(1, form.getModel().getEntryRowEntity("taskentry", 4).getDynamicObjectCollection("pretasks").size());
    }

    @Test
    void newChildTaskAddsARowUnderTheFocusedSet() {
        rootSet("S1");
        rootSet("S2");
        Host.clickItem(form, BAR, "newchildtask");
        // With no row selected, newchildtask only adds a tip.
        assertEquals("tip: 请选择要执行的数据。", form.notes().get(0));
        // Rows 0 and 3 are both sets, and a child row is added for one set at a time.
        Host.selectRows(form, "taskentry", 0, 3);
        Host.clickItem(form, BAR, "newchildtask");
        assertEquals("tip: 不支持批量任务新增子任务，请重新选择数据。", form.notes().get(1));

        Host.selectRows(form, "taskentry", 0);
        Host.clickItem(form, BAR, "newchildtask");
        // After the first add, rows are S1, T1, T2, empty, S2, T3. Row 5 is the child T3, and the
        // new row still goes under its set S2, at the end.
        Host.selectRows(form, "taskentry", 5);
        Host.clickItem(form, BAR, "newchildtask");
        assertEquals(List.of("S1", "-T1", "-T2", "-", "S2", "-T3", "-"), tree());
    }

    @Test
    void checkoutTypeShowsDatesAndSaveLocksUntilModify() {
        rootSet("S1");
        // checkouttype "2" hides the start and end date columns, and "1" shows them again.
        Host.setValue(form, "checkouttype", "2");
        assertFalse(form.control("startdate").getVisible());
        assertFalse(form.control("enddate").getVisible());
        Host.setValue(form, "checkouttype", "1");
        assertTrue(form.control("startdate").getVisible());

        // Save locks S1 and both of its tasks, disables base info and swaps the save button for
        // modify.
        Host.operate(form, "save");
        assertTrue(grid(form).contains("locked=[0, 1, 2]"));
        assertFalse(form.control("fs_baseinfo").getEnabled());
        assertFalse(form.control("bar_save").getVisible());
        assertTrue(form.control("bar_modify").getVisible());

        // Modify unlocks every row except the set row 0, brings back save, and keeps number
        // disabled.
        Host.clickItem(form, "tbmain", "bar_modify");
        assertTrue(grid(form).contains("locked=[0]"));
        assertTrue(form.control("fs_baseinfo").getEnabled());
        assertTrue(form.control("bar_save").getVisible());
        assertFalse(form.control("number").getEnabled());
    }
}
