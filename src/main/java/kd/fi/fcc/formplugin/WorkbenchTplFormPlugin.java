/*
 * Runs a checkout workbench form that shows, for the checkout plan of the chosen period, an
 * organization tree and the tasks of the selected organizations in a tree entry grid. Creation and
 * every refresh resolve the plan from the method, date and month fields, build the tree with leaf
 * statuses, and replay a node click. treeNodeClick gathers the clicked node and its descendants
 * and hands their ids to showDetail, which loads confirmed flow details and lays out task-set rows
 * with their child rows beneath. Events share state through the page cache: the serialized tree,
 * the focused node, the selected node ids, the status filter and row-index maps.
 */
package kd.fi.fcc.formplugin;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.formplugin.util.WorkBenchFormUtils;
import kd.fi.fcc.formplugin.util.WorkBenchTreeUtils;

/**
 * The same plugin serves more than one form and splits on the form entity name:
 * fcc_workbench_person gets the personal task layout, and every other form gets the organization
 * layout with explanation and attachment disabled.
 */
public class WorkbenchTplFormPlugin extends AbstractFormPlugin implements SearchEnterListener, TreeNodeClickListener {

   private static Log logger = LogFactory.getLog(WorkbenchTplFormPlugin.class);
   /**
    * Bound in initialize and used by registerListener, search and every tree rebuild, so it has to
    * be set before listeners are registered.
    */
   private TreeView orgTree;
   private static final String CHECK_METHOD = "checkmethod";
   private static final String DAY_CHECK = "day_check";
   private static final String MONTH_CHECK = "month_check";
   private static final String DATE_SEARCH = "date";
   private static final String MONTH_SEARCH = "month";
   private static final String ORG = "org";
   private static final String TASKTYPESTR = "tasktype";
   private static final String EXPLAIN = "checkoutexplain";
   private static final String DELAYSTATUS = "isdelay";
   private static final String PRETASKSTATUS = "pretaskstatus";
   private static final String EXCUTOR = "executor";
   private static final String ATTACHMENT = "attachment";
   private static final String STARTDAYTIME = "startdaytime";
   private static final String ENDDAYTIME = "enddaytime";
   private static final String TASK_ENTRY = "treeentryentity";
   private static final String LAB_NOT_START = "label_notstart_data";
   private static final String LAB_DOING = "label_doing_data";
   private static final String LAB_DONE = "label_done_data";
   private static final String LAB_FAILED = "label_failed_data";
   private static final String LAB_DELAY = "label_delay_data";
   private static final String CHECKOUTFLOW_ID = "checkoutflowid";
   private static final String PERSON_WORKBENCH = "fcc_workbench_person";
   /**
    * Path to the task type on a task entry row; the value TASKSET marks a task set, the grouping
    * row that other task rows point to through pid.
    */
   private static final String TASKTYPE = "tasknumber.tasktype";
   private static final String REFRESH_BTN = "refresh";
   /**
    * Task type value of a task set; task sets get their own appended row, no executor value and no
    * business-object operation.
    */
   private static final String TASKSET = "1";

   public void initialize() {
      super.initialize();
      this.orgTree = this.getView().getControl("treeviewap");
   }

   public void registerListener(EventObject e) {
      super.registerListener(e);
      // Node clicks come back to treeNodeClick, which initAcctOrgTree also calls directly after
      // each tree rebuild.
      this.orgTree.addTreeNodeClickListener(this);
      Search search = this.getView().getControl("searchap");
      search.addEnterListener(this);
      TextEdit explainEdit = this.getControl(EXPLAIN);
      explainEdit.addButtonClickListener(this);
      this.addItemClickListeners(new String[]{"toolbarap"});
      // In click, each of the five status labels maps to a task status filter; any other key
      // leaves the filter empty and nothing is reloaded.
      this.addClickListeners(new String[]{LAB_NOT_START, LAB_DOING, LAB_DONE, LAB_FAILED, LAB_DELAY});
   }

