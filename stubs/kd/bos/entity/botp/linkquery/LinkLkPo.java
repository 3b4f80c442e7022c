// Stand-in of the host platform: a row of a link-entry (lk) table.
package kd.bos.entity.botp.linkquery;

public class LinkLkPo {

    private String fid;
    private String fpkid;
    private String fseq;
    private String fsbillid;
    private String fsid;
    private String fstableid;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setFpkid(String fpkid) {
        this.fpkid = fpkid;
    }

    public void setFseq(String fseq) {
        this.fseq = fseq;
    }

    public String getFsbillid() {
        return fsbillid;
    }

    public void setFsbillid(String fsbillid) {
        this.fsbillid = fsbillid;
    }

    public String getFsid() {
        return fsid;
    }

    public void setFsid(String fsid) {
        this.fsid = fsid;
    }

    public void setFstableid(String fstableid) {
        this.fstableid = fstableid;
    }
}
