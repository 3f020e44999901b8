/*
 * Handles the task tree grid of a checkout workbench page, which opens child forms and writes
 * results back. The explanation button, only on fcc_workbench_person, opens a modal
 * fcc_checkout_explain form for the current row. Its close callback writes the explanation and
 * attachments into the owning fcc_checkout_flow_detail bill, saves it, turns temporary attachments
 * into formal ones, and refreshes that grid row. The pretaskstatus link opens a modal pre-task
 * form built from a task-to-pretasks map held in the page cache. The taskstatus link opens the
 * execution log in a new tab. The "clickRow" and "pageId" cache entries written on click are what
 * the callback later reads, so the click must come first. packageData decides, row by row, whether
 * taskstatus shows as a link.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;

/**
 * Receives grid hyperlink clicks itself and is also registered as the explanation field's button
 * listener, so both kinds of click land in this class.
 */
public class WorkbenchTplShowFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    /**
     * 表格字段
     */
    private static final String TASKSTATUS = "taskstatus";
    private static final String EXPLAIN = "checkoutexplain";
    private static final String ATTACHMENT = "attachment";
    private static final String PRETASKS = "pretasks";
    private static final String PRETASKSTATUS = "pretaskstatus";
    /**
     * Holds the id of the fcc_checkout_flow_detail bill that owns the row; the callback loads the
     * bill by this id.
     */
    private static final String CHECKOUTFLOW_ID = "checkoutflowid";

    /**
     * 实体名称
     */
    private static final String TASK_ENTRY = "treeentryentity";
    /**
     * Action ids for close callbacks; closedCallBack acts only on CHECKOUT_EXPLAIN_CALLBACK and
     * leaves the others to the base class.
     */
    private static final String CHECKOUT_EXPLAIN_CALLBACK = "checkout_explain_form";
    private static final String PRETASKS_CALLBACK = "pretasks_form";
    /**
     * Entity name the explanation button is limited to; click compares it with the current model's
     * entity name.
     */
    private static final String PERSON_WORKBENCH = "fcc_workbench_person";
    private static final String PROGRAM_LOG_CALLBACK = "program_log_callback";

    /**
     * Value of the row's "tasktype" that packageData compares against to decide whether the status
     * can stay a link.
     */
    private static final String PROGRAM_TASK = "2";

    @Override
    public void initialize() {
        super.initialize();
        // 控制任务状态字段的超链接
        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        // Registered in initialize so the listener is in place before rows are packaged and sent
        // to the client.
        entryGrid.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 事件绑定
        TextEdit explainEdit = this.getControl(EXPLAIN);
        // Routes the explanation field's button to click below.
        explainEdit.addButtonClickListener(this);

        EntryGrid entryGrid = this.getControl(TASK_ENTRY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * 增加打开说明附件页面
     *
     * @param evt EventObject
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        String formName = this.getModel().getDataEntityType().getName();
        // On any other form, or for any other control, only the base class handles the click.
        if (EXPLAIN.equals(key) && PERSON_WORKBENCH.equals(formName)) {
            // 单击详细说明记录行号
            int clickRow = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
            // 记录父页面唯一标识，子页面需要时可以从缓存中拿到
            String pageId = UUID.randomUUID().toString().replace("-", "");
            // A random 32 character hex id with the dashes removed; the child gets it as
            // parentPageId and the callback sends it as PageId when saving temporary attachments.
            // The clicked row is cached after the modal opens, so the callback knows which row to
            // update.
            this.getPageCache().put("pageId", pageId);
            // 显示说明文件页面
            showExplainForm(clickRow, pageId);
            // 将点击行保存在页面缓存中
            this.getPageCache().put("clickRow", String.valueOf(clickRow));
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        // The row index is read at click time.
        int clickRow = this.getModel().getEntryCurrentRowIndex(TASK_ENTRY);
        // The taskstatus branch is only reachable on rows where packageData left the status
        // linked.
        if (PRETASKSTATUS.equals(key)) {
            //显示前置任务页面
            showPretaskForm(clickRow);
            //将点击行存入缓存
            getPageCache().put("clickRow", String.valueOf(clickRow));
        } else if (TASKSTATUS.equals(key)) {
            showProgramLogForm(clickRow);
        }
    }

    /**
     * 说明附件页面返回，更新页面
     *
     * @param evt ClosedCallBackEvent
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if (StringUtils.equals(key, CHECKOUT_EXPLAIN_CALLBACK)) {
            Map<String, Object> returnMap = (Map<String, Object>) evt.getReturnData();
            // Null or empty return data leaves both the grid row and the stored bill unchanged.
            if (returnMap == null || returnMap.isEmpty()) {
                return;
            }
            //获取点击行
            String clickRowStr = this.getPageCache().get("clickRow");
            // Without a cached row from a prior click there is no target row, so nothing is saved.
            if (StringUtils.isEmpty(clickRowStr)) {
                return;
            }
            int clickRow = Integer.parseInt(clickRowStr);
            // 获取附件和说明信息
            DynamicObjectCollection headerAttaColl = (DynamicObjectCollection) returnMap.get("attach");
            String explain = (String) returnMap.get("explain");
            // The bill is loaded with just the fields from getFields, which include
            // checkoutexplain and attachment so they can be set and saved.
            Long checkOutId = (Long) this.getModel().getValue(CHECKOUTFLOW_ID, clickRow);
            // 执行结账任务详情表
            QFilter qFilter = new QFilter("id", "=", checkOutId);
            DynamicObject checkOutDt = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_flow_detail",
                    String.join(",", WorkbenchTplShowFormPlugin.getFields()), new QFilter[]{qFilter});
            DynamicObjectCollection checkOutDetails = checkOutDt.getDynamicObjectCollection("taskentry");
            Long entryId = (Long) this.getModel().getValue("id", clickRow);
            for (DynamicObject checkOutDetail : checkOutDetails) {
                // Finds the bill entry whose id equals the grid row's "id"; if none matches, no
                // entry changes but the bill is still saved.
                if (checkOutDetail.getLong("id") == entryId.longValue()) {
                    // 保存说明信息
                    checkOutDetail.set("checkoutexplain", explain);
                    // 保存附件信息
                    checkOutDetail.set("attachment", headerAttaColl);
                    break;
                }
            }
            // 保存核算任务明细表
            checkOutDt.set("taskentry", checkOutDetails);
            // Saves the whole bill. On failure an error is shown and the method returns before
            // attachments are converted or the grid is updated.
            OperationResult saveBillResult = SaveServiceHelper.saveOperate("fcc_checkout_flow_detail", new DynamicObject[]{checkOutDt}, OperateOption.create());
            if (!saveBillResult.isSuccess()) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("结账说明信息保存失败，请重新上传。", "WorkbenchTplShowFormPlugin_1", "fi-fcc-formplugin")));
                return;
            }
            // 更新附件
            Map<String, Object> paramMap = new HashMap<>();
            // Serialized as JSON of the form {"PkId": billId, "PageId": cachedPageId} for the
            // attachment service.
            paramMap.put("PkId", checkOutDt.getPkValue());
            paramMap.put("PageId", this.getPageCache().get("pageId"));
            String paramStr = SerializationUtils.toJsonString(paramMap);
            // 转为正式附件
            AttachmentFieldServiceHelper.saveTempAttachments(paramStr);
            List<Object> attaIdList = new ArrayList<>();
            // The attachment field is multi-valued; each element's fbasedataId primary key is
            // collected as a row value.
            for (DynamicObject attaObj : headerAttaColl) {
                attaIdList.add(attaObj.getDynamicObject("fbasedataId").getPkValue());
            }
            // 更新附件
            this.getModel().setValue(ATTACHMENT, attaIdList.toArray(new Object[0]), clickRow);
            this.getView().updateView(ATTACHMENT, clickRow);
            // 更新说明信息
            this.getModel().setValue(EXPLAIN, explain, clickRow);
            this.getView().updateView(EXPLAIN, clickRow);
        }
    }

    /**
     * 显示结账说明及附件页面
     *
     * @param clickRow Integer
     * @param pageId   父页面标识
     */
    private void showExplainForm(int clickRow, String pageId) {
        // Sends the row's current explanation and parent page id. "attachmentIds" is added only
        // when the row already has attachments, so the child may find that key absent.
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_checkout_explain");
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);
        formShowParam.setCloseCallBack(new CloseCallBack(this, CHECKOUT_EXPLAIN_CALLBACK));
        Map<String, Object> paramMap = new HashMap<>(2);
        String explainStr = (String) this.getModel().getValue(EXPLAIN, clickRow);
        DynamicObjectCollection attachments = (DynamicObjectCollection) this.getModel().getValue(ATTACHMENT, clickRow);
        if (!attachments.isEmpty()) {
            List<Object> attaIdList = attachments.stream().map(r -> r.getDynamicObject("fbasedataId").getPkValue()).collect(Collectors.toList());
            paramMap.put("attachmentIds", attaIdList);
        }
        paramMap.put("explainStr", explainStr);
        paramMap.put("parentPageId", pageId);
        formShowParam.setCustomParams(paramMap);
        this.getView().showForm(formShowParam);
    }

    /**
     * Opens the pre-task form modally. Before this it needs the "taskToPretasks" map in the page
     * cache, which nothing in this class writes.
     */
    private void showPretaskForm(int clickRow) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_pretasks");
        formShowParam.getOpenStyle().setShowType(ShowType.Modal);

        formShowParam.setCloseCallBack(new CloseCallBack(this, PRETASKS_CALLBACK));

        Long checkOutId = (Long) this.getModel().getValue(CHECKOUTFLOW_ID, clickRow);
        Long pId = (Long) this.getModel().getValue("pid", clickRow);
        Long id = (Long) this.getModel().getValue("id", clickRow);
        String taskStatus = (String) this.getModel().getValue(TASKSTATUS, clickRow);
        String taskToPretasksStr = this.getView().getPageCache().get("taskToPretasks");
        // A missing map shows an error and opens no form.
        if (StringUtils.isEmpty(taskToPretasksStr)) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("页面缓存异常，请重新执行。", "WorkbenchTplShowFormPlugin_2", "fi-fcc-formplugin")));
            return;
        }
        // JSON object keys are strings, so the row id is looked up as text, for example id 1001 as
        // "1001"; a task with no entry gets an empty list.
        Map<String, List<Long>> taskToPretasks = SerializationUtils.fromJsonString(taskToPretasksStr, Map.class);
        List<Long> pretaskIds = new ArrayList<>(10);
        if (taskToPretasks.containsKey(String.valueOf(id))) {
            pretaskIds = taskToPretasks.get(String.valueOf(id));
        }
        String formName = this.getModel().getDataEntityType().getName();
        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("clickRow", clickRow);
        paramMap.put("taskStatus", taskStatus);
        paramMap.put("checkOutId", checkOutId);
        paramMap.put("pId", pId);
        paramMap.put("taskIdSet", pretaskIds);
        // The entity name is passed so the child can tell which workbench form opened it.
        paramMap.put("formName", formName);
        formShowParam.setCustomParams(paramMap);
        this.getView().showForm(formShowParam);
    }

    /**
     * Opens the execution log read-only in a new main tab. pId is the owning bill id from
     * checkoutflowid and entryId is the grid row's id.
     */
    private void showProgramLogForm(int clickRow) {
        FormShowParameter formShowParam = new FormShowParameter();
        formShowParam.setFormId("fcc_execute_task_log");
        formShowParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParam.setCloseCallBack(new CloseCallBack(this, PROGRAM_LOG_CALLBACK));
        Long entryId = (Long) this.getModel().getValue("id", clickRow);
        Long pId = (Long) this.getModel().getValue(CHECKOUTFLOW_ID, clickRow);
        Map<String, Object> paramMap = new HashMap<>(6);
        paramMap.put("pId", pId);
        paramMap.put("entryId", entryId);

        formShowParam.setCustomParams(paramMap);
        formShowParam.setStatus(OperationStatus.VIEW);
        this.getView().showForm(formShowParam);
    }

    private void packageData(PackageDataEvent event) {
        // Rows without both taskstatus and tasktype keep their default link state.
        if (event.getRowData().containsProperty(TASKSTATUS) && event.getRowData().containsProperty("tasktype")) {
            String taskstatus = event.getRowData().getString(TASKSTATUS);
            String tasktype = event.getRowData().getString("tasktype");
            // Only rows whose tasktype is PROGRAM_TASK keep the link, and only once their status
            // is neither NOT_START nor DOING. For example a program task that is DOING loses the
            // link, while one in any other status keeps it; every other task type always loses it.
            if (PROGRAM_TASK.equals(tasktype)) {
                if (taskstatus.equals(TaskStatusEnum.NOT_START.getType()) || taskstatus.equals(TaskStatusEnum.DOING.getType())) {
                    event.getNoLinkKey().add(TASKSTATUS);
                }
            } else {
                event.getNoLinkKey().add(TASKSTATUS);
            }
        }

    }

    /**
     * Field list for loading fcc_checkout_flow_detail in closedCallBack: bill header keys plus the
     * taskentry columns, with taskentry.id needed to match the grid row.
     */
    public static List<String> getFields() {
        // 字段名
        List<String> fields = new ArrayList<>(17);
        fields.add("id");
        fields.add("org");
        fields.add("plan");
        fields.add("taskentry.id");
        fields.add("taskentry.pid");
        fields.add("taskentry.tasknumber");
        fields.add("taskentry.eorg");
        fields.add("taskentry.type");
        fields.add("taskentry.bizbooktype");
        fields.add("taskentry.executor");
        fields.add("taskentry.starttime");
        fields.add("taskentry.endtime");
        fields.add("taskentry.startdaytime");
        fields.add("taskentry.enddaytime");
        fields.add("taskentry.pretasks");
        fields.add("taskentry.taskstatus");
        fields.add("taskentry.isdelay");
        fields.add("taskentry.truestarttime");
        fields.add("taskentry.trueendtime");
        fields.add("taskentry.ebizorg");
        fields.add("taskentry.checkoutexplain");
        fields.add("taskentry.attachment");
        return fields;
    }
}
