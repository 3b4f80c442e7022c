// Stand-in of the host platform: an open transaction. close() commits it, or rolls it back after
// markRollback(), and gives the thread back the transaction that was open before.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    private final TXHandle outer = CURRENT.get();
    private final Connection connection;
    private boolean rollback;

    TXHandle() {
        try {
            connection = DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
        CURRENT.set(this);
    }

    /**
     * The connection of the thread's open transaction, or null when none is open.
     */
    public static Connection current() {
        TXHandle handle = CURRENT.get();
        return handle == null ? null : handle.connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        CURRENT.set(outer);
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
