// Stand-in of the host platform: an entity (bill head, entry or subentry) and its table. An entry
// table holds its parent's primary-key column; an entry registers itself with its bill.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    private final String alias;
    private final EntityType parent;

    public EntityType(String name, String alias, String primaryKey, EntityType parent) {
        super(name, primaryKey);
        this.alias = alias;
        this.parent = parent;
        for (EntityType owner = parent; owner != null; owner = owner.getParent()) {
            if (owner instanceof MainEntityType) {
                ((MainEntityType) owner).getAllEntities().put(name, this);
            }
        }
    }

    public String getAlias() {
        return alias;
    }

    public EntityType getParent() {
        return parent;
    }
}
