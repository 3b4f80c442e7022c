// Stand-in of the host platform: the target bill and convert rule that a user last chose, per
// current bill and op type.
package kd.bos.entity.botp;

import java.util.Date;

public class LastBillRuleRecord {

    private Long id;
    private Long userId;
    private String curBill;
    private String bill;
    private String rule;
    private String opType;
    private String opCode;
    private Date createTime;
    private Date modifyTime;

    public LastBillRuleRecord() {
    }

    public LastBillRuleRecord(Long userId, String curBill, String opType) {
        this.userId = userId;
        this.curBill = curBill;
        this.opType = opType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getCurBill() {
        return curBill;
    }

    public void setCurBill(String curBill) {
        this.curBill = curBill;
    }

    public String getBill() {
        return bill;
    }

    public void setBill(String bill) {
        this.bill = bill;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }

    public String getOpCode() {
        return opCode;
    }

    public void setOpCode(String opCode) {
        this.opCode = opCode;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
