// Stand-in for the host platform (stubs/): the data model of an open form: the head object and
// its entries, with a current row per entry. Writes fire propertyChanged on the form's plugins.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    DynamicObjectType getDataEntityType();

    /** A head field, or an entry field at the entry's current row. */
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    /** Adds a row at the end (a root row in a tree entry); returns its index. */
    int createNewEntryRow(String entryKey);

    /** In a tree entry: adds a child of the row after its descendants; otherwise inserts before the row. */
    int insertEntryRow(String entryKey, int row);

    /** Adds count siblings right after the row; returns their indexes. */
    int[] appendEntryRow(String entryKey, int row, int count);

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void updateCache();
}
