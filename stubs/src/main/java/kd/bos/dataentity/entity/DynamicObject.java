// Stand-in for the host platform (stubs/): a data object of an entity type. Basedata fields hold
// the referenced id or object and give back the object, loaded from standin.Store on first read;
// "x_id" and "x.id" give the id; dotted paths walk references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import standin.Field;
import standin.Store;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            Field f = (Field) p;
            values.put(f.name, initial(f));
        }
    }

    private Object initial(Field f) {
        if (f.defaultValue != null) {
            return convert(f, f.defaultValue);
        }
        switch (f.type) {
            case "id":
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
                return "";
            case "localetext":
                return new OrmLocaleValue();
            case "entry":
                return new DynamicObjectCollection(f.entryType, this);
            case "mulbasedata":
            case "attachment":
                return new MulBasedataDynamicObjectCollection(f.entryType, this);
            default:
                return null;
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String name) {
        Field f = type.field(name);
        if (f != null) {
            Object v = values.get(f.name);
            if (f.isRef() && v != null && !(v instanceof DynamicObject)) {
                DynamicObject ref = Store.get(f.entity(this), v);
                values.put(f.name, ref);
                return ref;
            }
            return v;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Field hf = type.field(head);
            if (hf != null && hf.isRef() && "id".equalsIgnoreCase(rest)) {
                return refId(values.get(hf.name));
            }
            Object v = get(head);
            if (v instanceof DynamicObject) {
                return ((DynamicObject) v).get(rest);
            }
            if (v == null && hf != null) {
                return null;
            }
        }
        if (name.endsWith("_id")) {
            Field rf = type.field(name.substring(0, name.length() - 3));
            if (rf != null && rf.isRef()) {
                return refId(values.get(rf.name));
            }
        }
        throw new IllegalArgumentException("No property " + name + " on " + type.getName());
    }

    private static Object refId(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v == null ? 0L : v;
    }

    public void set(String name, Object value) {
        Field f = type.field(name);
        if (f == null && name.endsWith("_id")) {
            f = type.field(name.substring(0, name.length() - 3));
        }
        if (f == null && name.endsWith(".id")) {
            f = type.field(name.substring(0, name.length() - 3));
        }
        if (f == null) {
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        values.put(f.name, convert(f, value));
    }

    private Object convert(Field f, Object value) {
        switch (f.type) {
            case "id":
            case "long":
                return value == null || "".equals(value) ? 0L
                    : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
            case "integer":
                return value == null || "".equals(value) ? 0
                    : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
            case "decimal":
                return value == null || "".equals(value) ? BigDecimal.ZERO : new BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value
                    : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
            case "text":
            case "combo":
                return value == null ? null : value.toString();
            case "localetext":
                if (value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue lv = new OrmLocaleValue();
                if (value instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                        lv.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
                    }
                } else if (value != null) {
                    lv.setLocaleValue(value.toString());
                }
                return lv;
            case "basedata":
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).longValue() == 0 ? null : ((Number) value).longValue();
                }
                String s = value.toString();
                return s.isEmpty() || "0".equals(s) ? null : Long.parseLong(s);
            case "entry":
            case "mulbasedata":
            case "attachment":
                DynamicObjectCollection rows = "entry".equals(f.type) ? new DynamicObjectCollection(f.entryType, this)
                    : new MulBasedataDynamicObjectCollection(f.entryType, this);
                if (value instanceof Collection) {
                    for (Object o : (Collection<?>) value) {
                        addRow(f, rows, o);
                    }
                } else if (value instanceof Object[]) {
                    for (Object o : (Object[]) value) {
                        addRow(f, rows, o);
                    }
                }
                return rows;
            case "date":
                return value == null || "".equals(value) ? null
                    : value instanceof Date ? value : new Date(Long.parseLong(value.toString()));
            default:
                return value;
        }
    }

    private static void addRow(Field f, DynamicObjectCollection rows, Object o) {
        if ("entry".equals(f.type) || (o instanceof DynamicObject
            && ((DynamicObject) o).getDataEntityType() == f.entryType)) {
            rows.add((DynamicObject) o);
        } else if (o instanceof DynamicObject && ((DynamicObject) o).containsProperty("fbasedataid")) {
            // a row of another mulbasedata or attachment field: the object it refers to
            rows.addNew().set("fbasedataid", ((DynamicObject) o).get("fbasedataid"));
        } else {
            rows.addNew().set("fbasedataid", o);
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The raw stored value of a field: for basedata the id or object as held, without loading. */
    public Object raw(String name) {
        Field f = type.field(name);
        return f == null ? null : values.get(f.name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
