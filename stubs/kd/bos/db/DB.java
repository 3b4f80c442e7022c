// Stand-in of the host platform: runs SQL through JDBC on the one database named by the system
// property kd.bos.db.url (H2 in memory by default), inside the thread's transaction when one is
// open. Parameters bind by position. The platform's paging form "select top N,M ..." (N rows
// after skipping M) is turned into standard OFFSET/FETCH; all other SQL runs as given.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;

public class DB {

    private static final Pattern TOP = Pattern.compile("^\\s*select\\s+top\\s+(\\d+)\\s*,\\s*(\\d+)\\s", Pattern.CASE_INSENSITIVE);

    private interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return execute(sql, params, statement -> {
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /**
     * Runs a statement that reads nothing back: the stand-in's saves and the host's DDL.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        return execute(sql, params, PreparedStatement::executeUpdate);
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.bos.db.url", "jdbc:h2:mem:botp;DB_CLOSE_DELAY=-1"));
    }

    private static <T> T execute(String sql, Object[] params, Work<T> work) {
        Matcher top = TOP.matcher(sql);
        if (top.find()) {
            sql = "select " + sql.substring(top.end()) + " OFFSET " + top.group(2) + " ROWS FETCH NEXT " + top.group(1) + " ROWS ONLY";
        }
        try {
            Connection tx = TXHandle.current();
            Connection connection = tx != null ? tx : open();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object value = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
                    statement.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
                }
                return work.run(statement);
            } finally {
                if (tx == null) {
                    connection.close();
                }
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
