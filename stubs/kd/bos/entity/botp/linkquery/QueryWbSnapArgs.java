// Stand-in of the host platform: the arguments of a write-back snapshot query.
package kd.bos.entity.botp.linkquery;

import java.util.List;

public class QueryWbSnapArgs {

    private String targetNumber;
    private List<String> sbillids;
    private List<String> sids;
    private List<String> fids;

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public List<String> getSbillids() {
        return sbillids;
    }

    public void setSbillids(List<String> sbillids) {
        this.sbillids = sbillids;
    }

    public List<String> getSids() {
        return sids;
    }

    public void setSids(List<String> sids) {
        this.sids = sids;
    }

    public List<String> getFids() {
        return fids;
    }

    public void setFids(List<String> fids) {
        this.fids = fids;
    }
}
