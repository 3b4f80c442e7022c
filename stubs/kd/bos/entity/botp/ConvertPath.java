// Stand-in of the host platform: a source/target pair of a convert rule; equal when all its
// fields are.
package kd.bos.entity.botp;

import java.util.Arrays;

public class ConvertPath {

    private String sourceEntityNumber;
    private String sourceEntityName;
    private String targetEntityNumber;
    private String targetEntityName;
    private String bizAppId;
    private String sourceBizAppId;
    private String targetBizAppId;

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public void setSourceEntityName(String sourceEntityName) {
        this.sourceEntityName = sourceEntityName;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setTargetEntityName(String targetEntityName) {
        this.targetEntityName = targetEntityName;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public void setSourceBizAppId(String sourceBizAppId) {
        this.sourceBizAppId = sourceBizAppId;
    }

    public void setTargetBizAppId(String targetBizAppId) {
        this.targetBizAppId = targetBizAppId;
    }

    private Object[] fields() {
        return new Object[]{sourceEntityNumber, sourceEntityName, targetEntityNumber, targetEntityName, bizAppId, sourceBizAppId, targetBizAppId};
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConvertPath && Arrays.equals(fields(), ((ConvertPath) other).fields());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(fields());
    }

    @Override
    public String toString() {
        return Arrays.toString(fields());
    }
}
