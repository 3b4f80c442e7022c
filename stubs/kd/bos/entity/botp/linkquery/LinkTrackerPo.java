// Stand-in of the host platform: a row of t_botp_billtracker.
package kd.bos.entity.botp.linkquery;

public class LinkTrackerPo {

    private String fid;
    private String fstableid;
    private String fsbillid;
    private String fttableid;
    private String ftbillid;
    private String fcreatetime;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setFstableid(String fstableid) {
        this.fstableid = fstableid;
    }

    public String getFsbillid() {
        return fsbillid;
    }

    public void setFsbillid(String fsbillid) {
        this.fsbillid = fsbillid;
    }

    public void setFttableid(String fttableid) {
        this.fttableid = fttableid;
    }

    public String getFtbillid() {
        return ftbillid;
    }

    public void setFtbillid(String ftbillid) {
        this.ftbillid = ftbillid;
    }

    public void setFcreatetime(String fcreatetime) {
        this.fcreatetime = fcreatetime;
    }
}
