/*
 * Opens the execution logs of the rows a program task job ran. click collects entryId from each
 * row of the job's dynamicObjects param and shows the fcc_execute_task_log list filtered on
 * checkflowdetail in those ids, in a new main tab.
 */
package kd.fi.fcc.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.event.ClickEventHandler;

/**
 * 程序任务作业的进度点击类：点击执行进度的数字时，在新页签打开作业所执行任务行（params 的 dynamicObjects，
 * 按 entryId 即结账流程明细的任务行）的执行日志列表（fcc_execute_task_log）。
 */
public class ProgramTaskClick implements ClickEventHandler {

    @Override
    @SuppressWarnings("unchecked")
    public void click(IFormView jobForm, JobInfo jobInfo) {
        List<Object> entryIds = new ArrayList<>();
        // The same dynamicObjects list ProgramTask.apply received, so each entryId matches the
        // checkflowdetail newLog wrote.
        for (Map<String, Object> row : (List<Map<String, Object>>) jobInfo.getParams().get("dynamicObjects")) {
            entryIds.add(row.get("entryId"));
        }
        ListShowParameter parameter = ShowFormHelper.createShowListForm("fcc_execute_task_log", false);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("checkflowdetail", "in", entryIds));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        jobForm.showForm(parameter);
    }
}
