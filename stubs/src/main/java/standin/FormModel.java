// Stand-in for the host platform (stubs/): the data model of an open form: the head object with
// its entries and a current row per entry. setValue fires propertyChanged on the view's plugins at
// once (not while new data is made); entry row changes fire afterAddRow / afterDeleteRow and move
// the rows' locks with them. New rows get ids at once; tree entry rows carry pid.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;

public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** True while the host makes new data (afterCreateNewData): setValue then fires no propertyChanged. */
    boolean init;

    public FormModel(FormView view, DynamicObjectType type) {
        this.view = view;
        this.data = new DynamicObject(type);
    }

    /** Replaces the data (a loaded or copied object). */
    public void setData(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDataEntityType();
    }

    /** The entry field that holds this field (or its id, "x_id") in its rows, or null for a head field. */
    public Field entryOf(String key) {
        String base = key.replaceFirst("(_id|\\.id)$", "");
        if (data.getDataEntityType().field(key) != null || data.getDataEntityType().field(base) != null) {
            return null;
        }
        for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            Field f = (Field) p;
            if ("entry".equals(f.type) && f.entryType.field(base) != null) {
                return f;
            }
        }
        return null;
    }

    /** The field of a key: a head field, or a field of the entry that holds it. */
    Field fieldOf(String key) {
        Field entry = entryOf(key);
        return (entry == null ? data.getDataEntityType() : entry.entryType).field(key);
    }

    /** The object a field of that row lives in: the head, or the entry row. */
    private DynamicObject target(String key, int row) {
        Field entry = rowEntryOf(key);
        return entry == null ? data : getEntryEntity(entry.name).get(row);
    }

    /** As entryOf, but "id" given with a row index is the row's id (of the first entry). */
    private Field rowEntryOf(String key) {
        Field entry = entryOf(key);
        if (entry == null && "id".equals(key)) {
            for (IDataEntityProperty p : data.getDataEntityType().getProperties()) {
                if ("entry".equals(((Field) p).type)) {
                    return (Field) p;
                }
            }
        }
        return entry;
    }

    @Override
    public Object getValue(String key) {
        Field entry = entryOf(key);
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry.name));
    }

    @Override
    public Object getValue(String key, int row) {
        Field entry = entryOf(key);
        if (entry != null && (row < 0 || row >= getEntryRowCount(entry.name))) {
            return null;
        }
        return target(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        Field entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry.name));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        set(target(key, row), key, value, row);
    }

    private void set(DynamicObject obj, String key, Object value, int row) {
        Object old = obj.get(key);
        obj.set(key, value);
        Object now = obj.get(key);
        if (!init && !same(old, now)) {
            Field f = obj.getDataEntityType().field(key);
            ChangeData change = new ChangeData(obj == data ? 0 : row, obj, old, now);
            view.fire(p -> p.propertyChanged(new PropertyChangedArgs(this, f, new ChangeData[] {change})));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            @SuppressWarnings({"unchecked", "rawtypes"})
            int c = ((Comparable) a).compareTo(b);
            return c == 0;
        }
        return Objects.equals(a, b);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return addRows(entryKey, getEntryRowCount(entryKey), 0L, 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (!isTree(entryKey)) {
            return addRows(entryKey, row, 0L, 1)[0];
        }
        long parentId = rows.get(row).getLong("id");
        int at = row + 1;
        while (at < rows.size() && descends(rows, rows.get(at), parentId)) {
            at++;
        }
        return addRows(entryKey, at, parentId, 1)[0];
    }

    @Override
    public int[] appendEntryRow(String entryKey, int row, int count) {
        long pid = isTree(entryKey) ? getEntryEntity(entryKey).get(row).getLong("pid") : 0L;
        return addRows(entryKey, row + 1, pid, count);
    }

    private boolean isTree(String entryKey) {
        return data.getDataEntityType().field(entryKey).tree;
    }

    /** True when the row is a child, grandchild... of the row with that id. */
    private static boolean descends(List<DynamicObject> rows, DynamicObject row, long ancestorId) {
        long pid = row.getLong("pid");
        while (pid != 0L) {
            if (pid == ancestorId) {
                return true;
            }
            long next = 0L;
            for (DynamicObject r : rows) {
                if (r.getLong("id") == pid) {
                    next = r.getLong("pid");
                }
            }
            pid = next;
        }
        return false;
    }

    private int[] addRows(String entryKey, int at, long pid, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        Field entry = data.getDataEntityType().field(entryKey);
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = new DynamicObject(entry.entryType);
            row.set("id", Store.newId());
            if (entry.tree) {
                row.set("pid", pid);
            }
            rows.add(at + i, row);
            indexes[i] = at + i;
            added[i] = new RowDataEntity(at + i, row);
        }
        renumber(rows);
        view.moveRowLocks(entryKey, at, count);
        setEntryCurrentRowIndex(entryKey, at + count - 1);
        view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(this, entry, added)));
        return indexes;
    }

    private static void renumber(List<DynamicObject> rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        renumber(rows);
        view.moveRowLocks(entryKey, row, -1);
        int current = getEntryCurrentRowIndex(entryKey);
        if (current >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        Field entry = data.getDataEntityType().field(entryKey);
        view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(this, entry)));
    }

    @Override
    public void deleteEntryData(String entryKey) {
        view.moveRowLocks(entryKey, 0, -getEntryRowCount(entryKey));
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        if (view.getControl(entryKey) instanceof EntryGrid) {
            ((EntryGrid) view.getControl(entryKey)).clearRows();
        }
    }

    /**
     * Does nothing in this stub, where the model lives only in memory; on the platform,
     * updateCache writes the model's current data to the page cache.
     */
    @Override
    public void updateCache() {
    }
}
