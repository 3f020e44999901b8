/*
 * Keeps the rows of the entryentity grid in step with the header of an accounting-org
 * configuration form and narrows the bizbooktype picker for each row. propertyChanged and
 * afterAddRow copy the selected bizapp's type into the type field of each row, including rows
 * added later. Changing sourcesys can clear bizapp. The F7 listener set up in registerListener
 * reads the current row's type and bizorg when the picker opens, and uses them to choose which
 * entity to query and which type ids to offer. afterBindData leaves sourcesys, bizapp and org
 * editable only while the bill is in the ADDNEW status.
 */
package kd.fi.fcc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.constant.SourceSys;

/**
 * 核算组织配置插件：业务系统与分录类型联动，并按业务类型过滤账簿类型
 **/
public class AccountingOrgConfigFormPlugin extends AbstractFormPlugin {

    /**
     * The changes are kept in step here. A new bizapp pushes its type to every row. A
     * source-system switch between local and non-local clears bizapp. A new bizorg clears the
     * changed rows' bizbooktype.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        if ("bizapp".equals(key)) {
            ChangeData[] changedata = e.getChangeSet();
            // bizapp is a header field, so the first change entry holds its value. When bizapp is
            // cleared the new value is null, and every row's type becomes null.
            DynamicObject bizApp = (DynamicObject) changedata[0].getNewValue();
            String type = null;
            if (bizApp != null) {
                type = bizApp.getString("type");
            }

            // The loop overwrites type on every row, including rows added before the bizapp was
            // picked. With zero rows nothing is set.
            int count = model.getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                model.setValue("type", type, i);
            }
        } else if ("sourcesys".equals(key)) {
            ChangeData[] changedata = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changedata[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) changedata[0].getOldValue();
            // If either side is null, which happens on a first pick or a clear, bizapp is always
            // cleared. Otherwise bizapp is cleared only when the local flag flips. For example,
            // going from a local system to a non-local one compares true with false, so bizapp is
            // cleared. Switching between two local systems keeps it.
            if (newValue == null || oldValue == null) {
                model.setValue("bizapp", null);
            } else if (SourceSys.isLocalSYS(oldValue.getString("number")) != SourceSys
                    .isLocalSYS(newValue.getString("number"))) {
                model.setValue("bizapp", null);
            }
        } else if ("bizorg".equals(key)) {
            // bizbooktype choices depend on the row's org, so a value picked under the old org is
            // dropped on every changed row.
            for (ChangeData changedata : e.getChangeSet()) {
                // Each change entry carries its own row index, so only the rows whose bizorg
                // changed lose their bizbooktype.
                model.setValue("bizbooktype", null, changedata.getRowIndex());
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String entryname = e.getEntryProp().getName();
        // Only entryentity rows are handled. New rows take the header bizapp's type, so they match
        // the rows that propertyChanged has filled. With no bizapp chosen, type keeps its default.
        if ("entryentity".equals(entryname)) {
            IDataModel model = this.getModel();
            DynamicObject dy = (DynamicObject) model.getValue("bizapp");
            if (dy != null) {
                for (RowDataEntity row : e.getRowDataEntities()) {
                    model.setValue("type", dy.getString("type"), row.getRowIndex());
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        Object type = model.getValue("type", 0);

        // The cast expects the form to be opened as a bill. Any other show parameter throws
        // ClassCastException.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        BillOperationStatus billStatus = billShowParameter.getBillStatus();
        String name = billStatus.name();
        // Only ADDNEW enables the three header fields and hides bar_new. Every other status
        // disables them and shows bar_new.
        if ("ADDNEW".equals(name)) { // 空白页
            getView().setEnable(true, "sourcesys", "bizapp", "org");
            getView().setVisible(false, "bar_new");
        } else {
            getView().setEnable(false, "sourcesys", "bizapp", "org");
            getView().setVisible(true, "bar_new");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getModel();
        // The anonymous listener holds on to the model and reads the row's values only when the
        // picker opens, so it sees the current row at selection time.
        BasedataEdit bizBookType = this.getView().getControl("bizbooktype");
        bizBookType.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
                List<QFilter> filter = beforeF7SelectEvent.getCustomQFilters();
                int curIndex = model.getEntryCurrentRowIndex("entryentity");
                Long orgId = (Long) model.getValue(FCCField.id_("bizorg"), curIndex);
                String type = (String) model.getValue("type", curIndex);
                List<Long> typeIds = new ArrayList<>(4);

                // Each branch loads the enabled records of one entity that belong to the row's
                // org, collects the type id each record holds, and restricts the picker to those
                // ids. For example, type "fa_depreuse" with org 5 loads the enabled fa_assetbook
                // records of org 5 and offers only their depreuse_id values. A type that matches
                // no branch, null included, adds no filter.
                if ("bd_accountbookstype".equals(type)) {
                    Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache("gl_accountbook",
                            "id,bookstype", new QFilter[] {new QFilter("org", "=", orgId), new QFilter("enable", "=", true)});
                    for (Map.Entry<Object, DynamicObject> entry : bizBookTypes.entrySet()) {
                        DynamicObject bizBook = entry.getValue();
                        typeIds.add(bizBook.getLong("bookstype_id"));
                    }
                    filter.add(new QFilter("id", "in", typeIds));
                } else if ("fa_depreuse".equals(type)) {
                    Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache("fa_assetbook",
                            "id,depreuse", new QFilter[] {new QFilter("org", "=", orgId), new QFilter("enable", "=", true)});
                    for (Map.Entry<Object, DynamicObject> entry : bizBookTypes.entrySet()) {
                        DynamicObject bizBook = entry.getValue();
                        typeIds.add(bizBook.getLong("depreuse_id"));
                    }
                    filter.add(new QFilter("id", "in", typeIds));
                } else if ("ar_policytype".equals(type)) {
                    // ar_policy is matched on useorg rather than org.
                    Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache("ar_policy",
                            "id,policytype", new QFilter[] {new QFilter("useorg", "=", orgId), new QFilter("enable", "=", true)});
                    for (Map.Entry<Object, DynamicObject> entry : bizBookTypes.entrySet()) {
                        DynamicObject bizBook = entry.getValue();
                        typeIds.add(bizBook.getLong("policytype_id"));
                    }
                    filter.add(new QFilter("id", "in", typeIds));
                } else if ("cal_bd_costaccounttype".equals(type)) {
                    // cal_bd_costaccount is matched on calorg.
                    Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache("cal_bd_costaccount",
                            "id,booktype", new QFilter[] {new QFilter("calorg", "=", orgId), new QFilter("enable", "=", true)});
                    for (Map.Entry<Object, DynamicObject> entry : bizBookTypes.entrySet()) {
                        DynamicObject bizBook = entry.getValue();
                        typeIds.add(bizBook.getLong("booktype_id"));
                    }
                    filter.add(new QFilter("id", "in", typeIds));
                }
            }
        });

    }
}
