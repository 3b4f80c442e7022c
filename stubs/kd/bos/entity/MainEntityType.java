// Stand-in of the host platform: the main entity of a bill, with its entries by key.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class MainEntityType extends EntityType {

    private final String dbRouteKey;
    private final Map<String, EntityType> allEntities = new HashMap<>();

    public MainEntityType(String name, String alias, String primaryKey, String dbRouteKey) {
        super(name, alias, primaryKey, null);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }
}
