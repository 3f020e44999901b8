// Stand-in for the host platform (stubs/): a list's filter panel as it is set up.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {

    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(Object source, List<FilterColumn> columns) {
        super(source);
        this.event = new FilterContainerInitEvent(source, columns);
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return event;
    }

    /** The column of that field name, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : event.getCommonFilterColumns()) {
            if (c.getFieldName().equals(fieldName)) {
                return c;
            }
        }
        return null;
    }
}
