/*
 * Runs program tasks from the personal workbench and checks the refusals, the confirmation for
 * several rows, the status and times written to both grid and Store, the roll-up to the task set,
 * and the execution logs. Each test starts from a fresh fixture: a May plan with status B, three
 * integration services, two program tasks built from them, a task set and a manual task. A flow
 * detail places the set above the other three tasks, and a pre-task record makes Close AR wait on
 * Close GL. The workbench is opened last so that it loads all of this.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import standin.FormView;
import standin.Host;
import standin.ListView;
import standin.Store;

/**
 * Program tasks run from the personal workbench. Grid rows: 0 the task set, 1 "Close GL" (services
 * Flow after its preservice Api), 2 "Close AR" (pre-task: row 1; an unknown service, then Api),
 * 3 a manual task.
 */
class ProgramTaskDispatchFormPluginTest {

    /**
     * Plan month, also used as the flow detail's flow date.
     */
    private static final Date MAY = Fixtures.day(2024, 5, 1);
    private static final String GRID = "treeentryentity";
    /**
     * Rebuilt by reset before each test; wb is the workbench under test.
     */
    private DynamicObject plan;
    private DynamicObject flow;
    private FormView wb;

    @BeforeEach
    void reset() {
        Store.reset();
        plan = Fixtures.planOnOrgView("number", "P05", "name", "May close", "planstatus", "B", "method", "1",
            "month", MAY);
        // Api and Flow name interfaces whose runs complete in these tests, while running Gone
        // fails, as aFailedServiceStopsTheRestAndARerunKeepsTheFirstStart shows.
        Object api = service("Api", "IscApicService", "invokeApi");
        Object flowService = service("Flow", "IscServiceFlowService", "startServiceFlow");
        Object gone = service("Gone", "NoSuchService", "run");
        // Close GL runs Flow, which has Api as its preservice, then Api again.
        DynamicObject gl = programTask("Close GL");
        Fixtures.row(gl, "entryentity", "service", flowService, "preservice", List.of(api));
        Fixtures.row(gl, "entryentity", "service", api);
        // Close AR starts with Gone, so its run fails on the first service and leaves Api, whose
        // preservice is Gone, unstarted.
        DynamicObject ar = programTask("Close AR");
        Fixtures.row(ar, "entryentity", "service", gone);
        Fixtures.row(ar, "entryentity", "service", api, "preservice", List.of(gone));
        Object set = Fixtures.save("fcc_checkout_task", "number", "SET", "name", "Close set", "tasktype", "1").getPkValue();
        Object manual = Fixtures.save("fcc_checkout_task", "number", "M1", "name", "By hand", "tasktype", "3").getPkValue();
        // Made but not saved, so task rows can be added before a single save.
        flow = Fixtures.make("fcc_checkout_flow_detail", "plan", plan.getPkValue(), "org", Fixtures.EAST_SALES,
            "flowstatus", "2", "flowdate", MAY);
        // The set row's id is reserved ahead of time so that its children can point at it through
        // pid before anything is saved.
        long setRow = Store.newId();
        taskRow("id", setRow, "tasknumber", set);
        // Program tasks are saved inside the loop, just before their row needs a primary key; grid
        // rows 1 to 3 follow this order.
        for (Object task : new Object[] {Fixtures.save(gl).getPkValue(), Fixtures.save(ar).getPkValue(), manual}) {
            taskRow("pid", setRow, "tasknumber", task);
        }
        // Saving the flow gives its task rows the ids the pre-task record refers to, so it must
        // happen before pre is made.
        Fixtures.save(flow);
        // The task row at index 2, Close AR, waits on the one at index 1, Close GL.
        DynamicObject pre = Fixtures.make("fcc_checkout_pretasks", "flowid", flow.getPkValue(), "taskrowid", WorkbenchTplFormPluginTest.rowId(flow, 2));
        Fixtures.row(pre, "entryentity", "othertaskid", WorkbenchTplFormPluginTest.rowId(flow, 1));
        Fixtures.save(pre);
        wb = Host.openNew("fcc_workbench_person", Map.of("checkmethod", "month_check", "month", MAY));
    }

    /**
     * Saves an integration service using one name as both number and name, and returns its primary
     * key.
     */
    private static Object service(String name, String serviceInterface, String method) {
        return Fixtures.save("fcc_checkout_integration", "number", name, "name", name,
            "serviceinterface", serviceInterface, "servicemethod", method).getPkValue();
    }