   public void afterCreateNewData(EventObject e) {
      super.afterCreateNewData(e);
      WorkBenchFormUtils.setDateRange(this.getView(), MONTH_SEARCH, DATE_SEARCH);
      Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
      logger.info("【fcc】：customParams------" + SerializationUtils.toJsonString(customParams));
      Object paramValue;
      // Each passed parameter is written to the model, its control redrawn and the model cache
      // updated, so the values are in place before the plan is resolved further down.
      if (customParams.containsKey("checkmethod")) {
         paramValue = customParams.get("checkmethod");
         this.getModel().setValue(CHECK_METHOD, paramValue);
         this.getView().updateView(CHECK_METHOD);
         this.getModel().updateCache();
      }

      if (customParams.containsKey("date")) {
         paramValue = customParams.get("date");
         this.getModel().setValue(DATE_SEARCH, paramValue);
         this.getView().updateView(DATE_SEARCH);
         this.getModel().updateCache();
      }

      DynamicObject checkoutPlan;
      // Only when no month is passed is the month defaulted and the focus set to the login
      // organization; with a passed month no focus is cached here, so the tree focuses its root
      // unless a focus id is already in the page cache.
      if (customParams.containsKey("month")) {
         paramValue = customParams.get("month");
         this.getModel().setValue(MONTH_SEARCH, paramValue);
         this.getView().updateView(MONTH_SEARCH);
         this.getModel().updateCache();
      } else {
         // default to the latest month-end plan that has already started
         QFilter qFilter = new QFilter("month", "<=", new Date());
         qFilter.and("planstatus", "=", "B");
         qFilter.and("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
         // Plans are requested newest month first; the first map value is taken, and with no match
         // the month field keeps its existing value.
         Map<Object, DynamicObject> monthPlans = BusinessDataServiceHelper.loadFromCache("fcc_checkout_plan", "id,number,name,method,month,planstatus", new QFilter[]{qFilter}, "month desc");
         List<DynamicObject> values = new ArrayList(monthPlans.values());
         if (values.size() > 0) {
            checkoutPlan = values.get(0);
            Date month = checkoutPlan.getDate("month");
            this.getModel().setValue(MONTH_SEARCH, month);
         }

         // initAcctOrgTree looks this focus id up in the new tree; if the login organization is
         // not in the plan's tree, the root is focused instead.
         Long orgId = RequestContext.get().getOrgId();
         this.getPageCache().put("focusNodeId", String.valueOf(orgId));
      }

      // Resolved after the fields above are set, so the plan follows the passed or defaulted
      // period; a null plan only shows a tip and leaves the tree unbuilt.
      checkoutPlan = WorkBenchFormUtils.getCheckPlan(this.getView());
      logger.info("【fcc】：checkoutPlan------" + SerializationUtils.toJsonString(checkoutPlan));
      if (null == checkoutPlan) {
         this.getView().showTipNotification(ResManager.loadKDString("所选日期没有结账计划。", "WorkbenchTplFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
      } else {
         List<Long> leafOrgIds = WorkBenchFormUtils.getAllLeafOrgId(checkoutPlan.getLong("id"));
         // Leaf organization ids are cached as JSON under leafOrgIds; the leaf-to-status map built
         // next is passed to initAcctOrgTree for the tree nodes.
         this.getPageCache().put("leafOrgIds", SerializationUtils.toJsonString(leafOrgIds));
         Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIds, this.getModel().getDataEntityType().getName(), this.getView());
         logger.info("【fcc】：leafOrgToStatus------" + SerializationUtils.toJsonString(leafOrgToStatus));
         // A caller may open the form on one status card. For example, label_doing_data gives the
         // DOING status type and label_delay_data gives DELAY, while an unknown key yields an
         // empty filter.
         if (customParams.containsKey("filterStatusKey")) {
            String filterStatusKey = (String)customParams.get("filterStatusKey");
            logger.info("【fcc】：filterStatusKey_afterCreateNewData------" + filterStatusKey);
            String filterStatus = "";
            switch(filterStatusKey) {
            case LAB_NOT_START:
               filterStatus = TaskStatusEnum.NOT_START.getType();
               break;
            case LAB_DOING:
               filterStatus = TaskStatusEnum.DOING.getType();
               break;
            case LAB_DONE:
               filterStatus = TaskStatusEnum.DONE.getType();
               break;
            case LAB_FAILED:
               filterStatus = TaskStatusEnum.FAILED.getType();
               break;
            case LAB_DELAY:
               filterStatus = "DELAY";
            }

            // Kept under cardFilterStatus rather than filterStatus because the tree build below
            // replays a node click, and treeNodeClick moves this value into filterStatus and
            // removes it. The card filter therefore applies to the first grid load only.
            this.getPageCache().put("cardFilterStatus", filterStatus);
            WorkBenchFormUtils.setLabFilterBackColor(filterStatusKey, filterStatus, this.getView());
         }

         // Builds the tree and, through the replayed click, fills the task grid and the status
         // totals.
         this.initAcctOrgTree(checkoutPlan, leafOrgToStatus);
      }
   }

   public void afterBindData(EventObject e) {
      super.afterBindData(e);
      String checkMethod = (String)this.getModel().getValue(CHECK_METHOD);
      logger.info("【fcc】：checkMethod_beforeBindData------" + checkMethod);
      // Shows the day field for day_check and the month field for month_check; any other method
      // leaves visibility as it was.
      this.showDateSearchControl(checkMethod);
      String formName = this.getModel().getDataEntityType().getName();
      // Only the person workbench lets the user edit the explanation and attachment columns.
      if (!PERSON_WORKBENCH.equals(formName)) {
         this.getView().setEnable(false, new String[]{EXPLAIN, ATTACHMENT});
      }

      this.getModel().updateCache();
   }

   public void itemClick(ItemClickEvent evt) {
      super.itemClick(evt);
      String key = evt.getItemKey();
      if (REFRESH_BTN.equals(key)) {
         // Refresh keeps the cached focus id, so the same organization stays selected if it is
         // still in the rebuilt tree.
         WorkBenchFormUtils.setDateRange(this.getView(), MONTH_SEARCH, DATE_SEARCH);
         this.refreshTreeAndDetail();
      }

   }

   public void click(EventObject evt) {
      super.click(evt);
      // The explanation field's button clicks also arrive here; that key matches no label, so
      // filterStatus stays empty and nothing is reloaded.
      Control control = (Control)evt.getSource();
      String key = control.getKey();
      logger.info("【fcc】：key_click------" + key);
      String filterStatus = "";
      switch(key) {
      case LAB_NOT_START:
         filterStatus = TaskStatusEnum.NOT_START.getType();
         break;
      case LAB_DOING:
         filterStatus = TaskStatusEnum.DOING.getType();
         break;
      case LAB_DONE:
         filterStatus = TaskStatusEnum.DONE.getType();
         break;
      case LAB_FAILED:
         filterStatus = TaskStatusEnum.FAILED.getType();
         break;
      case LAB_DELAY:
         filterStatus = "DELAY";
      }

      if (StringUtils.isNotEmpty(filterStatus)) {
         // treeNodeClick writes allNodeIds; until a node has been clicked, for example when no
         // plan exists, a label click is ignored.
         String allNodeIdStr = this.getPageCache().get("allNodeIds");
         if (StringUtils.isEmpty(allNodeIdStr)) {
            return;
         }

         Set<String> allNodeIds = SerializationUtils.fromJsonString(allNodeIdStr, Set.class);
         DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(this.getView());
         // clicking the active status card again clears the filter
         if (filterStatus.equals(this.getPageCache().get("filterStatus"))) {
            filterStatus = "";
         }

         // Example: if the cache holds the DOING type and the doing label is clicked, the stored
         // filter becomes empty and showDetail lists every task of the selected organizations.
         this.getPageCache().put("filterStatus", filterStatus);
         logger.info("【fcc】：filterStatus_click------" + filterStatus);
         // notDoneStatus is passed as false from every call in this class.
         this.showDetail(checkoutPlan, allNodeIds, filterStatus, false);
         WorkBenchFormUtils.setLabFilterBackColor(key, filterStatus, this.getView());
         // Totals are recomputed only after the grid has been refilled.
         WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView());
      }

   }

   public void propertyChanged(PropertyChangedArgs e) {
      IDataEntityProperty property = e.getProperty();
      String propertyName = property.getName();
      Date oldValue;
      if (DATE_SEARCH.equals(propertyName) || MONTH_SEARCH.equals(propertyName)) {
         Object newValue = e.getChangeSet()[0].getNewValue();
         oldValue = (Date)e.getChangeSet()[0].getOldValue();
         // Clearing the date or month writes the old value back and returns, so the form keeps a
         // period instead of refreshing with none.
         if (null == newValue) {
            this.getModel().setValue(propertyName, oldValue);
            return;
         }

         // A new period can mean a different plan, so the tree and grid are rebuilt rather than
         // just refiltered.
         this.refreshTreeAndDetail();
      }

      if (CHECK_METHOD.equals(propertyName)) {
         // Swaps the visible period field first, then rebuilds for the plan of the new method.
         String checkMethod = (String)this.getModel().getValue(CHECK_METHOD);
         this.showDateSearchControl(checkMethod);
         this.refreshTreeAndDetail();
      }

   }

   public void treeNodeClick(TreeNodeEvent evt) {
      logger.info("【fcc】：树节点点击事件");
      // Node ids are organization ids held as strings; a non-numeric id throws
      // NumberFormatException here.
      Long orgId = Long.valueOf((String)evt.getNodeId());
      this.getPageCache().put("focusNodeId", String.valueOf(orgId));
      DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(this.getView());
      if (null == checkoutPlan) {
         logger.info("【fcc】：return1");
      } else {
         // The tree is rebuilt with an empty status map only to find the clicked node and its
         // descendants; statuses play no part in that.
         TreeNode rootTreeNode = WorkBenchTreeUtils.getTreeNode(checkoutPlan.getLong("id"), new HashMap());
         if (null == rootTreeNode) {
            logger.info("【fcc】：return2");
         } else {
            TreeNode orgTreeNode = rootTreeNode.getTreeNode(orgId.toString());
            logger.info("【fcc】：orgTreeNode------" + SerializationUtils.toJsonString(orgTreeNode));
            // If the clicked id is not in the freshly built tree, an error tip is shown and the
            // grid keeps its previous rows.
            if (null == orgTreeNode) {
               this.getView().showErrorNotification(String.format(ResManager.loadKDString("树形节点初始化异常。", "WorkbenchTplFormPlugin_0", "fi-fcc-formplugin", new Object[0])));
            } else {
               this.orgTree.focusNode(orgTreeNode);
               // Holds the node and all its descendants. Clicking a parent organization with two
               // child organizations selects three ids, and showDetail lists the tasks of all
               // three.
               List<TreeNode> allChildrenNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
               Set<String> allNodeIds = new HashSet(allChildrenNode.size());
               Iterator<TreeNode> nodeIterator = allChildrenNode.iterator();

               while(nodeIterator.hasNext()) {
                  TreeNode node = nodeIterator.next();
                  allNodeIds.add(node.getId());
               }

               // click reuses these ids when a status label changes the filter.
               this.getPageCache().put("allNodeIds", SerializationUtils.toJsonString(allNodeIds));
               String filterStatus = "";
               String cardFilterStatus = this.getPageCache().get("cardFilterStatus");
               // A pending card filter from afterCreateNewData is used once and moved to
               // filterStatus; on any other node click the filter is cleared and
               // setLabNormalBackColor is applied to the labels.
               if (StringUtils.isNotEmpty(cardFilterStatus)) {
                  logger.info("【fcc】：treeNodeClick------存在卡片跳转过滤：" + cardFilterStatus);
                  filterStatus = cardFilterStatus;
                  this.getPageCache().remove("cardFilterStatus");
                  this.getPageCache().put("filterStatus", filterStatus);
               } else {
                  WorkBenchFormUtils.setLabNormalBackColor(this.getView());
                  this.getPageCache().remove("filterStatus");
               }

               this.showDetail(checkoutPlan, allNodeIds, filterStatus, false);
               WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView());
            }
         }
      }
   }

