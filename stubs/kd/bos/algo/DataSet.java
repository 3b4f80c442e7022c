// Stand-in of the host platform: the rows that the stand-in ORM read, handed out one at a time.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements AutoCloseable {

    private final DynamicObjectCollection rows;
    private int next;

    public DataSet(DynamicObjectCollection rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        return new Row(rows.get(next++));
    }

    /**
     * The rows not read yet, taken out of the data set.
     */
    public DynamicObjectCollection remaining() {
        DynamicObjectCollection rest = new DynamicObjectCollection(rows.getDynamicObjectType());
        rest.addAll(rows.subList(next, rows.size()));
        next = rows.size();
        return rest;
    }

    public void close() {
        next = rows.size();
    }
}
