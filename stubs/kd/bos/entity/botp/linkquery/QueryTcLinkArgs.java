// Stand-in of the host platform: the arguments of a paged link-table query by bill numbers.
package kd.bos.entity.botp.linkquery;

import java.util.List;

public class QueryTcLinkArgs {

    private String sourceNumber;
    private String sourceEntity;
    private String targetNumber;
    private String targetEntity;
    private List<String> sourceBillnos;
    private List<String> targetBillnos;
    private int pageIndex;
    private int pageRows;

    public String getSourceNumber() {
        return sourceNumber;
    }

    public void setSourceNumber(String sourceNumber) {
        this.sourceNumber = sourceNumber;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public void setSourceEntity(String sourceEntity) {
        this.sourceEntity = sourceEntity;
    }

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

    public List<String> getSourceBillnos() {
        return sourceBillnos;
    }

    public void setSourceBillnos(List<String> sourceBillnos) {
        this.sourceBillnos = sourceBillnos;
    }

    public List<String> getTargetBillnos() {
        return targetBillnos;
    }

    public void setTargetBillnos(List<String> targetBillnos) {
        this.targetBillnos = targetBillnos;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
