// Stand-in for the host platform (stubs/): a combo field's editor; keeps the items plugins set.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {

    private List<ComboItem> comboItems;

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    @Override
    public String describe() {
        return ((comboItems == null ? "" : "items=" + comboItems) + " " + super.describe()).trim();
    }
}
