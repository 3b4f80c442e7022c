package kd.bos.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;

/**
 * The tests' shared fixture: the module's schema, run once in the test JVM, and the host's part of
 * BotpExample to deploy bills and insert rows. Each test class uses bills and ids of its own.
 */
public final class BotpFixture {

    static {
        // This runs once, when the class is first loaded. That is before any test's deploy or
        // insert goes through it.
        DB.update(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/botp-schema.sql'", null);
    }

    public static BillEntityType deployBill(String number, long tableId) {
        return BotpExample.deployBill(number, tableId);
    }

    public static void insert(String table, Object... values) {
        BotpExample.insert(table, values);
    }

    /**
     * A list that the services may add to, as they do to their arguments.
     */
    public static List<String> ids(String... ids) {
        // Copied into an ArrayList because the list Arrays.asList returns cannot grow, and adding
        // to it would throw.
        return new ArrayList<>(Arrays.asList(ids));
    }
}
