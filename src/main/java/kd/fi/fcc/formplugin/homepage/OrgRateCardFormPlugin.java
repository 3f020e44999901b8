/*
 * Shows the task completion rate of each organization in the current check plan, for up to ten
 * organizations. The card stores its page id in the parent's page cache so the host form can
 * refresh it. On bind and on every tab switch, it loads the plan and flows through the parent
 * view. getOrgRateMap then counts done and total tasks for each organization, either for the
 * current user or for all executors depending on the tab. renderingFlex shows the ten lowest rates
 * in numbered panels 1 to 10. When there is no plan or no flow, every panel is hidden.
 */
package kd.fi.fcc.formplugin.homepage;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.Tips;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

/**
 * kd.fi.fcc.formplugin.homepage.OrgRateCardFormPlugin 组织完成率卡片
 */
public class OrgRateCardFormPlugin extends AbstractFormPlugin implements TabSelectListener {

	private static final String ORGRATE_CARD = "fcc_apphome_orgrate_card";
	private static final String FLEX = "flexpanelap";
	private static final String LAB_ORG = "lab_org";
	private static final String PROGRESS  = "progress";
	private static final String LAB_RATE  = "lab_rate";
	private static final String EXCUTOR = "executor";
	private static final String TASKTYPE = "tasknumber.tasktype";
	private static final String TASKSTATUS = "taskstatus";
	private static final String TASKSET = "1";

	@Override
	public void registerListener(EventObject e) {
		Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String pageId = getView().getPageId();
		// The host form's refreshCard looks this card up under this key.
		getView().getParentView().getPageCache().put(ORGRATE_CARD, pageId);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView parentView = getView().getParentView();
		//当前查询范围有效检查计划
		DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
		if(null == checkoutPlan) {
			//隐藏所有控件
			hideAllFlex();
			return;
		}
		
		//获取核算主体（组织）操作流程
		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		if(checkoutFlows.isEmpty()) {
			hideAllFlex();
			return;
		}
		
		Tab tab = this.getView().getControl("tabap");
		// Only the "person" tab limits counts to the current user; any other tab counts tasks of
		// all executors.
		String currentTab = tab.getCurrentTab();
		
		// getOrgRateMap fills this map as a second result, holding the "done/total" text for each
		// organization name.
		Map<String,String> orgRateStrMap = new HashMap<>(checkoutFlows.size());
		Map<String, Integer> orgRateMap = getOrgRateMap(checkoutFlows,"person".equals(currentTab),orgRateStrMap);
		renderingFlex(orgRateMap,orgRateStrMap);
	}

