// Stand-in of the host platform: a row of a bill's tracker table.
package kd.bos.entity.botp.linkquery;

public class LinkTcPo {

    private String fid;
    private String ftbillid;
    private String ftid;
    private String fttableid;
    private String fsbillid;
    private String fsid;
    private String fstableid;

    public void setFid(String fid) {
        this.fid = fid;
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

    public void setFsbillid(String fsbillid) {
        this.fsbillid = fsbillid;
    }

    public void setFsid(String fsid) {
        this.fsid = fsid;
    }

    public void setFstableid(String fstableid) {
        this.fstableid = fstableid;
    }
}