    /**
     * Makes, without saving, a program task of type 2 with its own source system and business
     * system; their numbers are built from the name so the two tasks get distinct ones.
     */
    private static DynamicObject programTask(String name) {
        Object group = Fixtures.save("fcc_sourcesys", "number", "KDIERP" + name).getPkValue();
        Object biz = Fixtures.save("fcc_bizsystem", "number", "GL" + name).getPkValue();
        return Fixtures.make("fcc_checkout_task", "number", name, "name", name, "tasktype", "2", "group", group,
            "bizsystem", biz);
    }

    /**
     * Adds a taskentry row with ADMIN as executor and EAST_SALES as both orgs, then sets the given
     * fields on top.
     */
    private void taskRow(Object... pairs) {
        DynamicObject row = Fixtures.row(flow, "taskentry", "executor", Fixtures.ADMIN, "eorg", Fixtures.EAST_SALES,
            "ebizorg", Fixtures.EAST_SALES);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
    }

    private Object grid(String field, int row) {
        return wb.getModel().getValue(field, row);
    }

    /**
     * Reads the stored row, so only what execution saved shows.
     */
    private DynamicObject stored(int row) {
        return Store.get("fcc_checkout_flow_detail", flow.getPkValue()).getDynamicObjectCollection("taskentry").get(row);
    }

    /**
     * Clears the notes first, so the result holds only what this click showed, one note per line.
     */
    private String execute(int... rows) {
        wb.notes().clear();
        Host.selectRows(wb, GRID, rows);
        Host.clickItem(wb, "toolbarap", "execute");
        return String.join("\n", wb.notes());
    }

    @Test
    void executeIsRefusedWithTheCodesTip() {
        assertEquals("tip: 请选择要执行的数据。", execute());
        assertEquals("tip: 程序任务才能执行。", execute(3));
        // Row 2 is refused because Close GL is not done; the tip numbers rows from 1 and the
        // expected text ends with a newline.
        assertEquals("tip: 第3行：结账任务“Close AR”的前置任务未完成，不允许执行。\n", execute(2));
        // Setting the status in the grid alone is enough, because the checks read the grid row.
        wb.getModel().setValue("taskstatus", "b", 1);
        assertEquals("tip: 进行中的程序任务不执行，如需再次执行，请先重置任务状态", execute(1));
        wb.getModel().setValue("taskstatus", "c", 1);
        assertEquals("tip: 已完成的程序任务不执行，如需再次执行，请先重置任务状态。", execute(1));
        // None of the refused runs writes a log.
        assertTrue(Store.all("fcc_execute_task_log").isEmpty());
    }

    @Test
    void executeOneReadyProgramTask() {
        // Close GL has no pre-task, so it runs straight away.
        assertEquals("message: 任务执行成功1次，失败0次。", execute(1));
        assertEquals("c", grid("taskstatus", 1));
        Date start = (Date) grid("truestarttime", 1);
        assertNotNull(grid("trueendtime", 1));
        assertEquals("c " + start + " " + grid("trueendtime", 1), stored(1).getString("taskstatus") + " "
            + stored(1).getDate("truestarttime") + " " + stored(1).getDate("trueendtime"));
        // the task set rolls up in the grid and the store, the task waiting on it sees its pre-task done
        assertEquals("b " + start, grid("taskstatus", 0) + " " + grid("truestarttime", 0));
        assertEquals("b " + start, stored(0).getString("taskstatus") + " " + stored(0).getDate("truestarttime"));
        assertEquals("c", grid("pretaskstatus", 2));
        // Labels and tree count the done program task among the three non-set rows.
        assertEquals("1", wb.<Label>getControl("label_done_data").getText());
        assertEquals("2", wb.<Label>getControl("label_notstart_data").getText());
        assertTrue(wb.<TreeView>getControl("treeviewap").find(String.valueOf(Fixtures.EAST_SALES)).getText().contains("1/3"));
        // the log link shows the run: one entry row per service, the preservice first
        FormView log = Host.clickLink(wb, "taskstatus", 1);
        assertEquals("fcc_execute_task_log", log.getEntityId());
        assertEquals("c 执行成功。 May close", log.getModel().getValue("taskstatus") + " "
            + log.getModel().getValue("taskmessage") + " " + ((DynamicObject) log.getModel().getValue("checkoutplan")).getString("name"));
        DynamicObjectCollection services = log.getModel().getEntryEntity("entryentity");
        assertEquals("Api 已完成 Integration API：组织G0101期间2024-05已执行。", service(services.get(0)));
        assertEquals("Flow 已完成 Integration service flow：组织G0101期间2024-05已执行。", service(services.get(1)));
    }

