/*
 * Checks the personal workbench form on the flow detail built by
 * WorkbenchTplFormPluginTest.flow(): which tasks it lists, the counts, tree text and progress it
 * shows, and the doing, done and statusrefresh items that mark manual tasks. Each mark is checked
 * three ways: the grid's task and pre-task status columns, the stored taskentry rows, and the
 * notes the view showed. The grid shows four rows while the stored flow has five, in a different
 * order, so grid indexes and stored indexes do not line up.
 */
package kd.fi.fcc.formplugin;

import static kd.fi.fcc.formplugin.WorkbenchTplFormPluginTest.MONTH;
import static kd.fi.fcc.formplugin.WorkbenchTplFormPluginTest.flow;
import static kd.fi.fcc.formplugin.WorkbenchTplFormPluginTest.label;
import static kd.fi.fcc.formplugin.WorkbenchTplFormPluginTest.tasks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;
import standin.Store;

/** The personal workbench: the current user's tasks, and marking manual task status. */
class PersonWorkbenchFormPluginTest {

    /**
     * Key of the tree grid entry that lists the tasks and from which rows are selected.
     */
    private static final String GRID = "treeentryentity";

    /** Statuses of the stored flow detail's task rows, in taskentry order. */
    private static List<String> stored(DynamicObject flow) {
        // Reads from the Store rather than the view, so it shows only what a mark actually saved.
        return Store.get("fcc_checkout_flow_detail", flow.getPkValue()).getDynamicObjectCollection("taskentry")
            .stream().map(r -> r.getString("taskstatus")).collect(Collectors.toList());
    }

    private static String grid(FormView wb, String field) {
        // Joins one column over all grid rows with commas, so an empty value appears as nothing
        // between two commas.
        return wb.getModel().getEntryEntity(GRID).stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    /**
     * Selects the given grid rows (none if no index is passed), then clicks the toolbar item.
     */
    private static FormView operate(FormView wb, String key, int... rows) {
        Host.selectRows(wb, GRID, rows);
        return Host.clickItem(wb, "toolbarap", key);
    }

    @Test
    void opensOnTheMonthPlanWithTheUsersOwnTasks() {
        flow();
        FormView wb = Host.openNew("fcc_workbench_person");
        assertEquals(MONTH, wb.getModel().getValue("month"));
        assertEquals(List.of("S1", "M1", "G1", "M3"), tasks(wb));
        // Only the fourth grid row, M3, has a pre-task status.
        assertEquals(",,,a", grid(wb, "pretaskstatus"));
        TreeView tree = wb.getControl("treeviewap");
        // Tree text for the org gives a status and done/total, here one of three done.
        assertEquals("East Sales _ 进行中  1/3", tree.find(String.valueOf(Fixtures.EAST_SALES)).getText());
        assertEquals("2", label(wb, "label_notstart_data"));
        // The 33 percent matches the 1/3 in the tree text.
        assertTrue(Host.show(wb).contains("progressbarap: percent=33"));

        // Built as a HashMap because the date is null and Map.of rejects null values.
        Map<String, Object> card = new HashMap<>();
        card.put("checkmethod", "month_check");
        card.put("date", null);
        card.put("month", MONTH);
        card.put("filterStatusKey", "label_done_data");
        FormView fromCard = Host.openNew("fcc_workbench_person", card);
        // Filtered by the done label, only S1 and G1 show, and no tip appears.
        assertEquals(List.of("S1", "G1"), tasks(fromCard));
        assertEquals(List.of(), fromCard.notes());
        // Clicking the same label again drops the filter and lists all four tasks.
        Host.click(fromCard, "label_done_data");
        assertEquals(4, tasks(fromCard).size());
    }

    @Test
    void marksManualTasksAndRollsUpToTheSetAndTheWaitingTasks() {
        DynamicObject flow = flow();
        // Counts the open DataSets before the workbench opens; the last assertion requires every
        // one opened in between to be closed.
        int open = DataSet.openCount();
        FormView wb = Host.openNew("fcc_workbench_person");
        // Marking M1 as doing rolls the set S1 up to doing and turns M3's pre-task status to
        // doing.
        operate(wb, "doing", 1);
        assertEquals(List.of("success: 更新成功。"), wb.notes());
        assertEquals("b,b,c,a", grid(wb, "taskstatus"));
        assertEquals(",,,b", grid(wb, "pretaskstatus"));
        // The five stored rows include one that the grid does not show, and they are in a
        // different order.
        assertEquals(List.of("b", "b", "a", "c", "a"), stored(flow));

        // Marking M1 and M3 done completes every grid row, set included, and stamps a true end
        // time on the stored row.
        operate(wb, "done", 1, 3);
        assertEquals("c,c,c,c", grid(wb, "taskstatus"));
        assertEquals(List.of("c", "c", "a", "c", "c"), stored(flow));
        assertEquals("3", label(wb, "label_done_data"));
        assertTrue(Store.get("fcc_checkout_flow_detail", flow.getPkValue()).getDynamicObjectCollection("taskentry")
            .get(1).getDate("trueendtime") != null);

        // Resetting M1 is refused while M3, which waits on it, is done.
        operate(wb, "statusrefresh", 1);
        assertEquals("tip: 结账任务M3已完成，不允许重置前置任务状态。", Fixtures.lastNote(wb));
        // Resetting M3 first, then M1 together with G1, returns everything to not started, rolls
        // the set back, restores M3's pre-task status and clears the end time.
        operate(wb, "statusrefresh", 3);
        operate(wb, "statusrefresh", 1, 2);
        assertEquals("a,a,a,a", grid(wb, "taskstatus"));
        assertEquals(",,,a", grid(wb, "pretaskstatus"));
        assertEquals(List.of("a", "a", "a", "a", "a"), stored(flow));
        assertNull(wb.getModel().getValue("trueendtime", 1));
        assertEquals(open, DataSet.openCount());
    }

    @Test
    void statusMarksAreRefusedWithATip() {
        DynamicObject flow = flow();
        FormView wb = Host.openNew("fcc_workbench_person");
        List<String> tips = new ArrayList<>();
        // Eight clicks in a row, matched one by one by the expected notes below; done on rows 0
        // and 3 marks only M3, so it gives a partial tip followed by a success.
        operate(wb, "doing");
        operate(wb, "doing", 2);
        operate(wb, "doing", 3);
        operate(wb, "done", 1);
        operate(wb, "doing", 1);
        operate(wb, "statusrefresh", 0);
        operate(wb, "done", 0, 3);
        tips.add("tip: 请选择要执行的任务。");
        tips.add("tip: 手工任务才能状态标注。");
        tips.add("tip: 结账任务M3的前置任务未完成，不允许执行。");
        tips.add("success: 更新成功。");
        tips.add("tip: 已完成的手工任务，不允许标注“进行中”，需要先状态重置。");
        tips.add("tip: 只有\"程序任务\"或\"手工任务\"才能执行状态重置。");
        tips.add("tip: 手工任务才能状态标注，已成功标注1个手工任务状态。");
        tips.add("success: 更新成功。");
        assertEquals(tips, wb.notes());
        assertEquals(List.of("c", "c", "a", "c", "c"), stored(flow));

        // A plan moved to status D no longer counts as released, so the reset is refused and the
        // stored row stays done.
        DynamicObject plan = Store.all("fcc_checkout_plan").get(0);
        plan.set("planstatus", "D");
        Store.save(plan);
        operate(wb, "statusrefresh", 1);
        assertTrue(Fixtures.lastNote(wb).endsWith("不存在“已发布”的结账计划，请刷新页面。"));
        assertEquals("c", stored(flow).get(1));
    }
}
