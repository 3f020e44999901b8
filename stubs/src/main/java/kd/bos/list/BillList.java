// Stand-in for the host platform (stubs/): the grid of an entity's list (on a list view or
// embedded in a form): its filters, data provider, rows, selected rows and current row.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class BillList extends Control {

    private String entityId;
    private final FilterParameter queryFilterParameter = new FilterParameter();
    private ListDataProvider provider = new ListDataProvider();
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    /** Loads the rows again: the stored objects of the entity that pass the filters. */
    public void refresh() {
        provider.setSource(() -> Query.load(entityId, queryFilterParameter.all().toArray(new QFilter[0]), null, -1));
        rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
        selectedRows = new ListSelectedRowCollection();
        current = null;
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** A person selects rows by index; the last one becomes the current row. */
    public void select(int... indexes) {
        selectedRows = new ListSelectedRowCollection();
        for (int i : indexes) {
            selectedRows.add(new ListSelectedRow(rows.get(i).getPkValue()));
        }
        current = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    /** A person clicks a row: it becomes the selection and current row, and the listeners hear it. */
    public void clickRow(int index) {
        select(index);
        for (ListRowClickListener l : new ArrayList<>(rowClickListeners)) {
            l.listRowClick(new ListRowClickEvent(this, current));
        }
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    @Override
    public String describe() {
        if (entityId == null) {
            return super.describe();
        }
        StringBuilder sb = new StringBuilder(entityId + ": " + rows.size() + " rows");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject r = rows.get(i);
            sb.append("\n      ").append(i).append(": ").append(standin.FormView.brief(r));
        }
        if (!selectedRows.isEmpty()) {
            sb.append("\n      selected=").append(selectedRows);
        }
        return (sb + " " + super.describe()).trim();
    }
}
