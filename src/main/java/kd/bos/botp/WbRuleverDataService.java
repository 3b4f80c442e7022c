/*
 * Loads write-back rule versions by id from T_BOTP_WriteBackRuleVer on the meta route and returns
 * them keyed by FID. The ids are deduplicated and bound as one IN list with a placeholder each.
 * Each result row becomes a WriteBackRuleVer with rule id, both versions and data, and ids with no
 * row are absent from the map.
 */
package kd.bos.botp;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.botp.WriteBackRuleVer;

/**
 * Reads write-back rule versions from the meta database.
 */
public class WbRuleverDataService {

    /**
     * 加载反写规则版本
     * @param verIds 规则版本id
     */
    public Map<String, WriteBackRuleVer> loadWriteBackRuleVer(List<String> verIds){
        // With no ids there is nothing to read, and no query is run.
        if (verIds == null || verIds.isEmpty()) {
            // Callers get a fresh, modifiable map in this case as well.
            return new HashMap<>(16);
        }
        // Snapshots sharing a version repeat its id, so each distinct id is bound once.
        Set<String> distinctIds = new LinkedHashSet<>(verIds);
        // Placeholders and parameters come from the same pass over the set, so they match in
        // number and order: ids [v1, v2, v1] give "IN (?,?)" with two parameters.
        SqlParameter[] parameters = new SqlParameter[distinctIds.size()];
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("SELECT FID, FRuleId, FOriVersion, FExtVersion, FData ");
        sBuilder.append("FROM T_BOTP_WriteBackRuleVer ");
        sBuilder.append("WHERE FID IN (");
        int index = 0;
        for (String verId : distinctIds) {
            sBuilder.append(index == 0 ? "?" : ",?");
            parameters[index++] = new SqlParameter(":FID", Types.VARCHAR, verId);
        }
        sBuilder.append(")");

        ResultSetHandler<Map<String, WriteBackRuleVer>> action = new ResultSetHandler<Map<String, WriteBackRuleVer>>() {

            @Override
            public Map<String, WriteBackRuleVer> handle(ResultSet rs) throws SQLException {
                Map<String, WriteBackRuleVer> ruleVers = new HashMap<>(16);
                while (rs.next()) {
                    WriteBackRuleVer ruleVer = new WriteBackRuleVer();
                    ruleVer.setFruleid(rs.getString("FRuleId"));
                    ruleVer.setForiversion(rs.getString("FOriVersion"));
                    ruleVer.setFextversion(rs.getString("FExtVersion"));
                    ruleVer.setFdata(rs.getString("FData"));
                    // FID serves only as the map key and is not set on the object; if a FID were
                    // repeated, the last row read would be kept.
                    ruleVers.put(rs.getString("FID"), ruleVer);
                }
                return ruleVers;
            }
        };
        return DB.query(DBRoute.meta, sBuilder.toString(), parameters, action);
    }
}
