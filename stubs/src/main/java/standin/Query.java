// Stand-in for the host platform (stubs/): evaluates QFilters against the stored objects, sorts by
// order-by text and builds the flat rows of a query (one per matching entry row when entry fields
// are selected). Used by the service helpers and the lists.
package standin;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Answers queries on the in-memory store instead of a database. load and rows keep the stored
 * objects that pass matches and test, which resolve each dotted filter path through values and
 * walk; they sort them with order and then copy or flatten them. rows gives one flat row for each
 * entry row of the first entry field that is selected, and keeps only those rows that pass the
 * filters with that entry row bound. An object with no rows in that entry gives one flat row.
 * Basedata values come out as ids, with 0 for an empty reference. eq relaxes types: a Boolean
 * equals "1" or "true", and a number equals a numeric string. eq also counts null as equal to null
 * or 0, unlike SQL, where a comparison with NULL is never true.
 */
public final class Query {

    private Query() {
    }

    /** Copies of the stored objects of an entity that pass the filters, ordered, at most top (top < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : sorted(entity, filters, orderBy)) {
            if (top >= 0 && found.size() >= top) {
                break;
            }
            found.add(Store.copy(obj, false));
        }
        return found;
    }

    /** The flat rows of a query: keyed by the selected names as written, basedata values as ids. */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String> names = names(fields);
        DynamicObjectType head = Meta.type(entity);
        DynamicObjectType rowType = new DynamicObjectType(entity, entity);
        String entry = null;
        for (String name : names) {
            rowType.add(new Field(name, "raw", null, null, null, false, null));
            Field first = head.field(name.split("\\.")[0]);
            if (entry == null && first != null && "entry".equals(first.type)) {
                entry = first.name;
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : sorted(entity, filters, orderBy)) {
            DynamicObjectCollection entryRows = entry == null ? null : (DynamicObjectCollection) obj.raw(entry);
            if (entryRows == null || entryRows.isEmpty()) {
                rows.add(flatRow(obj, names, rowType, Collections.emptyMap()));
                continue;
            }
            for (DynamicObject entryRow : entryRows) {
                Map<String, DynamicObject> bound = Map.of(entry, entryRow);
                if (matches(obj, filters, bound)) {
                    rows.add(flatRow(obj, names, rowType, bound));
                }
            }
        }
        return rows;
    }

    private static DynamicObject flatRow(DynamicObject obj, List<String> names, DynamicObjectType rowType,
            Map<String, DynamicObject> bound) {
        DynamicObject row = new DynamicObject(rowType);
        for (String name : names) {
            Object v = first(obj, name, bound);
            Field leaf = leaf(obj.getDataEntityType(), name);
            if (v == null && leaf != null && leaf.isRef()) {
                v = 0L;
            } else if (v instanceof ILocaleString) {
                v = v.toString();
            }
            row.set(name, v);
        }
        return row;
    }

    /** The selected names of a field list, trimmed. */
    public static List<String> names(String fields) {
        List<String> names = new ArrayList<>();
        for (String s : fields.split(",")) {
            if (!s.trim().isEmpty()) {
                names.add(s.trim());
            }
        }
        return names;
    }

    /** The stored objects (not copies) that pass the filters, ordered by the order-by text. */
    private static List<DynamicObject> sorted(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : Store.stored(entity)) {
            if (matches(obj, filters)) {
                found.add(obj);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<DynamicObject> c = Comparator.comparing(o -> first(o, words[0], Collections.emptyMap()), Query::order);
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            found.sort(order);
        }
        return found;
    }

    private static Object first(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> values = values(obj, path, bound);
        return values.isEmpty() ? null : values.get(0);
    }

