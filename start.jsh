// Opens the host runner: the project's forms on the stand-in of the host platform (stubs/).
// The example makes a released month-end plan of May 2024 with a confirmed flow of a task set and
// its tasks of the signed-in user, opens the home page on it and prints the page and its four cards.
import standin.*;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import kd.bos.form.MessageBoxResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

DynamicObject set(DynamicObject obj, Object... pairs) {
    for (int i = 0; i < pairs.length; i += 2) obj.set((String) pairs[i], pairs[i + 1]);
    return obj;
}
DynamicObject save(String entity, Object... pairs) {
    DynamicObject obj = set(new DynamicObject(Meta.type(entity)), pairs);
    SaveServiceHelper.save(new DynamicObject[] {obj});
    return obj;
}
Date may(int day) { return Date.from(LocalDate.of(2024, 5, day).atStartOfDay(ZoneId.systemDefault()).toInstant()); }

Object orgView = save("fcc_checkout_view", "number", "orgview", "enable", true).getPkValue();
Object plan = save("fcc_checkout_plan", "number", "P2405", "name", "May close", "method", "1", "planstatus", "B",
    "month", may(1), "checkoutview", orgView).getPkValue();
DynamicObject flow = set(new DynamicObject(Meta.type("fcc_checkout_flow_detail")), "plan", plan, "org", 2200000111L,
    "flowstatus", "2", "flowdate", may(31));
Object taskSet = save("fcc_checkout_task", "number", "S01", "name", "Month-end close", "tasktype", "1").getPkValue();
long setRow = Store.newId();
set(flow.getDynamicObjectCollection("taskentry").addNew(), "id", setRow, "tasknumber", taskSet, "eorg", 2200000111L,
    "taskstatus", "b");
String[][] tasks = {{"T01", "Post vouchers", "c"}, {"T02", "Reconcile banks", "b"}, {"T03", "Close the ledger", "a"}};
for (int i = 0; i < tasks.length; i++) {
    Object task = save("fcc_checkout_task", "number", tasks[i][0], "name", tasks[i][1], "tasktype", "3",
        "virtualtask", taskSet).getPkValue();
    set(flow.getDynamicObjectCollection("taskentry").addNew(), "pid", setRow, "tasknumber", task, "eorg", 2200000111L,
        "executor", UserServiceHelper.getCurrentUserId(), "taskstatus", tasks[i][2], "starttime", may(2 + i),
        "endtime", i < 2 ? may(3 + i) : may(31), "trueendtime", i == 0 ? may(3) : null);
}
SaveServiceHelper.save(new DynamicObject[] {flow});

FormView home = Host.openNew("fcc_apphome");
System.out.println(Host.show(home));
home.children().forEach(card -> System.out.println(Host.show(card)));
