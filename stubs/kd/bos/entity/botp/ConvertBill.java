// Stand-in of the host platform: a bill that can be converted to or from.
package kd.bos.entity.botp;

public class ConvertBill {

    private String entityNumber;
    private String entityName;
    private String sourceEntityNumber;
    private Boolean thirdPush;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public Boolean getThirdPush() {
        return thirdPush;
    }

    public void setThirdPush(Boolean thirdPush) {
        this.thirdPush = thirdPush;
    }
}