	/**
	 * Repeats the beforeBindData steps, so switching tabs recomputes the rates at once under the
	 * new tab's filter.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		//逻辑同card卡片页面初始化
		IFormView parentView = getView().getParentView();
		//当前查询范围有效检查计划
		DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(parentView);
		if(null == checkoutPlan) {
			//隐藏所有控件
			hideAllFlex();
			return;
		}
		
		//获取核算主体（组织）操作流程
		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		if(checkoutFlows.isEmpty()) {
			hideAllFlex();
			return;
		}
		
		Tab tab = this.getView().getControl("tabap");
		String currentTab = tab.getCurrentTab();
		
		Map<String,String> orgRateStrMap = new HashMap<>(checkoutFlows.size());
		Map<String, Integer> orgRateMap = getOrgRateMap(checkoutFlows,"person".equals(currentTab),orgRateStrMap);
		renderingFlex(orgRateMap,orgRateStrMap);
	}

	private void renderingFlex(Map<String, Integer> orgRateMap,Map<String,String> orgRateStrMap) {
		//默认隐藏所有控件，避免前期渲染数据与后期条件查询的数据不匹配 1-10
		hideAllFlex();
		// The index starts at 1 to match the control suffixes, so the first entry fills
		// "flexpanelap1", "lab_org1", "progress1" and "lab_rate1". Entries fill panels in order,
		// and at most ten arrive because of getTopTen.
		int index = 1;
		for (Map.Entry<String, Integer> entry : orgRateMap.entrySet()) {
			 //开放控件（顺序显示，不会出现占位）
			 this.getView().setVisible(true, FLEX+index);
			 //循环赋值
			 Label orgName = getView().getControl(LAB_ORG+index);
			 orgName.setText(entry.getKey());
			 ProgressBar process = getView().getControl(PROGRESS+index);
			 // The value is a rounded whole percent from 0 to 100.
			 process.setPercent(entry.getValue());
			 Label rate = getView().getControl(LAB_RATE+index);
			 rate.setText(entry.getValue()+"%");
			  //增加分子分母提示
             if(orgRateStrMap.containsKey(entry.getKey())){
                 Tips tips = new Tips();
                 tips.setContent(new LocaleString(orgRateStrMap.get(entry.getKey())));
                 tips.setType("text");
                 rate.addTips(tips);
			  }
			 index++;
		}
	}

	private void hideAllFlex() {
		// Panel suffixes run from 1 to 10 inclusive, matching the ten-entry limit.
		for(int i =1;i<=10;i++) {
			 this.getView().setVisible(false, FLEX+i);
		}
	}

	private Map<String, Integer> getOrgRateMap(Map<Object, DynamicObject> checkoutFlows, Boolean isPerson,Map<String,String> orgRateStrMap) {
		//创建map存放组织以及对应完成度
		Map<String, Integer> orgRateMap = new HashMap<>(checkoutFlows.size());
		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
			int doneTaskCount = 0;
			int allTaskCount = 0;
			String orgName = checkoutFlow.getDynamicObject("org").getString("name");
			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
			if(isPerson) {
	        	String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
	        	for (DynamicObject checkDetail : checkDetails) {
	        		//获取当前登录人对应的任务明细行
	        		DynamicObject taskuser = checkDetail.getDynamicObject(EXCUTOR);
	        		String taskType = checkDetail.getString(TASKTYPE);
	        		String taskStatus = checkDetail.getString(TASKSTATUS);
	        		//排除汇总任务
	        		if(!TASKSET.equals(taskType)&&null != taskuser&&taskuser.getString("id").equals(currentUserId)) {
	        			// Only rows assigned to the current user count, and rows of task type "1"
	        			// are left out.
	        			allTaskCount++;//总任务数
	        			//判断当前任务是否完成
		        		if(TaskStatusEnum.DONE.getType().equals(taskStatus) ) {
		        			doneTaskCount++;
		        		}
        			}
	        	}
				
			}else {
				for (DynamicObject checkDetail : checkDetails) {
	        		//不按执行人过滤
	        		String taskType = checkDetail.getString(TASKTYPE);
	        		String taskStatus = checkDetail.getString(TASKSTATUS);
	        		//排除汇总任务
	        		if(!TASKSET.equals(taskType)) {
	        			// Rows of task type "1" are left out, whatever their executor.
	        			allTaskCount++;//总任务数
	        			//判断当前任务是否完成
		        		if(TaskStatusEnum.DONE.getType().equals(taskStatus) ) {
		        			doneTaskCount++;
		        		}
        			}
	        	}
			}

        	// An organization with no countable tasks gets no entry, so 0/0 is never turned into a
        	// rate. Example: 2 done of 3 gives 66.67, which Math.round makes 67.
        	if(allTaskCount>0) {
    			double taskpercent  = ((double) doneTaskCount/ (double) allTaskCount)*100;
    			int roundedTaskPercen = (int)Math.round(taskpercent);//四舍五入
    			orgRateMap.put(orgName, roundedTaskPercen);
    			orgRateStrMap.put(orgName,doneTaskCount+"/"+allTaskCount);
    		}
		}
		//组织的完成率排序
		LinkedHashMap<String, Integer> sortedMap = sortByValue(orgRateMap);
		//只取完成率最低的前10个
		return getTopTen(sortedMap);
	}
	
	//根据Map中的value进行排序
	private  LinkedHashMap<String, Integer> sortByValue(Map<String, Integer> map) {
		// The sort is stable, but organizations with equal rates keep the HashMap's iteration
		// order, which is unspecified. Keys are already unique, so the merge function never runs,
		// and LinkedHashMap keeps the sorted order.
		return map.entrySet().stream()
				.sorted(Map.Entry.comparingByValue())
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						Map.Entry::getValue,
						(oldValue, newValue) -> oldValue,
						LinkedHashMap::new
			));
	}

	//只取排序完成后的前10个
	private LinkedHashMap<String, Integer> getTopTen(Map<String, Integer> map) {
		// Copies the first ten entries in order; with fewer entries, all of them are kept.
		LinkedHashMap<String, Integer> topTenMap = new LinkedHashMap<>();
        int count = 0;
		for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (count >= 10) {
                break;
            }
            topTenMap.put(entry.getKey(), entry.getValue());
            count++;
        }
        return topTenMap;
	}

}
