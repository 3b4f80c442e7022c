// Stand-in of the host platform: one link-entry item of a link set, on the bill head or an entry.
package kd.bos.entity;

public class LinkSetItemElement {

    private final String parentEntityKey;
    private final String linkEntityKey;
    private final String tableName;

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey, String tableName) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
        this.tableName = tableName;
    }

    public String getParentEntityKey() {
        return parentEntityKey;
    }

    public String getLinkEntityKey() {
        return linkEntityKey;
    }

    public String getTableName() {
        return tableName;
    }
}
