/*
 * Reads bill tracker rows from t_botp_billtracker on the base database route, looking them up by
 * source bill ids, target bill ids or tracker ids. The query builders share the placeholders
 * helper, which writes the question marks and fills the bound-value list in the same order, and
 * the list lookups share the row mapper from getAction. When source or target ids are given, the
 * target entity type named in the arguments supplies an optional sharding hint that is set around
 * the query and closed afterward. One method folds the rows into a lookup map, and the others
 * return LinkTrackerPo lists ordered newest first.
 */
package kd.bos.botp.linkquery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.linkquery.LinkTrackerPo;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * @Description: 该类实现关联关系跟踪查询服务。
 */
public class LinkTrackerDataQueryService {

    private static String COMMA_CODE = ",";

    /**
     * 获取关联关系跟踪数据，以map维护该关系。
     */
    public Map<String, String> loadLinkTrackerMap(QueryTrackerLinkArgs args) {
        // Both lists are read with size() here, so both must be non-null. When both are empty, no
        // query runs.
        if (args.getSourceBillIds().size() == 0 && args.getTargetBillIds().size() == 0) {
            return new HashMap<>(16);
        }

        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());

        ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> map = new HashMap<>(16);
                while (rs.next()) {
                    // Each row adds three keys, all mapped to the tracker id: "s,t", ",t" and
                    // "s,". Rows arrive newest first and later puts overwrite earlier ones, so a
                    // shared key ends with the value from the oldest row. For example, if source 1
                    // was linked to target 2 and later to target 3, key "1," ends with the id of
                    // the 1-to-2 row.
                    map.put(rs.getString("fsbillid") + "," + rs.getString("ftbillid"), rs.getString("fid"));
                    map.put("," + rs.getString("ftbillid"), rs.getString("fid"));
                    map.put(rs.getString("fsbillid") + ",", rs.getString("fid"));
                }
                return map;
            }
        };
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select fid,fsbillid,ftbillid ");
        sBuilder.append("FROM t_botp_billtracker");
        sBuilder.append(" where 1 = 1 ");
        List<Object> params = new ArrayList<>(16);
        if (args.getSourceBillIds() != null && args.getSourceBillIds().size() > 0
                && args.getTargetBillIds() != null && args.getTargetBillIds().size() > 0) {
            // With both lists given, AND binds tighter than OR, so the condition reads (1 = 1 and
            // fsbillid in ...) or ftbillid in .... A row that matches either list is returned.
            sBuilder.append(" and fsbillid in(").append(placeholders(args.getSourceBillIds(), params)).append(") ");
            sBuilder.append(" or ftbillid in(").append(placeholders(args.getTargetBillIds(), params)).append(") ");
        } else if (args.getSourceBillIds() != null && args.getSourceBillIds().size() > 0) {
            sBuilder.append("and fsbillid in(").append(placeholders(args.getSourceBillIds(), params)).append(") ");
        } else {
            sBuilder.append("and ftbillid in(").append(placeholders(args.getTargetBillIds(), params)).append(") ");
        }
        sBuilder.append("order by fcreatetime desc ");
        // The sharding hint uses target and source ids together. When the target list from args is
        // non-null, the source ids are appended into that same list.
        List<String> targetBillIds = args.getTargetBillIds();
        if (targetBillIds == null){
            targetBillIds = new ArrayList<>(16);
        }
        if (args.getSourceBillIds() != null && args.getSourceBillIds().size() > 0){
            targetBillIds.addAll(args.getSourceBillIds());
        }
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, targetBillIds.toArray());
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(DBRoute.base, sBuilder.toString(), params.toArray(), action);
            } finally {
                ctx.close();
            }
        }
        return DB.query(DBRoute.base, sBuilder.toString(), params.toArray(), action);
    }

    /**
     * 查询关联跟踪关系的数据。
     */
    public List<LinkTrackerPo> loadLinkTracker(QueryTrackerLinkArgs args) {
        if (args.getSourceBillIds().size() == 0 && args.getTargetBillIds().size() == 0) {
            return new ArrayList<>(16);
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select fid,fstableid,fsbillid,fttableid,ftbillid,fcreatetime ");
        sBuilder.append("FROM t_botp_billtracker");
        sBuilder.append(" where 1 = 1 ");
        List<Object> params = new ArrayList<>(16);
        if (args.getSourceBillIds() != null && args.getSourceBillIds().size() > 0
                && args.getTargetBillIds() != null && args.getTargetBillIds().size() > 0) {
            sBuilder.append(" and fsbillid in(").append(placeholders(args.getSourceBillIds(), params)).append(") ");
            // When both lists have the same length, a row must match both of them. Otherwise, by
            // SQL precedence, a row that matches either list is returned. For example, two sources
            // with two targets keep only the links between them, while two sources with three
            // targets also return rows that match only a target.
            if (args.getSourceBillIds().size() == args.getTargetBillIds().size()){
                sBuilder.append(" and ftbillid in(").append(placeholders(args.getTargetBillIds(), params)).append(") ");
            } else {
                sBuilder.append(" or ftbillid in(").append(placeholders(args.getTargetBillIds(), params)).append(") ");
            }
        } else if (args.getSourceBillIds() != null && args.getSourceBillIds().size() > 0) {
            sBuilder.append("and fsbillid in(").append(placeholders(args.getSourceBillIds(), params)).append(") ");
        } else {
            sBuilder.append("and ftbillid in(").append(placeholders(args.getTargetBillIds(), params)).append(") ");
        }
        sBuilder.append("order by fcreatetime desc ");
        List<String> targetBillIds = args.getTargetBillIds();
        if (args.getTargetBillIds() == null){
            targetBillIds = new ArrayList<>(16);
        }
        // The source ids are appended into the target list taken from args, or into a new list
        // when that is null, so the hint sees both sets.
        if (args.getSourceBillIds() != null){
            targetBillIds.addAll(args.getSourceBillIds());
        }
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, targetBillIds.toArray());
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(DBRoute.base, sBuilder.toString(), params.toArray(), getAction());
            } finally {
                ctx.close();
            }
        }
        return DB.query(DBRoute.base, sBuilder.toString(), params.toArray(), getAction());
    }

    /**
     * 根据id查询跟踪关联关系
     */
    public List<LinkTrackerPo> loadLinkTracker(List<String> fids) {
        // Looks up tracker rows by their own ids, with no sharding hint. Null or empty input
        // returns an empty list without running a query.
        if (fids == null || fids.size() == 0) {
            return new ArrayList<>(16);
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select fid,fstableid,fsbillid,fttableid,ftbillid,fcreatetime ");
        sBuilder.append("FROM t_botp_billtracker ");
        List<Object> params = new ArrayList<>(16);
        sBuilder.append("where fid in(").append(placeholders(fids, params)).append(") ");
        sBuilder.append("order by fcreatetime desc ");
        return DB.query(DBRoute.base, sBuilder.toString(), params.toArray(), getAction());
    }

    /**
     * Builds a new handler on each call. It copies every selected column of a tracker row into a
     * LinkTrackerPo, keeping fcreatetime as the string that getString returns.
     */
    private ResultSetHandler<List<LinkTrackerPo>> getAction() {
        return new ResultSetHandler<List<LinkTrackerPo>>() {
            @Override
            public List<LinkTrackerPo> handle(ResultSet rs) throws SQLException {
                List<LinkTrackerPo> linkTrackerPos = new ArrayList<>(16);
                while (rs.next()) {
                    LinkTrackerPo linkTrackerPo = new LinkTrackerPo();
                    linkTrackerPo.setFid(rs.getString("fid"));
                    linkTrackerPo.setFstableid(rs.getString("fstableid"));
                    linkTrackerPo.setFsbillid(rs.getString("fsbillid"));
                    linkTrackerPo.setFttableid(rs.getString("fttableid"));
                    linkTrackerPo.setFtbillid(rs.getString("ftbillid"));
                    linkTrackerPo.setFcreatetime(rs.getString("fcreatetime"));
                    linkTrackerPos.add(linkTrackerPo);
                }
                return linkTrackerPos;
            }
        };
    }

    /**
     * Works the same as the other services' helper: one question mark per id. Each id is bound as
     * a Long when its trimmed text parses and as the original string otherwise, so "7" binds as 7L
     * and "A-7" stays a string.
     */
    private static String placeholders(List<String> ids, List<Object> params) {
        StringBuilder holders = new StringBuilder();
        for (String id : ids) {
            if (holders.length() > 0) {
                holders.append(COMMA_CODE);
            }
            holders.append('?');
            Object param;
            try {
                param = Long.valueOf(id == null ? null : id.trim());
            } catch (NumberFormatException e) {
                param = id;
            }
            params.add(param);
        }
        return holders.toString();
    }

}
