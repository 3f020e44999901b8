// Stand-in for the host platform (stubs/): the filter panel a column sits in, with the values chosen.
package kd.bos.filter;

import kd.bos.entity.filter.ControlFilters;

public class FilterContext {

    private final ControlFilters controlFilters = new ControlFilters();

    public ControlFilters getControlFilters() {
        return controlFilters;
    }
}
