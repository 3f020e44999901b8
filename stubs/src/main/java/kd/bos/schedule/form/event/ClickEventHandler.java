// Stand-in for the host platform (stubs/): a background job's click class (JobFormInfo's click
// class name): the job form calls it when a person clicks the job's progress count.
package kd.bos.schedule.form.event;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.JobInfo;

public interface ClickEventHandler {

    /** The person clicked the progress count on the job form of the job. */
    void click(IFormView jobForm, JobInfo jobInfo);
}
