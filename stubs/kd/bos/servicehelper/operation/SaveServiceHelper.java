// Stand-in of the host platform: saves entities into the table of their entity, each property a
// column. An insert whose primary key is null gets the next free id, set on the object.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectType type = dataEntity.getDynamicObjectType();
            String table = ORM.tableOf(type.getName());
            String key = type.getPrimaryKey().getName();
            // The platform takes new ids from its id generator, not MAX + 1, and updates a row
            // that already exists instead of inserting it.
            if (dataEntity.getPkValue() == null) {
                dataEntity.set(key, DB.query(DBRoute.base, "SELECT COALESCE(MAX(" + key + "), 0) + 1 FROM " + table, rs -> rs.next() ? rs.getLong(1) : 1L));
            }
            StringJoiner columns = new StringJoiner(", ", "INSERT INTO " + table + " (", ")");
            StringJoiner holders = new StringJoiner(", ", " VALUES (", ")");
            List<Object> params = new ArrayList<>();
            for (DynamicProperty property : type.getProperties()) {
                columns.add(property.getName());
                holders.add("?");
                params.add(dataEntity.get(property.getName()));
            }
            DB.update(DBRoute.base, columns + holders.toString(), params.toArray());
        }
    }

    public static void update(DynamicObject dataEntity) {
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        StringJoiner columns = new StringJoiner(", ", "UPDATE " + ORM.tableOf(type.getName()) + " SET ", " WHERE " + type.getPrimaryKey().getName() + " = ?");
        List<Object> params = new ArrayList<>();
        for (DynamicProperty property : type.getProperties()) {
            columns.add(property.getName() + " = ?");
            params.add(dataEntity.get(property.getName()));
        }
        params.add(dataEntity.getPkValue());
        DB.update(DBRoute.base, columns.toString(), params.toArray());
    }
}
