// Stand-in for the host platform (stubs/): runs a background job at once. The job's task class is
// made by name and run as a Function from the job's params to its result data; the result comes
// back to the close callback's plugin as {"taskinfo": TaskInfo as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;

public class JobForm {

    @SuppressWarnings("unchecked")
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        TaskInfo taskInfo = new TaskInfo();
        try {
            Function<Map<String, Object>, String> task = (Function<Map<String, Object>, String>)
                Class.forName(jobFormInfo.getJobInfo().getTaskClassname()).getDeclaredConstructor().newInstance();
            taskInfo.setData(task.apply(jobFormInfo.getJobInfo().getParams()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        taskInfo.setTaskEnd(true);
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
            new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
    }
}
