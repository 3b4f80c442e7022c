// Stand-in of the host platform: loads and creates an entity's data through the stand-in ORM.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(ORM.newType(entityNumber));
    }

    public static DynamicObject[] load(String entityNumber, String selectFields, QFilter[] filters) {
        ORM orm = ORM.create();
        // Gives one flat row per joined entry row; the platform nests each bill's entries inside
        // the bill instead.
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(orm.queryDataSet("load", entityNumber, selectFields, filters));
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entityNumber, selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * Loads every column of the entity's table.
     */
    public static DynamicObject loadSingle(String entityNumber, QFilter[] filters) {
        return loadSingle(entityNumber, "*", filters);
    }
}