   /**
    * Finds the next node after the focused one whose text contains the search text, wrapping round
    * to the start. With no focused node, isFocus starts true and the first match in the list wins.
    */
   public void search(SearchEnterEvent e) {
      boolean isFocus = false;
      String text = e.getText();
      String focusNodeId = this.orgTree.getTreeState().getFocusNodeId();
      boolean matched = false;
      if (focusNodeId == null) {
         isFocus = true;
      }

      // initAcctOrgTree writes this tree JSON; with no tree built, the search does nothing.
      String content = this.getPageCache().get("treenode");
      if (kd.bos.dataentity.utils.StringUtils.isEmpty(content)) {
         return;
      }

      TreeNode orgTreeNode = SerializationUtils.fromJsonString(content, TreeNode.class);
      // Nodes are visited in the order getAllChildrenAndSelf returns them, and that order decides
      // which match counts as next.
      List<TreeNode> allTreeNode = WorkBenchTreeUtils.getAllChildrenAndSelf(orgTreeNode);
      TreeNode treeNode = null;
      Iterator<TreeNode> treeNodeIterator = allTreeNode.iterator();
      TreeNode node;
      // first pass: look for a match after the focused node
      while(treeNodeIterator.hasNext()) {
         node = treeNodeIterator.next();
         // The focused node itself is passed over and only marks where matches may begin.
         if (node.getId().equals(focusNodeId)) {
            isFocus = true;
         } else if (this.matchesText(node.getText(), text) && isFocus) {
            treeNode = node;
            node.setExpend(true);
            matched = true;
            break;
         }
      }

      // second pass: wrap around and look before the focused node
      wrapSearch:
      if (!matched) {
         treeNodeIterator = allTreeNode.iterator();

         do {
            if (!treeNodeIterator.hasNext()) {
               break wrapSearch;
            }

            node = treeNodeIterator.next();
            if (node.getId().equals(focusNodeId)) {
               break wrapSearch;
            }
         } while(!this.matchesText(node.getText(), text));

         treeNode = node;
         node.setExpend(true);
      }

      // treeNode is set only by a match; the control is then told to click, reveal and focus that
      // node.
      if (treeNode != null) {
         this.orgTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
         this.orgTree.showNode(treeNode.getId());
         this.orgTree.focusNode(treeNode);
      } else {
         this.getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "WorkbenchTplFormPlugin_2", "fi-fcc-formplugin", new Object[0]));
      }

   }

   /**
    * With no plan for the period, the tree, the grid and the totals are cleared. Otherwise the
    * leaf data is recomputed and the tree rebuilt, and its replayed node click refills the grid.
    */
   private void refreshTreeAndDetail() {
      DynamicObject checkoutPlan = WorkBenchFormUtils.getCheckPlan(this.getView());
      if (null == checkoutPlan) {
         this.getView().showTipNotification(ResManager.loadKDString("所选日期没有结账计划。", "WorkbenchTplFormPlugin_1", "fi-fcc-formplugin", new Object[0]));
         this.orgTree.deleteAllNodes();
         this.getModel().deleteEntryData(TASK_ENTRY);
         WorkBenchFormUtils.showStatusTotal(this.getModel(), this.getView());
      } else {
         List<Long> leafOrgIdList = WorkBenchFormUtils.getAllLeafOrgId(checkoutPlan.getLong("id"));
         // Same cache key as afterCreateNewData, overwritten on each rebuild.
         this.getPageCache().put("leafOrgIds", SerializationUtils.toJsonString(leafOrgIdList));
         Map<String, String> leafOrgToStatus = WorkBenchFormUtils.getAllLeafOrgToStatus(checkoutPlan, leafOrgIdList, this.getModel().getDataEntityType().getName(), this.getView());
         this.initAcctOrgTree(checkoutPlan, leafOrgToStatus);
      }
   }

   /**
    * Case-sensitive substring match: "Sub" matches "North Sub Branch" but "sub" does not, and a
    * null search text becomes the literal text "null".
    */
   private boolean matchesText(String name, String search) {
      // the search text is matched literally, not as a regular expression
      return Pattern.matches(".*" + Pattern.quote(String.valueOf(search)) + ".*", name);
   }

   private void showDateSearchControl(String checkMethod) {
      if (DAY_CHECK.equals(checkMethod)) {
         this.getView().setVisible(true, new String[]{DATE_SEARCH});
         this.getView().setVisible(false, new String[]{MONTH_SEARCH});
      } else if (MONTH_CHECK.equals(checkMethod)) {
         this.getView().setVisible(true, new String[]{MONTH_SEARCH});
         this.getView().setVisible(false, new String[]{DATE_SEARCH});
      }

   }

   /**
    * Clears the control and the cached tree first, so a failed build leaves search no stale tree
    * to walk.
    */
   private void initAcctOrgTree(DynamicObject checkOutPlan, Map<String, String> leafOrgToStatus) {
      this.orgTree.deleteAllNodes();
      this.getPageCache().remove("treenode");
      long viewId = CheckOutViewUtil.getView(checkOutPlan.getLong("id"));
      // With a view id of 0, a tip is shown, the tree stays empty and no node click is replayed,
      // so the grid keeps its previous rows.
      if (viewId == 0L) {
         this.getView().showTipNotification(ResManager.loadKDString("视图保存/获取失败，请重新创建结账组织视图。", "WorkbenchTplFormPlugin_3", "fi-fcc-formplugin", new Object[0]));
      } else {
         TreeNode orgTreeNode = WorkBenchTreeUtils.getTreeNode(checkOutPlan.getLong("id"), leafOrgToStatus);
         // With no tree, the plan name label is emptied and the grid is not reloaded.
         if (orgTreeNode == null) {
            Label label_checkplanname = this.getView().getControl("label_checkplanname");
            label_checkplanname.setText("");
         } else {
            // The JSON copy is what search walks, so it must match the nodes added to the control.
            this.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
            this.orgTree.addNode(orgTreeNode);
            // The default event targets the root; it is replaced below when the cached focus id is
            // in the tree.
            TreeNodeEvent tne = new TreeNodeEvent(this.orgTree, orgTreeNode.getParentid(), orgTreeNode.getId());
            String focusNodeID = this.getPageCache().get("focusNodeId");
            // keep the previously focused node if it still exists in the rebuilt tree
            if (StringUtils.isNotEmpty(focusNodeID) && orgTreeNode.getTreeNode(focusNodeID) != null) {
               this.orgTree.focusNode(orgTreeNode.getTreeNode(focusNodeID));
               tne = new TreeNodeEvent(this.orgTree, orgTreeNode.getParentid(), focusNodeID);
               // The replayed click is what fills the grid; both branches end in treeNodeClick.
               this.treeNodeClick(tne);
            } else {
               this.orgTree.focusNode(orgTreeNode);
               this.treeNodeClick(tne);
            }

         }
      }
   }

   private void showDetail(DynamicObject plan, Set<String> orgIds, String filterStatus, Boolean notDoneStatus) {
      // The grid is emptied before anything else, so a null plan leaves it empty.
      this.getModel().deleteEntryData(TASK_ENTRY);
      this.getView().updateView(TASK_ENTRY);
      if (null == plan) {
         logger.info("【fcc】：plan_showDetail------为空");
      } else {
         // Node ids arrive as strings from the tree and the page cache and are parsed to the Long
         // organization ids the query needs.
         Set<Long> longIds = new HashSet(orgIds.size());

         for (String orgId : orgIds) {
            longIds.add(Long.parseLong(orgId));
         }

         String checkMethod = (String)this.getModel().getValue(CHECK_METHOD);
         QFilter flowDateFilter = null;
         // Only day checks restrict by flowdate. For other methods flowDateFilter stays null, and
         // the details are chosen only by these organizations, this plan and confirmed flow
         // status.
         if (DAY_CHECK.equals(checkMethod)) {
            Date dayDate = (Date)this.getModel().getValue(DATE_SEARCH);
            flowDateFilter = new QFilter("flowdate", "=", dayDate);
         }

         DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", String.join(",", WorkBenchFormUtils.getFields()), new QFilter[]{new QFilter("org", "in", longIds), new QFilter("plan", "=", Long.valueOf(plan.getLong("id"))), new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.confirm.getType()), flowDateFilter});
         if (StringUtils.isNotEmpty(filterStatus)) {
            // Narrows the loaded details before layout, so the grid and the row maps see only
            // matching flows.
            checkoutFlowDetails = WorkBenchFormUtils.filterByTaskStatus(checkoutFlowDetails, filterStatus, notDoneStatus, this.getView());
         }

         String formName = this.getModel().getDataEntityType().getName();
         // taskSetRow maps a task entry id to its grid row, parentToChilds maps a task-set id to
         // its shown child ids, and attachementToRow maps a list of attachment ids to a row; the
         // layout methods fill all three.
         Map<Long, Integer> taskSetRow = new HashMap(checkoutFlowDetails.length);
         Map<Long, Set<Long>> parentToChilds = new HashMap(checkoutFlowDetails.length);
         Map<Long, Set<Long>> taskToPretasks = WorkBenchFormUtils.getPretasks(checkoutFlowDetails);
         this.getView().getPageCache().put("taskToPretasks", SerializationUtils.toJsonString(taskToPretasks));
         Map<List<Object>, Integer> attachementToRow = new HashMap(checkoutFlowDetails.length);
         if (PERSON_WORKBENCH.equals(formName)) {
            this.showPersonTask(checkoutFlowDetails, taskSetRow, parentToChilds, attachementToRow, taskToPretasks);
         } else {
            this.showOrgTask(checkoutFlowDetails, taskSetRow, parentToChilds, attachementToRow, taskToPretasks);
         }

         this.getView().getPageCache().put("taskSetRow", SerializationUtils.toJsonString(taskSetRow));
         this.getView().getPageCache().put("parentToChild", SerializationUtils.toJsonString(parentToChilds));
         // Runs after layout because it reads row indexes that inserts could still shift;
         // attachments are written last for the same reason.
         this.refreshDelayStatus(taskSetRow, parentToChilds);
         this.setAttachementFields(attachementToRow);
         TreeEntryGrid treeEntryGrid = this.getView().getControl(TASK_ENTRY);
         treeEntryGrid.setCollapse(false);
         this.getView().updateView(TASK_ENTRY);
      }
   }

   // a task set is marked delayed as soon as one of its child tasks is delayed
   private void refreshDelayStatus(Map<Long, Integer> taskSetRow, Map<Long, Set<Long>> parentToChilds) {
      // Example: a task set at row 0 has children at rows 1 and 2. If row 2 holds DELAY, row 0 is
      // set to DELAY and the scan of that set stops. A set with no delayed child keeps the value
      // setCheckFields gave it.
      Iterator<Map.Entry<Long, Set<Long>>> entryIterator = parentToChilds.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<Long, Set<Long>> parentToChild = entryIterator.next();
         Set<Long> childIds = parentToChild.getValue();
         Long parentId = parentToChild.getKey();
         Iterator<Long> childIterator = childIds.iterator();

         while(childIterator.hasNext()) {
            Long childId = childIterator.next();
            // Each child id was put into taskSetRow when its row was placed, so this lookup finds
            // a row.
            int childIndex = taskSetRow.get(childId);
            String isDelay = (String)this.getModel().getValue(DELAYSTATUS, childIndex);
            if (DelayStatusEnum.DELAY.getType().equals(isDelay)) {
               int parentIndex = taskSetRow.get(parentId);
               this.getModel().setValue(DELAYSTATUS, isDelay, parentIndex);
               break;
            }
         }
      }

   }

   /**
    * Task entries are read in stored order. A set row is appended when containsTask holds for it,
    * and a child row is placed only when its parent set already has a row, so a child listed
    * before its set, or under a set that was not shown, is left out.
    */
   private void showOrgTask(DynamicObject[] checkoutFlowDetails, Map<Long, Integer> taskSetRow, Map<Long, Set<Long>> parentToChilds, Map<List<Object>, Integer> attachementToRow, Map<Long, Set<Long>> taskToPretasks) {
      // Counts rows placed so far; both branches add one, so it equals the row count and serves as
      // the row of the next appended set.
      int index = 0;

      for (DynamicObject checkOutFlowDetail : checkoutFlowDetails) {
         Long checkOutFlowId = checkOutFlowDetail.getLong("id");
         DynamicObjectCollection checkDetails = checkOutFlowDetail.getDynamicObjectCollection("taskentry");
         Iterator<DynamicObject> detailIterator = checkDetails.iterator();

         while(detailIterator.hasNext()) {
            DynamicObject checkDetail = detailIterator.next();
            Long id = checkDetail.getLong("id");
            Long pid = checkDetail.getLong("pid");
            String taskType = checkDetail.getString(TASKTYPE);
            if (TASKSET.equals(taskType) && WorkBenchFormUtils.containsTask(checkDetails, id)) {
               this.getModel().createNewEntryRow(TASK_ENTRY);
               this.getModel().updateCache();
               Set<Long> childs = new HashSet(5);
               parentToChilds.put(id, childs);
               taskSetRow.put(id, index);
               this.setCheckFields(checkDetail, index, checkOutFlowId, checkOutFlowDetail, attachementToRow, taskToPretasks);
               ++index;
            } else if (taskSetRow.containsKey(pid)) {
               // The row is inserted under the parent set's rows and its returned index is this
               // row's index for taskSetRow and setCheckFields. Rows recorded at or after it move
               // down by one, and so do their recorded indexes.
               int row = this.getModel().insertEntryRow(TASK_ENTRY, taskSetRow.get(pid));
               this.getModel().updateCache();
               taskSetRow.replaceAll((key, value) -> value >= row ? value + 1 : value);
               attachementToRow.replaceAll((key, value) -> value >= row ? value + 1 : value);
               parentToChilds.get(pid).add(id);
               taskSetRow.put(id, row);
               this.setCheckFields(checkDetail, row, checkOutFlowId, checkOutFlowDetail, attachementToRow, taskToPretasks);
               ++index;
            }
         }
      }

   }

   /**
    * Same layout as showOrgTask, limited to the current user. A set row needs containsPersonTask
    * for the user id, and a child row needs an executor whose id equals that id, so children with
    * no executor are left out.
    */
   private void showPersonTask(DynamicObject[] checkoutFlowDetails, Map<Long, Integer> taskSetRow, Map<Long, Set<Long>> parentToChilds, Map<List<Object>, Integer> attachementToRow, Map<Long, Set<Long>> taskToPretasks) {
      int index = 0;

      for (DynamicObject checkOutFlowDetail : checkoutFlowDetails) {
         Long checkOutFlowId = checkOutFlowDetail.getLong("id");
         DynamicObjectCollection checkDetails = checkOutFlowDetail.getDynamicObjectCollection("taskentry");
         // The user id is compared as a string against the executor's id string.
         String currentUserId = String.valueOf(UserServiceHelper.getCurrentUserId());
         logger.info("【fcc】：currentUserId_showPersonTask------" + currentUserId);
         logger.info("【fcc】：checkDetails_showPersonTask------" + SerializationUtils.toJsonString(checkDetails));
         Iterator<DynamicObject> detailIterator = checkDetails.iterator();

         while(detailIterator.hasNext()) {
            DynamicObject checkDetail = detailIterator.next();
            DynamicObject taskuser = checkDetail.getDynamicObject("executor");
            Long id = checkDetail.getLong("id");
            Long pid = checkDetail.getLong("pid");
            String taskType = checkDetail.getString(TASKTYPE);
            if (TASKSET.equals(taskType) && WorkBenchFormUtils.containsPersonTask(checkDetails, id, currentUserId)) {
               this.getModel().createNewEntryRow(TASK_ENTRY);
               this.getModel().updateCache();
               Set<Long> childs = new HashSet(5);
               parentToChilds.put(id, childs);
               taskSetRow.put(id, index);
               logger.info("【fcc】：任务集id_showPersonTask------" + id);
               this.setCheckFields(checkDetail, index, checkOutFlowId, checkOutFlowDetail, attachementToRow, taskToPretasks);
               ++index;
            } else if (taskSetRow.containsKey(pid) && null != taskuser && taskuser.getString("id").equals(currentUserId)) {
               int row = this.getModel().insertEntryRow(TASK_ENTRY, taskSetRow.get(pid));
               this.getModel().updateCache();
               taskSetRow.replaceAll((key, value) -> value >= row ? value + 1 : value);
               attachementToRow.replaceAll((key, value) -> value >= row ? value + 1 : value);
               parentToChilds.get(pid).add(id);
               taskSetRow.put(id, row);
               this.setCheckFields(checkDetail, row, checkOutFlowId, checkOutFlowDetail, attachementToRow, taskToPretasks);
               ++index;
            }
         }
      }

   }

   /**
    * Fills one grid row from a task entry: flow id, task type, pretask status, then each field
    * from getFields, with some fields derived instead of copied.
    */
   private void setCheckFields(DynamicObject checkDetail, int index, Long checkOutFlowId, DynamicObject checkOutFlow, Map<List<Object>, Integer> attachementToRow, Map<Long, Set<Long>> taskToPretasks) {
      List<String> fields = WorkBenchFormUtils.getFields();
      String taskType = checkDetail.getString(TASKTYPE);
      this.getModel().setValue(CHECKOUTFLOW_ID, checkOutFlowId, index);
      String taskTypeStr = checkDetail.getDynamicObject("tasknumber").getString("tasktype");
      this.getModel().setValue(TASKTYPESTR, taskTypeStr, index);
      Long id = checkDetail.getLong("id");
      // Set only for plain tasks with at least one pretask; the statuses of those pretasks are
      // passed to getTaskSetStatus and its result is stored.
      if (!TASKSET.equals(taskType) && taskToPretasks.containsKey(id) && !taskToPretasks.get(id).isEmpty()) {
         Set<Long> pretasksId = taskToPretasks.get(id);
         List<String> taskStatusList = WorkBenchFormUtils.getTaskStatus(pretasksId);
         this.getModel().setValue(PRETASKSTATUS, WorkBenchFormUtils.getTaskSetStatus(taskStatusList), index);
      }

      Iterator<String> fieldIterator = fields.iterator();

      // The nested loops act as one loop over the fields. id, org and taskentry.seq are skipped,
      // every other path goes on to the next field, and the method returns only when the fields
      // run out.
      while(true) {
         String field;
         do {
            do {
               do {
                  do {
                     if (!fieldIterator.hasNext()) {
                        EntryGrid entryGrid;
                        List<String> opeIds;
                        // task sets have no business object to open
                        if (TASKSET.equals(taskType)) {
                           entryGrid = this.getControl(TASK_ENTRY);
                           opeIds = new ArrayList();
                           opeIds.add("tobizentity");
                           entryGrid.hideOperateItems("operationcolumnap", index, opeIds);
                        }

                        return;
                     }

                     field = fieldIterator.next();
                  } while("id".equals(field));
               } while("org".equals(field));
            } while("taskentry.seq".equals(field));

            // Keeps the text after the last '.' (char 46), so a path such as taskentry.executor
            // becomes executor, the name used for the row's field.
            field = field.substring(field.lastIndexOf(46) + 1);
            if (DELAYSTATUS.equals(field)) {
               // The delay flag is computed by checkIsDelay rather than copied from the entry.
               String isDelay = WorkBenchFormUtils.checkIsDelay(checkDetail, this.getView()) ? DelayStatusEnum.DELAY.getType() : DelayStatusEnum.NORMAL.getType();
               this.getModel().setValue(field, isDelay, index);
            } else if (!EXCUTOR.equals(field) || !TASKSET.equals(taskType)) {
               if (ATTACHMENT.equals(field)) {
                  DynamicObjectCollection attachments = checkDetail.getDynamicObjectCollection(field);
                  // Attachments are not written here. Their ids are recorded against the row and
                  // written by setAttachementFields after every insert, because later inserts can
                  // move the row.
                  if (!attachments.isEmpty()) {
                     List<Object> attaIdList = attachments.stream().map((r) -> {
                        return r.getDynamicObject("fbasedataId").getPkValue();
                     }).collect(Collectors.toList());
                     attachementToRow.put(attaIdList, index);
                  }
               } else if (!STARTDAYTIME.equals(field) && !ENDDAYTIME.equals(field)) {
                  // Any other field is copied unchanged into the row.
                  this.getModel().setValue(field, checkDetail.get(field), index);
               } else if (null != checkDetail.get(field) && checkDetail.getInt(field) >= 0) {
                  // stored as seconds of the day; shown as a time on the selected date
                  int totalSeconds = checkDetail.getInt(field);
                  // Example: 30600 seconds gives 08:30:00 and 86399 gives 23:59:59. Exactly 86400
                  // gives hour 24, which is 00:00:00 of the day after the selected date. Start and
                  // end times that are null or negative leave the row's field unset.
                  int hour = totalSeconds / 3600;

                  int minute = totalSeconds % 3600 / 60;
                  int second = totalSeconds % 60;
                  Date date = (Date)this.getModel().getValue(DATE_SEARCH);
                  // Only the calendar day of the date field is kept; atStartOfDay drops its time
                  // of day before the stored seconds are added.
                  LocalDateTime localDateTime = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
                  LocalDateTime updatedDateTime = localDateTime.toLocalDate().atStartOfDay().plusHours(hour).plusMinutes(minute).plusSeconds(second);
                  Date updatedDate = Date.from(updatedDateTime.atZone(ZoneId.systemDefault()).toInstant());
                  this.getModel().setValue(field, updatedDate, index);
               }
            }
         } while(ATTACHMENT.equals(field));
      }
   }

   /**
    * Writes each recorded list of attachment ids as an array to the final row of its task.
    */
   private void setAttachementFields(Map<List<Object>, Integer> attachementToRow) {
      Iterator<Map.Entry<List<Object>, Integer>> entryIterator = attachementToRow.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<List<Object>, Integer> entry = entryIterator.next();
         this.getModel().setValue(ATTACHMENT, entry.getKey().toArray(new Object[0]), entry.getValue());
      }

   }

   /**
    * Handles tobizentity from the grid's operation column by opening the business object linked to
    * the current row's task in a new main tab.
    */
   public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
      super.afterDoOperation(afterDoOperationEventArgs);
      String key = afterDoOperationEventArgs.getOperateKey();
      if ("tobizentity".equals(key)) {
         IDataModel model = this.getModel();
         int currentRow = model.getEntryCurrentRowIndex(TASK_ENTRY);
         DynamicObject task = (DynamicObject)model.getValue("tasknumber", currentRow);
         DynamicObject bizEntityDyn = task.getDynamicObject("tobizentity");
         // The task has no linked business object, so only a tip is shown asking for it to be set
         // in task management.
         if (bizEntityDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请在任务管理中设置“联查业务对象”。", "WorkbenchTplFormPlugin_4", "fi-fcc-formplugin", new Object[0]));
         } else {
            DynamicObject bizEntity = BusinessDataServiceHelper.loadSingleFromCache(bizEntityDyn.get("id"), "bos_entityobject");
            String modeltype = bizEntity.getString("modeltype");
            // Passed to the opened form: org, business org and book type ids from the row, plus
            // the month or date by check method; if the method is neither, fcc_date is left out.
            Map<String, Object> customParam = new HashMap(8);
            customParam.put("fcc_org", model.getValue(FCCField.id_("eorg"), currentRow));
            customParam.put("fcc_bizOrg", model.getValue(FCCField.id_("ebizorg"), currentRow));
            customParam.put("fcc_bizBookType", model.getValue(FCCField.id_("bizbooktype"), currentRow));
            if (MONTH_CHECK.equals(model.getValue(CHECK_METHOD))) {
               customParam.put("fcc_date", model.getValue(MONTH_SEARCH));
            } else if (DAY_CHECK.equals(model.getValue(CHECK_METHOD))) {
               customParam.put("fcc_date", model.getValue(DATE_SEARCH));
            }

            // The model type chooses the show parameter: bill forms open as their list, reports as
            // reports and dynamic forms as plain forms; any other type opens nothing.
            if ("BillFormModel".equals(modeltype)) {
               ListShowParameter parameter = new ListShowParameter();
               parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
               parameter.setBillFormId(bizEntity.getString("number"));
               parameter.setFormId("bos_list");
               parameter.setCustomParams(customParam);
               this.getView().showForm(parameter);
            } else if ("ReportFormModel".equals(modeltype)) {
               ReportShowParameter parameter = new ReportShowParameter();
               parameter.setFormId(bizEntity.getString("number"));
               parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
               parameter.setCustomParams(customParam);
               this.getView().showForm(parameter);
            } else if ("DynamicFormModel".equals(modeltype)) {
               FormShowParameter parameter = new FormShowParameter();
               parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
               parameter.setFormId(bizEntity.getString("number"));
               parameter.setCustomParams(customParam);
               this.getView().showForm(parameter);
            }
         }
      }

   }
}
