// Stand-in of the host platform: SQL text with its parameters, in the order of their "?".
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String field, Object[] values) {
        sql.append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");
        params.addAll(Arrays.asList(values));
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
