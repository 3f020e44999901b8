// Stand-in for the host platform (stubs/): the columns of a list's filter panel.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {

    private final List<FilterColumn> columns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return columns;
    }
}
