/*
 * Shows the current user's open task counts on a home-page card and opens the personal workbench
 * when a count is clicked. afterCreateNewData stores this card's page id in the parent view's page
 * cache, so the host form can find and refresh it. beforeBindData reads the check plan and flows
 * through the parent view and sums the user's tasks over every flow into four labels. It also
 * keeps a flag in its own page cache, which click checks before opening the workbench with the
 * parent's filter values.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * kd.fi.fcc.formplugin.homepage.DoTaskCardFormPlugin 待办任务卡片
 */
public class DoTaskCardFormPlugin extends AbstractFormPlugin {
	private static Log logger = LogFactory.getLog(DoTaskCardFormPlugin.class);
	private static final String DOTASK_CARD = "fcc_apphome_dotask_card";
	private static final String LAB_NOT_START = "label_notstart_data";
	private static final String LAB_DOING = "label_doing_data";
	private static final String LAB_FAILED = "label_failed_data";
	private static final String LAB_DELAY = "label_delay_data";
	
	private static final String EXCUTOR = "executor";
	private static final String TASKTYPE = "tasknumber.tasktype";
	private static final String TASKSTATUS = "taskstatus";
	/**
	 * Task type value whose rows are left out of every count.
	 */
	private static final String TASKSET = "1";
	/**
	 * Form id of the workbench opened by click.
	 */
	private static final String PERSON_WORKBENCH = "fcc_workbench_person";

	@Override
	public void registerListener(EventObject e) {
		// Only these four count labels reach click; any other source leaves filterStatusKey empty.
		addClickListeners(LAB_NOT_START,LAB_DOING,LAB_FAILED,LAB_DELAY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);		
		String pageId = getView().getPageId();
		// The host form's refreshCard looks this card up under the same key string.
		getView().getParentView().getPageCache().put(DOTASK_CARD, pageId);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		Label label_not_start = getView().getControl(LAB_NOT_START);
		Label label_doing = getView().getControl(LAB_DOING);
		Label label_failed = getView().getControl(LAB_FAILED);
		Label label_delay = getView().getControl(LAB_DELAY);
		
		// Counters start at zero, so the no-plan and no-flow branches show 0 in all four labels.
		int delay_count = 0;
		int failed_count = 0;
		int doing_count = 0;
		int nostart_count = 0;
		
		IFormView parentView = getView().getParentView();
		//当前查询范围有效检查计划
		DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);

		// The click handler reads this flag, so the workbench opens only while the last bind found
		// a check plan.
		if (null != checkoutPlan) {
			getPageCache().put("checkoutplan", "true");
		}
		
		if(null == checkoutPlan) {
			// Clears a flag left by an earlier bind, so a click after the plan disappears opens
			// nothing.
			getPageCache().remove("checkoutplan");
			label_not_start.setText(String.valueOf(nostart_count));
			label_doing.setText(String.valueOf(doing_count));
			label_failed.setText(String.valueOf(failed_count));
			label_delay.setText(String.valueOf(delay_count));
			return;
		}
		
		//获取核算主体（组织）操作流程
		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		// Empty flows also show zeros, but the checkoutplan flag set above stays, so a click still
		// opens the workbench.
		if(checkoutFlows.isEmpty()) {
			label_not_start.setText(String.valueOf(nostart_count));
			label_doing.setText(String.valueOf(doing_count));
			label_failed.setText(String.valueOf(failed_count));
			label_delay.setText(String.valueOf(delay_count));
			return;
		}
		
		//逐个操作流程遍历，查看当前待办任务，需要汇总多个操作流程
		//每条操作流程中，获取当前登录人的任务
		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
        	// The user id is compared as a string with the executor's "id" string.
        	String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
        	for (DynamicObject checkDetail : checkDetails) {
        		//获取当前登录人对应的任务明细行
        		DynamicObject taskuser = checkDetail.getDynamicObject(EXCUTOR);
        		String taskType = checkDetail.getString(TASKTYPE);
        		String taskStatus = checkDetail.getString(TASKSTATUS);
        		//过滤掉执行人为空的汇总任务
        		//启用任务分配逻辑，过滤掉非当前登录人的任务
        		if(!TASKSET.equals(taskType)&&null != taskuser&&taskuser.getString("id").equals(currentUserId)) {
            		//当前登录人任务不包含汇总任务
	        		switch (taskStatus) {
		                // Each status adds to at most one bucket: "a" to not started, "b" to
		                // doing, "d" to failed; other statuses add to none of these.
		                case "a":
		                	nostart_count++;
		                    break;
		                case "b":
		                	doing_count++;
		                    break;
		                case "d":
		                	failed_count++;
		                    break;
		            }	
        		//判断任务是否逾期，通过截止日期判定，已经完成的任务不计算
	        		if(!TaskStatusEnum.DONE.getType().equals(taskStatus) ) {
	        			// The delay count is separate from the status buckets: a "b" task past its
	        			// deadline adds 1 to doing and 1 to delay, while a done task never counts
	        			// as delayed.
	        			if(WorkBenchFormUtils.checkIsDelay(checkDetail, getView().getParentView())) {
	        				delay_count++;
	        			}
	        		}
        		}
			}
		}
		//UI刷新
		label_not_start.setText(String.valueOf(nostart_count));
		label_doing.setText(String.valueOf(doing_count));
		label_failed.setText(String.valueOf(failed_count));
		label_delay.setText(String.valueOf(delay_count));
		
	}


	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
        String key = control.getKey();
        // 跳转到检查流程界面
        String filterStatusKey = "";
        // filterStatusKey becomes the clicked label's own key, for example "label_failed_data",
        // and the workbench receives it unchanged.
        if (LAB_NOT_START.equals(key) || LAB_DOING.equals(key) || LAB_FAILED.equals(key) || LAB_DELAY.equals(key)) {
        	filterStatusKey = key;
        }
		
        if (StringUtils.isNotEmpty(filterStatusKey)) {
        	//当前没有有效检查计划时，点击卡片不弹出检查流程界面
        	String hasCheckPlan = getPageCache().get("checkoutplan");
        	// An empty flag means the last bind found no check plan, so the click is ignored.
        	if(StringUtils.isEmpty(hasCheckPlan))
        	{
        		return;
        	}
        	FormShowParameter showParameter = new FormShowParameter();
        	showParameter.setFormId(PERSON_WORKBENCH);
    		
    		// Check method, date and month come from the host form's model, so the workbench opens
    		// with the same filters as the home page.
    		IDataModel homepageModel = getView().getParentView().getModel();

            showParameter.setCustomParam("checkmethod",homepageModel.getValue("checkmethod"));
            logger.info("【fcc】："+"checkmethod------" + SerializationUtils.toJsonString(homepageModel.getValue("checkmethod")));
            showParameter.setCustomParam("date",homepageModel.getValue("date"));
            logger.info("【fcc】："+"date------" + SerializationUtils.toJsonString(homepageModel.getValue("date")));
            showParameter.setCustomParam("month",homepageModel.getValue("month"));
            logger.info("【fcc】："+"month------" + SerializationUtils.toJsonString(homepageModel.getValue("month")));
            showParameter.setCustomParam("filterStatusKey",filterStatusKey);
            logger.info("【fcc】："+"filterStatusKey------"  + filterStatusKey);
    		// The workbench opens in a new main tab.
    		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//新标签页打开
    		getView().showForm(showParameter);
        }
	}

}
