// Stand-in of the host platform: the ORM. It reads an entity's rows from the tables of its
// metadata (a bill's table is its alias; an entity with no metadata has the table of its number).
// Select fields are "path [alias]", comma-separated, "*" for every column of the bill's table; a
// path is a property or entries then a property ("entryentity.subentryentity.subid"), each entry
// table joined on its parent's primary-key column. Column names are the property names.
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * The table of an entity: its metadata alias, or its number where no metadata holds it.
     */
    public static String tableOf(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return type == null ? entityNumber : type.getAlias();
    }

    /**
     * A new, empty type of the entity's rows, keyed by the entity's primary key ("id" where no
     * metadata holds it).
     */
    public static DynamicObjectType newType(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return new DynamicObjectType(entityNumber, type == null ? "id" : type.getPrimaryKey().getName());
    }

    /**
     * algoKey is ignored in this stub, and every row is read before the data set is returned; the
     * platform's DataSet streams rows and is closed after use.
     */
    public DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        StringBuilder from = new StringBuilder(tableOf(entityNumber)).append(" t0");
        Map<String, String> joined = new HashMap<>();
        List<String> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            columns.add("*".equals(parts[0]) ? "t0.*" : column(type, parts[0], from, joined) + " AS \"" + parts[parts.length - 1] + "\"");
        }
        List<String> where = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (QFilter filter : filters) {
            where.add(filter.toSql(column(type, filter.getProperty(), from, joined), params));
        }
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + from + (where.isEmpty() ? "" : " WHERE " + String.join(" AND ", where));
        DynamicObjectCollection rows = DB.query(DBRoute.of(type == null ? null : type.getDBRouteKey()), sql, params.toArray(), rs -> {
            DynamicObjectCollection read = new DynamicObjectCollection(newType(entityNumber));
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = new DynamicObject(read.getDynamicObjectType());
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.set(meta.getColumnLabel(i), rs.getObject(i));
                }
                read.add(row);
            }
            return read;
        });
        return new DataSet(rows);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return dataSet.remaining();
    }

    /**
     * The column of a property path, joining the entry tables on the way into from.
     */
    private static String column(MainEntityType type, String path, StringBuilder from, Map<String, String> joined) {
        int dot = path.lastIndexOf('.');
        return (dot < 0 ? "t0" : join(type, path.substring(0, dot), from, joined)) + "." + path.substring(dot + 1);
    }

    private static String join(MainEntityType type, String entities, StringBuilder from, Map<String, String> joined) {
        String alias = joined.get(entities);
        if (alias == null) {
            int dot = entities.lastIndexOf('.');
            String parentAlias = dot < 0 ? "t0" : join(type, entities.substring(0, dot), from, joined);
            EntityType entity = type.getAllEntities().get(entities.substring(dot + 1));
            String parentKey = entity.getParent().getPrimaryKey().getName();
            alias = "t" + (joined.size() + 1);
            joined.put(entities, alias);
            from.append(" LEFT JOIN ").append(entity.getAlias()).append(' ').append(alias)
                    .append(" ON ").append(alias).append('.').append(parentKey).append(" = ").append(parentAlias).append('.').append(parentKey);
        }
        return alias;
    }
}
