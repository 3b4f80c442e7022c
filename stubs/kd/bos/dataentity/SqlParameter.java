// Stand-in of the host platform: a SQL parameter. The stand-in DB binds parameters by position,
// so only the value is kept.
package kd.bos.dataentity;

public class SqlParameter {

    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
