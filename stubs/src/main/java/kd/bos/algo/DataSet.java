// Stand-in for the host platform (stubs/): the rows of a query or SQL select, read once by
// iteration or hasNext/next, then closed.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    /** How many data sets are open: made and not yet closed, as a query cursor is held. */
    private static int open;

    private final Iterator<Row> rows;

    private boolean closed;

    public DataSet(List<Row> rows) {
        this.rows = rows.iterator();
        open++;
    }

    public static int openCount() {
        return open;
    }

    /** A data set of flat query rows, with the columns in the order named. */
    public static DataSet of(List<String> names, List<DynamicObject> objs) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject obj : objs) {
            List<Object> values = new ArrayList<>();
            for (String name : names) {
                values.add(obj.get(name));
            }
            rows.add(new Row(names, values));
        }
        return new DataSet(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            open--;
        }
    }
}
