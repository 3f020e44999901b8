/*
 * Builds the home-page card that lists the current user's unfinished tasks from the checkout flows
 * of the checkout plan found through the parent view. Delayed tasks come first and normal tasks
 * after them. Each group is sorted by start time, then by org name, and keeps only tasks whose
 * start day is today or earlier. On creation the card puts its page id in the parent's page cache.
 * Its own page cache holds the JSON list of unfinished task ids, so a later bind that finds the
 * same id set only refreshes row statuses instead of rebuilding the rows.
 */
package kd.fi.fcc.formplugin.homepage;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.formplugin.util.HomePageCardUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;

public class PendingCardFormPlugin extends AbstractFormPlugin {
	private static final String PENDING_CARD="fcc_apphome_pending_card";
	private static final String STARTDAYTIME="startdaytime";
	private static final String ENDDAYTIME="enddaytime";
	private static final String STARTTIME="starttime";
	private static final String ENDTIME="endtime";
	private static final String TASK_ENTRY="entryentity";
	private static final String[]ENTRY_FIELDS={"org","tasknumber","starttime","endtime","taskstatus","isdelay"};
	private static final String EXCUTOR="executor";
	private static final String TASKTYPE="tasknumber.tasktype";
	private static final String TASKSTATUS="taskstatus";
	private static final String TASKSET="1";//任务集
	private static final String CHECK_METHOD = "checkmethod";
	private static final String DAY_CHECK = "day_check";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String pageId = this.getView().getPageId();
		// Makes this card's page id reachable from the parent view's page cache under the card
		// key.
		this.getView().getParentView().getPageCache().put(PENDING_CARD, pageId);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		IFormView parentView = this.getView().getParentView();
		DynamicObject checkoutPlan=WorkBenchFormUtils.getCheckPlan(parentView);
		// With no plan, the rows and the cached id list are both cleared, so the next bind that
		// does find a plan takes the full rebuild path.
		if (null==checkoutPlan){
			this.getModel().deleteEntryData(TASK_ENTRY);
			this.getPageCache().remove("taskIds");
			return;
		}
		String checkMethod = (String) this.getView().getParentView().getModel().getValue(CHECK_METHOD);

		Map<DynamicObject,Date>delayTaskMap=new HashMap<>(10);
		Map<DynamicObject,Date>normalTaskMap=new HashMap<>(10);
		Map<DynamicObject,DynamicObject>taskToOrg=new HashMap<>(10);

