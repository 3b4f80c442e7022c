/*
 * Reads link rows from the link table named by a LinkSetItemElement, filtered by source bill ids,
 * source entry ids, target ids and, in one method, link primary ids. Both public methods build
 * parameterized SQL through the shared placeholders helper, which adds one bound value to params
 * for each question mark, in the same order. The target entity type supplies the database route
 * and, through ShardingHinter, an optional sharding hint that is set around the query and closed
 * afterward. One method folds the rows into a lookup map, and the other maps each row to a
 * LinkLkPo.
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
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.linkquery.LinkLkPo;
import kd.bos.entity.botp.linkquery.QueryLkLinkArgs;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.util.CollectionUtils;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * @Description: 该类实现关联关系查询服务。
 */
public class LinkLkDataQueryService {

    /**
     * 获取关联关系数据，以map维护该关系。
     */
    public Map<String, String> loadLinkLkMap(QueryLkLinkArgs args, LinkSetItemElement itemElement,
                                             MainEntityType targetMainType) {
        // Header-level link tables hold the target id in fid and entry-level ones in fentryid. The
        // chosen column is aliased to fid in the select, so the result handlers read the same
        // column name either way.
        String fidFieldName = itemElement.getLinkEntityKey().equals("billhead_lk") ? "fid" : "fentryid";

        ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> map = new HashMap<>(16);
                while (rs.next()) {
                    // Each row adds two keys, and both map to the source bill id: the full triple,
                    // and the bill id followed by two empty parts. For fsbillid 10, fsid 20 and
                    // target id 30 the keys are "10,20,30" and "10,,", so a caller can test for an
                    // exact link or just for a source bill.
                    map.put(rs.getString("fsbillid") + "," + rs.getString("fsid") + "," + rs.getString("fid"), rs.getString("fsbillid"));
                    map.put(rs.getString("fsbillid") + ",,", rs.getString("fsbillid"));
                }
                return map;
            }
        };
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select ");
        sBuilder.append(fidFieldName);
        sBuilder.append(" AS fid,fsbillid,fsid ");
        sBuilder.append("FROM ");
        sBuilder.append(itemElement.getTableName());
        // The always-true clause lets every later filter start with "and". When all three id lists
        // are empty, the query returns every row of the table.
        sBuilder.append(" where 1 = 1 ");
        List<Object> params = new ArrayList<>(16);
        if (args.getSbillIds().size() > 0) {
            sBuilder.append("and fsbillid in(").append(placeholders(args.getSbillIds(), params)).append(") ");
        }
        if (args.getsIds().size() > 0) {
            sBuilder.append("and fsid in(").append(placeholders(args.getsIds(), params)).append(") ");
        }
        if (args.gettIds().size() > 0) {
            sBuilder.append("and ");
            sBuilder.append(fidFieldName);
            sBuilder.append(" in(").append(placeholders(args.gettIds(), params)).append(") ");
        }
        // Only the target ids are passed as the sharding hint here.
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, args.gettIds().toArray());
        if (ctx != null) {
            // The hint is set only for this query and closed in finally, so it is released even
            // when the query throws.
            try {
                ctx.set();
                return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), params.toArray(), action);
            } finally {
                ctx.close();
            }
        }
        return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), params.toArray(), action);
    }

    /**
     * 查询关联关系的数据。
     *
     * @param targetMainType 目标单主实体类型
     * @param itemElement    关联关系分录表
     * @param sbillIds       源单id
     * @param sIds           源单分录id
     * @param tIds           目标单id
     * @param pkids          关联关系的id
     */
    public List<LinkLkPo> loadLinkLkData(MainEntityType targetMainType, LinkSetItemElement itemElement, List<String> sbillIds, List<String> sIds,
                                         List<String> tIds, List<String> pkids) {

        // When all four lists are empty, no query runs and an empty list is returned.
        if (CollectionUtils.isEmpty(pkids) && CollectionUtils.isEmpty(sbillIds) && CollectionUtils.isEmpty(sIds) && CollectionUtils.isEmpty(tIds)) {
            return new ArrayList<>(16);
        }

        String fidFieldName = itemElement.getLinkEntityKey().equals("billhead_lk") ? "fid" : "fentryid";

        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select ");
        sBuilder.append(fidFieldName);
        sBuilder.append(" AS fid,fpkid,fseq,fstableid,fsbillid,fsid ");
        sBuilder.append("FROM ");
        sBuilder.append(itemElement.getTableName());
        sBuilder.append(" where 1 = 1 ");
        List<Object> params = new ArrayList<>(16);
        // Each non-empty list adds one AND filter. Once the check above passes, the lists are read
        // with size(), so none of them may be null.
        if (sbillIds.size() > 0) {
            sBuilder.append("and fsbillid in(").append(placeholders(sbillIds, params)).append(") ");
        }
        if (sIds.size() > 0) {
            sBuilder.append("and fsid in(").append(placeholders(sIds, params)).append(") ");
        }
        if (tIds.size() > 0) {
            sBuilder.append("and ");
            sBuilder.append(fidFieldName);
            sBuilder.append(" in(").append(placeholders(tIds, params)).append(") ");
        }
        if (pkids.size() > 0) {
            sBuilder.append("and fpkid in(").append(placeholders(pkids, params)).append(") ");
        }

        ResultSetHandler<List<LinkLkPo>> action = new ResultSetHandler<List<LinkLkPo>>() {
            @Override
            public List<LinkLkPo> handle(ResultSet rs) throws SQLException {
                List<LinkLkPo> linkLkPos = new ArrayList<>(16);
                while (rs.next()) {
                    LinkLkPo linkLkPo = new LinkLkPo();
                    linkLkPo.setFid(rs.getString("fid"));
                    linkLkPo.setFpkid(rs.getString("fpkid"));
                    linkLkPo.setFseq(rs.getString("fseq"));
                    linkLkPo.setFsbillid(rs.getString("fsbillid"));
                    linkLkPo.setFsid(rs.getString("fsid"));
                    linkLkPo.setFstableid(rs.getString("fstableid"));
                    linkLkPos.add(linkLkPo);
                }
                return linkLkPos;
            }
        };
        // The sharding hint takes source bill, target and link ids together. They are appended
        // into the sbillIds list passed in, so after this call the caller's list holds all three
        // sets.
        sbillIds.addAll(tIds);
        sbillIds.addAll(pkids);
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, sbillIds.toArray());
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), params.toArray(), action);
            } finally {
                ctx.close();
            }
        }
        return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), params.toArray(), action);
    }

    /**
     * Builds "?,?,?" for the given ids and adds one bound value per id to params, in the same
     * order. An id that parses as a long after trimming is bound as a Long, so " 42 " becomes 42L.
     * Any other id, including null, makes the parse throw NumberFormatException and is bound
     * unchanged as a String. An empty list yields an empty string, so callers add the IN clause
     * only for non-empty lists.
     */
    private static String placeholders(List<String> ids, List<Object> params) {
        StringBuilder holders = new StringBuilder();
        for (String id : ids) {
            if (holders.length() > 0) {
                holders.append(',');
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