    private static String service(DynamicObject row) {
        return row.getDynamicObject("service").getString("number") + " " + row.getString("servicestatus") + " "
            + row.getString("servicemessage");
    }

    @Test
    void executeSeveralAsksFirst() {
        // Three rows are selected but only the two program tasks will run: the manual row is not
        // counted, while Close AR is counted even though its pre-task is not yet done.
        assertEquals("confirm: 只有不是“已完成”状态的程序任务才能执行。选中的3条任务将执行2条，确定要执行吗？", execute(1, 2, 3));
        // Answering No leaves the statuses untouched and writes no log.
        Host.answer(wb, MessageBoxResult.No);
        assertEquals("a a", grid("taskstatus", 1) + " " + grid("taskstatus", 2));
        assertTrue(Store.all("fcc_execute_task_log").isEmpty());
        execute(1, 2, 3);
        // With Yes, Close GL completes first, so Close AR passes its pre-task check and then fails
        // on Gone: one success, one failure and two logs; note 0 is the question.
        Host.answer(wb, MessageBoxResult.Yes);
        assertEquals("message: 任务执行成功1次，失败1次。", wb.notes().get(1));
        assertEquals("c d a", grid("taskstatus", 1) + " " + grid("taskstatus", 2) + " " + grid("taskstatus", 3));
        assertEquals(2, Store.all("fcc_execute_task_log").size());
    }

    @Test
    void aFailedServiceStopsTheRestAndARerunKeepsTheFirstStart() {
        // Completes Close GL so that Close AR is allowed to run.
        execute(1);
        assertEquals("message: 任务执行成功0次，失败1次。", execute(2));
        Date start = (Date) grid("truestarttime", 2);
        assertEquals("d", grid("taskstatus", 2));
        // A failed run keeps its start time but gets no end time.
        assertNull(grid("trueendtime", 2));
        assertEquals("d " + start + " null", stored(2).getString("taskstatus") + " " + stored(2).getDate("truestarttime")
            + " " + stored(2).getDate("trueendtime"));
        DynamicObjectCollection services = Host.clickLink(wb, "taskstatus", 2).getModel().getEntryEntity("entryentity");
        // The failing service stops the run; the service after it stays not started, with an empty
        // message.
        assertEquals("Gone 执行失败 服务“NoSuchService.run”不存在。", service(services.get(0)));
        assertEquals("Api 未开始 ", service(services.get(1)));
        // Running again after the failure keeps the first start time.
        execute(2);
        assertEquals(start, grid("truestarttime", 2));
        assertEquals(start, stored(2).getDate("truestarttime"));
    }

    @Test
    void clickingTheJobsProgressCountOpensTheLogsOfTheRowsItRan() {
        execute(1);
        execute(2);
        // The last child view the workbench opened is the job of the second run.
        FormView job = wb.children().get(wb.children().size() - 1);
        ListView logs = (ListView) Host.click(job, "progress");
        assertEquals("fcc_execute_task_log", logs.getEntityId());
        // Only the log of Close AR, the row that job ran, is listed.
        assertEquals(List.of("Close AR"), logs.billList().getRows().stream()
            .map(r -> r.getDynamicObject("checkouttask").getString("name")).toList());
    }

    @Test
    void nothingRunnableOrNoPublishedPlan() {
        // With Close GL marked done in the grid, neither selected row can run, yet the question
        // still comes and says zero.
        wb.getModel().setValue("taskstatus", "c", 1);
        assertTrue(execute(1, 3).contains("选中的2条任务将执行0条"));
        Host.answer(wb, MessageBoxResult.Yes);
        assertEquals("message: 没有可执行的程序任务。", wb.notes().get(1));
        // Status C is not a published plan, so the next run is refused naming the period, and the
        // row keeps status a.
        plan.set("planstatus", "C");
        Store.save(plan);
        assertTrue(execute(2).contains("“2024-05”不存在“已发布”的结账计划，请刷新页面。"));
        assertEquals("a", grid("taskstatus", 2));
    }
}
