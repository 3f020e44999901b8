// Stand-in for the host platform (stubs/): one field of an entity as its metadata JSON gives it.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Field implements IDataEntityProperty {

    public final String name;
    /** text, localetext, integer, long, decimal, boolean, date, combo, basedata, mulbasedata,
     * attachment, entry; "id" for the primary key, "raw" for the columns of a flat query row. */
    public final String type;
    /** The referenced entity of a basedata, mulbasedata or attachment field. */
    public final String entity;
    /** The SQL column, when it is not "f" + name. */
    public final String column;
    public final Object defaultValue;
    /** The row type of an entry, or of the rows of a mulbasedata or attachment field. */
    public DynamicObjectType entryType;
    public final boolean tree;
    /** The SQL table of an entry. */
    public final String table;
    /** Of an item-class basedata: the field of the same object naming the referenced entity ("typeField"). */
    public String typeField;

    public Field(String name, String type, String entity, String column, Object defaultValue, boolean tree, String table) {
        this.name = name;
        this.type = type;
        this.entity = entity;
        this.column = column == null ? "f" + name.toLowerCase() : column;
        this.defaultValue = defaultValue;
        this.tree = tree;
        this.table = table;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity referenced from this object: an item-class field's type value, else the field's entity. */
    public String entity(DynamicObject owner) {
        Object t = typeField == null ? null : owner.raw(typeField);
        return t == null || t.toString().isEmpty() ? entity : t.toString();
    }

    public boolean isRef() {
        return "basedata".equals(type);
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulbasedata".equals(type) || "attachment".equals(type);
    }

    @Override
    public String toString() {
        return name;
    }
}
