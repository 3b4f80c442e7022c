/*
 * Stores and reads each user's last chosen target bill and conversion rule for a given current
 * bill and operation type, when a public system parameter turns the feature on. Records go to the
 * botp_bill_rule_record entity through the save helpers, and the two static builders convert
 * between that entity and LastBillRuleRecord. On reading, a record that names both a bill and a
 * rule is checked: a rule or bill that no longer exists is replaced in memory. Otherwise a fresh
 * record that keeps the stored id is returned.
 */
package kd.bos.botp;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.LastBillRuleRecord;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.sysparam.SystemParamService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LastBillRuleService {

    private static final Log log = LogFactory.getLog(LastBillRuleService.class);
    private static final String BOTP_BILL_RULE_RECORD = "botp_bill_rule_record";
    /**
     * The service is looked up once, when the class loads, and is then shared by every instance.
     */
    private static SystemParamService systemParamService = (SystemParamService) ServiceFactory.getService(SystemParamService.class);
    private static final String ENABLE_LAST_BILL_RULE = "enable_last_bill_rule";

    public LastBillRuleService() {

    }

    /**
     * enable_last_bill_rule = true or false
     */
    public boolean isEnabled(){
        Object lastBillRuleParam = systemParamService.loadPublicParameterFromCache(ENABLE_LAST_BILL_RULE);
        // A missing parameter counts as disabled. Any value whose text is not "true", ignoring
        // case, also gives false.
        return lastBillRuleParam==null?false:Boolean.parseBoolean(lastBillRuleParam.toString());
    }

    public void addRecord(LastBillRuleRecord lastBillRuleRecord) {
        // requiresNew runs the save in its own transaction, so a failure here is rolled back
        // without touching the caller's transaction.
        try (TXHandle h = TX.requiresNew("bill_rule_record_save")){
            try {
                DynamicObject dynamicObject = LastBillRuleService.buildDynamicObject(lastBillRuleRecord);
                // A null id means the record has never been stored, so it is inserted with a
                // creation time. Otherwise the existing row is updated and its modification time
                // is set.
                if (lastBillRuleRecord.getId() == null) {
                    dynamicObject.set("createTime", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                } else {
                    dynamicObject.set("modifyTime", new Date());
                    SaveServiceHelper.update(dynamicObject);
                }
            } catch (Throwable e) {
                // The error is only logged and not rethrown, so the caller is never told that the
                // record was not saved.
                h.markRollback();
                log.error("add lastBillRuleRecord error！" + e);
            }
        }
    }

    public LastBillRuleRecord getLastBillRuleRecord(Long userId, String curBill, String opType){
        // At most one record is loaded for the user, current bill and operation type. With none
        // found, the builder returns an empty record whose id is null.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(BOTP_BILL_RULE_RECORD, new QFilter[]{new QFilter("userid", "=", userId), new QFilter("curbill", "=", curBill), new QFilter("optype", "=", opType)});
        LastBillRuleRecord lastBillRuleRecord = LastBillRuleService.buildLastBillRuleRecord(dynamicObject);
        // When no usable record exists, a fresh one keyed by the same user, bill and op type is
        // returned instead of null. It keeps the id of a stored row, so a later save updates that row.
        if(lastBillRuleIfNormal(lastBillRuleRecord)){
            return lastBillRuleRecord;
        }
        else {
            LastBillRuleRecord freshRecord = new LastBillRuleRecord(userId,curBill, opType);
            freshRecord.setId(lastBillRuleRecord.getId());
            return freshRecord;
        }
    }

    /**
     * lastBillRuleRecord is normally
     * @param lastBillRuleRecord
     */
    private boolean lastBillRuleIfNormal(LastBillRuleRecord lastBillRuleRecord) {
        // Returns true whenever both bill and rule are non-blank, after it has replaced any stale
        // values in the record in place. It returns false only when one of them is blank. The
        // replaced values are not saved here.
        boolean ruleFlag = false;
        if(StringUtils.isNotBlank(lastBillRuleRecord.getBill()) && StringUtils.isNotBlank(lastBillRuleRecord.getRule())){
            // "@all" is kept as it is, without looking up a rule.
            if(StringUtils.equalsIgnoreCase("@all",lastBillRuleRecord.getRule())){
                ruleFlag = true;
            }
            else {
                try {
                    ConvertRuleElement convertRuleElement = ConvertRuleCache.loadRule(lastBillRuleRecord.getRule());
                    if(null == convertRuleElement || !convertRuleElement.isNormual()){
                        // A missing or abnormal rule falls back to "@all" for push and to empty
                        // for other operation types. For example, a deleted rule on a push record
                        // becomes "@all".
                        if (lastBillRuleRecord.getOpType().equals("push")){
                            lastBillRuleRecord.setRule("@all");
                        }else{
                            lastBillRuleRecord.setRule("");
                        }
                    }
                } catch (Exception e) {
                    log.error("loadRule error! ruleId:"+lastBillRuleRecord.getRule());
                    lastBillRuleRecord.setRule("");
                }
                ruleFlag = true;
            }
            // If the stored target bill has no entity type any more, the bill is cleared, but the
            // record still counts as usable.
            MainEntityType dt = EntityMetadataCache.getDataEntityType(lastBillRuleRecord.getBill());
            if(dt == null){
                lastBillRuleRecord.setBill("");
                ruleFlag = true;
            }
        }
        return ruleFlag;
    }
    /**
     * Copies every field, including a null id, so that addRecord can tell an insert from an
     * update.
     */
    public static DynamicObject buildDynamicObject(LastBillRuleRecord lastBillRuleRecord){
        DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(BOTP_BILL_RULE_RECORD);
        newObj.set("id", lastBillRuleRecord.getId());
        newObj.set("userId", lastBillRuleRecord.getUserId());
        newObj.set("curBill", lastBillRuleRecord.getCurBill());
        newObj.set("bill", lastBillRuleRecord.getBill());
        newObj.set("rule", lastBillRuleRecord.getRule());
        newObj.set("opType", lastBillRuleRecord.getOpType());
        newObj.set("opCode", lastBillRuleRecord.getOpCode());
        newObj.set("createTime", lastBillRuleRecord.getCreateTime());
        newObj.set("modifyTime", lastBillRuleRecord.getModifyTime());
        return newObj;
    }

    /**
     * A null input gives a record with every field unset. The casts assume the stored fields hold
     * Long, String and Date values.
     */
    public static LastBillRuleRecord buildLastBillRuleRecord(DynamicObject dynamicObject){
        LastBillRuleRecord lastBillRuleRecord = new LastBillRuleRecord();
        if(dynamicObject !=null) {
            lastBillRuleRecord.setId((Long)dynamicObject.getPkValue());
            lastBillRuleRecord.setUserId((Long)dynamicObject.get("userId"));
            lastBillRuleRecord.setCurBill((String)dynamicObject.get("curBill"));
            lastBillRuleRecord.setBill((String)dynamicObject.get("bill"));
            lastBillRuleRecord.setRule((String)dynamicObject.get("rule"));
            lastBillRuleRecord.setOpType((String)dynamicObject.get("opType"));
            lastBillRuleRecord.setOpCode((String)dynamicObject.get("opCode"));
            lastBillRuleRecord.setCreateTime((Date)dynamicObject.get("createTime"));
            lastBillRuleRecord.setModifyTime((Date)dynamicObject.get("modifyTime"));
        }
        return lastBillRuleRecord;
    }


}
