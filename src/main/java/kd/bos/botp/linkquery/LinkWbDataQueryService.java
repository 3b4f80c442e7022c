/*
 * Reads write-back snapshot rows for a target entity from the snapshot table named by its link
 * set, on the target entity's database route. Both public methods get the table and the route from
 * args.getTargetNumber() through EntityMetadataCache. They build the same filter on snapshot ids,
 * source bill ids and source entry ids, and bind values through the shared placeholders helper.
 * One returns a map from snapshot ids and source bill ids to snapshot ids, and the other returns
 * full QueryWriteBackSnapPo rows. Neither method sets a sharding hint.
 */
package kd.bos.botp.linkquery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;
import kd.bos.entity.botp.linkquery.QueryWriteBackSnapPo;
import kd.bos.util.CollectionUtils;

/**
 * @Description: 该类实现关联关系回写快照查询服务。
 */
public class LinkWbDataQueryService {

    private static String COMMA_CODE = ",";

    /**
     * 获取回写快照数据，以map维护该关系。
     */
    public Map<String, String> loadWbSnapMap(QueryWbSnapArgs args) {
        if (CollectionUtils.isEmpty(args.getSbillids()) && CollectionUtils.isEmpty(args.getFids())) {
            return new HashMap<>(16);
        }
        StringBuilder sBuilder = new StringBuilder();
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        sBuilder.append("select fid,fsbillid ");
        sBuilder.append("FROM ");
        sBuilder.append(linkSet.getWbSnapTable());
        sBuilder.append(" where 1 = 1 ");
        List<Object> params = new ArrayList<>(16);
        // There are three cases. With only snapshot ids, fid is matched. With snapshot ids and
        // source bill ids, a match on fid, fsbillid or fsid is enough. Otherwise rows are matched
        // on source bill ids, narrowed by fsid when entry ids are given.
        if (args.getFids() != null && args.getFids().size() > 0 && CollectionUtils.isEmpty(args.getSbillids())) {
            sBuilder.append("and fid in(").append(placeholders(args.getFids(), params)).append(") ");
        } else if (args.getFids() != null && args.getFids().size() > 0 && args.getSbillids() != null && args.getSbillids().size() > 0) {
            sBuilder.append("and fid in(").append(placeholders(args.getFids(), params)).append(") ");
            // With no parentheses, AND binds tighter than OR, so the result holds rows whose fid
            // is listed plus rows whose fsbillid or fsid is listed.
            sBuilder.append("or fsbillid in(").append(placeholders(args.getSbillids(), params)).append(") ");
            if (args.getSids() != null && args.getSids().size() > 0) {
                sBuilder.append("or fsid in(").append(placeholders(args.getSids(), params)).append(") ");
            }
        } else {
            // This branch runs when no snapshot ids are given. The early return above then leaves
            // the source bill ids as the filter the query relies on.
            sBuilder.append("and fsbillid in(").append(placeholders(args.getSbillids(), params)).append(") ");
            if (args.getSids() != null && args.getSids().size() > 0) {
                sBuilder.append("and fsid in(").append(placeholders(args.getSids(), params)).append(") ");
            }
        }

        ResultSetHandler<Map<String, String>> action = new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws SQLException {
                Map<String, String> map = new HashMap<>(16);
                while (rs.next()) {
                    // Snapshot ids and source bill ids share one key space: each fid maps to
                    // itself, and each fsbillid maps to the fid of its row. When a source bill has
                    // several rows, its key keeps the fid of the last row read, and the query sets
                    // no order.
                    map.put(rs.getString("fid"), rs.getString("fid"));
                    map.put(rs.getString("fsbillid"), rs.getString("fid"));
                }
                return map;
            }
        };
        return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), params.toArray(), action);
    }


    /**
     * 获取回写快照的数据。
     *
     * @param args 查询参数
     */
    public List<QueryWriteBackSnapPo> loadWbSnap(QueryWbSnapArgs args) {
        // Unlike loadWbSnapMap, a blank target number also returns an empty list, and entry ids
        // alone are enough to run a query.
        if (StringUtils.isBlank(args.getTargetNumber()) || (CollectionUtils.isEmpty(args.getSbillids()) && CollectionUtils.isEmpty(args.getSids()) && CollectionUtils.isEmpty(args.getFids()))) {
            return new ArrayList<>(16);
        }
        StringBuilder sBuilder = new StringBuilder();
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        sBuilder.append("select fid,fentryid,fseq,fruleverid,fruleitemid,foperate,fstableid,fsid,fsbillid,fwritevalue ");
        sBuilder.append("FROM ");
        sBuilder.append(linkSet.getWbSnapTable());
        sBuilder.append(" where 1 = 1 ");
        List<Object> params = new ArrayList<>(16);
        // The filter cases match loadWbSnapMap: snapshot ids only; snapshot ids with source bill
        // ids, matched on any one of them; otherwise source bill ids, if any, narrowed by fsid.
        if (args.getFids() != null && args.getFids().size() > 0 && CollectionUtils.isEmpty(args.getSbillids())) {
            sBuilder.append("and fid in(").append(placeholders(args.getFids(), params)).append(") ");
        } else if (args.getFids() != null && args.getFids().size() > 0 && args.getSbillids() != null && args.getSbillids().size() > 0) {
            sBuilder.append("and fid in(").append(placeholders(args.getFids(), params)).append(") ");
            sBuilder.append("or fsbillid in(").append(placeholders(args.getSbillids(), params)).append(") ");
            if (args.getSids() != null && args.getSids().size() > 0) {
                sBuilder.append("or fsid in(").append(placeholders(args.getSids(), params)).append(") ");
            }
        } else {
            // Either list may be missing here, so each filter is added on its own. With only sids
            // given, the query matches on fsid alone.
            if (!CollectionUtils.isEmpty(args.getSbillids())) {
                sBuilder.append("and fsbillid in(").append(placeholders(args.getSbillids(), params)).append(") ");
            }
            if (args.getSids() != null && args.getSids().size() > 0) {
                sBuilder.append("and fsid in(").append(placeholders(args.getSids(), params)).append(") ");
            }
        }

        ResultSetHandler<List<QueryWriteBackSnapPo>> action = new ResultSetHandler<List<QueryWriteBackSnapPo>>() {
            @Override
            public List<QueryWriteBackSnapPo> handle(ResultSet rs) throws SQLException {
                List<QueryWriteBackSnapPo> queryWriteBackSnapPos = new ArrayList<>(16);
                while (rs.next()) {
                    QueryWriteBackSnapPo writeBackSnap = new QueryWriteBackSnapPo();
                    writeBackSnap.setFid(rs.getString("fid"));
                    writeBackSnap.setFentryid(rs.getString("fentryid"));
                    writeBackSnap.setFseq(rs.getString("fseq"));
                    writeBackSnap.setFruleverid(rs.getString("fruleverid"));
                    writeBackSnap.setFruleitemid(rs.getString("fruleitemid"));
                    writeBackSnap.setFoperate(rs.getString("foperate"));
                    writeBackSnap.setFsbillid(rs.getString("fsbillid"));
                    writeBackSnap.setFsid(rs.getString("fsid"));
                    writeBackSnap.setFstableid(rs.getString("fstableid"));
                    writeBackSnap.setFwritevalue(rs.getString("fwritevalue"));
                    queryWriteBackSnapPos.add(writeBackSnap);
                }
                return queryWriteBackSnapPos;
            }
        };
        return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), params.toArray(), action);
    }

    /**
     * Appends one question mark per id and adds a matching value to params. Each id is bound as a
     * Long when its trimmed text parses as one, and as the unchanged string otherwise, including
     * null.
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
