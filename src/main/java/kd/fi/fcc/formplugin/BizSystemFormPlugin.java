/*
 * Drives a business-system form. The localsys flag decides whether the bizapp and type fields are
 * shown, and the chosen bizapp supplies the record's number and, when the name is empty, its name.
 * registerListener hooks the bizapp picker, and filterBizApp narrows its choices. propertyChanged
 * sends localsys and bizapp edits to their handlers. afterBindData reapplies the visibility and
 * locking rules when data is loaded. beforeImportData strips bizapp and type from imported rows
 * whose localsys is "0".
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BizSystemFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit bizApp = (BasedataEdit) this.getView().getControl("bizapp");
        // The plugin itself is the listener, and beforeF7Select acts only for bizapp.
        bizApp.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        String name = f7.getProperty().getName();
        if ("bizapp".equals(name)) {
            filterBizApp(f7);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "localsys")) {
            localSysChange(e);
        } else if (StringUtils.equals(name, "bizapp")) {
            bizAppChange(e);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        bindDataSetVisibleAndEnable();
    }

    @Override
    public void beforeImportData(final BeforeImportDataEventArgs e) {
        final Map<String, Object> data = e.getSourceData();
        String localSys = (String) data.get("localsys");
        // Import follows the same rule as the form: a row with localsys "0" has no bizapp or type,
        // so both values are removed before the row is imported.
        if (StringUtils.equals("0", localSys)) {
            data.remove("bizapp");
            data.remove("type");
        }
    }

    /**
     * bizapp过滤
     * 
     * @param f7 F7事件
     */
    private void filterBizApp(BeforeF7SelectEvent f7) {
        IDataModel model = this.getModel();

        // 只取已部署且类型为0的应用
        List<QFilter> qFilterList = new ArrayList<QFilter>(2);
        QFilter deployedFilter = new QFilter("deploystatus", "=", "2");
        QFilter typeFilter = new QFilter("type", "=", "0");
        qFilterList.add(deployedFilter);
        qFilterList.add(typeFilter);

        // 设置过滤条件
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        // The picker's list filter is set to exactly these two conditions.
        showParameter.getListFilterParameter().setQFilters(qFilterList);
    }

    /**
     * 本地业务系统变更
     * 
     * @param e
     */
    private void localSysChange(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        String newValue = (String) changeSet[0].getNewValue();
        // Only "1" shows the fields. Any other value, null included, first clears bizapp and then
        // hides it, so a hidden bizapp never keeps a value.
        if (StringUtils.equals(newValue, "1")) {
            view.setVisible(true, "bizapp", "type");
        } else {
            model.setValue("bizapp", null);
            view.setVisible(false, "bizapp", "type");
        }
    }

    /**
     * bizapp变更
     * 
     * @param e
     */
    private void bizAppChange(PropertyChangedArgs e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject newBizApp = (DynamicObject) changeSet[0].getNewValue();
        if (null != newBizApp) {
            String bizAppNumber = newBizApp.getString("number");
            String bizAppName = newBizApp.getString("name");
            // 编码直接取bizapp的编码
            model.setValue("number", bizAppNumber);
            // 名称给为空时，赋值为bizapp名称
            OrmLocaleValue name = (OrmLocaleValue) model.getValue("name");
            // The name is filled only when it is empty, so a name the user typed survives a change
            // of bizapp.
            if (name.isEmpty()) {
                model.setValue("name", bizAppName);
            }
        } else {
            model.setValue("number", null);
        }
    }

    /**
     * 控制控件的可见与不可见
     */
    private void bindDataSetVisibleAndEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Boolean sysInitialize = (Boolean) model.getValue("sysinitialize");
        String localSys = (String) model.getValue("localsys");

        // 系统已初始化的数据，禁用基本信息和保存按钮
        if (null != sysInitialize && sysInitialize) {
            // Only a true sysinitialize locks the fields. null or false leaves them as they are.
            view.setEnable(false, "fs_baseinfo", "button_save");
        }

        // Here only "0" hides the fields. A null localsys keeps them visible, whereas
        // localSysChange hides them for any value other than "1".
        if (null != localSys && StringUtils.equals("0", localSys)) {
            view.setVisible(false, "bizapp", "type");
        }

    }

}
