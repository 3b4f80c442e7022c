// Stand-in of the host platform: a filter of an ORM query, "=" or "in" on a property path.
package kd.bos.orm.query;

import java.util.List;
import java.util.StringJoiner;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /**
     * The filter's SQL on the given column, its values added to params.
     */
    public String toSql(String column, List<Object> params) {
        if (!"in".equalsIgnoreCase(cp)) {
            params.add(value);
            return column + " " + cp + " ?";
        }
        StringJoiner holders = new StringJoiner(",", column + " IN (", ")");
        // Here "in" needs an Object[]; the platform's QFilter also takes a collection.
        for (Object item : (Object[]) value) {
            params.add(item);
            holders.add("?");
        }
        return holders.toString();
    }
}
