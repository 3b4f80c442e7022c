/*
 * Reads conversion-rule metadata from the meta database and turns it into path and bill lists for
 * the conversion feature. Each query method builds its SQL in a StringBuilder, joins rule rows to
 * entity design or localized name tables for the current language, and passes an anonymous
 * ResultSetHandler to DB.query that maps each row to a result object. Every rule query skips rules
 * whose FType is '2'. The table-definition methods only delegate to EntityMetadataCache and share
 * no state with the queries.
 */
package kd.bos.botp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.lang.Lang;

public class ConvertDataService{

    /**
     * Shared FROM clause that gives the rule table the alias t0, which every join and WHERE
     * condition in these queries refers to.
     */
    private static final String FROMBOTPCONVERTRULE = "FROM T_BOTP_ConvertRule t0 ";

    /**
     * 从转换规则获取所有单类型转换路径
     */
    public List<ConvertPath> loadAllConvertPaths(){
        // The current language decides which localized name rows the LEFT JOINs pick up; with no
        // row for that language, the name columns come back null.
        String localeId = Lang.get().toString();
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT t0.FSourceEntityNumber, t1_l.FName AS FSourceEntityName ");
        sBuilder.append("      ,t0.FTargetEntityNumber, t2_l.FName AS FTargetEntityName ");
        sBuilder.append("      ,t0.FBizAppId ");
        sBuilder.append("      ,t1.FBizAppId AS FSourceBizAppId, t2.FBizAppId AS FTargetBizAppId ");
        sBuilder.append(FROMBOTPCONVERTRULE);
        // LEFT JOINs keep a rule even when its source or target entity has no design row, so the
        // names and app ids can be null but the path is still listed.
        sBuilder.append("LEFT JOIN T_META_EntityDesign t1 ON (t0.FSourceEntityNumber = t1.FNumber) ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign t2 ON (t0.FTargetEntityNumber = t2.FNumber) ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign_L t1_l ON (t0.FSourceEntityNumber = t1_l.FNumber and t1_l.FLocaleId = '").append(localeId).append("') ");
        sBuilder.append("LEFT JOIN T_META_EntityDesign_L t2_l ON (t0.FTargetEntityNumber = t2_l.FNumber and t2_l.FLocaleId = '").append(localeId).append("') ");
        sBuilder.append("WHERE t0.FType <> '2'");//除一方穿透外所有转换规则

        ResultSetHandler<Set<ConvertPath>> action = new ResultSetHandler<Set<ConvertPath>>() {

            @Override
            public Set<ConvertPath> handle(ResultSet rs) throws SQLException {
                // Paths are collected in a HashSet, so rows that ConvertPath's equals treats as
                // the same are merged, and the returned list has no fixed order.
                Set<ConvertPath> paths = new HashSet<>(16);
                while (rs.next()) {
                    ConvertPath path = new ConvertPath();
                    path.setSourceEntityNumber(rs.getString("FSourceEntityNumber"));
                    path.setSourceEntityName(rs.getString("FSourceEntityName"));
                    path.setTargetEntityNumber(rs.getString("FTargetEntityNumber"));
                    path.setTargetEntityName(rs.getString("FTargetEntityName"));
                    path.setBizAppId(rs.getString("FBizAppId"));
                    path.setSourceBizAppId(rs.getString("FSourceBizAppId"));
                    path.setTargetBizAppId(rs.getString("FTargetBizAppId"));
                    paths.add(path);
                }
                return paths;
            }
        };
        
        // No parameters are needed because the only value put into the SQL is the locale, which is
        // appended directly.
        Set<ConvertPath> convertPaths = DB.query(DBRoute.meta, sBuilder.toString(), null, action);
        return new ArrayList<>(convertPaths);
    }

    
    /**
     * 获取单据转换路径
     * @param entityNumber
     * @param opType 操作类型：下推、上拉
     */
    public List<ConvertBill> loadConvertBills(String entityNumber, ConvertOpType opType){
        String localeId = Lang.get().toString();
        SqlParameter[] parameters = new SqlParameter[1];
        StringBuilder sBuilder = new StringBuilder();
        // Draw-type operations look upstream: the given entity is the target, and the query lists
        // the source bills that can be drawn from it. All other operation types look downstream
        // and list the targets the entity can push to.
        switch (opType) {
            case Draw:
            case SpecDraw:
            case BeforeDraw:
                sBuilder.append("SELECT t0.FSourceEntityNumber AS FEntityNumber, t1_l.FName AS FEntityName ");
                sBuilder.append(FROMBOTPCONVERTRULE);
                sBuilder.append("LEFT JOIN T_META_MAINENTITYINFO_L t1_l ON (t0.FSourceEntityNumber = t1_l.FID and t1_l.FLocaleId = '").append(localeId).append("') ");
                sBuilder.append("WHERE t0.FTargetEntityNumber =  ? ");
                sBuilder.append("and t0.FType <> '2'");//除一方穿透外所有转换规则
                // Grouping by entity number and name merges several rules between the same pair of
                // bills, so each bill appears once. For example, two push rules from A to B give
                // one row for B.
                sBuilder.append("GROUP BY t0.FSourceEntityNumber, t1_l.FName ");
                // The only placeholder is filled from this single-element array, whichever branch
                // ran.
                parameters[0] = new SqlParameter(":FTargetEntityNumber", Types.VARCHAR,  entityNumber);
                break;

            default:
                sBuilder.append("SELECT t0.FTargetEntityNumber AS FEntityNumber, t2_l.FName AS FEntityName ");
                sBuilder.append(FROMBOTPCONVERTRULE);
                sBuilder.append("LEFT JOIN T_META_MAINENTITYINFO_L t2_l ON (t0.FTargetEntityNumber = t2_l.FId and t2_l.FLocaleId = '").append(localeId).append("') ");
                sBuilder.append("WHERE FSourceEntityNumber = ? ");
                sBuilder.append("and t0.FType <> '2'");//除一方穿透外所有转换规则
                sBuilder.append("GROUP BY t0.FTargetEntityNumber, t2_l.FName ");
                parameters[0] = new SqlParameter(":FSourceEntityNumber", Types.VARCHAR,  entityNumber);
                break;
        }

        ResultSetHandler<List<ConvertBill>> action = new ResultSetHandler<List<ConvertBill>>() {

            @Override
            public List<ConvertBill> handle(ResultSet rs) throws SQLException {
                List<ConvertBill> bills = new ArrayList<>(16);
                while (rs.next()) {
                    ConvertBill bill = new ConvertBill();
                    String number = rs.getString("FEntityNumber");
                    String name = rs.getString("FEntityName");
                    // When no name exists for the current language, the left join yields null and
                    // the entity number is shown as the name, so the name is never blank.
                    if(StringUtils.isBlank(name)){
                        name = number;
                    }
                    bill.setEntityNumber(number);
                    bill.setEntityName(name);
                    bills.add(bill);
                }
                return bills;
            }
        };
        return DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
    }

