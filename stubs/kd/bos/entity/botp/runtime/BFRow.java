// Stand-in of the host platform: a link of a bill-flow row (id) to its source row (sId); equal
// when both ids are.
package kd.bos.entity.botp.runtime;

import java.util.Objects;

public class BFRow {

    private BFRowId sId;
    private BFRowId id;

    public BFRowId getSId() {
        return sId;
    }

    public void setSId(BFRowId sId) {
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    public void setId(BFRowId id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BFRow && Objects.equals(sId, ((BFRow) other).sId) && Objects.equals(id, ((BFRow) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sId, id);
    }
}
