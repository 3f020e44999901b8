/*
 * Checks the checkout task list's "new" and "modify" toolbar clicks before they proceed. "New" is
 * refused for several selected rows or a focused tree node without a parent id. Otherwise, for one
 * selected row, it caches the row's task set id, business system id and group id for the edit form
 * to read. "Modify" is refused for several rows and sets "isModify" in the cache for one row.
 */
package kd.fi.fcc.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.TaskTypeEnum;

public class CheckOutTaskListPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemkey = evt.getItemKey();
        // The selection is read once and shared by both button checks.
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if ("tblnew".equals(itemkey)) {
            this.addTaskCheck(evt, selectedRows);
        }else if ("tblmodifty".equals(itemkey)){
            this.modifyTaskCheck(evt, selectedRows);
        }
    }

    /**
     * 新增 前校验
     */
    private void addTaskCheck(BeforeItemClickEvent evt, ListSelectedRowCollection selectedRows) {
        if (null != selectedRows && selectedRows.size() > 1) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持多条任务执行新增操作。", "CheckOutTaskListPlugin_1", "fi-fcc-formplugin", new Object[0])));
            evt.setCancel(true);
        } else {
            TreeView treeView = this.getView().getControl("treeview");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            Object parent = focusNode.get("parentid");
            // The focused tree node must carry a "parentid", otherwise the user is asked to choose
            // a source system and the click is cancelled.
            if (null == parent || StringUtils.isBlank(parent)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("请选择来源系统。", "CheckOutTaskListPlugin_2", "fi-fcc-formplugin", new Object[0])));
                evt.setCancel(true);
            } else {

                if (null != selectedRows && selectedRows.size() == 1){
                    ListSelectedRow listSelectedRow = selectedRows.get(0);
                    Long rowId = (Long)listSelectedRow.getPrimaryKeyValue();
                    Long bizSystemId = null;
                    Long sourceSystemId = null;
                    DynamicObject task = BusinessDataServiceHelper.loadSingle("fcc_checkout_task",
                            "tasktype,virtualtask.id,bizsystem,group", new QFilter[]{new QFilter("id", "=", rowId)});
                    String taskType = task.getString("tasktype");
                    // For program and manual tasks the cached parent becomes their task set
                    // ("virtualtask"), while a selected task set is used as its own parent. For
                    // example, selecting a manual task whose virtualtask id is 100 caches "100".
                    if (StringUtils.equals(TaskTypeEnum.PROGRAM_TASK.getType(),taskType) || StringUtils.equals(TaskTypeEnum.MANUAL_TASKS.getType(),taskType)) {
                        Long virtualtask = (Long) task.get("virtualtask.id");
                        rowId = virtualtask;
                    }
                    //往页面传业务系统、来源系统的id
                    DynamicObject bizSystem = (DynamicObject)task.get("bizsystem");
                    // A missing system becomes null, and String.valueOf turns it into the text
                    // "null", which the edit form skips.
                    bizSystemId = bizSystem != null ? bizSystem.getLong("id") : null;
                    DynamicObject sourceSystem = (DynamicObject)task.get("group");
                    sourceSystemId = sourceSystem != null ? sourceSystem.getLong("id") : null;
                    this.getView().getPageCache().put("parentid", String.valueOf(rowId));
                    this.getView().getPageCache().put("bizsystem", String.valueOf(bizSystemId));
                    this.getView().getPageCache().put("group", String.valueOf(sourceSystemId));
                }
                //未选中任务时不传入parentid
                if (null == selectedRows || selectedRows.size() == 0){
                    this.getView().getPageCache().remove("parentid");
                }
            }
        }
    }

    private void modifyTaskCheck(BeforeItemClickEvent evt, ListSelectedRowCollection selectedRows){
        if(null != selectedRows && selectedRows.size()>1){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不支持批量修改，请重新选择数据。", "CheckOutTaskListPlugin_4", "fi-fcc-formplugin", new Object[0])));
            evt.setCancel(true);
        }else if (null != selectedRows && selectedRows.size() == 1){

            // With no row selected nothing is cached and the click is not cancelled. The form
            // plugin reads "isModify" on bind and removes it.
            this.getView().getPageCache().put("isModify","true");
        }
    }
}
