// Stand-in of the host platform: the id of a bill-flow row; equal when its ids are.
package kd.bos.entity.botp.runtime;

import java.util.Arrays;

public class BFRowId {

    private final Long mainTableId;
    private final Long billId;
    private final Long tableId;
    private final Long entryId;

    public BFRowId(Long mainTableId, Long billId, Long tableId, Long entryId) {
        this.mainTableId = mainTableId;
        this.billId = billId;
        this.tableId = tableId;
        this.entryId = entryId;
    }

    public Long getMainTableId() {
        return mainTableId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getTableId() {
        return tableId;
    }

    public Long getEntryId() {
        return entryId;
    }

    private Long[] ids() {
        return new Long[]{mainTableId, billId, tableId, entryId};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BFRowId && Arrays.equals(ids(), ((BFRowId) other).ids());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(ids());
    }
}
