// Stand-in of the host platform: the link set of a bill: its tracker table, its write-back
// snapshot table and its link-entry items.
package kd.bos.entity;

import java.util.List;

public class LinkSetElement {

    private final String trackerTable;
    private final String wbSnapTable;
    private final List<LinkSetItemElement> items;

    public LinkSetElement(String trackerTable, String wbSnapTable, List<LinkSetItemElement> items) {
        this.trackerTable = trackerTable;
        this.wbSnapTable = wbSnapTable;
        this.items = items;
    }

    public String getTrackerTable() {
        return trackerTable;
    }

    public String getWbSnapTable() {
        return wbSnapTable;
    }

    public List<LinkSetItemElement> getItems() {
        return items;
    }
}
