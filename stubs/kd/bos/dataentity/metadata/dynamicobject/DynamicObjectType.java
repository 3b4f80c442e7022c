// Stand-in of the host platform: the type of a DynamicObject, its properties named in any case.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class DynamicObjectType {

    private final String name;
    private final Map<String, DynamicProperty> properties = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DynamicProperty primaryKey;

    public DynamicObjectType(String name, String primaryKey) {
        this.name = name;
        this.primaryKey = addProperty(primaryKey);
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getPrimaryKey() {
        return primaryKey;
    }

    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public DynamicProperty addProperty(String name) {
        return properties.computeIfAbsent(name, DynamicProperty::new);
    }
}
