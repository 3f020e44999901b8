// Stand-in for the host platform (stubs/): the grid of an entry; keeps selected rows, row locks
// and hidden operate items, and holds the hyperlink and package-data listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final Set<Integer> lockedRows = new LinkedHashSet<>();
    private final Map<Integer, List<String>> hiddenItems = new LinkedHashMap<>();
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();

    /** The selected row indexes, ascending. */
    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        selectRows = sorted;
    }

    public void setRowLock(boolean lock, int[] rows) {
        for (int r : rows) {
            if (lock) {
                lockedRows.add(r);
            } else {
                lockedRows.remove(r);
            }
        }
    }

    /** Moves the row locks with the rows, by the rule of {@link #movedRow}. */
    public void moveRowLocks(int at, int by) {
        List<Integer> rows = new ArrayList<>(lockedRows);
        lockedRows.clear();
        for (int r : rows) {
            int to = movedRow(r, at, by);
            if (to >= 0) {
                lockedRows.add(to);
            }
        }
    }

    /**
     * Where a row stands after rows were inserted or deleted: rows from "at" on move by "by"
     * (inserted rows), or with a negative "by" the rows at..at-by-1 are gone (-1, deleted rows).
     */
    public static int movedRow(int row, int at, int by) {
        if (row < at) {
            return row;
        }
        return by > 0 || row >= at - by ? row + by : -1;
    }

    public void hideOperateItems(String columnKey, int row, List<String> items) {
        hiddenItems.put(row, new ArrayList<>(items));
    }

    /** Whether an operate item of the operation column is hidden on that row. */
    public boolean isItemHidden(int row, String item) {
        return hiddenItems.getOrDefault(row, List.of()).contains(item);
    }

    /** The entry's rows were dropped: their selection, locks and hidden items go with them. */
    public void clearRows() {
        selectRows = new int[0];
        lockedRows.clear();
        hiddenItems.clear();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperListeners() {
        return hyperListeners;
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    public List<Consumer<PackageDataEvent>> getPackageDataListeners() {
        return packageDataListeners;
    }

    @Override
    public String describe() {
        String s = selectRows.length == 0 ? "" : "selected=" + Arrays.toString(selectRows);
        if (!lockedRows.isEmpty()) {
            s += " locked=" + lockedRows;
        }
        if (!hiddenItems.isEmpty()) {
            s += " hiddenItems=" + hiddenItems;
        }
        return (s + " " + super.describe()).trim();
    }
}
