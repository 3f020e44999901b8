// Stand-in for the host platform (stubs/): the grid of a tree entry; keeps expanded rows and collapse.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {

    private boolean collapse = true;
    private final Set<Integer> expanded = new TreeSet<>();

    public void expand(int row) {
        expanded.add(row);
    }

    public void expand(int[] rows) {
        for (int r : rows) {
            expanded.add(r);
        }
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }

    @Override
    public String describe() {
        String s = collapse ? "" : "expanded all";
        if (!expanded.isEmpty()) {
            s += " expanded=" + expanded;
        }
        return (s + " " + super.describe()).trim();
    }
}
