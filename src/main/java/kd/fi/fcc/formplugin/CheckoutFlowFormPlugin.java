/*
 * Drives the checkout flow page. It picks a current month-end checkout plan, builds an
 * organization tree from that plan's org view, and embeds the matching checkout detail bill in a
 * side container when a node is clicked. The tree is limited to the user's view-permitted orgs
 * plus their superiors, and each node is labelled with its flow status. Model fields plan and
 * plandate are shared by every query: initPlanDate must fill plandate before a tree is built,
 * because status and detail lookups filter on it. The page cache holds the serialized tree under
 * "treenode" for search and refresh, and holds a "setPlanToNull" flag so a programmatic clear of
 * the plan is not undone. The toolbar opens the unconfirmed-detail list or the template assignment
 * dialog, and a checkbox switches to a smaller tree of orgs that have unconfirmed details.
 */
package kd.fi.fcc.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bd.util.AccountingSysUtil;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 结账流程单据
 */
public class CheckoutFlowFormPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, SearchEnterListener, BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(CheckoutFlowFormPlugin.class);
    // 组织树
    private TreeView orgTree;
    /**
     * Entity ids for plans, per-org flow details and this flow form; the last is passed to the
     * confirm list as its sourceFlag.
     */
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_FLOW = "fcc_checkout_flow";
    private static final Long ACC_VIEW = 10L;

    @Override
    public void initialize() {
        super.initialize();
        // Looked up once here; registerListener and every tree-building, search and click method
        // use this field.
        orgTree = this.getView().getControl("treeviewap");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.orgTree.addTreeNodeClickListener(this);
        Search search = this.getView().getControl("searchap");
        search.addEnterListener(this);
        // 监听工具栏点击事件
        addItemClickListeners(new String[]{"toolbarap", "importdata", "tblassign"});
        BasedataEdit basedataEdit = this.getView().getControl("plan");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 结账计划只显示可用且状态不为C的计划
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if("plan".equals(name)){
            // Same exclusion of status C as initCheckoutPlan, plus only enabled plans, so the
            // picker cannot offer a plan the page would not pick itself.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("planstatus","!=","C");
            ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取计划
        DynamicObject plan = this.initCheckoutPlan();
        // With no plan the panels holding the tree and the detail are hidden; propertyChanged
        // makes them visible again once a plan is chosen by hand.
        if(plan == null){
            this.getView().showTipNotification(ResManager.loadKDString("未查询到结账计划。", "CheckoutFlowFormPlugin_2",
                    "fi-fcc-formplugin", new Object[0]));
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap4","flexpanelap"});
            return;
        }
        // 构建会计组织树
        this.initAcctOrgTree(plan.getLong("id"));
    }

    /**
     * 获取结账计划
     * 查询归属月份不晚于当前日期、状态不为C的月结计划，按照归属月份降序取第一条
     */
    private DynamicObject initCheckoutPlan(){
        // Candidate plans are month-end plans whose month is not after now and whose status is not
        // C; the "month desc" order means the first value is the newest such month.
        QFilter qFilter = new QFilter("month", "<=", new Date());
        qFilter.and("planstatus", "!=", "C");
        qFilter.and("method","=", CheckoutCycleEnum.MONTH_END.getValue());
        Map<Object, DynamicObject> monthPlans = BusinessDataServiceHelper.loadFromCache(FCC_CHECKOUT_PLAN,
                "id," +
                        "number," +
                        "name," +
                        "method," +
                        "month," +
                        "startdate," +
                        "planstatus", new QFilter[]{qFilter}, "month desc");
        List<DynamicObject> values = new ArrayList<>(monthPlans.values());
        if (values.size() > 0 ){
            DynamicObject plan = values.get(0);
            // Fills the header field first; initPlanDate then derives plandate from the same plan,
            // and the tree built by the caller depends on that date.
            this.getModel().setValue("plan",plan.getLong("id"));
            this.initPlanDate(plan);
            this.getModel().updateCache();
            return plan;
        }
        return null;
    }

    /**
     * 刷新计划
     */
    private void refreshCheckoutPlan(){
        // The plan is cleared and set again from the same id so that the field's data is reloaded,
        // for example after a template assignment changes it.
        DynamicObject plan = (DynamicObject)this.getModel().getValue("plan");
        if(plan!=null){
            //插入标识 setPlanToNull,表示此时清空计划不是手动的而是算法触发
            this.getPageCache().put("setPlanToNull", "setPlanToNull");
            this.getModel().setValue("plan",null);
            this.getModel().setValue("plan",plan.getLong("id"));
            this.initPlanDate(plan);
            // Resets the "unconfirmed only" checkbox so the page returns to the full tree view.
            this.getModel().setValue("checkbox",false);
            this.getModel().updateCache();
            this.getView().updateView("plan");
        }
    }

    /**
     * 构建会计组织树
     * @param planId    计划id
     */
    private void initAcctOrgTree(long planId) {
        // 删除所有节点
        orgTree.deleteAllNodes();
        // 清除缓存中的树节点
        this.getPageCache().remove("treenode");
        // A zero view id means no org view could be read or saved; the tree is left empty and
        // "treenode" stays removed, so search then finds no snapshot and does nothing.
        long viewId = CheckOutViewUtil.getView(planId);
        if(viewId == 0L){
            this.getView().showTipNotification(ResManager.loadKDString("视图保存/获取失败，请重新创建结账组织视图。", "CheckoutFlowFormPlugin_1",
                    "fi-fcc-formplugin", new Object[0]));
            return;
        }

        // 构建树节点
        TreeNode orgTreeNode = this.getTreeNode(planId, viewId);
        if(orgTreeNode == null){
            // getTreeNode returns null when the view yields no orgs, so a bare root built from
            // bos_org is shown instead of an empty control.
            orgTreeNode = this.getNullTreeNode();
        }
        // 树节点放入缓存
        this.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
        // 添加根节点到树
        orgTree.addNode(orgTreeNode);
        // 根节点获取焦点
        orgTree.focusNode(orgTreeNode);
        // 根节点点击事件,单击展开事件（加载下级会计组织）
        orgTree.treeNodeClick("", orgTreeNode.getId());
        TreeNodeEvent tne = new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), orgTreeNode.getId());
        this.treeNodeClick(tne);
    }

    /**
     * 获取根节点 当存在无关联业务组织时，返回默认的根节点
     */
    private TreeNode getNullTreeNode(){
        // Built from the platform root org with no children and no status suffix; its data map
        // carries the same isleaf, level and fullname keys that nodes built by createTreeNode
        // carry.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject rootOrg = BusinessDataServiceHelper.loadSingleFromCache(rootOrgId, "bos_org");
        String rootName = rootOrg.getString("name");
        TreeNode root = new TreeNode();
        // 根节点的父节点id
        root.setParentid("");
        // 根节点id
        root.setId(String.valueOf(rootOrgId));
        // 节点名称
        root.setText(rootName);
        // 节点是否展开
        root.setIsOpened(true);
        root.setLongNumber(rootOrg.getString("number"));
        Map<String,String> dataMap = new HashMap<>();
        dataMap.put("isleaf", "0");
        dataMap.put("level","1");
        dataMap.put("fullname", rootName);
        root.setData(dataMap);
        return root;
    }

    /**
     * 构建包含未确认组织的树，与initAcctOrgTree区别在于取数范围小，构建的树数量少，用于展示有未确认记录的机构
     * @param planId    计划id
     */
    private void initUnConfirmOrgTree(long planId) {
        // 删除所有节点
        orgTree.deleteAllNodes();
        // 清除缓存中的树节点
        this.getPageCache().remove("treenode");
        // Same steps as initAcctOrgTree, but when no org has an unconfirmed detail the tree simply
        // stays empty, with no fallback root.
        long viewId = CheckOutViewUtil.getView(planId);
        if(viewId == 0L){
            this.getView().showTipNotification(ResManager.loadKDString("视图保存/获取失败，请重新创建结账组织视图。", "CheckoutFlowFormPlugin_1",
                    "fi-fcc-formplugin", new Object[0]));
            return;
        }

        // 构建树节点
        TreeNode orgTreeNode = this.getUnConfirmTreeNode(planId, viewId);
        if(orgTreeNode == null){
            return ;
        }
        // 树节点放入缓存
        this.getPageCache().put("treenode", SerializationUtils.toJsonString(orgTreeNode));
        // 添加根节点到树
        orgTree.addNode(orgTreeNode);
        // 根节点获取焦点
        orgTree.focusNode(orgTreeNode);
        // 根节点点击事件,单击展开事件（加载下级会计组织）
        orgTree.treeNodeClick("", orgTreeNode.getId());
        TreeNodeEvent tne = new TreeNodeEvent(orgTree, orgTreeNode.getParentid(), orgTreeNode.getId());
        this.treeNodeClick(tne);
    }

    /**
     * 创建树节点（查询视图下对应的数据, 过滤没权限的组织，按权限显示)
     * @param planId 计划id
     * @param orgViewSchemaId 组织视图id
     */
    public TreeNode getTreeNode(long planId, Long orgViewSchemaId){
        // 获取用户具有查看权限的所有组织
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(),"fcc", FCC_CHECKOUT_FLOW_DETAIL, OrgPermissionEnum.VIEW.getValue());
        // Stays null when the user has permission on all orgs, so the view is read without an org
        // restriction.
        QFilter qFilter = null;
        Set<Long> orgIdSet = new HashSet<>();
        // Without all-org permission, each permitted org is widened with its superiors in the view
        // so the path from the root down to it can be drawn.
        if(!permOrgResult.hasAllOrgPerm()){
            // 用户具有权限的所有组织
            List<Long> hasPermOrgs = permOrgResult.getHasPermOrgs();
            logger.info("hasPermOrgs:" + JSON.toJSONString(hasPermOrgs));
            Map<Long, List<Long>> allSuperiorOrgs = getAllSuperiorOrgs(orgViewSchemaId, hasPermOrgs);
            logger.info("allSuperiorOrgs:" + JSON.toJSONString(allSuperiorOrgs));
            // If no structure rows were found for the permitted orgs, only those orgs themselves
            // are used; an empty permission list gives an empty set and an "org in" filter over
            // nothing.
            if(!allSuperiorOrgs.isEmpty()){
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    orgIdSet.add(key);
                    orgIdSet.addAll(value);
                }
            }else{
                orgIdSet.addAll(hasPermOrgs);
            }
            qFilter = new QFilter("org", "in", orgIdSet);
        }
        logger.info("set:" + JSON.toJSONString(orgIdSet));
        // 获取视图下的组织
        Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, true);
        logger.info("orgTreeMap:" + JSON.toJSONString(orgTreeMap));
        // 构建树集合
        Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(orgTreeMap);
        // 获取计划明细-组织组合的状态
        Map<String, String> statusMap = this.getStatusByPlanAndOrg();
        // 设置根节点
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        logger.info("rootOrgId:"+rootOrgId);
        // The tree always starts at the platform root org; its status from statusMap, if any, is
        // appended to its text.
        TreeNode rootTreeNode = this.createTreeNode(orgTreeMap, Long.toString(rootOrgId), statusMap);
        // 子节点
        if(rootTreeNode != null && flatOrgTreeMap.size() > 0){
            this.createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode, statusMap);
        }
        return rootTreeNode;
    }

    /**
     * 生成包含未确认记录部分的树，减少树的生成量。
     * 只获取包含未确认组织的树
     * @param planId 计划id
     * @param orgViewSchemaId 组织视图id
     */
    public TreeNode getUnConfirmTreeNode(long planId, Long orgViewSchemaId){
        // 获取视图下对应的数据
        DynamicObject[] dynamicObjects = getUnConfirmOrg(planId, orgViewSchemaId);
        // 初始化状态Map(初始不为空，无未处理时为初始值)
        Map<String, String> statusMap = new HashMap<>();
        List<Long> orgIds= new ArrayList<>();
        // Only unconfirmed rows feed statusMap here, so in this tree only those orgs get a status
        // suffix while their superiors show plain names.
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            for(DynamicObject dynamicObject: dynamicObjects){
                // 组织
                DynamicObject org = (DynamicObject)dynamicObject.get("org");
                String pkValue = org.getPkValue().toString();
                String flowstatus = dynamicObject.getString("flowstatus");
                // 组装为Map
                statusMap.put(pkValue, CheckoutFlowStatusEnum.getValue(flowstatus));
                orgIds.add(org.getLong("id"));
            }
            //查询父级(未确认的涉及部分即可)
            Set<Long> orgIdSet = new HashSet<>();
            // Superiors are added so each unconfirmed org stays connected to the root; with no
            // structure rows the unconfirmed orgs alone are used.
            Map<Long, List<Long>> allSuperiorOrgs = getAllSuperiorOrgs(orgViewSchemaId, orgIds);
            if(!allSuperiorOrgs.isEmpty()){
                for (Map.Entry<Long, List<Long>> entry : allSuperiorOrgs.entrySet()) {
                    Long key = entry.getKey();
                    List<Long> value = entry.getValue();
                    orgIdSet.add(key);
                    orgIdSet.addAll(value);
                }
            }else{
                orgIdSet.addAll(orgIds);
            }
            // 获取视图下的组织
            QFilter qFilter = new QFilter("org", "in", orgIdSet);
            Map<String, Map<String, String>> orgTreeMap = CheckOutViewUtil.getAllOrgByViewId(planId, qFilter, true);
            // 构建树集合
            Map<String, List<Map<String, String>>> flatOrgTreeMap = AccountingSysUtil.getOrgTreeMap(orgTreeMap);
            // 设置根节点
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            TreeNode rootTreeNode = this.createTreeNode(orgTreeMap, Long.toString(rootOrgId), statusMap);
            // 子节点
            if(rootTreeNode != null && flatOrgTreeMap.size() > 0){
                this.createChildNodes(flatOrgTreeMap, rootTreeNode.getId(), rootTreeNode, statusMap);
            }
            return rootTreeNode;
        }
        // Null also covers getUnConfirmOrg returning null, and initUnConfirmOrgTree then leaves
        // the tree empty.
        return null;
    }

    /**
     * Selects details of this plan on the current plandate whose flowstatus is the unconfirmed
     * type, limited to the orgs that getHasPermOrgByView returns for the view.
     */
    private DynamicObject[] getUnConfirmOrg(long planId, long orgViewSchemaId){
        QFilter qFilter = new QFilter("plan", "=", planId);
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());
        qFilter.and("flowdate", "=", this.getModel().getValue("plandate"));
        // 获取用户具有查看权限的所有组织（组织按照视图下关联组织查询，保证树完整）
        Map<Object, DynamicObject> orgByView = CheckOutViewUtil.getHasPermOrgByView(orgViewSchemaId);
        // When that call returns no orgs, nothing is queried and null is returned rather than an
        // empty array.
        if(orgByView != null && orgByView.size() > 0) {
            List<Long> viewOrgIds = orgByView.values().stream().map(dy -> dy.getLong("org.id")).collect(Collectors.toList());
            qFilter.and("org", "in", viewOrgIds);

            return BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                    "org,flowstatus", new QFilter[]{qFilter});
        }
        return null;
    }

    /**
     * 根据计划获取组织的状态
     */
    public Map<String, String> getStatusByPlanAndOrg(){
        // 初始化状态Map(初始不为空，无未处理时为初始值)
        Map<String, String> statusMap = new HashMap<>();
        // Called only while a plan is set, because initAcctOrgTree runs from flows that have a
        // plan.
        DynamicObject plan = (DynamicObject)this.getModel().getValue("plan");
        QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
        qFilter.and("flowdate", "=", this.getModel().getValue("plandate"));
        // Loads every detail of this plan on plandate, not only the unconfirmed ones, so every org
        // in the full tree can show its status.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                "org,flowstatus", new QFilter[]{qFilter});
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            for(DynamicObject dynamicObject: dynamicObjects){
                // 组织
                String pkValue = dynamicObject.get("org_id").toString();
                String flowstatus = dynamicObject.getString("flowstatus");
                // 组装为Map
                statusMap.put(pkValue, CheckoutFlowStatusEnum.getValue(flowstatus));
            }
        }
        return statusMap;
    }

    /**
     * 构造树节点
     */
    public TreeNode createTreeNode(Map<String, Map<String, String>> orgTreeMap, String orgId, Map<String, String> statusMap){
        // Returns null for a null or empty map; callers then fall back to the bare root or show no
        // tree.
        if(orgTreeMap != null && orgTreeMap.size() != 0){
            logger.info("orgTreeMap.keySet():"+orgTreeMap.keySet());
            // 根节点名称
            String rootName = orgTreeMap.get(orgId).get("name");
            TreeNode root = new TreeNode();
            // 根节点的父节点id
            root.setParentid("");
            // 根节点id
            root.setId(orgId);
            // 节点名称
            if(StringUtils.isNotEmpty(statusMap.get(orgId))){
                root.setText(rootName + "-" + statusMap.get(orgId));
            }else{
                root.setText(rootName);
            }
            // 节点是否展开
            root.setIsOpened(true);
            root.setLongNumber(orgTreeMap.get(orgId).get("longnumber"));
            Map<String,String> dataMap = new HashMap<>();
            // The root is fixed at level 1 and not a leaf; buildTreeNode may still set isleaf to
            // "1" on this same map when the root has no children.
            dataMap.put("isleaf", "0");
            dataMap.put("level","1");
            // fullname holds the plain name without the status suffix, so the child names built
            // below never repeat status text.
            dataMap.put("fullname", rootName);
            root.setData(dataMap);
            return root;
        }
        return null;
    }

    /**
     * 构造子节点
     * @param orgTreeMap 树结构
     * @param orgId 父节点id
     * @param root 父节点对象
     * @return TreeNode
     */
    public TreeNode createChildNodes(Map<String, List<Map<String, String>>> orgTreeMap, String orgId, TreeNode root, Map<String, String> statusMap){
        // Any null or empty argument yields null without touching root; otherwise the same root is
        // returned once it has been filled.
        if(orgTreeMap != null && orgId != null && orgTreeMap.size() != 0 && root != null){
            // 递归构造树节点
            buildTreeNode(orgTreeMap, orgId, root, statusMap);
            return root;
        }
        return null;
    }

    /**
     * 递归构造树节点
     * @param orgTreeMap 树结构
     * @param orgId 父节点id
     * @param treeNode 父节点对象
     */
    public void buildTreeNode(Map<String,List<Map<String, String>>> orgTreeMap, String orgId, TreeNode treeNode, Map<String, String> statusMap){
        // 树下级节点
        List<Map<String, String>> childList = orgTreeMap.get(orgId);
        // The parent's data map is updated in place, so it must be a mutable map; both
        // createTreeNode and the loop below supply a HashMap.
        Map<String,String> dataMap = (Map<String, String>)treeNode.getData();
        if(childList != null && childList.size() != 0){
            treeNode.setLeaf(false);
            String parentName = dataMap.get("fullname");
            for(Map<String, String> org: childList){
                TreeNode childrenTree = new TreeNode();
                String childOrgId = org.get("id");
                // id为0或名称为空的节点跳过
                if (Long.valueOf(0L).equals(Long.valueOf(childOrgId)) || StringUtils.isEmpty(org.get("name"))) {
                    continue;
                }
                childrenTree.setParentid(org.get("parentid"));
                childrenTree.setId(childOrgId);
                // 子节点
                if(StringUtils.isNotEmpty(statusMap.get(childOrgId))){
                    childrenTree.setText(org.get("name") + "-" + statusMap.get(childOrgId));
                }else{
                    childrenTree.setText(org.get("name"));
                }
                childrenTree.setIsOpened(false);
                childrenTree.setLongNumber(org.get("longnumber"));
                HashMap<String, String> childDataMap = new HashMap<>(3);
                // 根据编码计算节点层级（数组size大小）
                childDataMap.put("level",String.valueOf(childrenTree.getLongNumber().split("!").length));
                // 一起格式化名称
                childDataMap.put("fullname", parentName +"_"+org.get("name"));
                childrenTree.setData(childDataMap);
                // 将节点添加到父节点上
                treeNode.addChild(childrenTree);
                // 如果存在子节点，则递归构建子节点
                buildTreeNode(orgTreeMap, childOrgId, childrenTree, statusMap);
            }
            // 子节点排序
            AccountingSysUtil.sortTreeNode(treeNode.getChildren());
        }else{
            // 对于未构造子节点的父节点标记isleaf为1
            dataMap.put("isleaf","1");
            treeNode.setLeaf(true);
        }
    }

    /**
     * 监听查询框，按照查询框进行查询
     */
    @Override
    public void search(SearchEnterEvent e) {
        // Finds the next node after the focused one whose text contains the typed text, wrapping
        // to the start, and then focuses it.
        String text = e.getText();
        // 获取选中的树节点id
        String focusNodeId = this.orgTree.getTreeState().getFocusNodeId();
        boolean isFocus = false;
        boolean matched = false;
        // With no focused node, matching may start from the very first node.
        if(focusNodeId == null){
            isFocus = true;
        }
        // 获取树节点
        String content = this.getPageCache().get("treenode");
        // Without a cached snapshot, for example when the view could not be read, the search ends
        // with no message.
        if(!StringUtils.isEmpty(content)){
            TreeNode orgTreeNode = SerializationUtils.fromJsonString(content, TreeNode.class);
            // 获取当前节点的所有子孙节点
            List<TreeNode> allTreeNode = getAllChildrenAndSelf(orgTreeNode);
            TreeNode treeNode = null;
            Iterator<TreeNode> treeNodeIterator = allTreeNode.iterator();
            // 先查找选中节点之后第一个名称符合条件的组织
            while(treeNodeIterator.hasNext()){
                TreeNode node = treeNodeIterator.next();
                if(node.getId().equals(focusNodeId)){
                    isFocus = true;
                    continue;
                }
                // Text includes any status suffix, so typing a status value also finds nodes. With
                // the order R, A, B, A1, the focus on A and the text matching R and A1, this pass
                // returns A1.
                if(matchesText(node.getText(), text) && isFocus){
                    treeNode = node;
                    node.setExpend(true);
                    matched = true;
                    break;
                }
            }
            // 选中节点之后没有匹配的节点，则从头查找到选中节点为止
            if(!matched){
                treeNodeIterator = allTreeNode.iterator();
                while(treeNodeIterator.hasNext()){
                    TreeNode node = treeNodeIterator.next();
                    if(node.getId().equals(focusNodeId)){
                        if (matchesText(node.getText(), text)){
                            treeNode = node;
                            node.setExpend(true);
                        }
                        break;
                    }
                    if(matchesText(node.getText(), text)){
                        treeNode = node;
                        node.setExpend(true);
                        break;
                    }
                }
            }
            if(treeNode != null){
                // Expands the path to the found node on the client and moves focus there.
                this.orgTree.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                this.orgTree.showNode(treeNode.getId());
                this.orgTree.focusNode(treeNode);
                getView().showSuccessNotification(ResManager.loadKDString("已完成搜索。", "CheckoutFlowFormPlugin_10",
                        "fi-fcc-formplugin", new Object[0]));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据。", "CheckoutFlowFormPlugin_11",
                        "fi-fcc-formplugin", new Object[0]));
            }
        }

    }

    private boolean matchesText(String name, String search){
        // 搜索内容按字面匹配
        return Pattern.matches(".*" + Pattern.quote(String.valueOf(search)) + ".*", name);
    }

    /**
     * 获取所有子节点（子子孙孙）
     * @param parentNode 父节点
     * @return List<TreeNode> 所有节点
     */
    private List<TreeNode> getAllChildrenAndSelf(TreeNode parentNode){
        // getAllChildren always returns a new list, so inserting the node at index 0 leaves the
        // node's own children list untouched.
        List<TreeNode> allChildren = getAllChildren(parentNode);
        // 添加自身节点
        allChildren.add(0, parentNode);
        return allChildren;
    }

    /**
     * 获取所有子节点（仅子孙）
     * @param parentNode 父节点
     * @return List<TreeNode> 所有节点
     */
    private List<TreeNode> getAllChildren(TreeNode parentNode){
        // 当前节点的直接子节点
        List<TreeNode> children = parentNode.getChildren();
        // Leaves contribute an empty list, which ends the recursion.
        if (children == null || children.size() == 0){
            return new ArrayList<>();
        }
        // The direct children are copied first, and only then are the subtrees appended, which
        // gives the level-before-depth order used by search.
        List<TreeNode> result = new ArrayList<>(children);
        Iterator<TreeNode> iterator = children.iterator();
        while(iterator.hasNext()){
            TreeNode child = iterator.next();
            // 递归获取所有子节点
            result.addAll(getAllChildren(child));
        }
        return result;
    }

    /**
     * 树单击事件：末级显示可编辑的明细卡片，非末级以查看状态显示
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are org ids in string form and are parsed back to Long here.
        Long orgId = Long.valueOf((String) evt.getNodeId());
        IDataModel model = this.getModel();
        Long planId = (Long) model.getValue("plan_id");
        // isParent copies the node's isParent flag or negates its leaf flag. It defaults to true, so a
        // node that reports neither flag opens read-only.
        boolean isParent = true;
        // The parent or leaf flag is read from the tree control's focus state, not from the cached
        // snapshot.
        Map<String, Object> focusNode = orgTree.getTreeState().getFocusNode();
        if (focusNode.get("isParent") != null) {
            isParent = (Boolean) focusNode.get("isParent");
            // 根组织按非末级处理
            if (orgId.equals(OrgUnitServiceHelper.getRootOrgId())) {
                isParent = true;
            }
        } else if (focusNode.get("leaf") != null) {
            isParent = !(Boolean) focusNode.get("leaf");
        }
        // 末级节点显示明细卡片，非末级以查看状态显示，不可编辑
        if (!isParent) {
            this.showDetailForm(planId, orgId, true);
        } else {
            this.showDetailForm(planId, orgId, false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = args.getOperateKey();
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        // Nothing below runs without a plan, whatever the operation.
        if(plan == null){
            return;
        }
        if("refresh".equals(operateKey)){
            // 手动重新更新计划
            this.refreshCheckoutPlan();
            // 需要重新构建树，保证树对应的是最新的
            this.initAcctOrgTree(plan.getLong("id"));
            // 获取选中组织，重新获得焦点+展示明细
            if(!source.getOption().containsVariable("currOrg")){
                return;
            }
            String currOrg = source.getOption().getVariableValue("currOrg");
            String content = this.getPageCache().get("treenode");
            // Reads the snapshot stored by the initAcctOrgTree call just above; there is none when
            // the view could not be read, and the org may no longer be in the tree.
            TreeNode orgTreeNode = StringUtils.isEmpty(content) ? null : SerializationUtils.fromJsonString(content, TreeNode.class);
            TreeNode treeNode = orgTreeNode == null ? null : orgTreeNode.getTreeNode(currOrg);
            if (treeNode != null) {
                orgTree.focusNode(treeNode);
                // 触发节点点击，展示明细
                TreeNodeEvent tne = new TreeNodeEvent(orgTree, "", currOrg);
                this.treeNodeClick(tne);
            }
            // 保存或相关操作后，提示用户是否操作成功
            OperateOption option = source.getOption();
            // "confirm" takes precedence; "canconfirm" is reported only when "confirm" is absent.
            if(option.containsVariable("confirm")){
                getView().showSuccessNotification(ResManager.loadKDString("确认成功。", "CheckoutFlowFormPlugin_5",
                    "fi-fcc-formplugin", new Object[0]));
            } else if (option.containsVariable("canconfirm")){
                getView().showSuccessNotification(ResManager.loadKDString("取消确认成功。", "CheckoutFlowFormPlugin_6",
                    "fi-fcc-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if("plan".equals(name)){
            // Only the first change row is read, as plan is a single header field.
            DynamicObject plan = (DynamicObject)changeSet[0].getNewValue();
            if(plan == null){
                // 如果是刷新按钮触发的清空就不用控制计划
                String setPlanToNull = this.getPageCache().get("setPlanToNull");
                // Consumes the flag left by refreshCheckoutPlan so that only the one programmatic
                // clear is let through.
                if(!StringUtils.isEmpty(setPlanToNull)){
                    this.getPageCache().remove("setPlanToNull");
                    return;
                }
                // Any other clear is reverted to the previous plan and reported as not allowed.
                this.getModel().setValue("plan", changeSet[0].getOldValue());
                this.getView().showTipNotification(ResManager.loadKDString("结账计划不允许清空。", "CheckoutFlowFormPlugin_4",
                        "fi-fcc-formplugin", new Object[0]));
                return;
            }
            // 初始时取一个计划,并显示树
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap4","flexpanelap"});
            // Must run before the tree is rebuilt, since the status lookups filter on the plandate
            // it sets.
            this.initPlanDate(plan);
            this.initAcctOrgTree(plan.getLong("id"));
            // 根据计划状态设定表头是否可用
            this.intiPlanProperties();

        } else if ("checkbox".equals(name)){
            // 勾选时只显示包含未确认记录的组织树
            boolean newValue = (boolean)changeSet[0].getNewValue();
            DynamicObject plan = (DynamicObject)this.getModel().getValue("plan");
            if(plan == null){
                this.getView().showTipNotification(ResManager.loadKDString("结账计划不允许清空。", "CheckoutFlowFormPlugin_4",
                            "fi-fcc-formplugin", new Object[0]));
                return;
            }
            // Checked shows only orgs with unconfirmed details and their superiors; unchecked
            // returns to the full permission-filtered tree.
            if(newValue){
                // 获取包含对应状态的树
                this.initUnConfirmOrgTree(plan.getLong("id"));
            }else {
                this.initAcctOrgTree(plan.getLong("id"));
            }
        }
    }

    /**
     * 处理计划结账日期
     * @param plan 计划
     */
    private void initPlanDate(DynamicObject plan){
        // Any method other than month-end is handled as a day-end plan.
        String method = plan.getString("method");
        logger.info("计划结账周期：" + method);
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
            logger.info("月结：" + CheckoutCycleEnum.MONTH_END.getValue());
            // 月结取“归属月份”
            Date month = plan.getDate("month");
            // For month-end plans the month is both the flow date used in queries and the
            // displayed month.
            this.getModel().setValue("plandate",month);
            this.getModel().setValue("month",month);
        }else{
            logger.info("日结：" + CheckoutCycleEnum.DAY_END.getValue());
            // 日结取“启用”日期
            Date startdate = plan.getDate("startdate");
            Date currentDate = DateUtils.getCurrentDate();
            // A day-end plan that has not started uses its start date, so the page shows that
            // first day even though no detail exists yet.
            if(startdate.after(currentDate)){
                // 计划启用日期待开始，显示计划启用日期
                this.getModel().setValue("plandate", startdate);
            }else{
                // 计划启用日期已开始，显示不晚于当前日期的最后一个明细日期
                QFilter qFilter = new QFilter("plan","=",plan.getPkValue());
                qFilter.and("flowdate", "<=", DateUtils.getCurrentDate());
                DynamicObject[] flowDateDescs = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                        "id,flowdate", new QFilter[]{qFilter},"flowdate desc", 1);
                // With no such detail, plandate keeps whatever value it already had.
                if(flowDateDescs.length > 0){
                    DynamicObject flowDateDesc = flowDateDescs[0];
                    Date flowDate = flowDateDesc.getDate("flowdate");
                    this.getModel().setValue("plandate", flowDate);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind so the button state and the month or date fields match the plan that
        // is loaded.
        this.intiPlanProperties();
    }

    /**
     * 根据计划状态设置表头的相关属性
     */
    public void intiPlanProperties(){
        DynamicObject plan = (DynamicObject)this.getModel().getValue("plan");
        if(plan == null){
            return;
        }
        // 1.计划状态为B或D时，禁用确认与分配按钮
        String planstatus = plan.getString("planstatus");
        // Confirm and assign are disabled for plans with status B or D and enabled for every other
        // status.
        if("B".equals(planstatus) || "D".equals(planstatus)){
            this.getView().setEnable(Boolean.FALSE, new String[]{"flowconfirm","tblassign"});
        }else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"flowconfirm","tblassign"});
        }

        // 2.根据计划初始化月份、日期控件
        String method = plan.getString("method");
        // Month-end plans show the month field and its label; day-end plans show the start and end
        // dates with their labels instead.
        if(CheckoutCycleEnum.MONTH_END.getValue().equals(method)){
            this.getView().setVisible(false,new String[]{"startdate","enddate","labelap3","labelap4"});
            this.getView().setVisible(true,new String[]{"month","labelap"});
        }else{
            this.getView().setVisible(true,new String[]{"startdate","enddate","labelap3","labelap4"});
            this.getView().setVisible(false,new String[]{"month","labelap"});
        }
    }

    /**
     * 展示关联的单据
     */
    private void showDetailForm(Long planId, Long orgId, boolean leaf) {
        // Opens the checkout detail for one org inside the flexpanelap2 container, either as an
        // existing bill or as new data built from parameters.
        BillShowParameter billShowParam = new BillShowParameter();
        billShowParam.setFormId(FCC_CHECKOUT_FLOW_DETAIL);
        // 在容器中嵌入显示
        billShowParam.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParam.getOpenStyle().setTargetKey("flexpanelap2");
        // 生成不同的pageId,打开下个界面不同于当前页面
        String pageId = UUID.randomUUID().toString().replace("-","") + "1";
        billShowParam.setPageId(pageId);
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(planId, FCC_CHECKOUT_PLAN);
        // When the plan cannot be loaded, nothing is shown and the container keeps its previous
        // content.
        if(plan == null){
            return;
        }
        // 查询组织是否已生成明细，如果已生成，则传单据id，否则不传
        boolean edit = false;
        if(planId != null && planId != 0) {
            QFilter qFilter = new QFilter("org", "=", orgId);
            qFilter.and("plan", "=", planId);
            qFilter.and("flowdate", "=", this.getModel().getValue("plandate"));
            // One detail is expected per org, plan and plandate; if it exists, it is opened by its
            // primary key.
            DynamicObject checkoutFlowDetail = QueryServiceHelper.queryOne(FCC_CHECKOUT_FLOW_DETAIL, "id", new QFilter[]{qFilter});
            if(checkoutFlowDetail != null){
                billShowParam.setPkId(checkoutFlowDetail.getLong("id"));
                // 已有明细单据，按单据id打开
                edit = true;
            }
        }
        // With no existing detail, the org and plan ids are passed so the detail form has the
        // context for a new bill.
        if(!edit){
            Map<String, Object> paramMap = new HashMap<>(2);
            paramMap.put("orgId", orgId);
            paramMap.put("planId", planId);
            billShowParam.setCustomParams(paramMap);
        }
        // 查看当前结账日期
        billShowParam.setCustomParam("plandate",this.getModel().getValue("plandate"));
        // 若是日结显示开始结账日期和结束结账日期，月结显示归属月份
        billShowParam.setCustomParam("method",plan.getString("method"));
        // 月结显示“归属月份”，日结显示“启用”
        if(CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))){
            billShowParam.setCustomParam("month",plan.getDate("month"));
        }else{
            billShowParam.setCustomParam("startdate",plan.getDate("startdate"));
            billShowParam.setCustomParam("enddate",plan.getDate("enddate"));
        }
        // Non-leaf orgs get view status plus an "isleaf" marker parameter.
        if(!leaf){
            // 非末级明细节点设置单据状态为查看
            billShowParam.setBillStatus(BillOperationStatus.VIEW);
            // 传入非末级标识
            billShowParam.setCustomParam("isleaf", "isleaf");
        }
        this.getView().showForm(billShowParam);
        // Records the id of the page just embedded under the "pageId" key in this page's cache.
        getPageCache().put("pageId", pageId);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if("flowconfirm".equals(itemKey)){
            // 计划状态为B时不允许确认
            long planId = (long) this.getModel().getValue("plan_id");
            // With plan id 0 the status check is skipped and the list is still opened with planid
            // 0.
            if (planId != 0) {
                DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(planId, FCC_CHECKOUT_PLAN);
                if ("B".equals(plan.getString("planstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("计划已发布，请刷新后重试。", "CheckoutFlowFormPlugin_7",
                            "fi-fcc-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }
            // 打开未确认的明细列表
            openFlowConfirmView(planId);
        }else if("refresh".equals(itemKey)){
            // Clears "unconfirmed only" before the refresh operation runs; if the box was checked,
            // the checkbox branch of propertyChanged rebuilds the full tree.
            this.getModel().setValue("checkbox",false);
        } else if("tblassign".equals(itemKey)){
            this.openTemplateAssign();
        }
    }

    /**
     * 在新页签中打开未确认的结账明细列表
     */
    public void openFlowConfirmView(long planId){
        // Opens the detail list in a new main tab; planid, the unconfirmed status type and
        // sourceFlag are passed as custom parameters for that list.
        ListShowParameter listShowParameter = new ListShowParameter();
        // 新开页面展示
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setBillFormId(FCC_CHECKOUT_FLOW_DETAIL);
        Map<String, Object> params = new HashMap<>();
        params.put("planid", planId);
        // 只需要显示未确认的任务
        params.put("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
        params.put("sourceFlag", FCC_CHECKOUT_FLOW);
        listShowParameter.setCustomParams(params);
        this.getView().showForm(listShowParameter);
    }

    /**
     * 批量查询组织的所有父级组织
     * eg：A的上级是B，B的上级是C，分组织视图，查出每个组织的所有上级
     * @param viewId       结账计划对应的结账视图id
     * @param orgIds      组织id集合
     */
    public Map<Long, List<Long>> getAllSuperiorOrgs(long viewId, List<Long> orgIds) {
        // Empty or null input returns an empty map, which callers treat as "use the given ids
        // only".
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashMap<>(0);
        }

        // Rows of bos_org_structure are limited to the plan's view and to the given orgs;
        // superiors outside these ids are resolved later by number.
        QFilter filter = new QFilter("view", "=", viewId);
        // The org condition holds for any number of ids; superiors outside them are found by number.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        filter = filter.and(orgFilter);

        return getAllSuperiorOrgs(filter, orgIds.size());
    }

    /**
     * Returns, for each org row found, the ids of its superiors from the top down, resolved from
     * the "!"-separated long number.
     */
    private Map<Long, List<Long>> getAllSuperiorOrgs(QFilter filter, int count) {
        Map<Long, List<Long>> parentIdMap = new HashMap<>(count);
        // 记录所有上级组织编码
        Set<String> parentNumbers = new HashSet<>(count);
        // 当前组织与上级长编码的映射关系
        Map<Long, String> parentLongNumberMap = new HashMap<>(count);
        // 组织编码与id的映射关系
        Map<String, Long> numberIdMap = new HashMap<>(count);
        QFilter[] filters = {filter};
        DataSet ds = QueryServiceHelper.queryDataSet("OrgServiceQueryImpl.getAllSuperiorOrgs", "bos_org_structure",
            "org,longnumber", filters, "");
        try {
            Iterator<Row> rowIterator = ds.iterator();
            while(rowIterator.hasNext()) {
                Row row = rowIterator.next();
                String longNumber = row.getString("longnumber");
                Long orgId = row.getLong("org");
                // A blank long number gives an org with no superiors, and it cannot be matched by
                // number.
                if (kd.bos.dataentity.utils.StringUtils.isBlank(longNumber)) {
                    parentIdMap.put(orgId, new ArrayList<>(0));
                    continue;
                }
                // A single-segment long number marks a top-level org; its number is recorded so
                // others can resolve it as their superior.
                if (longNumber.indexOf("!") == -1) {
                    parentIdMap.put(orgId, new ArrayList<>(0));
                    numberIdMap.put(longNumber, orgId);
                } else {
                    // Example: org 7 with "A!B!C" records C to 7, collects A and B as superior
                    // numbers, and maps 7 to the parent path "A!B".
                    String[] numbers = longNumber.split("!");
                    int currentNumberIndex = numbers.length - 1;
                    String currentNumber = numbers[currentNumberIndex];
                    numberIdMap.put(currentNumber, orgId);
                    for(int i = 0; i < currentNumberIndex; ++i) {
                        String number = numbers[i];
                        parentNumbers.add(number);
                    }
                    parentLongNumberMap.put(orgId, kd.bos.dataentity.utils.StringUtils.substringBeforeLast(longNumber, "!"));
                    parentIdMap.put(orgId, new ArrayList(numbers.length));
                }
            }
        } finally {
            // The DataSet is closed even if reading a row fails.
            if (ds != null) {
                ds.close();
            }
        }

        // Only numbers not already known from the queried rows are looked up in bos_org, which
        // keeps the second query small.
        parentNumbers.removeAll(numberIdMap.keySet());
        numberIdMap.putAll(this.getOrgNumberIdMap(parentNumbers));
        // 记录长编码与对应树组织的映射关系
        Map<String,List<Long>> longNumberIdMap = new HashMap<>(numberIdMap.size());
        for (Entry<Long, String> parentEntry : parentLongNumberMap.entrySet()) {
            // Fills each org's empty list in place; in the example, org 7 gets the ids of A and B,
            // in that order.
            this.getParentIdByLongNumber(parentIdMap.get(parentEntry.getKey()), parentEntry.getValue(), numberIdMap, longNumberIdMap);
        }
        // 上级组织id
        return parentIdMap;
    }

    private void getParentIdByLongNumber(List<Long> orgIds, String parentLongNumber, Map<String, Long> numberIdMap, Map<String, List<Long>> longNumberIdMap) {

        // Orgs that share a parent path reuse the ids already resolved for it.
        List<Long> parentIds = longNumberIdMap.get(parentLongNumber);
        if (parentIds != null) {
            orgIds.addAll(parentIds);
            return;
        }
        String[] numbers = parentLongNumber.split("!");
        // Guards paths made only of separators, such as "!", which split into no elements.
        if (numbers.length == 0) {
            return;
        }
        // eg a -> b -> c,假设有上级组织会按顺序放进去
        for (String number : numbers) {
            Long orgId = numberIdMap.get(number);
            // Segments with no matching org number are skipped, so a superior list can be shorter
            // than the path.
            if (orgId != null) {
                orgIds.add(orgId);
            }
        }
        // The cached value is the first org's own list, and later orgs with the same path copy
        // from it.
        longNumberIdMap.put(parentLongNumber, orgIds);
    }

    private Map<String, Long> getOrgNumberIdMap(Collection<String> numbers) {
        if (numbers.isEmpty()) {
            return new HashMap<>(0);
        }
        // Segments of long numbers are matched against the bos_org number field.
        QFilter numberFilter = new QFilter("number", "in", numbers);
        QFilter[] filters = {numberFilter};
        Map<Object, DynamicObject> orgObjMap =
                BusinessDataServiceHelper.loadFromCache("bos_org", "number", filters);
        if (CollectionUtils.isEmpty(orgObjMap)) {
            return new HashMap<>(0);
        }
        Map<String, Long> numberIdMap = new HashMap<>(orgObjMap.size());
        for (Entry<Object, DynamicObject> orgEntry : orgObjMap.entrySet()) {
            DynamicObject orgObj = orgEntry.getValue();
            // If two orgs share a number, the one read last wins.
            numberIdMap.put(orgObj.getString("number"), orgObj.getLong("id"));
        }
        return numberIdMap;
    }

    /**
     * 表头打开模板分配
     */
    public void openTemplateAssign(){
        // Opens template assignment as a modal dialog for the current plan and its method.
        FormShowParameter formShowParameter = new FormShowParameter();
        // 模态窗口展示
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("fcc_template_assign");
        DynamicObject plan = (DynamicObject) this.getModel().getValue("plan");
        long planId = 0;
        if (plan != null) {
            planId = plan.getLong("id");
            // 结账计划
            formShowParameter.setCustomParam("plan", planId);
            formShowParameter.setCustomParam("method", plan.getString("method"));
            // The action id "openTemplateAssign" is what closedCallBack matches to react when the
            // dialog closes.
            CloseCallBack closeCallBack = new CloseCallBack(this, "openTemplateAssign");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        } else {
            // Without a plan no dialog is opened and only a tip is shown.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择结账计划。", "CheckoutFlowFormPlugin_9",
                    "fi-fcc-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if("openTemplateAssign".equals(key)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // Only a "success" return reloads the plan; a dialog that is cancelled or returns
                // other data leaves the page as it is.
                if ("success".equals(returnData.toString())) {
                    // 刷新计划
                    this.refreshCheckoutPlan();
                }
            }
        }
    }
}