		Map<Object, DynamicObject> checkoutFlows = HomePageCardUtil.getAllCheckFlows(checkoutPlan, parentView);
		if (checkoutFlows.isEmpty()){
			this.getModel().deleteEntryData(TASK_ENTRY);
			this.getPageCache().remove("taskIds");
			return;
		}
		// This first pass collects the id of every task in every flow that is not done, whatever
		// its executor or task type. It is used only to compare with the cached list.
		List<Long>taskIds=new ArrayList<>(checkoutFlows.size());
		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();

			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
			for (DynamicObject checkDetail:checkDetails){
				String taskStatus = checkDetail.getString(TASKSTATUS);
				if (TaskStatusEnum.DONE.getType().equals(taskStatus)) continue;
				taskIds.add(checkDetail.getLong("id"));
			}
		}
		String taskIdStr=this.getPageCache().get("taskIds");
		// Same set of unfinished tasks as last time: only refresh the statuses
		if (StringUtils.isNotEmpty(taskIdStr)) {
			List<Long> oldTaskIds = (List<Long>) SerializationUtils.fromJsonString(taskIdStr, List.class);
			// The lists are checked for containment both ways, so order and repeats are ignored:
			// [1, 2] matches [2, 1].
			if (taskIds.containsAll(oldTaskIds) && oldTaskIds.containsAll(taskIds)) {
				Map<Long, String> taskStatus = HomePageCardUtil.getTaskStatus(taskIds);
				DynamicObjectCollection entry = this.getModel().getEntryEntity(TASK_ENTRY);
				// Rows are matched to fresh statuses by their id column. A missing or empty new
				// status leaves the row as it is, and no rows are added or removed on this path.
				for (int i = 0; i < entry.size(); i++) {
					String oldStatus = (String) this.getModel().getValue(TASKSTATUS, i);
					Long taskId = (Long) this.getModel().getValue("id", i);
					String newStatus = taskStatus.get(taskId);
					if (StringUtils.isNotEmpty(newStatus) && !newStatus.equals(oldStatus)) {
						this.getModel().setValue(TASKSTATUS, newStatus, i);
					}
				}
				this.getView().updateView(TASK_ENTRY);
				return;
			}
		}
		// The cache is updated before the rebuild, so the next bind with the same unfinished set
		// takes the status-only path above.
		this.getPageCache().put("taskIds", SerializationUtils.toJsonString(taskIds));

		for (Map.Entry<Object, DynamicObject> checkoutFlowEntry : checkoutFlows.entrySet()) {
			DynamicObject checkoutFlow = checkoutFlowEntry.getValue();
			DynamicObject org = checkoutFlow.getDynamicObject("org");
			DynamicObjectCollection checkDetails = checkoutFlow.getDynamicObjectCollection("taskentry");
			// The current user id is turned into a string so it can be compared with the
			// executor's id string.
			String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
			for (DynamicObject checkDetail:checkDetails){
				DynamicObject taskuser = checkDetail.getDynamicObject(EXCUTOR);
				String taskType = checkDetail.getString(TASKTYPE);
				String taskStatus = checkDetail.getString(TASKSTATUS);
				// Task sets, tasks with no executor and tasks assigned to other users are skipped.
				if (TASKSET.equals(taskType) || null == taskuser || !taskuser.getString("id").equals(currentUserId))
					continue;
				if (TaskStatusEnum.DONE.getType().equals(taskStatus)) continue;
				// For the day-check method, start and end times are rewritten on the task object
				// itself. They are built from its seconds-of-day fields placed on the parent's
				// date, so the delay check and the sort below see these times.
				if (DAY_CHECK.equals(checkMethod)) {
					Date date = (Date) this.getView().getParentView().getModel().getValue("date");
					Date longstarttime = getLongTime(checkDetail, date, STARTDAYTIME);
					Date longendtime = getLongTime(checkDetail, date, ENDDAYTIME);
					checkDetail.set(STARTTIME, longstarttime);
					checkDetail.set(ENDTIME, longendtime);
				}
				// The delay check gets the parent view. The two maps key on the task object and
				// hold its start time for sorting, and taskToOrg keeps the flow's org for the org
				// column.
				Boolean isDelay= WorkBenchFormUtils.checkIsDelay(checkDetail,this.getView().getParentView());
				if (isDelay){
					delayTaskMap.put(checkDetail,checkDetail.getDate(STARTTIME));
					taskToOrg.put(checkDetail,org);
				}else {
					normalTaskMap.put(checkDetail,checkDetail.getDate(STARTTIME));
					taskToOrg.put(checkDetail,org);
				}
			}
		}

		// Today at midnight in the default zone, the bound for the start-day filter.
		Date currentDate=convertDate(new Date());
		List<DynamicObject> sortedDelayTask = getSortAndFilterTasks(currentDate,delayTaskMap);
		List<DynamicObject> sortedNormalTask = getSortAndFilterTasks(currentDate,normalTaskMap);
		// Rows are rebuilt from scratch. The index is shared by both loops, so normal rows follow
		// delayed ones: with 2 delayed and 3 normal tasks, rows 0 to 1 are delayed and rows 2 to 4
		// are normal.
		this.getModel().deleteEntryData(TASK_ENTRY);
		List<String> entryFields = Arrays.asList(ENTRY_FIELDS);
		int index=0;
		for (DynamicObject delayTask:sortedDelayTask){
			this.getModel().createNewEntryRow(TASK_ENTRY);
			Long id = delayTask.getLong("id");
			// The id column is what the status-only refresh path uses to match rows to tasks.
			this.getModel().setValue("id",id,index);
			for (String field:entryFields){
				if (field.equals("org")){
					this.getModel().setValue(field,taskToOrg.get(delayTask),index);
				}
				else if (field.equals("isdelay")){
					// The delay flag is not read from the task; it comes from which map the task
					// landed in.
					this.getModel().setValue("isdelay", DelayStatusEnum.DELAY.getType(),index);
				}else {
					// The remaining fields are copied from the task under the same names, with
					// starttime and endtime already rewritten for day checks.
					this.getModel().setValue(field, delayTask.get(field),index);
				}
			}
			index++;
		}
		for (DynamicObject normalTask:sortedNormalTask){
			this.getModel().createNewEntryRow(TASK_ENTRY);
			Long id = normalTask.getLong("id");
			this.getModel().setValue("id",id,index);
			for (String field:entryFields){
				if (field.equals("org")){
					this.getModel().setValue(field,taskToOrg.get(normalTask),index);
				}
				else if (field.equals("isdelay")){
					this.getModel().setValue("isdelay",DelayStatusEnum.NORMAL.getType(),index);
				}else {
					this.getModel().setValue(field,normalTask.get(field),index);
				}
			}
			index++;
		}
	}

	/**
	 * Places a seconds-since-midnight value on the day of date. Values of zero or less return date
	 * unchanged. Example: 30600 gives 08:30:00. 86400 gives hour 24, which is 00:00:00 of the next
	 * day.
	 */
	private Date getLongTime(DynamicObject checkDetail, Date date, String field) {
		int totalSeconds = checkDetail.getInt(field);
		if (totalSeconds <= 0) {
			return date;
		}
		// Hours are not capped at 23; plusHours rolls any excess into later days.
		int hours = totalSeconds / 3600;
		int minutes = (totalSeconds % 3600) / 60;
		int seconds = totalSeconds % 60;

		// The default zone is used both ways, so the time is counted from midnight of the day of
		// date.
		LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
		LocalDateTime updatedDateTime = localDateTime.toLocalDate().atStartOfDay().plusHours(hours).plusMinutes(minutes).plusSeconds(seconds);

		return Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
	}

	/**
	 * Truncates to midnight in the default zone. It is used both for today and for each task
	 * start, so the filter compares calendar days, not times.
	 */
	private Date convertDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * Sorts the entries by start time ascending, breaking ties by the name of the task's eorg. It
	 * then drops tasks whose start day is after today. Example: if today is the 10th, starts on
	 * the 9th at 18:00 and on the 10th at 23:00 are kept, and a start on the 11th at 00:00 is
	 * removed.
	 */
	private List<DynamicObject> getSortAndFilterTasks(Date currentDate, Map<DynamicObject, Date> taskMap) {
		List<Map.Entry<DynamicObject, Date>> list = new LinkedList<>(taskMap.entrySet());
		Collections.sort(list, new Comparator<Map.Entry<DynamicObject, Date>>() {
			@Override
			public int compare(Map.Entry<DynamicObject, Date> o1, Map.Entry<DynamicObject, Date> o2) {
				int dateComparison = o1.getValue().compareTo(o2.getValue());
				if (dateComparison != 0) {
					return dateComparison;
				}
				String orgName1 = o1.getKey().getDynamicObject("eorg").getString("name");
				String orgName2 = o2.getKey().getDynamicObject("eorg").getString("name");
				return orgName1.compareTo(orgName2);
			}
		});

		Iterator<Map.Entry<DynamicObject, Date>> iterator = list.iterator();
		while (iterator.hasNext()) {
			Map.Entry<DynamicObject, Date> entry = iterator.next();
			Date date = entry.getValue();
			if (convertDate(date).compareTo(currentDate) > 0) {
				iterator.remove();
			}
		}
		// Only the task objects are returned, in sorted and filtered order.
		List<DynamicObject> sortedValues = new ArrayList<>(taskMap.size());
		for (Map.Entry<DynamicObject, Date> entry : list) {
			sortedValues.add(entry.getKey());
		}
		return sortedValues;
	}
}
