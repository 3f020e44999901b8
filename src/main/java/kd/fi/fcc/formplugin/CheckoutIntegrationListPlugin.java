/*
 * List plugin for checkout integration records that guards the modify and copy toolbar items and
 * leaves flags in the list's page cache for the edit form. Before modify it rejects a multi-row
 * selection and enabled records, otherwise it sets "isModify"; before copy it sets "isCopy"
 * without checks. The form plugin reads these flags through its parent view and removes them.
 */
package kd.fi.fcc.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结账集成服务应用列表插件
 *
 */
public class CheckoutIntegrationListPlugin extends AbstractListPlugin {
    /**
     * These keys must stay equal to the ones the form plugin reads from its parent view.
     */
    private static final String CACHE_IS_MODIFY = "isModify";
    private static final String CACHE_IS_COPY = "isCopy";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = this.getControl("billlistap");
        // The selection is read for every toolbar item, but only modify uses it.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if("tblmodify".equals(itemKey)) {
            modifyTemplateCheck(evt, selectedRows);
        }else if("copy".equals(itemKey)) {
            this.getView().getPageCache().put(CACHE_IS_COPY,"true");
        }
    }

    /**
     * 编辑按钮点击校验
     * @param evt
     * @param selectedRows
     */
    private void modifyTemplateCheck(BeforeItemClickEvent evt, ListSelectedRowCollection selectedRows) {
        // Selecting two or more rows cancels the click with a tip.
        if(null != selectedRows && selectedRows.size() > 1) {
            getView().showTipNotification(String.format(ResManager.loadKDString("不支持批量修改，请重新选择数据。","CheckoutIntegrationListPlugin_0","fi-fcc-formplugin")));
            evt.setCancel(true);
            return;
        }else if (null != selectedRows && selectedRows.size() == 1) {
            ListSelectedRow selectedRow = selectedRows.get(0);
            Long pkId =(Long)selectedRow.getPrimaryKeyValue();
            // Only the enable field is loaded, and the record is looked up by the row's primary
            // key.
            DynamicObject integration = BusinessDataServiceHelper.loadSingle("fcc_checkout_integration","enable", new QFilter[]{new QFilter("id", "=", pkId)});
            boolean enable = integration.getBoolean("enable");
            // 启用状态的集成服务不能被修改
            if(enable) {
                getView().showTipNotification(String.format(ResManager.loadKDString("结账集成服务禁用后才能修改。","CheckoutIntegrationListPlugin_1","fi-fcc-formplugin")));
                evt.setCancel(true);
                return;
            }
            // The flag tells the edit form to open in the edit layout.
            this.getView().getPageCache().put(CACHE_IS_MODIFY,"true");
        }
    }
}