    /** True when the object passes every filter of the array; null filters are skipped. */
    public static boolean matches(DynamicObject obj, QFilter[] filters) {
        return matches(obj, filters, Collections.emptyMap());
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && !test(obj, f, bound)) {
                return false;
            }
        }
        return true;
    }

    /** The filter and its and/or chain, taken from left to right. */
    private static boolean test(DynamicObject obj, QFilter f, Map<String, DynamicObject> bound) {
        boolean result = false;
        for (Object v : values(obj, f.getProperty(), bound)) {
            if (compare(v, f.getCP().trim().toLowerCase(), f.getValue())) {
                result = true;
                break;
            }
        }
        for (Object[] nest : f.getNests()) {
            QFilter next = (QFilter) nest[1];
            if (next == null) {
                continue;
            }
            boolean t = test(obj, next, bound);
            result = "and".equals(nest[0]) ? result && t : result || t;
        }
        return result;
    }

    /**
     * The values a dotted path reaches from an object: one per entry row passed through (only the
     * bound row of an entry in bound); a basedata field gives its id (null when empty) unless the
     * path walks on into it.
     */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.trim().split("\\."), 0, bound, out);
        return out;
    }

    private static void walk(DynamicObject obj, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        Field f = obj.getDataEntityType().field(seg);
        if (f == null && seg.toLowerCase().endsWith("_id")) {
            f = obj.getDataEntityType().field(seg.substring(0, seg.length() - 3));
            if (f != null && f.isRef()) {
                out.add(refId(obj.raw(f.name)));
                return;
            }
        }
        if (f == null) {
            throw new IllegalArgumentException("No property " + seg + " on " + obj.getDataEntityType().getName());
        }
        Object v = obj.raw(f.name);
        if ("entry".equals(f.type)) {
            DynamicObject one = bound.get(f.name);
            for (DynamicObject row : one != null ? List.of(one) : (DynamicObjectCollection) v) {
                if (last) {
                    out.add(row);
                } else {
                    walk(row, segs, i + 1, bound, out);
                }
            }
        } else if (f.isCollection()) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (!last && segs[i + 1].toLowerCase().startsWith("fbasedataid")) {
                    walk(row, segs, i + 1, bound, out);
                } else {
                    walkRef(row.getDataEntityType().field("fbasedataid"), row.raw("fbasedataid"), segs, i + 1, bound, out);
                }
            }
        } else if (f.isRef()) {
            walkRef(f, v, segs, i + 1, bound, out);
        } else {
            out.add(v);
        }
    }

    private static void walkRef(Field f, Object v, String[] segs, int next, Map<String, DynamicObject> bound, List<Object> out) {
        Object id = refId(v);
        if (next == segs.length || (next == segs.length - 1 && "id".equalsIgnoreCase(segs[next]))) {
            out.add(id);
            return;
        }
        DynamicObject ref = v instanceof DynamicObject ? (DynamicObject) v : id == null ? null : Store.get(f.entity, id);
        if (ref == null) {
            out.add(null);
        } else {
            walk(ref, segs, next, bound, out);
        }
    }

    private static Object refId(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || Long.valueOf(0L).equals(v) ? null : Store.toLong(v);
    }

    /** The field a dotted path ends on, by the metadata alone; null when it ends on an id or is unknown. */
    private static Field leaf(DynamicObjectType type, String path) {
        String[] segs = path.split("\\.");
        Field f = null;
        for (int i = 0; i < segs.length; i++) {
            f = type == null ? null : type.field(segs[i]);
            if (f == null) {
                return null;
            }
            if ("id".equals(f.type) && i > 0) {
                return null;
            }
            type = f.isRef() ? Meta.type(f.entity) : f.entryType;
        }
        return f;
    }

    /** One comparison of a held value with a filter value. */
    public static boolean compare(Object v, String op, Object q) {
        switch (op) {
            case "=":
                return eq(v, q);
            case "!=":
            case "<>":
                return !eq(v, q);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (v == null || q == null) {
                    return false;
                }
                int c = order(v, q);
                return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
            case "in":
                return items(q).stream().anyMatch(x -> eq(v, x));
            case "not in":
                return items(q).stream().noneMatch(x -> eq(v, x));
            case "like":
                return v != null && like(norm(v).toString(), String.valueOf(q));
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            default:
                throw new IllegalArgumentException("Unknown compare " + op);
        }
    }

    private static List<Object> items(Object q) {
        if (q instanceof Collection) {
            return new ArrayList<>((Collection<?>) q);
        }
        if (q != null && q.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(q); i++) {
                list.add(Array.get(q, i));
            }
            return list;
        }
        return Arrays.asList(q);
    }

    private static boolean like(String s, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    private static boolean isNull(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    /** Equality across the value kinds: booleans with "1"/"true", numbers with numeric strings, an empty basedata with 0. */
    public static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            return other == null || (other instanceof Number && ((Number) other).longValue() == 0L);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    /** A total order for sorting and range compares: nulls first, then numbers, dates, booleans or text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean truth(Object o) {
        return o instanceof Boolean ? (Boolean) o : "1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString());
    }

    private static BigDecimal num(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** An ordered map of the objects keyed by their Long id. */
    public static Map<Object, DynamicObject> byId(List<DynamicObject> objs) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : objs) {
            map.put(Store.toLong(obj.getPkValue()), obj);
        }
        return map;
    }
}
