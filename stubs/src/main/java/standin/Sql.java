// Stand-in for the host platform (stubs/): runs the few SQL shapes the code holds on the store.
// A table t_... is the entity or entry whose metadata "table" names it; fid is the head id,
// fentryid the entry row id, other columns are fields by their "column" (default "f" + name).
// Shapes: SELECT c1, c2 FROM t WHERE ...; UPDATE t SET c = expr, ... WHERE ...; a WHERE is
// conditions "c = v" or "c IN (v, ...)" joined by AND; v is ? (the next parameter) or a literal;
// expr is a value, or a column plus or minus a value.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

public final class Sql {

    private static final Pattern SELECT = Pattern.compile(
        "\\s*SELECT\\s+(.+?)\\s+FROM\\s+(\\w+)(?:\\s+WHERE\\s+(.+?))?\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern UPDATE = Pattern.compile(
        "\\s*UPDATE\\s+(\\w+)\\s+SET\\s+(.+?)\\s+WHERE\\s+(.+?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern EQ = Pattern.compile("(\\w+)\\s*=\\s*(.+)", Pattern.DOTALL);
    private static final Pattern IN = Pattern.compile("(\\w+)\\s+IN\\s*\\((.*)\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern ARITH = Pattern.compile("(\\w+)\\s*([+-])\\s*(.+)", Pattern.DOTALL);

    private Sql() {
    }

    /** A WHERE condition: the column equals one of the values. */
    private record Cond(String column, List<Object> values) {
    }

    /** One row of a table: the entry row or head object, and the head for an entry row. */
    private record TableRow(DynamicObject row, DynamicObject head) {
    }

    public static synchronized List<Row> select(String sql, Object[] params) {
        Matcher m = match(SELECT, sql);
        int[] next = {0};
        List<String> columns = Query.names(m.group(1));
        List<Cond> where = where(m.group(3), params, next);
        List<Row> rows = new ArrayList<>();
        for (TableRow r : table(m.group(2))) {
            if (passes(r, where)) {
                List<Object> values = new ArrayList<>();
                for (String c : columns) {
                    values.add(read(r, c));
                }
                rows.add(new Row(columns, values));
            }
        }
        return rows;
    }

    public static synchronized int update(String sql, Object[] params) {
        Matcher m = match(UPDATE, sql);
        int[] next = {0};
        List<String> sets = new ArrayList<>();
        List<Object[]> exprs = new ArrayList<>();
        for (String set : m.group(2).split(",")) {
            Matcher assignment = EQ.matcher(set.trim());
            if (!assignment.matches()) {
                throw new IllegalArgumentException("SQL shape not understood: " + sql);
            }
            Matcher arith = ARITH.matcher(assignment.group(2).trim());
            if (arith.matches() && !arith.group(1).matches("\\d+")) {
                exprs.add(new Object[] {arith.group(1), arith.group(2), value(arith.group(3), params, next)});
            } else {
                exprs.add(new Object[] {value(assignment.group(2), params, next)});
            }
            sets.add(assignment.group(1));
        }
        List<Cond> where = where(m.group(3), params, next);
        int count = 0;
        for (TableRow r : table(m.group(1))) {
            if (passes(r, where)) {
                for (int i = 0; i < sets.size(); i++) {
                    write(r, sets.get(i), eval(r, exprs.get(i)));
                }
                count++;
            }
        }
        return count;
    }

    private static Matcher match(Pattern shape, String sql) {
        Matcher m = shape.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("SQL shape not understood: " + sql);
        }
        return m;
    }

    /** A value ({v}), or a column plus or minus a value ({column, "+" or "-", v}) of that row. */
    private static Object eval(TableRow r, Object[] expr) {
        if (expr.length == 1) {
            return expr[0];
        }
        BigDecimal left = new BigDecimal(String.valueOf(read(r, (String) expr[0])));
        BigDecimal right = new BigDecimal(String.valueOf(expr[2]));
        return "+".equals(expr[1]) ? left.add(right) : left.subtract(right);
    }

    private static List<Cond> where(String text, Object[] params, int[] next) {
        List<Cond> conds = new ArrayList<>();
        if (text == null) {
            return conds;
        }
        for (String part : text.split("(?i)\\s+AND\\s+")) {
            Matcher in = IN.matcher(part.trim());
            Matcher eq = EQ.matcher(part.trim());
            List<Object> values = new ArrayList<>();
            String column;
            if (in.matches()) {
                column = in.group(1);
                for (String v : in.group(2).split(",")) {
                    values.add(value(v, params, next));
                }
            } else if (eq.matches()) {
                column = eq.group(1);
                values.add(value(eq.group(2), params, next));
            } else {
                throw new IllegalArgumentException("SQL condition not understood: " + part);
            }
            conds.add(new Cond(column, values));
        }
        return conds;
    }

    /** The value of a ? (the next parameter) or of a literal: a number, 'text' or null. */
    private static Object value(String text, Object[] params, int[] next) {
        String t = text.trim();
        if ("?".equals(t)) {
            return params[next[0]++];
        }
        if ("null".equalsIgnoreCase(t)) {
            return null;
        }
        if (t.startsWith("'") && t.endsWith("'")) {
            return t.substring(1, t.length() - 1).replace("''", "'");
        }
        return t.contains(".") ? new BigDecimal(t) : Long.valueOf(t);
    }

    private static boolean passes(TableRow r, List<Cond> where) {
        for (Cond c : where) {
            Object v = read(r, c.column());
            if (c.values().stream().noneMatch(x -> Query.eq(v, x))) {
                return false;
            }
        }
        return true;
    }

    private static List<TableRow> table(String table) {
        List<String[]> found = Meta.byTable(table);
        if (found.isEmpty()) {
            throw new IllegalArgumentException("No metadata names table " + table);
        }
        List<TableRow> rows = new ArrayList<>();
        for (String[] entityAndEntry : found) {
            for (DynamicObject head : Store.stored(entityAndEntry[0])) {
                if (entityAndEntry[1] == null) {
                    rows.add(new TableRow(head, null));
                } else {
                    for (DynamicObject row : (DynamicObjectCollection) head.raw(entityAndEntry[1])) {
                        rows.add(new TableRow(row, head));
                    }
                }
            }
        }
        return rows;
    }

    private static Field field(TableRow r, String column) {
        for (Object p : r.row().getDataEntityType().getProperties()) {
            Field f = (Field) p;
            if (f.column.equalsIgnoreCase(column) && !f.isCollection()) {
                return f;
            }
        }
        throw new IllegalArgumentException("No column " + column + " on " + r.row().getDataEntityType().getName());
    }

    /** A column's value as the database holds it: basedata as an id (0 when empty), texts as strings. */
    private static Object read(TableRow r, String column) {
        if (r.head() != null && "fid".equalsIgnoreCase(column)) {
            return r.head().getPkValue();
        }
        Field f = field(r, column);
        Object v = r.row().raw(f.name);
        if (f.isRef()) {
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v == null ? 0L : v;
        }
        return v instanceof ILocaleString ? v.toString() : v;
    }

    private static void write(TableRow r, String column, Object value) {
        r.row().set(field(r, column).name, value);
    }
}
