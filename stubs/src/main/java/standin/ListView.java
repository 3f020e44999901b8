// Stand-in for the host platform (stubs/): an open list of an entity (also as a picker, F7). Its
// plugins are the entity's "listPlugins", its controls those of the entity's "controls"; its grid "billlistap" shows the stored objects that pass
// the show parameter's filters, the plugins' setFilter filters and the filter panel's values (the
// columns of the metadata's "filters": {field name: default value or null}); an org picker given
// isOnlyDisplayOrgLeaves shows only the leaf orgs of the org view orgViewSchemeNumber. List
// operations: new, modify, copy and view open the bill form; delete and refresh work on the store;
// an operation the metadata's "operations" declares with "set" sets those values on the selected
// records, and its "plugins" run on them.
package standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.TemplateGroupBaseDataPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView {

    /** The toolbar items every list has, whatever its entity declares. */
    static final List<String> ITEMS = List.of("tblnew", "tblmodify", "tblcopy", "tblrefresh");

    private final FilterContext filterContext = new FilterContext();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<QFilter> pluginFilters = new ArrayList<>();
    /** For a picker opened from a field or filter: where the picked rows go. */
    String f7Field;
    int f7Row;

    ListView(ListShowParameter parameter, FormView parent) {
        super(parameter.getBillFormId() != null ? parameter.getBillFormId() : parameter.getFormId(), parameter, parent);
        parameter.setStatus(OperationStatus.VIEW);
    }

    @Override
    protected void start() {
        makePlugins("listPlugins");
        makeControls(Meta.controls(formId));
        BillList list = new BillList();
        list.setEntityId(formId);
        put("billlistap", list);
        for (AbstractFormPlugin p : plugins) {
            control("toolbarap").addItemClickListener(p);
        }
        fire(AbstractFormPlugin::initialize);
        fire(p -> p.registerListener(new EventObject(this)));
        fire(p -> {
            if (p instanceof TemplateGroupBaseDataPlugin) {
                ((TemplateGroupBaseDataPlugin) p).buildGroupTree(new EventObject(this));
                ((TemplateGroupBaseDataPlugin) p).initTreeToolbar(new EventObject(this));
            }
        });
        if (Meta.json(formId) != null && Meta.json(formId).getJSONObject("filters") != null) {
            for (Map.Entry<String, Object> e : Meta.json(formId).getJSONObject("filters").entrySet()) {
                FilterColumn column = new CommonFilterColumn(e.getKey(), filterContext);
                column.setDefaultValue(e.getValue() == null ? null : e.getValue().toString());
                filterColumns.add(column);
            }
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(init));
        for (FilterColumn c : filterColumns) {
            if (!c.getDefaultValues().isEmpty()) {
                filterContext.getControlFilters().getFilters().put(c.getFieldName(), new ControlFilter(c.getDefaultValues()));
            }
        }
        fireList(p -> p.beforeCreateListColumns(new BeforeCreateListColumnsArgs(this)));
        SetFilterEvent setFilter = new SetFilterEvent(this, null);
        fireList(p -> p.setFilter(setFilter));
        pluginFilters.addAll(setFilter.getQFilters());
        if (Boolean.TRUE.equals(parameter.getCustomParam("isOnlyDisplayOrgLeaves"))) {
            pluginFilters.add(new QFilter("id", "in", Orgs.leaves((String) parameter.getCustomParam("orgViewSchemeNumber"))));
        }
        BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(this);
        fireList(p -> p.beforeCreateListDataProvider(provider));
        if (provider.getListDataProvider() != null) {
            list.setProvider(provider.getListDataProvider());
        }
        reload();
        bind();
    }

    /** A list with a group tree is shown in the host's tree list form. */
    @Override
    public String getEntityId() {
        return plugins.stream().anyMatch(p -> p instanceof TemplateGroupBaseDataPlugin) ? "bos_templatetreelist" : formId;
    }

    /** Calls every list plugin of this view, in order. */
    public void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    public BillList billList() {
        return getControl("billlistap");
    }

    public ControlFilters controlFilters() {
        return filterContext.getControlFilters();
    }

    /** Runs the list query again with all filters. */
    public void reload() {
        ListShowParameter p = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().all());
        filters.addAll(pluginFilters);
        for (Map.Entry<String, ControlFilter> e : controlFilters().getFilters().entrySet()) {
            filters.add(new QFilter(e.getKey(), "in", e.getValue().getValue()));
        }
        billList().getQueryFilterParameter().setQFilters(filters);
        billList().refresh();
    }

    @Override
    protected void doOperation(String key, OperationResult result) {
        ListSelectedRowCollection selected = billList().getSelectedRows();
        switch (key) {
            case "refresh":
                reload();
                break;
            case "delete":
                for (ListSelectedRow r : selected) {
                    Store.delete(formId, r.getPrimaryKeyValue());
                    result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                }
                reload();
                break;
            case "new":
                showBill(OperationStatus.ADDNEW, null, false);
                break;
            case "modify":
            case "view":
            case "copy":
                if (!selected.isEmpty()) {
                    showBill("modify".equals(key) ? OperationStatus.EDIT : "view".equals(key) ? OperationStatus.VIEW
                        : OperationStatus.ADDNEW, selected.get(0).getPrimaryKeyValue(), "copy".equals(key));
                }
                break;
            default:
                selected.forEach(r -> Operations.set(formId, key, r.getPrimaryKeyValue()));
                break;
        }
    }

    /** Opens the bill form of the list's entity in a new tab, after beforeShowBill. */
    void showBill(OperationStatus status, Object pk, boolean copy) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        p.setStatus(status);
        p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (copy) {
            p.setCustomParam("iscopy", Boolean.TRUE);
        }
        fireList(pl -> pl.beforeShowBill(new BeforeShowBillFormEvent(this, p)));
        showForm(p);
    }

    @Override
    protected void showData(StringBuilder sb) {
        for (FilterColumn c : filterColumns) {
            if (c instanceof CommonFilterColumn && !((CommonFilterColumn) c).getComboItems().isEmpty()) {
                sb.append("\n  filter choices ").append(c.getFieldName()).append(": ").append(((CommonFilterColumn) c).getComboItems());
            }
        }
        if (((ListShowParameter) parameter).isMultiSelect()) {
            sb.append("\n  multi-select");
        }
        if (!controlFilters().getFilters().isEmpty()) {
            sb.append("\n  filter:");
            controlFilters().getFilters().forEach((k, v) -> sb.append(' ').append(k).append('=').append(v.getValue()));
        }
    }
}
