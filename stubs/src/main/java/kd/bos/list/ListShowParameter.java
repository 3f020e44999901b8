// Stand-in for the host platform (stubs/): what opens an entity's list, also as a picker (F7).
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.FormShowParameter;

/**
 * Holds form id, multi-select flag and two filter sets; getters return the same live sets.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private final FilterParameter listFilterParameter = new FilterParameter();
    private final FilterParameter treeFilterParameter = new FilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public FilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public FilterParameter getTreeFilterParameter() {
        return treeFilterParameter;
    }
}
