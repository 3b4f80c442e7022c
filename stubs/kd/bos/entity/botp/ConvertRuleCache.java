// Stand-in of the host platform: loads a convert rule from its row of T_BOTP_ConvertRule.
package kd.bos.entity.botp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ConvertRuleCache {

    /**
     * The rule of that id, or null when there is none.
     */
    public static ConvertRuleElement loadRule(String ruleId) {
        return DB.query(DBRoute.meta, "SELECT FSourceEntityNumber, FTargetEntityNumber FROM T_BOTP_ConvertRule WHERE FID = ?",
                new Object[]{ruleId}, rs -> rs.next() ? new ConvertRuleElement(rs.getString(1), rs.getString(2)) : null);
    }
}
