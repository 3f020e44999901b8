// Stand-in for the host platform (stubs/): what a background job runs: its task class and params.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

/**
 * Of its settings, this stub gives back only the task class name and params, which
 * JobForm.dispatch reads.
 */
public class JobInfo {

    private String appId;
    private JobType jobType;
    private String name;
    private String id;
    private long runByUserId;
    private String taskClassname;
    private Lang runByLang;
    private Map<String, Object> params;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
