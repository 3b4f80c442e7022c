// Stand-in of the host platform: transactions.
package kd.bos.db.tx;

public class TX {

    /**
     * Opens the thread's own transaction on a connection of its own; DB calls of this thread use
     * it until the handle is closed.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
