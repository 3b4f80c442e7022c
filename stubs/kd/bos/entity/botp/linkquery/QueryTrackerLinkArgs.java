// Stand-in of the host platform: the arguments of a bill tracker query.
package kd.bos.entity.botp.linkquery;

import java.util.List;

public class QueryTrackerLinkArgs {

    private String targetNumber;
    private List<String> sourceBillIds;
    private List<String> targetBillIds;

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public List<String> getSourceBillIds() {
        return sourceBillIds;
    }

    public void setSourceBillIds(List<String> sourceBillIds) {
        this.sourceBillIds = sourceBillIds;
    }

    public List<String> getTargetBillIds() {
        return targetBillIds;
    }

    public void setTargetBillIds(List<String> targetBillIds) {
        this.targetBillIds = targetBillIds;
    }
}
