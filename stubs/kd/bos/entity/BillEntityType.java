// Stand-in of the host platform: the main entity of a bill that has a bill number field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private final String billNo;

    public BillEntityType(String name, String alias, String primaryKey, String dbRouteKey, String billNo) {
        super(name, alias, primaryKey, dbRouteKey);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
