// Stand-in of the host platform: a write-back snapshot row, completed with its rule version.
package kd.bos.entity.botp.linkquery;

public class QueryWriteBackSnapPo {

    private String fid;
    private String fentryid;
    private String fseq;
    private String fruleverid;
    private String fruleitemid;
    private String foperate;
    private String fsbillid;
    private String fsid;
    private String fstableid;
    private String fwritevalue;
    private String fruleid;
    private String foriversion;
    private String fextversion;
    private String fdata;

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public void setFentryid(String fentryid) {
        this.fentryid = fentryid;
    }

    public void setFseq(String fseq) {
        this.fseq = fseq;
    }

    public String getFruleverid() {
        return fruleverid;
    }

    public void setFruleverid(String fruleverid) {
        this.fruleverid = fruleverid;
    }

    public void setFruleitemid(String fruleitemid) {
        this.fruleitemid = fruleitemid;
    }

    public void setFoperate(String foperate) {
        this.foperate = foperate;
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

    public void setFwritevalue(String fwritevalue) {
        this.fwritevalue = fwritevalue;
    }

    public String getFruleid() {
        return fruleid;
    }

    public void setFruleid(String fruleid) {
        this.fruleid = fruleid;
    }

    public String getForiversion() {
        return foriversion;
    }

    public void setForiversion(String foriversion) {
        this.foriversion = foriversion;
    }

    public String getFextversion() {
        return fextversion;
    }

    public void setFextversion(String fextversion) {
        this.fextversion = fextversion;
    }

    public String getFdata() {
        return fdata;
    }

    public void setFdata(String fdata) {
        this.fdata = fdata;
    }
}
