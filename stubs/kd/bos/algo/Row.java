// Stand-in of the host platform: one row of a DataSet.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String field) {
        Number value = (Number) values.get(field);
        return value == null ? null : value.longValue();
    }
}
