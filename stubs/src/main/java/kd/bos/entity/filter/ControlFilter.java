// Stand-in for the host platform (stubs/): the values chosen for one filter field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {

    private final List<Object> value;

    public ControlFilter(List<Object> value) {
        this.value = new ArrayList<>(value);
    }

    public List<Object> getValue() {
        return value;
    }
}
