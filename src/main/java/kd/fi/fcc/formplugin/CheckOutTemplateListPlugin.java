/*
 * Guards the list's modify button. Before the click runs, it reads the rows selected in the bill
 * list control. For the modify item, it cancels the click with a tip when more than one row is
 * selected. When exactly one row is selected, it records isModify as "true" in the page cache.
 */
package kd.fi.fcc.formplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 模版修改校验插件
 */
public class CheckOutTemplateListPlugin extends AbstractListPlugin {

    private static final String CACHE_IS_MODIFY = "isModify";

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
        if ("tblmodify".equals(itemKey)) {
            modifyTemplateCheck(evt, selectedRows);
        }
    }

    private void modifyTemplateCheck(BeforeItemClickEvent evt, ListSelectedRowCollection selectedRows) {
        // Only a selection of more than one row cancels the click; zero rows or a null collection
        // pass through without a tip and without setting the isModify flag.
        if (null != selectedRows && selectedRows.size() > 1) {
            getView().showTipNotification(String.format(ResManager.loadKDString("不支持批量修改，请重新选择数据。", "CheckOutTemplateListPlugin_1", "fi-fcc-formplugin")));
            evt.setCancel(true);
            return;
        } else if (null != selectedRows && selectedRows.size() == 1) {
            getView().getPageCache().put(CACHE_IS_MODIFY, "true");
        }
    }

}
