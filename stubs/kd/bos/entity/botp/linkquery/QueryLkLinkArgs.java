// Stand-in of the host platform: the arguments of a link-entry (lk) query.
package kd.bos.entity.botp.linkquery;

import java.util.List;

public class QueryLkLinkArgs {

    private String targetNumber;
    private String targetEntity;
    private List<String> sbillIds;
    private List<String> sIds;
    private List<String> tIds;

    public String getTargetNumber() {
        return targetNumber;
    }

    public void setTargetNumber(String targetNumber) {
        this.targetNumber = targetNumber;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public List<String> getSbillIds() {
        return sbillIds;
    }

    public void setSbillIds(List<String> sbillIds) {
        this.sbillIds = sbillIds;
    }

    public List<String> getsIds() {
        return sIds;
    }

    public void setsIds(List<String> sIds) {
        this.sIds = sIds;
    }

    public List<String> gettIds() {
        return tIds;
    }

    public void settIds(List<String> tIds) {
        this.tIds = tIds;
    }
}
