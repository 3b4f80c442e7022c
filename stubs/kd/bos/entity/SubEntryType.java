// Stand-in of the host platform: a subentry, whose parent is an entry.
package kd.bos.entity;

public class SubEntryType extends EntityType {

    public SubEntryType(String name, String alias, String primaryKey, EntityType parent) {
        super(name, alias, primaryKey, parent);
    }
}
