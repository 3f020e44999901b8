/*
 * Drives a checkout flow form whose tree entry holds task sets (rows with pid 0) and their
 * subtasks (rows whose pid equals a parent row's id). On open, custom parameters fill the plan,
 * org and flow date. After binding, fields are locked according to view status, plan status, flow
 * status and task status, predecessor text is filled, and dates are bounded for month-end plans.
 * When a task set is chosen through the lookup, its row is rebuilt with the org's enabled
 * subtasks; when a subtask is chosen, org, type, executor and dates are derived from it. The page
 * cache key "sourceMethod" carries the lookup flag from beforeF7Select to propertyChanged.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 结账流程分录
 */
public class CheckoutFlowDetailFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, ClickListener {

	/**
	 * Logs row indexes and entry sizes while rows are being created or changed.
	 */
	private  static final Log logger = LogFactory.getLog(CheckoutFlowDetailFormPlugin.class);

	/**
	 * Field keys on the task entry rows; each is used both as a model property name and as a grid
	 * column key for enabling and disabling.
	 */
	private static final String TASK_NUMBER = "tasknumber";
	private static final String EORG = "eorg";
	private static final String EBIZORG = "ebizorg";
	private static final String EXECUTOR = "executor";
	private static final String START_DATE = "starttime";
	private static final String END_DATE = "endtime";
	private static final String START_DAYTIME = "startdaytime";
	private static final String END_DAYTIME = "enddaytime";
	private static final String PRE_TASKS = "pretasks";
	private static final String PRE_TASKS_TEXT = "pretaskstext";
	private static final String TYPE = "type";
	private static final String BIZBOOKTYPE = "bizbooktype";
	/**
	 * Header field that holds the subtask count; setLabel writes it.
	 */
	private static final String TASKNUM = "tasknum";

	/**
	 * Key of the tree entry; it is used for model access and as the key of the EntryGrid and
	 * TreeEntryGrid controls.
	 */
	private static final String TASK_ENTRY = "taskentry";
	/**
	 * Used as a toolbar item key in beforeItemClick; afterDoOperation matches the same text as an
	 * operation key.
	 */
	private static final String COPY_ENTRY = "copyrow";
	/**
	 * Label showing the total row count; it is hidden when the form opens in view status.
	 */
	private static final String KEY_LABEL = "labelap";
	/**
	 * 结账任务
	 */
	private static final String FCC_CHECKOUT_TASK = "fcc_checkout_task";
	/**
	 * 业务系统
	 */
	private static final String FCC_BIZSYSTEM = "fcc_bizsystem";
	/**
	 * 结账流程分录
	 */
	private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

	/**
	 * 结账方案_结账人员
	 */
	private static final String FCC_CHECKOUT_MEMBER = "fcc_checkout_user";
	/**
	 * 结账任务方案
	 */
	private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
	/**
	 * 结账流程_前置任务
	 */
	private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";
	
	/**
	 * The F7 listeners send task, executor and org lookups to beforeF7Select. Item clicks on the
	 * two toolbars go to beforeItemClick and itemClick. A click on the predecessor text goes to
	 * click, which opens the predecessor form.
	 */
	@Override
	public void registerListener(EventObject e) {
		// Runs the base registration first, then adds this form's listeners.
		super.registerListener(e);
		BasedataEdit tasknumber = getControl(TASK_NUMBER);
		BasedataEdit executor = getControl(EXECUTOR);
		BasedataEdit eorg = getControl(EORG);
		tasknumber.addBeforeF7SelectListener(this);
		executor.addBeforeF7SelectListener(this);
		eorg.addBeforeF7SelectListener(this);

		this.addItemClickListeners("advcontoolbarap","tbmain");
		this.addClickListeners(PRE_TASKS_TEXT);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		IDataModel model = this.getModel();
		// Reads the custom parameters passed by the opener. Without them, or when the map is
		// empty, nothing is prefilled.
		FormShowParameter param = this.getView().getFormShowParameter();
		Map<String, Object> params = param.getCustomParams();
		if (params != null && params.size() != 0) {
			Object plan = params.get("planId");
			Object org = params.get("orgId");
			Object isleaf = params.get("isleaf");

			// Plan and org are set only when both ids are present. A non-numeric value would make
			// Long.valueOf throw.
			if (plan != null && org != null) {
				Long orgId = Long.valueOf(org.toString());
				Long planId = Long.valueOf(plan.toString());
				// If the leaf marker is passed, the form turns read-only and the plan is cleared.
				// In setControlEnable the VIEW branch then applies before the plan null check.
				if (isleaf != null && "isleaf".equals(isleaf.toString())) {
					this.getView().setStatus(OperationStatus.VIEW);
					model.setValue("plan", null);
				} else {
					model.setValue("plan", planId);
				}
				
				model.setValue("org", orgId);
			}

			// Set whenever parameters exist. If "plandate" is absent, the value is null.
			model.setValue("flowdate", params.get("plandate"));
		}
		
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// Order matters. setControlEnable may enable toolbar items and bizbooktype, and
		// disableVirtualTaskInfo then disables date and predecessor columns on task-set rows.
		// Because disabling runs last, those columns stay locked.
		super.afterBindData(e);
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(TASK_ENTRY);
		setControlEnable(entryEntity);
		//禁止编辑虚任务信息
		disableVirtualTaskInfo();
		// Refreshes the row count label and the tasknum header value from the bound entry.
		setLabel();
		//设置前置任务描述
		setPreTasksText(entryEntity);

		//月结计划设置结账日期范围
		setDateRange();
	}

	/**
	 * Applies only to month-end plans. Both date pickers are bounded from the plan month to two
	 * months later minus one day. Example: a month of March 1 gives a maximum of April 30 (March 1
	 * + 2 months = May 1, minus 1 day).
	 */
	private void setDateRange() {
		DynamicObject plan = (DynamicObject) getModel().getValue("plan");
		if(plan != null && CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
			DateTimeEdit startTime = this.getView().getControl("starttime");
			DateTimeEdit endTime = this.getView().getControl("endtime");
			Date month = plan.getDate("month");
			//开始日期不小于会计期
			startTime.setMinDate(month);
			endTime.setMinDate(month);
			//结束日期不大于会计期+2个月-1天
			Calendar cal = Calendar.getInstance();
			cal.setTime(month);
			cal.add(Calendar.MONTH,2);
			cal.add(Calendar.DAY_OF_MONTH,-1);
			startTime.setMaxDate(cal.getTime());
			endTime.setMaxDate(cal.getTime());
		}
	}

	/**
	 * There are three cases. In form VIEW status, everything is locked and hidden. If the plan
	 * status is "B" or "D", all rows and the row toolbar are locked. Otherwise, locking depends on
	 * the flow status and on each row's taskstatus. Row indexes are computed as seq - 1, which
	 * assumes seq is 1-based and follows row order.
	 */
	private void setControlEnable(DynamicObjectCollection entryEntity) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();

