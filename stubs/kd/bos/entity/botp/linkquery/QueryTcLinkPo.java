// Stand-in of the host platform: a row of the paged link table: a tracker row with its source and target bills.
package kd.bos.entity.botp.linkquery;

public class QueryTcLinkPo {

    private String fid;
    private String ftbillid;
    private String ftid;
    private String fttableid;
    private String fsbillid;
    private String fsid;
    private String fstableid;
    private String sourceFid;
    private String sourceBillNo;
    private String sourceCreatetime;
    private String targetFid;
    private String targetBillNo;
    private String targetCreatetime;

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFtbillid() {
        return ftbillid;
    }

    public void setFtbillid(String ftbillid) {
        this.ftbillid = ftbillid;
    }

    public void setFtid(String ftid) {
        this.ftid = ftid;
    }

    public void setFttableid(String fttableid) {
        this.fttableid = fttableid;
    }

    public String getFsbillid() {
        return fsbillid;
    }

    public void setFsbillid(String fsbillid) {
        this.fsbillid = fsbillid;
    }

    public void setFsid(String fsid) {
        this.fsid = fsid;
    }

    public void setFstableid(String fstableid) {
        this.fstableid = fstableid;
    }

    public void setSourceFid(String sourceFid) {
        this.sourceFid = sourceFid;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getSourceCreatetime() {
        return sourceCreatetime;
    }

    public void setSourceCreatetime(String sourceCreatetime) {
        this.sourceCreatetime = sourceCreatetime;
    }

    public void setTargetFid(String targetFid) {
        this.targetFid = targetFid;
    }

    public String getTargetBillNo() {
        return targetBillNo;
    }

    public void setTargetBillNo(String targetBillNo) {
        this.targetBillNo = targetBillNo;
    }

    public String getTargetCreatetime() {
        return targetCreatetime;
    }

    public void setTargetCreatetime(String targetCreatetime) {
        this.targetCreatetime = targetCreatetime;
    }
}
