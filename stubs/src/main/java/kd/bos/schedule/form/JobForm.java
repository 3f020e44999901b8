// Stand-in for the host platform (stubs/): runs a background job at once. The job form
// (standin_jobform, the caption as a param) opens under the view; the job's task class is made by
// name and run as a Function from the job's params to its result data; the result comes back to
// the close callback's plugin as {"taskinfo": TaskInfo as JSON}. The form stays open at 100%:
// clicking its progress count ("progress") calls the job's click class.
package kd.bos.schedule.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventHandler;
import standin.FormView;
import standin.Meta;

public class JobForm {

    @SuppressWarnings("unchecked")
    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("standin_jobform");
        p.setCustomParam("caption", jobFormInfo.getCaption());
        FormView job = FormView.open(p, (FormView) view);
        TaskInfo taskInfo = new TaskInfo();
        Function<Map<String, Object>, String> task = (Function<Map<String, Object>, String>)
            Meta.make(jobFormInfo.getJobInfo().getTaskClassname());
        taskInfo.setData(task.apply(jobFormInfo.getJobInfo().getParams()));
        taskInfo.setTaskEnd(true);
        Label progress = job.getControl("progress");
        progress.setText("100%");
        progress.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                ((ClickEventHandler) Meta.make(jobFormInfo.getClickClassName())).click(job, jobFormInfo.getJobInfo());
            }
        });
        Map<String, Object> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
            new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
    }
}
