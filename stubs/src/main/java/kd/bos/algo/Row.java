// Stand-in for the host platform (stubs/): one row of a DataSet, read by column index or name.
package kd.bos.algo;

import java.util.List;

public class Row {

    private final List<String> names;
    private final List<Object> values;

    public Row(List<String> names, List<Object> values) {
        this.names = names;
        this.values = values;
    }

    public Object get(int index) {
        return values.get(index);
    }

    public Object get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values.get(i);
            }
        }
        throw new IllegalArgumentException("No column " + name + " in " + names);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }
}
