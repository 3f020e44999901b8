// Stand-in for the host platform (stubs/): builds show parameters for standard forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {

    /** The show parameter of an entity's list opened as a picker. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityId);
        parameter.setMultiSelect(multiSelect);
        return parameter;
    }
}