    /**
     * 获取第三方转换路径
     * @param sourceEntityNumber 源单标识
     * @param targetEntityNumber 目标单标识
     */
    public List<ConvertBill> loadThirdConvertBills(String sourceEntityNumber, String targetEntityNumber){
        String localeId = Lang.get().toString();
        SqlParameter[] parameters = new SqlParameter[2];
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT t0.FTargetEntityNumber AS FEntityNumber, t2_l.FName AS FEntityName ");
        sBuilder.append(FROMBOTPCONVERTRULE);
        sBuilder.append("LEFT JOIN T_META_MAINENTITYINFO_L t2_l ON (t0.FTargetEntityNumber = t2_l.FId and t2_l.FLocaleId = '").append(localeId).append("') ");
        // Both ends are fixed, so each row can only be the given target. The list is empty when no
        // rule with a type other than '2' links the given source to that target.
        sBuilder.append("WHERE t0.FTargetEntityNumber =  ? ");
        sBuilder.append("and t0.FSourceEntityNumber = ? ");
        sBuilder.append("and t0.FType <> '2'");//除一方穿透外所有转换规则
        sBuilder.append("GROUP BY t0.FTargetEntityNumber, t2_l.FName ");
        // The array order matches the order of the ? placeholders: target first, then source.
        parameters[0] = new SqlParameter(":FTargetEntityNumber", Types.VARCHAR,  targetEntityNumber);
        parameters[1] = new SqlParameter(":FSourceEntityNumber", Types.VARCHAR,  sourceEntityNumber);

        ResultSetHandler<List<ConvertBill>> action = new ResultSetHandler<List<ConvertBill>>() {

            @Override
            public List<ConvertBill> handle(ResultSet rs) throws SQLException {
                List<ConvertBill> bills = new ArrayList<>(16);
                while (rs.next()) {
                    ConvertBill bill = new ConvertBill();
                    String number = rs.getString("FEntityNumber");
                    String name = rs.getString("FEntityName");
                    if(StringUtils.isBlank(name)){
                        name = number;
                    }
                    bill.setEntityNumber(number);
                    bill.setEntityName(name);
                    // Each bill also records the source it came from and is marked as a
                    // third-party push, which sets it apart from the bills that loadConvertBills
                    // returns.
                    bill.setSourceEntityNumber(sourceEntityNumber);
                    bill.setThirdPush(Boolean.TRUE);
                    bills.add(bill);
                }
                return bills;
            }
        };
        return DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
    }

    /**
     * 加载表定义
     * @param entityNumber
     * @param entityKey
     */
    public TableDefine loadTableDefine(String entityNumber, String entityKey){
        // Delegates to the metadata cache, which looks the table up by entity number and entity
        // key.
        return EntityMetadataCache.loadTableDefine(entityNumber, entityKey);
    }

    /**
     * 加载表定义
     * @param tableId
     */
    public TableDefine loadTableDefine(Long tableId){
        // Delegates to the metadata cache, which looks the table up by its numeric id.
        return EntityMetadataCache.loadTableDefine(tableId);
    }

	/**
	 * Older name that forwards to loadConvertRuleIdsByAppId and behaves the same way.
	 */
	@Deprecated
	public List<String> loadConvertRuleIdsAppId(String appId) {
		return loadConvertRuleIdsByAppId(appId);
	}
	
    /**
     * Returns the FID of every conversion rule whose business app equals appId, in the order the
     * database returns them. The list is empty when no rule matches.
     */
    public List<String> loadConvertRuleIdsByAppId(String appId){
        String sql = "SELECT FID FROM T_BOTP_ConvertRule where fbizappid = ?";
        SqlParameter[] parameters = new SqlParameter[1];
        parameters[0] = new SqlParameter(":fbizappid", Types.VARCHAR,  appId);
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> ruleIds = new ArrayList<>(16);
                while (rs.next()) {
                    ruleIds.add(rs.getString("FID"));
                }
                return ruleIds;
            }
        };
        return DB.query(DBRoute.meta, sql, parameters, action);
    }
}