		if (status.equals(OperationStatus.VIEW)) {
			//设置流程为查看状态
			this.getView().setVisible(Boolean.FALSE, new String[]{"confirm", "canconfirm", "bar_save"});
			this.getView().setEnable(Boolean.FALSE,
					new String[]{"tb_new", "tb_insertentry", COPY_ENTRY, "moveentryup", "moveentrydown", "tb_del"});
			for (DynamicObject dynamicObject : entryEntity) {
				this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1,
						new String[]{"tasknumber", "ebizorg", "bizbooktype", "eorg", "type", "executor", "starttime",
								"endtime", "startdaytime", "enddaytime","pretaskstext"});
			}
			this.getView().setVisible(Boolean.FALSE, new String[]{KEY_LABEL, "flowstatus"});
			return;
		}
		String flowstatus = (String) this.getModel().getValue("flowstatus");
		// With no plan and a status other than VIEW, the method returns and leaves the default
		// control states.
		DynamicObject plan = (DynamicObject) getModel().getValue("plan");
		if (plan == null) {
			return;
		}
		String planstatus = plan.getString("planstatus");
		// "B" is the status that checkPlanStatus reports as a published plan. Both "B" and "D"
		// make the flow read-only here.
		if (!"B".equals(planstatus) && !"D".equals(planstatus)) {
			// A confirmed flow locks editing and saving, swaps the confirm button for canconfirm,
			// and colors the status field.
			if (flowstatus.equals(CheckoutFlowStatusEnum.confirm.getType())) {
				//确认状态
				this.getView().setEnable(Boolean.FALSE,
						new String[]{"tb_new", "tb_insertentry", COPY_ENTRY, "moveentryup", "moveentrydown", "tb_del",
								"bar_save", "flowperson"});
				for (DynamicObject dynamicObject : entryEntity) {
					this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1,
							new String[]{"tasknumber", "ebizorg", "bizbooktype", "eorg", "type", "executor",
									"starttime", "endtime", "startdaytime", "enddaytime","pretaskstext"});
				}

				this.getView().setVisible(Boolean.FALSE, new String[]{"confirm"});
				this.getView().setVisible(Boolean.TRUE, new String[]{"canconfirm"});
				//设置流程边框
				setBorderStyle();
			}else {
				//未确认状态
				this.getView().setEnable(Boolean.TRUE,
						new String[]{"tb_new", "tb_insertentry", COPY_ENTRY, "moveentryup", "moveentrydown", "tb_del",
								"bar_save"});

				this.getView().setVisible(Boolean.TRUE, new String[]{"confirm"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"canconfirm"});
				// Collects the parent ids of subtasks whose taskstatus is not "a", meaning they
				// have been executed. Their parent rows are locked in a second pass.
				Set<Long> lockedParentIds = new HashSet<>(entryEntity.size());
				for (DynamicObject dynamicObject : entryEntity) {
					if (!"a".equals(dynamicObject.getString("taskstatus"))) {
						this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1,
								new String[]{"tasknumber", "ebizorg", "bizbooktype", "eorg" ,"type", "executor", "starttime",
										"endtime", "startdaytime", "enddaytime","pretaskstext"});
						long pid = dynamicObject.getLong("pid");
						lockedParentIds.add(pid);
					} else {
						// bizbooktype is editable only when the row has a type. This matches
						// setType, which disables the column when the business system has no type.
						if (StringUtils.isEmpty(dynamicObject.getString(TYPE))) {
							this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1,
									new String[]{BIZBOOKTYPE});
						} else {
							this.getView().setEnable(Boolean.TRUE, dynamicObject.getInt("seq") - 1,
									new String[]{BIZBOOKTYPE});
						}

					}
				}
				// 子任务已执行，父任务也要设置为不可编辑
				for (DynamicObject dynamicObject : entryEntity) {
					if (lockedParentIds.contains(dynamicObject.getLong("id"))) {
						this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1,
								new String[]{"tasknumber", "ebizorg", "bizbooktype", "eorg", "type", "executor", "starttime",
										"endtime", "startdaytime", "enddaytime","pretaskstext"});
					}
				}
			}
		} else {
			this.getView().setEnable(Boolean.FALSE,
					new String[]{"tb_new", "tb_insertentry", COPY_ENTRY, "moveentryup", "moveentrydown", "tb_del"});
			this.getView().setVisible(Boolean.FALSE, new String[]{"confirm", "canconfirm", "bar_save"});
			for (DynamicObject dynamicObject : entryEntity) {
				this.getView().setEnable(Boolean.FALSE, dynamicObject.getInt("seq") - 1,
						new String[]{"tasknumber", "ebizorg", "bizbooktype", "eorg", "type", "executor", "starttime",
								"endtime", "startdaytime", "enddaytime","pretaskstext"});
			}

			// A published or locked plan still shows the confirmed color when the flow is
			// confirmed.
			if (flowstatus.equals(CheckoutFlowStatusEnum.confirm.getType())) {
				//设置流程边框
				setBorderStyle();
			}
		}

	}

	/**
	 * 设置前置任务描述
	 * @param entryEntity
	 */
	private void setPreTasksText(DynamicObjectCollection entryEntity) {
		// Loads predecessor records for this flow and groups them by taskrowid, which is the
		// subtask row id. Task-set rows are skipped. For each subtask, the first record's
		// predecessor task names are joined with a full-width comma into the row's text. Example:
		// predecessors A and B give "A，B".
		QFilter qFilter = new QFilter("flowid", "=",this.getModel().getValue("id"));
		DynamicObject[] preTaskRecords = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS,
				"flowid,taskrowid,entryentity.tasknumber", new QFilter[]{qFilter});
		// If no predecessor records exist, the text fields are left as they are.
		if (preTaskRecords == null || preTaskRecords.length == 0) {
			return;
		}
		Map<Long, List<DynamicObject>> preTasksMap = Arrays.stream(preTaskRecords).collect(Collectors.groupingBy(preTask -> preTask.getLong("taskrowid")));
		for (DynamicObject task : entryEntity) {
			if (!task.containsProperty(PRE_TASKS_TEXT) || task.getLong("pid")==0) {
				continue;
			}
			List<DynamicObject> preTasks = preTasksMap.get(task.getLong("id"));
			if (preTasks != null && preTasks.size()!=0) {
				DynamicObject preTask = preTasks.get(0);
				DynamicObjectCollection entryentity = preTask.getDynamicObjectCollection("entryentity");
				if(entryentity != null && entryentity.size()>0) {
					List<String> preTasksNames = entryentity.stream().map(entry -> entry.getDynamicObject("tasknumber").getString("name")).collect(Collectors.toList());
					String name = org.apache.commons.lang3.StringUtils.join(preTasksNames,"，");
					getModel().setValue(PRE_TASKS_TEXT,name,task.getInt("seq") - 1);
				}
			}
		}
		// Refreshes the model cache after writing the text values.
		this.getModel().updateCache();
	}

	/**
	 * 设置流程边框
	 */
	private void setBorderStyle(){
		// Writes a fixed "fc" value into the flowstatus control's metadata. Only confirmed flows
		// reach this call.
		Map<String, Object> fieldMap = new HashMap<String, Object>(2);
		fieldMap.put("fc", "#1DB363");
		this.getView().updateControlMetadata("flowstatus", fieldMap);
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);

		// Keeps the count label and tasknum in step after rows are removed.
		setLabel();

	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		
		// Keeps the count label and tasknum in step after rows are added.
		setLabel();
		
	}
	
	/**
	 * The label counts every row, including task sets, while tasknum counts only subtasks.
	 * Example: 2 task sets with 3 subtasks each give a label count of 8 and a tasknum of 6.
	 */
	public void setLabel() {
		Label label = this.getView().getControl(KEY_LABEL);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		label.setText(String.format(ResManager.loadKDString("共%s条", "CheckoutFlowDetailFormPlugin_7",
				"fi-fcc-formplugin", new Object[0]), entryEntity.size()));
		List<DynamicObject> subTasks= entryEntity.stream().filter(entry -> entry.getLong("pid") != 0 ).collect(Collectors.toList());
		this.getModel().setValue(TASKNUM, subTasks.size());

	}

	@Override
	public void initImportData(InitImportDataEventArgs e) {
		super.initImportData(e);
	}
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		super.beforeImportData(e);


		// Imported flows are marked with the confirm status before their data is loaded.
		this.getModel().setValue("flowstatus", CheckoutFlowStatusEnum.confirm.getType());

	}
	
	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		
	}
	
	@Override
	public void queryImportBasedata(QueryImportBasedataEventArgs e) {
		super.queryImportBasedata(e);
		
	}	
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The lookup is assumed to belong to the current entry row. That row's pid decides whether
		// the task lookup is filtered as a subtask lookup or as a task-set lookup.
		String name = evt.getProperty().getName();
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		DynamicObject dynamicObject = entryEntity.get(currentRowIndex);
		//子任务 pid不为0
		long pid = dynamicObject.getLong("pid");
		if (TASK_NUMBER.equals(name)) {
			// 结账任务
			String sourceMethod = evt.getSourceMethod();
			// Records that the task was chosen through the lookup button. propertyChanged reads
			// and clears this flag in buildCurAndSubTask(long) to decide whether to rebuild the
			// task set.
			if ("getLookUpList".equals(sourceMethod)) {//放大镜
				// 已选的过滤掉
				getPageCache().put("sourceMethod", "getLookUpList");
			}
			taskBeforeF7Select(evt, pid,entryEntity);
		} else if (EXECUTOR.equals(name)) {
			// 执行人员
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// Only one executor can be picked per row. setSubTaskField copies a task set's
			// executor to its subtasks.
			formShowParameter.setMultiSelect(false);
		} else if (EORG.equals(name)) {
			// 执行业务组织
			ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
			// 组织默认单选
			formShowParameter.setMultiSelect(false);
		}
	}

	/**
	 * Sets the close callback so that multi-row selections return through closedCallBack with this
	 * action id. The filters passed back then restrict the task list.
	 */
	private void taskBeforeF7Select(BeforeF7SelectEvent evt,long pid,DynamicObjectCollection entryEntity) {
		FormShowParameter showParameter = evt.getFormShowParameter();
		showParameter.setCloseCallBack(new CloseCallBack(this,FCC_CHECKOUT_FLOW_DETAIL));
		List<QFilter> qFilters = new ArrayList<>(2);
		List<Long> selectedTasks=new ArrayList<>();
		// For a subtask row, the parent row must already have a task. The list is limited to that
		// task's subtasks, excluding tasks already used by rows with the same pid. The current row
		// is one of those rows, so its own task is excluded as well.
		if(pid != 0) {
		// 子任务，已选择虚拟任务过滤掉同一个虚任务的子任务过滤并且过滤已选择
			DynamicObject parentTask = null;
			for (DynamicObject entry : entryEntity) {
				if(entry.getLong("id") == pid){
					if(entry.get(TASK_NUMBER) == null) {
						getView().showTipNotification(ResManager.loadKDString("请先选择任务集。",
								"CheckoutFlowDetailFormPlugin_2",
								"fi-fcc-formplugin", new Object[]{}));
						// Cancels the lookup when the parent task set is still empty, because
						// there is no virtual task to filter on.
						evt.setCancel(true);
						return;
					}
					parentTask = (DynamicObject) entry.get(TASK_NUMBER);
					continue;
				}
				if(entry.getLong("pid") == pid){
					DynamicObject siblingTask = (DynamicObject) entry.get(TASK_NUMBER);
					if(siblingTask!=null) {
						selectedTasks.add(siblingTask.getLong("id"));
					}
				}
			}
			if(parentTask != null) {
				qFilters.add(new QFilter("virtualtask", "=",parentTask.getPkValue()));
				qFilters.add(new QFilter("id", "not in",selectedTasks));
			}
		}else {
			//结账任务是否启用
			qFilters.add(new QFilter("virtualtask", "=",0));
			DynamicObject org = (DynamicObject) getModel().getValue("org");
			DynamicObjectCollection dynamicObjects = BaseDataServiceHelper.queryBaseData(FCC_CHECKOUT_TASK, org.getLong("id"), new QFilter("enable", "=", "1"), "id,virtualtask");
			Map<Long, List<DynamicObject>> subTasksByVirtualTask = dynamicObjects.stream().filter(task->task.getLong("virtualtask")!=0).collect(Collectors.groupingBy(task -> task.getLong("virtualtask")));
			// If no enabled subtasks exist, only the top-level filter applies, so every top-level
			// task is offered.
			if(subTasksByVirtualTask!=null && subTasksByVirtualTask.size()>0) {
				Set<Long> virtualTaskIds = subTasksByVirtualTask.keySet();
				qFilters.add(new QFilter("id", "in", virtualTaskIds));
			}
		}
		evt.setCustomQFilters(qFilters);


	}

	/**
	 * 回调事件
	 * @param evt
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Two callbacks come back here: task selection from the lookup, and predecessor text from
		// the predecessor form opened in openPreTasksForm.
		String actionId = evt.getActionId();
		if (actionId.equals(FCC_CHECKOUT_FLOW_DETAIL)) {
			// 处理任务选择回调
			// 选择虚任务时，新增虚任务和子任务分录
			ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
			// An empty or cancelled selection changes no rows. The locks for task-set rows are
			// still reapplied.
			if (returnData == null || returnData.isEmpty()) {
				disableVirtualTaskInfo();
				return;
			}
			buildCurAndSubTask(returnData);
			disableVirtualTaskInfo();
		}else if(PRE_TASKS_TEXT.equals(actionId)) {
			// 选择前置任务时，更新前置任务描述
			Object returnData = evt.getReturnData();
			if(returnData != null) {
				// The predecessor form returns display text, which is written to the current row
				// only. The stored predecessor records are kept by that form.
				String preTaskNames = returnData.toString();
				int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
				this.getModel().setValue(PRE_TASKS_TEXT, preTaskNames,currentRowIndex);
				this.getModel().updateCache();
			}

		}

	}

	/**
	 * 虚任务分录行，屏蔽任务编号点击、时间列、前置任务编辑
	 */
	private void disableVirtualTaskInfo() {
		// Disables the predecessor text and the four date and time columns on rows that are task
		// sets or still have no task. It only disables and never enables; setControlEnable handles
		// enabling.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		DynamicObjectCollection taskEntry = model.getEntryEntity(TASK_ENTRY);
		for (int i = 0; i < taskEntry.size(); i++) {
			DynamicObject dynamicObject = taskEntry.get(i);
			DynamicObject task = (DynamicObject) taskEntry.get(i).get(TASK_NUMBER);
			// 过滤虚任务
			if (null == task || dynamicObject.getLong("pid") == 0) {
				view.setEnable(Boolean.FALSE, i, new String[]{PRE_TASKS_TEXT});
				view.setEnable(Boolean.FALSE, i, new String[]{START_DATE});
				view.setEnable(Boolean.FALSE, i, new String[]{END_DATE});
				view.setEnable(Boolean.FALSE, i, new String[]{START_DAYTIME});
				view.setEnable(Boolean.FALSE, i, new String[]{END_DAYTIME});
			}
		}
	}

	private void buildCurAndSubTask(ListSelectedRowCollection returnData) {
		// Handles a selection returned from the task lookup. On a subtask row, the selected
		// subtasks fill the current row and new rows after it. On a task-set row, the row is
		// replaced by one new task set per selected id, each with its subtasks.
		List<Object> virtualTaskIds = returnData.stream()
				.map(ListSelectedRow::getPrimaryKeyValue)
				.collect(Collectors.toList());
		if (virtualTaskIds.isEmpty()) {
			return;
		}
		//获取当前行任务主键
		int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		DynamicObject task = entryEntity.get(currentRowIndex);
		if(task.getLong("pid")!=0) {
			// 当前选择的是子任务时，直接进行新增子任务
			QFilter qFilter = new QFilter("id", "in", virtualTaskIds);
			//开始,结束时间日期(存储天)，开始.结束时间 时分秒
			Map<Object, DynamicObject> taskMap = BusinessDataServiceHelper.loadFromCache(FCC_CHECKOUT_TASK,
					"id,bizsystem.id,startdate,enddate,starttime,endtime", new QFilter[]{qFilter}, "number");
			for (int i = 0; i < virtualTaskIds.size(); i++) {

				// The first selection reuses the current row. Each later one adds a row after the
				// current index and moves the index forward, so the selections land in order.
				if (i > 0) {
					this.getModel().appendEntryRow(TASK_ENTRY,currentRowIndex,1);
					currentRowIndex++;
				}
				setSubTask(currentRowIndex, taskMap.get(virtualTaskIds.get(i)));
			}
			return;
		}else {
			//当前行为任务集时，先删除当前行和子任务
			deleteCurAndSubTask(currentRowIndex);
			int[] virtualTaskRows = new int[virtualTaskIds.size()];
			for (int i = 0; i < virtualTaskIds.size(); i++) {
				Object virtualTaskId = virtualTaskIds.get(i);
				//创建虚任务行
				int virtualTaskRow = createVirtualTask(virtualTaskId);
				//创建虚任务子任务
				createSubTasks(virtualTaskRow, virtualTaskId);
				virtualTaskRows[i]=virtualTaskRow;
			}
			TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
			// Expands every newly built task set so its subtasks are visible.
			treeEntryGrid.expand(virtualTaskRows);

		}

	}

	private boolean buildCurAndSubTask(long taskId) {

		// This branch is taken only when the task number was picked through the lookup button,
		// flagged in beforeF7Select. A task picked on a subtask row clears the flag and returns
		// false.
		String sourceMethod = getPageCache().get("sourceMethod");
		// Returns true only when a task-set row was rebuilt. propertyChanged then skips filling
		// org, type, executor and dates for that row.
		if (!StringUtils.isEmpty(sourceMethod) && "getLookUpList".equals(sourceMethod)) {

			//获取当前行任务主键
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
			DynamicObject task = entryEntity.get(currentRowIndex);
			if (task.getLong("pid") != 0) {
				getPageCache().remove("sourceMethod");
				return false;
			}
			// Clears the flag before rebuilding, so the task-number changes made by
			// createVirtualTask and createSubTasks do not trigger another rebuild.
			getPageCache().remove("sourceMethod");
			//当前行为任务集时，先删除当前行和子任务
			deleteCurAndSubTask(currentRowIndex);
			//创建虚任务行
			int virtualTaskRow = createVirtualTask(taskId);
			//创建虚任务子任务
			createSubTasks(virtualTaskRow, taskId);
			TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
			treeEntryGrid.expand(virtualTaskRow);
			return true;
		}
		return false;
	}


	/**
	 * 删除当前行及其子任务行
	 * @param currentRowIndex
	 */
	private void deleteCurAndSubTask(int currentRowIndex) {
		// Deletes the subtasks from the bottom up, at currentRowIndex + n - i, and then deletes
		// the parent. This assumes the n subtasks occupy the rows directly after the parent.
		// Example: a parent at 4 with 3 subtasks deletes rows 7, 6, 5 and then 4, so the lower
		// indexes stay valid during deletion.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		// With an empty entry there is nothing to delete, and get would fail.
		if (entryEntity.isEmpty() ) {
			return;
		}
		DynamicObject curTask = entryEntity.get(currentRowIndex);
		long  id=  curTask.getLong("id");
		List<DynamicObject> subTasks = entryEntity.stream().filter(task -> task.getLong("pid") == id)
				.collect(Collectors.toList());
		if(!subTasks.isEmpty()) {
			for (int i = 0; i <subTasks.size() ; i++) {
				this.getModel().deleteEntryRow(TASK_ENTRY,currentRowIndex + subTasks.size()-i);
				this.getModel().updateCache();
			}
		}
		this.getModel().deleteEntryRow(TASK_ENTRY,currentRowIndex);
		this.getModel().updateCache();
	}

	/**
	 * 创建虚任务行
	 * @param virtualTaskId
	 * @return
	 */
	private int createVirtualTask(Object virtualTaskId) {
		int newEntryRow;
		// Adds the task-set row with createNewEntryRow and returns its index. createSubTasks uses
		// that index as the parent of the inserted subtasks.
		newEntryRow = this.getModel().createNewEntryRow(TASK_ENTRY);
		this.getModel().updateCache();
		//虚任务设置
		DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(virtualTaskId, FCC_CHECKOUT_TASK);
		logger.info("createVirtualTask() 创建任务集："+task.getString("name")
				+";行号："+newEntryRow+";entrysize()"+ this.getModel().getEntryEntity(TASK_ENTRY).size());
		setVirtualTask( newEntryRow,task);
		return newEntryRow;
	}

	/**
	 * 创建虚任务子任务分录
	 * @param parentRowIndex
	 * @param virtualTaskId
	 */
	private void createSubTasks(int parentRowIndex, Object virtualTaskId) {
		//获取结账任务
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		 // Only enabled subtasks of this virtual task are added, within the org's base data scope.
		 QFilter qFilter= new QFilter("virtualtask", "=",virtualTaskId);
		 qFilter.and("enable","=","1");
		DynamicObjectCollection subTasks = BaseDataServiceHelper.queryBaseData(FCC_CHECKOUT_TASK, org.getLong("id"),qFilter, "id,name");
		// A task set without enabled subtasks keeps just its own row.
		if(subTasks == null || subTasks.isEmpty()) {
			return;
		}
		int newEntryRow;
		for (DynamicObject subTask : subTasks) {
			// Each subtask is inserted under the parent row index. The returned row index is where
			// its task number is written.
			newEntryRow = this.getModel().insertEntryRow(TASK_ENTRY, parentRowIndex);
			this.getModel().updateCache();
			logger.info("createSubTasks() 创建子任务："+subTask.getString("name")
					+";行号："+newEntryRow+";父任务行号："+parentRowIndex+";entrysize()"+ this.getModel().getEntryEntity(TASK_ENTRY).size());
			setSubTask( newEntryRow,subTask);
		}
	}

	/**
	 * 子任务设置
	 * @param newEntryRow
	 * @param subTask
	 */
	private void setSubTask(int newEntryRow, DynamicObject subTask) {
		// Only the task number is written. Org, type, executor and dates are derived for that row
		// when the task number changes in propertyChanged.
		this.getModel().setValue(TASK_NUMBER, subTask.getLong("id"),newEntryRow);

	}

	/**
	 * 设置开始、结束日期
	 * @param subTask
	 * @param newEntryRow
	 */
	private void setPlanDate(DynamicObject subTask, int newEntryRow) {
		// The task stores day offsets in startdate and enddate, and seconds in starttime and
		// endtime. Task-set rows and forms without a plan get no dates.
		int startday = subTask.getInt("startdate");
		int endday = subTask.getInt("enddate");
		int starttime= (int) subTask.get("starttime");
		int endtime= (int) subTask.get("endtime");
		//结账日期
		DynamicObject plan = (DynamicObject) getModel().getValue("plan");
		if(plan == null) {
			return;
		}
		String method = plan.getString("method");
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		DynamicObject dynamicObject = entryEntity.get(newEntryRow);
		if(dynamicObject.getLong("pid") == 0) {
			return;

		}else if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
			Date month = plan.getDate("month");
			Date startDate = getPlanDate(startday, starttime, month);
			this.getModel().setValue(START_DATE,startDate,newEntryRow);
			Date endDate = getPlanDate(endday, endtime, month);
			this.getModel().setValue(END_DATE,endDate,newEntryRow);
		}else{
			this.getModel().setValue(START_DAYTIME,starttime,newEntryRow);
			this.getModel().setValue(END_DAYTIME,endtime,newEntryRow);
		}
	}

	/**
	 * Counts days from the month after the plan month, then adds the time in seconds. Example: a
	 * month of March 1 00:00, day 3 and time 3600 give April 3 01:00. A negative time keeps
	 * midnight.
	 */
	private Date getPlanDate(int day, int time, Date month) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(month);
		//月份加一
		calendar.add(Calendar.MONTH, 1);
		//加上天数偏移
		calendar.add(Calendar.DAY_OF_MONTH,day-1);
		Date monthAndDay = calendar.getTime();
		long planDateMillis = 0;
		if(time >= 0) {
			planDateMillis = monthAndDay.getTime() + time*1000L;
		}else {
			planDateMillis = monthAndDay.getTime();
		}
		return new Date(planDateMillis);
	}

	/**
	 * 设置虚任务
	 * @param newEntryRow
	 * @param entry
	 * 
	 */
	private void setVirtualTask( int newEntryRow,DynamicObject entry) {
			// Only the task number is set. The rebuild flag has already been cleared, so this row
			// gets no org, type or executor filling.
			this.getModel().setValue(TASK_NUMBER, entry.getLong("id"),newEntryRow);
	}

	/**
	 * 设置执行人员
	 * @param org
	 * @param task
	 * @param newEntryRow
	 */
	private void setExcutor(DynamicObject org, DynamicObject task,int newEntryRow) {
		// Looks up checkout members for this org whose business system matches the task's. The
		// first matching member becomes the executor. With no match, the executor is cleared
		// rather than left unchanged.
		String selectFields="org.id,fcc_checkout_members.businesssystem.id,fcc_checkout_members.member.id";
		  QFilter qFilter = new QFilter("org.id", "=", org.getPkValue());
		  qFilter.and("fcc_checkout_members.businesssystem.id","=",task.getLong("bizsystem.id"));
     // try-with-resources closes the DataSet on both branches.
     try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), FCC_CHECKOUT_MEMBER, selectFields, new QFilter[]{qFilter}, "")) {
	    	if(dataSet.hasNext()) {
	    		Row row = dataSet.next();
			   Long memberId = row.getLong("fcc_checkout_members.member.id");
			   this.getModel().setValue(EXECUTOR, memberId,newEntryRow);
	    	}else {
	    		this.getModel().setValue(EXECUTOR, null,newEntryRow);
	    	}
	    }
	}

	/**
	 * 设置业务核算组织
	 * @param bizOrgColl
	 * @param newEntryRow
	 */
	private void setEorg(DynamicObject bizOrgColl,int newEntryRow) {
		// Uses the related org found by getBizOrgColl when one exists. Otherwise it falls back to
		// the header org.
		if(bizOrgColl != null) {
			this.getModel().setValue(EBIZORG, bizOrgColl.getLong("toorg"),newEntryRow);
		}else {
			this.getModel().setValue(EBIZORG, this.getModel().getValue("org"),newEntryRow);
		}
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// Insert needs exactly one selected row. On a subtask row the default insert is cancelled
		// and a row is inserted under the subtask's parent, found by id, at its seq - 1. On a
		// task-set row the default insert runs.
		if ("tb_insertentry".equals(itemKey)) {
			EntryGrid entryGrid = this.getControl(TASK_ENTRY);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutFlowDetailFormPlugin_4",
						"fi-fcc-formplugin", new Object[] {}));
				return;
			} else if (selectRows.length > 1) {
				evt.setCancel(true);
				getView().showTipNotification(ResManager.loadKDString("不支持批量任务新增子任务，请重新选择数据。", "CheckoutFlowDetailFormPlugin_3",
						"fi-fcc-formplugin", new Object[] {}));
				return;
			}
			DynamicObjectCollection entryEntity = this.getModel()
					.getEntryEntity(TASK_ENTRY); // 获取任务分录集
			DynamicObject dynamicObject = entryEntity.get(selectRows[0]); // 获取当前行
			long pid = dynamicObject.getLong("pid"); // 获取pid
			if (pid != 0) { // 如果pid不为0则是子任务行
				evt.setCancel(true); // 取消新增
				List<DynamicObject> parentTasks = entryEntity.stream()
						.filter(task -> task.getLong("id") == pid).collect(Collectors.toList());
				DynamicObject parentTask = parentTasks.get(0);
				int seq = parentTask.getInt("seq");
				this.getModel().insertEntryRow(TASK_ENTRY, seq - 1);
			}

		} else if ("tb_del".equals(itemKey)) {
			// The platform delete is always cancelled; rows are removed here so that executed
			// subtasks are kept.
			evt.setCancel(true);
			EntryGrid entryGrid = this.getControl(TASK_ENTRY);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutFlowDetailFormPlugin_4",
						"fi-fcc-formplugin", new Object[] {}));
				return;
			}
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
			// A selection that mixes task sets and subtasks is rejected as a whole.
			if (validateTaskDel(entryEntity, selectRows)) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("删除只能多选任务集或子任务。", "CheckoutFlowDetailFormPlugin_5",
						"fi-fcc-formplugin", new Object[] {}));
				return;
			}

			// Walks the selection from last to first, so deleting a later row does not shift the
			// indexes of rows still to be processed.
			for (int i = selectRows.length-1; i >=0; i--) {
				int selectRow = selectRows[i];
				DynamicObject dynamicObject = entryEntity.get(selectRow);
				long pid = dynamicObject.getLong("pid");
				long id = dynamicObject.getLong("id");
				if (pid == 0) {
					// 选择是任务集
					List<DynamicObject> executedSubTasks = entryEntity.stream()
							.filter(task -> task.getLong("pid") == id
									&& !"a".equals(task.getString("taskstatus")))
							.collect(Collectors.toList());
					// If any subtask has been executed, the set itself is kept. Only its
					// unexecuted subtasks are deleted, bottom-up, and each executed one produces a
					// notice.
					if (executedSubTasks.size() > 0) {
						// 已执行的子任务不能删除，未执行的可以删除
						List<DynamicObject> subTasks = entryEntity.stream()
								.filter(task -> task.getLong("pid") == id).collect(Collectors.toList());
						if (subTasks.size() > 0) {
							for (int j = subTasks.size()-1; j >=0; j--) {
								DynamicObject subTask = subTasks.get(j);
								String taskstatus = subTask.getString("taskstatus");
								if (!"a".equals(taskstatus)) {
									DynamicObject task = subTask.getDynamicObject(TASK_NUMBER);
									if(task != null) {
										String message = String.format(
												ResManager.loadKDString("结账任务“%1$s”已执行，不允许删除。",
														"CheckoutFlowDetailFormPlugin_6", "fi-fcc-formplugin",
														new Object[] {}),
												task.getString("name"));
										getView().showTipNotification(message);	
									}
								}else {
									this.getModel().deleteEntryRow(TASK_ENTRY,subTask.getInt("seq")-1);
									this.getModel().updateCache();
								}
							}
						}
					} else {
						//可删除
						deleteCurAndSubTask(selectRow);
					}

				} else {
					//子任务未执行可以删除，已执行的子任务不能删除
					String taskstatus = dynamicObject.getString("taskstatus");
					if (!"a".equals(taskstatus)) {
						DynamicObject task = dynamicObject.getDynamicObject(TASK_NUMBER);
						if(task != null) {
							String message = String.format(
									ResManager.loadKDString("结账任务“%1$s”已执行，不允许删除。",
											"CheckoutFlowDetailFormPlugin_6", "fi-fcc-formplugin", new Object[] {}),
									task.getString("name"));
							getView().showTipNotification(message);
						}
					} else {
						// 删除子任务
						List<DynamicObject> otherSubTask = entryEntity.stream()
								.filter(entry -> entry.getLong("pid") == pid && entry.getLong("id") != id)
								.collect(Collectors.toList());
						// After deleting a subtask, if it had no siblings, the row above it is
						// deleted as its parent. This assumes the lone subtask sat directly under
						// its task set.
						this.getModel().deleteEntryRow(TASK_ENTRY, selectRow);
						this.getModel().updateCache();
						if (otherSubTask.isEmpty()) {
							//删除虚任务
							this.getModel().deleteEntryRow(TASK_ENTRY, selectRow - 1);
							this.getModel().updateCache();
						}
					}
				}
			}

		} else if (COPY_ENTRY.equals(itemKey)) {

			EntryGrid entryGrid = this.getControl(TASK_ENTRY);
			int[] selectRows = entryGrid.getSelectRows();
			if (selectRows.length == 0) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CheckoutFlowDetailFormPlugin_4",
						"fi-fcc-formplugin", new Object[] {}));
				return;
			}
			DynamicObjectCollection taskentry = this.getModel().getEntryEntity(TASK_ENTRY);
			// All selected rows are checked first, so a single subtask row blocks the whole copy
			// before any rows are created.
			for (int selectRow : selectRows) {
				DynamicObject dynamicObject = taskentry.get(selectRow);
				long pid = dynamicObject.getLong("pid");
				if (pid != 0) {
					evt.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("只有任务集才能复制。",
							"CheckoutFlowDetailFormPlugin_1", "fi-fcc-formplugin", new Object[] {}));
					return;
				}
			}
			for (int selectRow : selectRows) {
				DynamicObject dynamicObject = taskentry.get(selectRow);
				// Each selected task set is copied to the end together with its subtasks. The
				// copies' task-set locks are then reapplied.
				copyFirstEntry(dynamicObject, taskentry);
			}
			disableVirtualTaskInfo();
		}else if("bar_save".equals(itemKey) || "confirm".equals(itemKey)){
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
			// Before save or confirm, removes rows that have no task, going from the last row
			// upward. A task set without a task goes with all its subtasks. A subtask without a
			// task goes alone, and its parent also goes if no siblings remain.
			for (int i = entryEntity.size()-1; i >=0 ; i--) {
				DynamicObject dynamicObject = entryEntity.get(i);
				if (dynamicObject.getDynamicObject(TASK_NUMBER) == null){
					long pid = dynamicObject.getLong("pid");
					long id = dynamicObject.getLong("id");
					int seq = dynamicObject.getInt("seq");
					if (pid == 0) {
						// 选择虚任务：
						//删除子任务和父任务
						deleteCurAndSubTask(seq-1);
					} else {
						// 删除子任务
						List<DynamicObject> otherSubTask = entryEntity.stream()
								.filter(entry -> entry.getLong("pid") == pid && entry.getLong("id") != id)
								.collect(Collectors.toList());
						this.getModel().deleteEntryRow(TASK_ENTRY, seq-1);
						if (otherSubTask.size() == 0) {
							//删除父任务
							this.getModel().deleteEntryRow(TASK_ENTRY, seq - 2);
							// Two rows were removed: the subtask at i and its parent at i-1. This
							// extra decrement plus the loop's own moves the next check to i-2.
							// Example: an empty lone subtask at 6 deletes rows 6 and 5, and
							// checking continues at 4.
							i--;//删除父任务 原行数位置-1
						}
					}
				}
			}

		}
	}

	/**
	 * Returns true when the selection contains both task sets and subtasks, which blocks the
	 * delete. Example: a task set at 0 and a subtask at 2 return true, while two subtasks return
	 * false.
	 */
	private boolean validateTaskDel(DynamicObjectCollection entryEntity, int[] selectRows) {
		int parent = 0;
		int sub = 0;
		for (int selectRow : selectRows) {
			DynamicObject dynamicObject = entryEntity.get(selectRow);
			long pid = dynamicObject.getLong("pid");
			if (pid != 0) {
				// 子任务
				sub++;
			} else {
				// 任务集/虚任务
				parent++;
			}
		}
		// 只能多选任务集或各子任务，其他情况不批量删除
		return parent>0 && sub>0;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	/**
	 * Collects the source set's subtasks by pid before creating the new row. The new task set is
	 * added with createNewEntryRow, and each subtask copy is inserted under it. Predecessor text
	 * and taskstatus are not copied.
	 */
	public void copyFirstEntry(DynamicObject dynamicObject,DynamicObjectCollection taskentry) {

		long id = dynamicObject.getLong("id");
		//获取对应子分录
		List<DynamicObject> subTaskEntry = taskentry.stream().filter(entry -> entry.getLong("pid") == id).collect(Collectors.toList());
		//新增一行父分录
		int index = this.getModel().createNewEntryRow(TASK_ENTRY);
		this.getModel().updateCache();
		setCopyEntry(dynamicObject,index);
		if (subTaskEntry.size() > 0) {
			for (DynamicObject entry : subTaskEntry) {
				copySubEntry(index,entry);
			}
		}
		this.getModel().updateCache();
	}
	
	/**
	 * Inserts a subtask copy under the new parent row, then writes the copied values into it.
	 */
	public void copySubEntry(int parentIndex,DynamicObject dynamicObject) {
		int newEntryRow = this.getModel().insertEntryRow(TASK_ENTRY,parentIndex);
		this.getModel().updateCache();
		setCopyEntry(dynamicObject,newEntryRow);
	}

	/**
	 * The task number is written first, so the copied org, type, executor and date values written
	 * after it are the ones the row keeps.
	 */
	public void setCopyEntry(DynamicObject dynamicObject,int index) {
		this.getModel().setValue(TASK_NUMBER, dynamicObject.get(TASK_NUMBER), index);
		this.getModel().setValue(EORG, dynamicObject.get(EORG), index);
		this.getModel().setValue(EBIZORG, dynamicObject.get(EBIZORG), index);
		this.getModel().setValue(BIZBOOKTYPE, dynamicObject.get(BIZBOOKTYPE), index);
		this.getModel().setValue(TYPE, dynamicObject.get(TYPE), index);
		this.getModel().setValue(EXECUTOR, dynamicObject.get(EXECUTOR), index);
		this.getModel().setValue(START_DATE, dynamicObject.get(START_DATE), index);
		this.getModel().setValue(END_DATE, dynamicObject.get(END_DATE), index);
		this.getModel().setValue(START_DAYTIME, dynamicObject.get(START_DAYTIME), index);
		this.getModel().setValue(END_DAYTIME, dynamicObject.get(END_DAYTIME), index);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Confirm, unconfirm and save all go through the same plan check.
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		if("confirm".equals(operateKey)){
			checkPlanStatus(args);
		}else if("canconfirm".equals(operateKey)){
			checkPlanStatus(args);
		}else if("save".equals(operateKey)) {
			checkPlanStatus(args);

		}
	}

	private void checkPlanStatus(BeforeDoOperationEventArgs args) {
		DynamicObject plan = (DynamicObject) getModel().getValue("plan");
		// Rereads the plan instead of using the form's copy, so a plan published after the form
		// opened is still caught.
		DynamicObject currPlan = BusinessDataServiceHelper.loadSingleFromCache(plan.getPkValue(),
				FCC_CHECKOUT_PLAN);
		if("B".equals(currPlan.getString("planstatus"))) {
			getView().showTipNotification(
					ResManager.loadKDString("计划已发布，请刷新后重试。",
							"CheckoutFlowDetailFormPlugin_9", "fi-fcc-formplugin", new Object[]{}));
			args.setCancel(true);
			return;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// New and copied rows get the task-set locks on their date and predecessor columns.
		if("newentry".equals(operateKey) || "copyrow".equals(operateKey)){
			//新增或者复制行后，设置虚任务的的子节点信息屏蔽
			disableVirtualTaskInfo();
		}else if("confirm".equals(operateKey) || "canconfirm".equals(operateKey)){
			OperationResult operationResult = args.getOperationResult();
			// After a successful confirm or unconfirm, both this form and the parent view are
			// refreshed. The parent receives the org and the operation key as option variables,
			// then its tree control is updated and the actions are pushed to the parent.
			if(operationResult.isSuccess()){
				this.getView().invokeOperation("refresh");
				DynamicObject org = (DynamicObject) getModel().getValue("org");
				OperateOption operateOption = OperateOption.create();
				operateOption.setVariableValue("currOrg", org.getPkValue().toString());
				operateOption.setVariableValue(operateKey,operateKey);
				this.getView().getParentView().invokeOperation("refresh",operateOption);

				//结账计划刷新树颜色
				IFormView parentView = this.getView().getParentView();
				parentView.updateView("treeviewap");
				this.getView().sendFormAction(parentView);

			}
		}else if("save".equals(operateKey)){
			OperationResult operationResult = args.getOperationResult();
			if(operationResult.isSuccess()){
				this.getView().invokeOperation("refresh");
			}
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Only the first change set entry is read, so its row index is taken as the edited row.
		ChangeData changeData = e.getChangeSet()[0];
		int rowIndex = changeData.getRowIndex();
		Object newValue = changeData.getNewValue();
		logger.info("propertyChanged(): rowIndex:"+rowIndex+";entrysize():"+
				this.getModel().getEntryEntity(TASK_ENTRY).size());
		if (TASK_NUMBER.equals(name)) {
			DynamicObject newTask = (DynamicObject) newValue;
			// Clearing the task returns at once and leaves the derived fields in place.
			if(newTask == null) {
				return;
			}
			// A task set picked through the lookup is rebuilt with its subtasks, and the row-level
			// filling below is skipped.
			boolean virtual =buildCurAndSubTask(newTask.getLong("id"));
			if(virtual) {
				disableVirtualTaskInfo();
				return;
			}
			//获取组织
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			// Subtask and directly typed task-set rows get their related org, type, executor and
			// dates. Predecessor text is cleared because it described the previous task.
			long orgId = org.getLong("id");
			//查询对应的业务核算组织的主键
			DynamicObject bizOrgColl = getBizOrgColl(orgId);
			//设置业务核算组织
			setEorg(bizOrgColl,rowIndex);
			//设置业务系统类型
			setType(newTask,rowIndex);
			//设置执行人员
			setExcutor(org,newTask,rowIndex);
			//设置开始、结束日期
			setPlanDate(newTask,rowIndex);
			//设置前置任务
			getModel().setValue(PRE_TASKS_TEXT,null,rowIndex);

		}else if(EBIZORG.equals(name)) {
			//编辑父任务时，子任务信息同步更新
			setSubTaskField(EBIZORG,rowIndex,newValue);
		}else if (BIZBOOKTYPE.equals(name)) {
			// Changes made on a task set are copied to its subtasks. Those copies fire this
			// handler again for subtask rows, and setSubTaskField ignores subtask rows, so the
			// copying does not recurse.
			setSubTaskField(BIZBOOKTYPE,rowIndex,newValue);
		}else if (EXECUTOR.equals(name)) {
			setSubTaskField(EXECUTOR,rowIndex,newValue);
		}
	}

	private void setType(DynamicObject newTask, int rowIndex) {
		// Copies the type from the task's business system. An empty type disables bizbooktype. A
		// non-empty type leaves the column's enabled state unchanged.
		DynamicObject bizsystem = newTask.getDynamicObject("bizsystem");
		if(bizsystem != null) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(bizsystem.getPkValue(), FCC_BIZSYSTEM);
			if(dynamicObject != null) {
				Object type = dynamicObject.get(TYPE);
				getModel().setValue(TYPE,type,rowIndex);
				if (ObjectUtils.isEmpty(type)) {
					getView().setEnable(Boolean.FALSE, rowIndex, new String[] {BIZBOOKTYPE});
				}
			}
		}
	}

	/**
	 * 修改分录到对应父子行
	 * @param field
	 * @param rowIndex
	 * @param newValue
	 */
	public void setSubTaskField(String field,int rowIndex,Object newValue) {
		// Acts only when the edited row is a task set. The value is then written to every row
		// whose pid equals its id, using seq - 1 as the index.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		logger.info("setSubTaskField(): entryEntity size："+entryEntity.size()+";rowIndex:"+rowIndex);
		DynamicObject dynamicObject = entryEntity.get(rowIndex);
		if(dynamicObject.getLong("pid") == 0) {
			for (DynamicObject task : entryEntity) {
				if(task.getLong("pid") == dynamicObject.getLong("id")) {
					this.getModel().setValue(field,newValue,task.getInt("seq")-1);
				}
			}
		}
	}
	/**
	 * 查询对应的业务核算组织的主键
	 * @param bizOrgID
	 * @return
	 */
	public DynamicObject getBizOrgColl(long bizOrgID) {
		// Looks up org relations from the given org with totype "10" and returns the first match,
		// or null when there is none.
		QFilter toTypeFilter = new QFilter("typerelation.totype", "=", "10");
		QFilter fromOrgFilter = new QFilter("fromorg", "=", bizOrgID);
		DynamicObjectCollection bizOrgColl = QueryServiceHelper.query("bos_org_orgrelation", "fromorg,toorg,id",
				new QFilter[] { fromOrgFilter, toTypeFilter });
		if (bizOrgColl.isEmpty()) {
			return null;
		}
		return bizOrgColl.get(0);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if(PRE_TASKS_TEXT.equals(key)) {
			IDataModel model = this.getModel();
			int currentRowIndex = model.getEntryCurrentRowIndex(TASK_ENTRY);
			// The saved flow id is needed because predecessor records are keyed by flow id and
			// task row id.
			Long flowId = (Long)model.getValue("id");
			DynamicObjectCollection entryEntity = model.getEntryEntity(TASK_ENTRY);
			DynamicObject task = entryEntity.get(currentRowIndex);
			// 父任务不允许设置前置任务
			if(task.getLong("pid")==0){
				return;
			}
			Object taskId = task.getPkValue();
			openPreTasksForm(taskId,flowId);
		}

	}

	/**
	 * 弹出前置任务设置界面
	 * @param taskId
	 * @param flowId
	 */
	private void openPreTasksForm(Object taskId,Long flowId) {
		// Opens the predecessor form as a modal dialog. Its returned text comes back through
		// closedCallBack under the PRE_TASKS_TEXT action id.
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(FCC_CHECKOUT_PRETASKS);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this,PRE_TASKS_TEXT));
		QFilter qFilter = new QFilter("flowid","=",flowId);
		qFilter.and("taskrowid","=",taskId);
		DynamicObject preTask = QueryServiceHelper.queryOne(FCC_CHECKOUT_PRETASKS, "id", new QFilter[]{qFilter});
		boolean edit = false;
		// An existing record for this flow and task row is opened by its id. Otherwise the flow
		// and task ids are passed so the form can create a new record.
		if(preTask != null) {
			showParameter.setPkId(preTask.get("id").toString());
			edit = true;
		}
		if(!edit) {
			showParameter.setCustomParam("flowId",flowId);
			showParameter.setCustomParam("taskId",taskId);
		}
		//其他子任务
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TASK_ENTRY);
		// Passes every other subtask row, with its task, org, type, dates, book type and row id,
		// as the candidates the user may choose as predecessors.
		List<DynamicObject> otherSubTasks = entryEntity.stream().filter(otherTask -> otherTask.getLong("pid") != 0 && !otherTask.getPkValue().equals(taskId)).collect(Collectors.toList());
		List<Map<String,Object>> entries = new ArrayList<>(otherSubTasks.size());
		for (DynamicObject otherSubTask : otherSubTasks) {
			Map<String,Object> map = new HashMap<>(4);
			map.put(TASK_NUMBER, otherSubTask.getLong(FCCField.id_(TASK_NUMBER)));
			map.put(EBIZORG,otherSubTask.getLong(FCCField.id_(EBIZORG)));
			map.put(TYPE,otherSubTask.getString(TYPE));
			map.put(START_DATE,otherSubTask.getDate(START_DATE));
			map.put(END_DATE,otherSubTask.getDate(END_DATE));
			map.put(START_DAYTIME,otherSubTask.getInt(START_DAYTIME));
			map.put(END_DAYTIME,otherSubTask.getInt(END_DAYTIME));
			map.put(BIZBOOKTYPE,otherSubTask.getLong(FCCField.id_(BIZBOOKTYPE)));
			map.put("othertaskid",otherSubTask.getLong("id"));
			entries.add(map);
		}
		showParameter.setCustomParam("taskentry",entries);
		DynamicObject plan = (DynamicObject) getModel().getValue("plan");
		if(plan != null) {
			// The plan method lets the predecessor form know whether date or day-time columns
			// apply, matching setPlanDate.
			showParameter.setCustomParam("method",plan.getString("method"));
		}

		getView().showForm(showParameter);
	}
}
