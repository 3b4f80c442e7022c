// Stand-in of the host platform: a database route. Every route of the stand-in reaches the one
// database that DB connects to.
package kd.bos.db;

public class DBRoute {

    public static final DBRoute meta = new DBRoute("meta");
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
