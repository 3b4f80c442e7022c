// Stand-in of the host platform: a version of a write-back rule.
package kd.bos.entity.botp;

public class WriteBackRuleVer {

    private String fruleid;
    private String foriversion;
    private String fextversion;
    private String fdata;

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
