// Stand-in for the host platform (stubs/): one column of a list's filter panel and its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private final FilterContext context;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName, FilterContext context) {
        this.fieldName = fieldName;
        this.context = context;
    }

    public String getFieldName() {
        return fieldName;
    }

    public FilterContext getContext() {
        return context;
    }

    /** One default value; null or "" leaves the column blank. */
    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    public void setDefaultValues(Object[] values) {
        defaultValues = new ArrayList<>(Arrays.asList(values));
    }

    public void setDefaultValues(List<Object> values) {
        defaultValues = new ArrayList<>(values);
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }
}
