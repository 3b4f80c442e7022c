// Stand-in of the host platform: reads a query's result set.
package kd.bos.db;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws SQLException;
}
