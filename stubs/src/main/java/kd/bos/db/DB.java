// Stand-in for the host platform (stubs/): runs the SQL the code holds on standin.Store through
// standin.Sql (only the statement shapes the code uses).
package kd.bos.db;

import kd.bos.algo.DataSet;
import standin.Sql;

public class DB {

    /** Runs an UPDATE and gives the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new DataSet(Sql.select(sql, params));
    }
}
