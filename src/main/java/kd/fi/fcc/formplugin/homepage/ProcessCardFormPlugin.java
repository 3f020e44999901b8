/*
 * Fills the home-page progress card. It counts the current user's tasks, excluding task sets, and
 * how many of them are done. It also counts the orgs in the leaf-org status map built for the plan
 * that have a non-empty status, and how many of those contain either of two localized completion
 * labels. The counts go to four labels, and rounded percentages go to progress bars. On creation
 * the card registers its page id in the parent's page cache, and with no plan or no flows it shows
 * zeros.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.GaugeChart;
import kd.bos.form.chart.GaugeSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

public class ProcessCardFormPlugin extends AbstractFormPlugin {
	private static final String PROCESS_CARD="fcc_apphome_process_card";
	private static final String LAB_DONE_TASK="label_done_task";
	private static final String LAB_ALL_TASK="label_all_task";
	private static final String LAB_DONE_ORG="label_done_org";
	private static final String LAB_ALL_ORG="label_all_org";
	private static final String TASK_PROCESS="done_task_process";
	private static final String ORG_PROCESS="done_org_process";
	private static final String TASK_PROCESS_PERCENT="done_task_process_percent";
	private static final String ORG_PROCESS_PERCENT="done_org_process_percent";
	private static final String EXCUTOR="executor";
	private static final String TASKTYPE="tasknumber.tasktype";
	private static final String TASKSTATUS="taskstatus";
	private static final String TASKSET="1";//任务集

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String pageId = this.getView().getPageId();
		this.getView().getParentView().getPageCache().put(PROCESS_CARD, pageId);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Label label_done_task = this.getView().getControl(LAB_DONE_TASK);
		Label label_all_task = this.getView().getControl(LAB_ALL_TASK);
		Label label_done_org = this.getView().getControl(LAB_DONE_ORG);
		Label label_all_org = this.getView().getControl(LAB_ALL_ORG);
		ProgressBar task_process =this.getView().getControl(TASK_PROCESS);
		ProgressBar org_process =this.getView().getControl(ORG_PROCESS);
		ProgressBar task_process_percent =this.getView().getControl(TASK_PROCESS_PERCENT);
		ProgressBar org_process_percent =this.getView().getControl(ORG_PROCESS_PERCENT);

		IFormView parentView = this.getView().getParentView();
		DynamicObject checkoutPlan=WorkBenchFormUtils.getCheckPlan(parentView);
		// The zero state sets the four labels and the two percent bars; the plain task_process and
		// org_process bars are not touched here.
		if (null==checkoutPlan){
			label_done_task.setText("0");
			label_all_task.setText("0");
			label_done_org.setText("0");
			label_all_org.setText("0");
			task_process_percent.setPercent(0, "0%");
			org_process_percent.setPercent(0, "0%");
			return;
		}
		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		if (checkoutFlows.isEmpty()){
			label_done_task.setText("0");
			label_all_task.setText("0");
			label_done_org.setText("0");
			label_all_org.setText("0");
			task_process_percent.setPercent(0, "0%");
			org_process_percent.setPercent(0, "0%");
			return;
		}
		int done_task_count = 0;
		int all_task_count = 0;
		int done_org_count = 0;
		int all_org_count = 0;

		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
			// The filter matches the pending card: task sets, unassigned tasks and other users'
			// tasks are excluded.
			String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
			for (DynamicObject checkDetail:checkDetails){
				DynamicObject taskuser = checkDetail.getDynamicObject(EXCUTOR);
				String taskType = checkDetail.getString(TASKTYPE);
				String taskStatus = checkDetail.getString(TASKSTATUS);
				if (TASKSET.equals(taskType)||null==taskuser||!taskuser.getString("id").equals(currentUserId)) continue;
				// The total counts every kept task, and only tasks whose status equals the done
				// type also raise the done count.
				all_task_count+=1;
				if (TaskStatusEnum.DONE.getType().equals(taskStatus)){
					done_task_count+=1;
				}
			}
		}
		List<Long> allLeafOrgId = WorkBenchFormUtils.getAllLeafOrgId(checkoutPlan.getLong("id"));
		Map<String,String> orgToStatus=WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, allLeafOrgId, "fcc_workbench_person",this.getView().getParentView());
		for (Map.Entry<String, String> orgTostatusEntry : orgToStatus.entrySet()) {
			String status = orgTostatusEntry.getValue();
			// Orgs with an empty status count toward neither the total nor the done number.
			if (StringUtils.isNotEmpty(status)){
				all_org_count+=1;
				// Status text is matched by substring against the two labels loaded in the current
				// language, so a longer status that contains either label counts as done.
				if (status.contains(ResManager.loadKDString("延期完成", "ProcessCardFormPlugin_0", "fi-fcc-formplugin", new Object[0]))
                ||status.contains(ResManager.loadKDString("已结账", "ProcessCardFormPlugin_1", "fi-fcc-formplugin", new Object[0]))){
					done_org_count+=1;
				}
			}
		}

		label_done_task.setText(String.valueOf(done_task_count));
		label_all_task.setText(String.valueOf(all_task_count));
		label_done_org.setText(String.valueOf(done_org_count));
		label_all_org.setText(String.valueOf(all_org_count));
		// Example: 3 done of 8 gives 37.5, which Math.round makes 38. That value goes to the plain
		// bar and to the percent bar, which also shows the text 38%.
		double taskpercent=(double) done_task_count/all_task_count*100;
		int roundedTaskPercen=(int)Math.round(taskpercent);
		task_process.setPercent(roundedTaskPercen);
		task_process_percent.setPercent(roundedTaskPercen,roundedTaskPercen+"%");

		// Computed like the task percentage, from the org counts above.
		double orgpercent=(double) done_org_count/all_org_count*100;
		int roundedOrgPercen=(int)Math.round(orgpercent);
		org_process.setPercent(roundedOrgPercen);
		org_process_percent.setPercent(roundedOrgPercen,roundedOrgPercen+"%");

	}

	/**
	 * Draws a gauge chart of percent on the named control. The series uses bar type and one data
	 * item labelled test, its value is shown with a % suffix, and the stroke and pointer widths
	 * are set to 1 before the refresh.
	 */
	private void drawChart(String chartName,int percent){
		GaugeChart chart = this.getControl(chartName);
		GaugeSeries gaugeSeries = chart.createSeries("gauge");
		gaugeSeries.setType(ChartType.bar);
		//设置仪表盘百分比值样式
		Map<String,Object>map=new HashMap<>();
		map.put("formatter","{value}%");
		gaugeSeries.setDetail(map);
		//仪表盘数据
		ItemValue itemValue=new ItemValue("test",percent);
		ItemValue[] itemValues={itemValue};
		gaugeSeries.setData(itemValues);
		//设置指针宽度
		gaugeSeries.setPropValue("strokeWidth",1);
		gaugeSeries.setPropValue("pointerWidth",1);
		chart.refresh();
	}
}
