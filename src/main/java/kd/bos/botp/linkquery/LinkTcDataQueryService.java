/*
 * Pages through the link rows held in a link set's tracker table and pads each page with queried
 * bills that have no link row. Bill numbers from the query are turned into bill ids. Those ids
 * filter the tracker table by fsbillid and ftbillid, and every query on that table goes to the
 * target entity's database route with a sharding hint built from the ids. loadLinkCount must run
 * first on the same instance, because it stores the linked-row count and the unlinked-bill count
 * in fields that loadLinkTc reads to plan which unlinked bills go on which page. That plan lives
 * in fidShowed, which is dropped and rebuilt when page 1 is requested and otherwise kept across
 * calls, so successive calls on one instance share it.
 */
package kd.bos.botp.linkquery;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.linkquery.LinkTcPo;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkPo;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.xdb.hint.ShardingHintContext;

import org.apache.commons.collections.CollectionUtils;

public class LinkTcDataQueryService {

    /**
     * Separator for the id lists written into the IN clauses of loadTcByFids and loadTcByFid.
     */
    private static String COMMA_CODE = ",";

    /**
     * Maps a 1-based page index to the ids of unlinked bills placed on that page. noLinkBillPage
     * fills it, buildCurrentNoLinkBillPage overwrites the current page's entry, and it is cleared
     * only when page 1 is loaded.
     */
    private Map<Integer,List<String>> fidShowed = new HashMap<>(16);
    /**
     * Number of tracker rows matching the filters, set by loadLinkCount; noLinkBillPage uses it to
     * find the page where linked rows end.
     */
    private Integer resultCount = 0;

    /**
     * Number of queried bills with no tracker row, set by loadLinkCount; added to resultCount it
     * gives the row total that noLinkBillPage splits into pages.
     */
    private Integer otherCount = 0;

    /**
     * 查询关联总数
     *
     * @param args
     * @return
     */
    public Integer loadLinkCount(QueryTcLinkArgs args) {
        //1.查询源单FID
        Integer num = 0;
        // Each side gets two lists: every matched bill id, and separately the ids that already
        // have a tracker row, which are subtracted later to count bills without links.
        List<Long> sourceFids = new ArrayList<>(16);
        List<Long> removeSourceFids = new ArrayList<>(16);
        List<Long> targetFids = new ArrayList<>(16);
        List<Long> removeTargetFids = new ArrayList<>(16);
        //关联关系所在的业务数据实体
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        // The link set of the target number names the tracker table; without it, or without an
        // entity alias, the count is 0.
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        if (targetMainType == null || linkSet == null ||
            StringUtils.isBlank(targetMainType.getAlias()) || StringUtils.isBlank(linkSet.getTrackerTable())) {
            return num;
        }
        //业务单据编号,查询对应关联所在实体业务fid
        queryFid(args, targetMainType, linkSet, sourceFids,null, removeSourceFids, targetFids,null, removeTargetFids,true);
        // As in loadLinkTc, with no bill numbers matched nothing is counted.
        if (sourceFids.size() == 0 && targetFids.size() == 0) {
            return num;
        }
        // With isGetCount true, buildSql emits a count(*) query and ignores pageIndex and
        // pageRows, so zeros are passed.
        SqlBuilder sBuilder = buildSql(linkSet.getTrackerTable(), args.getSourceNumber(), args.getSourceEntity(), args.getTargetNumber(), args.getTargetEntity(), sourceFids, targetFids, 0, 0, true);
        // Source and target ids are merged here only as sharding hints. buildSql has already
        // read both lists, so the merge does not change the SQL.
        sourceFids.addAll(targetFids);
        num = queryTcTableNum(targetMainType, sBuilder, sourceFids);
        //当前页可展示出源单无关联信息单据数量
        sourceFids.removeAll(removeSourceFids);
        //去除重复单据信息
        sourceFids.removeAll(targetFids);
        //当前页可展示目标单无关联信息单据数量
        targetFids.removeAll(removeTargetFids);
        // Worked example: 4 source bills of which 3 are linked and 2 target bills of which 1 is
        // linked leave 1 + 1 unlinked bills, so 23 tracker rows return 25. The removeAll of
        // targetFids above also drops any source id equal to a target id.
        resultCount = num;
        otherCount = sourceFids.size() + targetFids.size();
        return resultCount + otherCount;
    }

    /**
     * 查询关联数据
     *
     * @param args
     * @return
     */
    public List<QueryTcLinkPo> loadLinkTc(QueryTcLinkArgs args) {
        List<Long> sourceFids = new ArrayList<>(16);
        List<Long> targetFids = new ArrayList<>(16);
        // Both maps key each queried bill by its id as a string and hold its id, createtime and
        // bill number, used later to fill rows and to find bills without links.
        HashMap<String, DynamicObject> sourceMap = new HashMap<>(16);
        HashMap<String, DynamicObject> targetMap = new HashMap<>(16);
        List<QueryTcLinkPo> result = new ArrayList<>(16);
        //关联关系所在的源数据实体
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        //目标单据所在的数据实体
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet(args.getTargetNumber());
        if (targetMainType == null || linkSet == null ||
            StringUtils.isBlank(targetMainType.getAlias()) || StringUtils.isBlank(linkSet.getTrackerTable())) {
            return result;
        }
        // Page 1 starts a new paging run, so the plan is dropped and noLinkBillPage below rebuilds
        // it from the counts of the latest loadLinkCount.
        if (args.getPageIndex() == 1) {
            fidShowed.clear();
        }
        //查询对应关联所在实体业务fid
        queryFid(args, targetMainType, linkSet, sourceFids, sourceMap,null, targetFids, targetMap,
                null,false);
        // With no matched bills buildSql would add no bill filter, so an empty page is returned
        // instead.
        if (sourceFids.size() == 0 && targetFids.size() == 0) {
            return result;
        }
        // The plan is built once per run; it relies on resultCount and otherCount, which stay 0
        // unless loadLinkCount ran earlier on this instance.
        if (fidShowed.size() == 0) {
            noLinkBillPage(targetMainType, linkSet, sourceMap, targetMap, args.getPageIndex(), args.getPageRows());
        }
        SqlBuilder sBuilder = buildSql(linkSet.getTrackerTable(), args.getSourceNumber(), args.getSourceEntity(), args.getTargetNumber(), args.getTargetEntity(), sourceFids, targetFids, args.getPageIndex(), args.getPageRows(), false);
        // The lists are merged only to give the sharding hint all ids, since the SQL has already
        // been built.
        sourceFids.addAll(targetFids);
        //查询
        result = queryTcTable(targetMainType, sBuilder, sourceFids);
        //填充源单、目标信息
        appendBillInfo(args, result, sourceMap, targetMap);
        // Runs after appendBillInfo, which may cache loaded bills in the maps; those belong to
        // rows in result and are removed again there.
        buildCurrentNoLinkBillPage(args, sourceMainType, targetMainType, linkSet, sourceMap, targetMap, result);
        return result;
    }

    /**
     * 通过单据编号查询,对应数据实体fid
     *
     * @param args
     * @param targetMainType
     * @param linkSet
     * @param sourceFids
     * @param sourceMap
     * @param removeSourceFids
     * @param targetFids
     * @param targetMap
     * @param removeTargetFids
     * @param isGetCount
     */
    private void queryFid(QueryTcLinkArgs args,
                          MainEntityType targetMainType,
                          LinkSetElement linkSet,
                          List<Long> sourceFids,
                          HashMap<String, DynamicObject> sourceMap,
                          List<Long> removeSourceFids,
                          List<Long> targetFids,
                          HashMap<String, DynamicObject> targetMap,
                          List<Long> removeTargetFids,
                          Boolean isGetCount) {
        //如果查询条件中存在源单编号,通过查询条件中的源单编号,查询对应关联所在实体业务fid
        if (args.getSourceBillnos() != null && args.getSourceBillnos().size() > 0 && !isGetCount) {
            // Listing mode keeps each matched source bill in sourceMap for display and for padding
            // pages.
            getFidByBillNo(targetMainType, linkSet, args.getSourceNumber(), args.getSourceBillnos(), sourceFids,null, sourceMap,null, false);
        } else if (args.getSourceBillnos() != null && args.getSourceBillnos().size() > 0){
            // Count mode keeps no bill objects; source bills that appear as fsbillid in the
            // tracker table go to removeSourceFids.
            getFidByBillNo(targetMainType, linkSet, args.getSourceNumber(), args.getSourceBillnos(), sourceFids, removeSourceFids,null, "fsbillid", true);
        }
        //如果查询条件中存在目标单编号,通过查询条件中的目标单编号,查询对应关联所在实体业务fid
        if (args.getTargetBillnos() != null && args.getTargetBillnos().size() > 0 && !isGetCount) {
            // A null or empty target number list skips this side and leaves its lists empty, as on
            // the source side.
            getFidByBillNo(targetMainType, linkSet, args.getTargetNumber(), args.getTargetBillnos(), targetFids,null, targetMap, null,false);
        } else if (args.getTargetBillnos() != null && args.getTargetBillnos().size() > 0){
            // Count mode again, with target bills that appear as ftbillid collected in
            // removeTargetFids.
            getFidByBillNo(targetMainType, linkSet, args.getTargetNumber(), args.getTargetBillnos(), targetFids, removeTargetFids,null, "ftbillid", true);
        }
    }

    /**
     * Runs a built page query on the target entity's route. When ShardingHinter returns a context
     * for the bill ids, it is set for the query and closed in finally, even if the query throws.
     */
    private List<QueryTcLinkPo> queryTcTable(MainEntityType targetMainType, SqlBuilder sBuilder, List<Long> sourceFids) {
        List<QueryTcLinkPo> result;
        ShardingHintContext ctx  = ShardingHinter.tryHint(targetMainType, sourceFids.toArray());
        if (null != ctx) {
            try {
                ctx.set();
                result = DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, getAction());
            } finally {
                ctx.close();
            }
        } else {
            result = DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, getAction());
        }
        return result;
    }

    /**
     * Runs the count query under the same sharding rule as queryTcTable and returns the num
     * column. The handler keeps the last row read and returns 0 when there is none.
     */
    private Integer queryTcTableNum(MainEntityType targetMainType, SqlBuilder sBuilder, List<Long> sourceFids) {
        Integer num = 0;
        ResultSetHandler<Integer> action = new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws SQLException {
                Integer num = 0;
                while (rs.next()) {
                    num = rs.getInt("num");
                }
                return num;
            }
        };
        //分表索引
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, sourceFids.toArray());
        if (null != ctx) {
            try {
                ctx.set();
                num = DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, action);
            } finally {
                ctx.close();
            }
        } else {
            num = DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder, action);
        }
        return num;
    }

    /**
     * Fills bill id, bill number and createtime on each linked row, first for its source bill and
     * then for its target bill, taking each bill from the maps or loading it once. Rows with
     * neither bill id are left as they are.
     */
    private void appendBillInfo(QueryTcLinkArgs args, List<QueryTcLinkPo> result, HashMap<String, DynamicObject> sourceMap, HashMap<String, DynamicObject> targetMap) {
        if (CollectionUtils.isEmpty(result)) {
            return;
        }
        // Both entity types are read from the target number, and their bill-number field names the
        // column loaded and read for source and target bills alike.
        BillEntityType sourceEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        BillEntityType targetEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(args.getTargetNumber());
        // This variable is shared by both halves of the loop and is reset before each half.
        DynamicObject dynamicObject = null;
        for (QueryTcLinkPo queryLinkPo : result) {
            if (StringUtils.isBlank(queryLinkPo.getFsbillid()) && StringUtils.isBlank(queryLinkPo.getFtbillid())) {
                continue;
            }
            dynamicObject = null;
            if(StringUtils.isNotBlank(queryLinkPo.getFsbillid())){
                //填充源单总信息
                dynamicObject = getDynamicObject(args.getSourceNumber(), sourceEntityType.getBillNo(), sourceMap, queryLinkPo.getFsbillid());
            }
            if (dynamicObject != null) {
                queryLinkPo.setSourceFid(String.valueOf(dynamicObject.getPkValue()));
                queryLinkPo.setSourceBillNo(String.valueOf(dynamicObject.get(sourceEntityType.getBillNo())));
                queryLinkPo.setSourceCreatetime(String.valueOf(dynamicObject.get("createtime")));
            }
            //填充目标单信息
            dynamicObject = null;
            if(StringUtils.isNotBlank(queryLinkPo.getFtbillid())){
                dynamicObject = getDynamicObject(args.getTargetNumber(), targetEntityType.getBillNo(), targetMap, queryLinkPo.getFtbillid());
            }
            if (dynamicObject != null) {
                queryLinkPo.setTargetFid(String.valueOf(dynamicObject.getPkValue()));
                queryLinkPo.setTargetBillNo(String.valueOf(dynamicObject.get(targetEntityType.getBillNo())));
                queryLinkPo.setTargetCreatetime(String.valueOf(dynamicObject.get("createtime")));
            }
        }
    }

    /**
     * Returns the bill for billId from billMap, or loads its id, createtime and bill number by
     * primary key and caches it. billId must parse as a long, or Long.valueOf throws
     * NumberFormatException. A bill that cannot be loaded gives null and is not cached, so it is
     * looked up again for the next row.
     */
    private DynamicObject getDynamicObject(String billNumber, String billno, HashMap<String, DynamicObject> billMap, String billId) {
        DynamicObject dynamicObject;
        if (billMap.get(billId) != null) {
            dynamicObject = billMap.get(billId);
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(billNumber, "id,createtime," + billno, new QFilter[]{new QFilter("id", "=", Long.valueOf(billId))});
            if (dynamicObject != null) {
                billMap.put(billId, dynamicObject);
            }
        }
        return dynamicObject;
    }

    /**
     * Pads the current page with unlinked bills once linked rows run out, using source bills
     * before target bills. Bills in this page's rows or listed for earlier pages in fidShowed are
     * removed from the maps first, so bills already placed are not repeated. The ids picked become
     * this page's entry in the plan.
     */
    private void buildCurrentNoLinkBillPage(QueryTcLinkArgs args, MainEntityType sourceMainType, MainEntityType targetMainType, LinkSetElement linkSet, HashMap<String, DynamicObject> sourceMap, HashMap<String, DynamicObject> targetMap, List<QueryTcLinkPo> result) {
        for (int i = 0; i < result.size(); i++) {
            sourceMap.remove(result.get(i).getFsbillid());
            targetMap.remove(result.get(i).getFtbillid());
        }
        // Only pages before the current one are removed, so for page 1 the loop does nothing.
        if (fidShowed.size() > 0) {
            for (int i = 1; i < args.getPageIndex(); i++) {
                if (fidShowed.get(i) != null) {
                    for (int j = 0; j < fidShowed.get(i).size(); j++) {
                        sourceMap.remove(fidShowed.get(i).get(j));
                        targetMap.remove(fidShowed.get(i).get(j));
                    }
                }
            }
        }
        List<String> fidListTmp = new ArrayList<>(16);
        // Padding happens only on a short page: with pageRows 10 and 7 linked rows, at most 3
        // unlinked bills are added.
        if (result.size() < args.getPageRows() && sourceMap.size() > 0) {
            loadNoLinkBillInfo(sourceMainType, targetMainType, linkSet, sourceMap, result, fidListTmp, args.getPageRows(),true);
        }
        if (result.size() < args.getPageRows() && targetMap.size() > 0) {
            loadNoLinkBillInfo(sourceMainType, targetMainType, linkSet, targetMap, result, fidListTmp, args.getPageRows(),false);
        }
        // Replaces the planned entry for this page with the bills actually shown, which later
        // pages then remove from their maps.
        fidShowed.put(args.getPageIndex(), fidListTmp);
    }

    /**
     * Appends one row for each bill in billMap that has no tracker row on the given side, stopping
     * once result holds pageRows rows. Linked bills are found with one loadTcByFids call over all
     * map keys, and HashMap iteration order decides which unlinked bills are taken.
     */
    private void loadNoLinkBillInfo(MainEntityType sourceMainType, MainEntityType targetMainType, LinkSetElement linkSet,
                                    HashMap<String, DynamicObject> billMap, List<QueryTcLinkPo> result, List<String> fidListTmp, int pageRows,boolean isSourceBill) {
        QueryTcLinkPo queryLinkPo;
        String sourceBillno = ((BillEntityType) sourceMainType).getBillNo();
        String targetBillno = ((BillEntityType) targetMainType).getBillNo();
        Map<String, LinkTcPo> map;
        if(isSourceBill){
            map = loadTcByFids(targetMainType, linkSet, new ArrayList<>(billMap.keySet()), null);
        }else{
            map = loadTcByFids(targetMainType, linkSet, null,new ArrayList<>(billMap.keySet()));
        }
        for (Map.Entry<String, DynamicObject> entry : billMap.entrySet()) {
            if (map.get(entry.getKey()) != null) {
                continue;
            }
            queryLinkPo = new QueryTcLinkPo();
            if(isSourceBill){
                queryLinkPo.setSourceFid(String.valueOf(entry.getValue().getPkValue()));
                queryLinkPo.setSourceBillNo(String.valueOf(entry.getValue().get(sourceBillno)));
                queryLinkPo.setSourceCreatetime(String.valueOf(entry.getValue().get("createtime")));
            }else{
                queryLinkPo.setTargetFid(String.valueOf(entry.getValue().getPkValue()));
                queryLinkPo.setTargetBillNo(String.valueOf(entry.getValue().get(targetBillno)));
                queryLinkPo.setTargetCreatetime(String.valueOf(entry.getValue().get("createtime")));
            }
            result.add(queryLinkPo);
            // Recorded so that this page's plan entry lists the bill and later pages drop it.
            fidListTmp.add(String.valueOf(entry.getValue().getPkValue()));
            if (result.size() == pageRows) {
                break;
            }
        }
    }

    /**
     * Plans, before any page is shown, which unlinked bills go on which page, assuming linked rows
     * fill the first pages. It works on copies of the maps and removes each bill once it is
     * assigned or found to be linked, so a bill lands on one page at most.
     */
    private void noLinkBillPage(MainEntityType targetMainType, LinkSetElement linkSet,
                                HashMap<String, DynamicObject> sourceMap, HashMap<String, DynamicObject> targetMap, int pageIndex, int pageRows) {
        HashMap<String, DynamicObject> source = new HashMap<>(16);
        source.putAll(sourceMap);
        HashMap<String, DynamicObject> target = new HashMap<>(16);
        target.putAll(targetMap);
        // allPageNum rounds up: 23 linked rows plus 5 unlinked bills at 10 per page give 28 rows
        // and 3 pages. pageRows must not be 0, or the division throws ArithmeticException.
        int allPageNum = ((resultCount + otherCount) % pageRows > 0) ? ((resultCount + otherCount) / pageRows) + 1 : ((resultCount + otherCount) / pageRows);
        // fromIndex is the first page with room for unlinked bills; 23 linked rows at 10 per page
        // give page 3, and 20 give page 3 as well, since page 2 is full.
        int fromIndex = (resultCount / pageRows) + 1;
        // Pages before fromIndex get empty lists. On fromIndex only the slots left by linked rows
        // are filled, for example 10 - 23 % 10 = 7 on page 3.
        for (int i = 1; i <= allPageNum; i++) {
            int pageSize = pageRows;
            if (i < fromIndex) {
                fidShowed.put(i, new ArrayList<>(16));
                continue;
            } else if(i == fromIndex){
                pageSize = pageSize - resultCount % pageRows;
            }
            List<String> fidListTmp = new ArrayList<>(16);
            //存在源单时,分配无关联的源单
            if (source.size() > 0) {
                // Link rows are queried again for the keys still left in the copy on each page.
                Map<String, LinkTcPo> map = loadTcByFids(targetMainType, linkSet, new ArrayList<>(source.keySet()), null);
                Iterator<Map.Entry<String, DynamicObject>> iterator = source.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, DynamicObject> entry = iterator.next();
                    // A linked bill is dropped from the copy without taking a slot.
                    if (map.get(entry.getKey()) != null) {
                        iterator.remove();
                        continue;
                    }
                    fidListTmp.add(String.valueOf(entry.getValue().getPkValue()));
                    iterator.remove();
                    if (fidListTmp.size() == pageSize) {
                        break;
                    }
                }
            }
            //存在目标单时,分配无关联的目标单
            if (target.size() > 0 && fidListTmp.size() < pageSize) {
                Iterator<Map.Entry<String, DynamicObject>> iterator = target.entrySet().iterator();
                Map<String, LinkTcPo> map = loadTcByFids(targetMainType, linkSet, null, new ArrayList<>(target.keySet()));
                while (iterator.hasNext()) {
                    Map.Entry<String, DynamicObject> entry = iterator.next();
                    if (map.get(entry.getKey()) != null) {
                        iterator.remove();
                        continue;
                    }
                    fidListTmp.add(String.valueOf(entry.getValue().getPkValue()));
                    iterator.remove();
                    // fidListTmp already holds this page's source bills, so target bills only fill
                    // the slots that remain, and none when source bills filled the page.
                    if (fidListTmp.size() == pageSize) {
                        break;
                    }
                }
            }
            fidShowed.put(i, fidListTmp);
        }
    }

    /**
     * Builds the tracker query: a count when isGetCount is true, otherwise one page of the seven
     * link columns. The ftbillid and fsbillid IN filters are ANDed, so when both lists are given a
     * row must match both a queried target bill and a queried source bill.
     */
    private SqlBuilder buildSql(String tcTable, String sourceNumber, String sourceEntity, String targetNumber, String targetEntity, List<Long> sourceFids, List<Long> targetFids, int pageIndex, int pageRows,Boolean isGetCount) {
        SqlBuilder sBuilder = new SqlBuilder();
        if(!isGetCount){
            sBuilder.append("select top ");
            sBuilder.append(String.valueOf(pageRows));
            sBuilder.append(",");
            // Second number of the top clause, with pageIndex 1-based: page 3 with 10 rows gives
            // top 10,20.
            sBuilder.append(String.valueOf(pageRows * (pageIndex - 1)));
            sBuilder.append(" fid,ftbillid,ftid,fttableid,fsbillid,fstableid,fsid ");
        }else{
            sBuilder.append("select count(*) as num ");
        }
        sBuilder.append("FROM ");
        sBuilder.append(tcTable);
        // The always-true condition lets every later filter start with and.
        sBuilder.append(" where 1 = 1 ");
        // A blank entity name, or one for which no table define is found, adds no fstableid
        // filter; fttableid below works the same way.
        if(StringUtils.isNotBlank(sourceEntity)){
            TableDefine tableDefine = LinkQueryUtil.loadTableDefine(sourceNumber, sourceEntity);
            if (tableDefine != null) {
                sBuilder.append("and fstableid = ");
                sBuilder.append(String.valueOf(tableDefine.getTableId()));
                sBuilder.append(" ");
            }
        }
        if(StringUtils.isNotBlank(targetEntity)){
            TableDefine tableDefine = LinkQueryUtil.loadTableDefine(targetNumber, targetEntity);
            if (tableDefine != null) {
                sBuilder.append("and fttableid = ");
                sBuilder.append(String.valueOf(tableDefine.getTableId()));
                sBuilder.append(" ");
            }
        }
        //如果查询条件中存在按照目标单据编号查询，使用查询条件目标单据生成sql
        if (targetFids.size() > 0) {
            sBuilder.append(" and ");
            sBuilder.appendIn("ftbillid", targetFids.toArray());
        }
        //如果查询条件中存在按照源单编号查询，使用查询条件源单生成sql
        if (sourceFids.size() > 0) {
            sBuilder.append(" and ");
            sBuilder.appendIn("fsbillid", sourceFids.toArray());
        }
        return sBuilder;
    }

    /**
     * loadTcByFids
     *
     * @param targetMainType
     * @param linkSet
     * @param sourceBillIds
     * @param targetBillIds
     * @return java.util.Map<java.lang.String, kd.bos.entity.botp.linkquery.LinkTcPo>
     */
    public Map<String, LinkTcPo> loadTcByFids(MainEntityType targetMainType, LinkSetElement linkSet, List<String> sourceBillIds,
                                              List<String> targetBillIds) {
        // When both lists are null or empty there is nothing to match, so an empty map is returned
        // without a query.
        if(CollectionUtils.isEmpty(sourceBillIds) && CollectionUtils.isEmpty(targetBillIds)){
            return new HashMap<>(16);
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select fid,ftbillid,ftid,fttableid,fsbillid,fstableid,fsid ");
        sBuilder.append("FROM ");
        sBuilder.append(linkSet.getTrackerTable());
        sBuilder.append(" where 1=1");
        // Rows are keyed by fsbillid when source ids were given and by ftbillid otherwise. A bill
        // with several link rows keeps only the last row read, which is enough for callers that
        // only test whether a key is present.
        ResultSetHandler<Map<String, LinkTcPo>> action = new ResultSetHandler<Map<String, LinkTcPo>>() {
            @Override
            public Map<String, LinkTcPo> handle(ResultSet rs) throws SQLException {
                Map<String, LinkTcPo> map = new HashMap<>(16);
                while (rs.next()) {
                    LinkTcPo linkTcPo = new LinkTcPo();
                    linkTcPo.setFid(rs.getString("fid"));
                    linkTcPo.setFtbillid(rs.getString("ftbillid"));
                    linkTcPo.setFtid(rs.getString("ftid"));
                    linkTcPo.setFttableid(rs.getString("fttableid"));
                    linkTcPo.setFsbillid(rs.getString("fsbillid"));
                    linkTcPo.setFsid(rs.getString("fsid"));
                    linkTcPo.setFstableid(rs.getString("fstableid"));
                    if(sourceBillIds != null && sourceBillIds.size() > 0){
                        map.put(rs.getString("fsbillid"), linkTcPo);
                    }else{
                        map.put(rs.getString("ftbillid"), linkTcPo);
                    }

                }
                return map;
            }
        };
        if(sourceBillIds != null && sourceBillIds.size() > 0){
            // The ids are written into the SQL text as a comma-separated list; the callers shown
            // pass strings made from bill primary keys.
            sBuilder.append(" and fsbillid in(").append(String.join(COMMA_CODE, sourceBillIds)).append(") ");
        }
        if(targetBillIds != null && targetBillIds.size() > 0){
            sBuilder.append(" and ftbillid in(").append(String.join(COMMA_CODE, targetBillIds)).append(") ");
        }
        // The target list is reused for the sharding hint, and source ids are added to it in
        // place, so a list passed here grows. The callers shown pass fresh lists or null.
        if(targetBillIds == null){
            targetBillIds = new ArrayList<>(16);
        }
        if(sourceBillIds !=null){
            targetBillIds.addAll(sourceBillIds);
        }
        //取一对象判断分表到哪张表上面;xdb的API
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, targetBillIds.toArray());
        if (ctx != null) {
            try {
                ctx.set();
                return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), action);
            } finally {
                ctx.close();
            }
        }
        return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), action);
    }

    /**
     * 通过关联FID查询关联关系
     *
     * @param targetMainType
     * @param linkSet
     * @param fids
     * @return java.util.List<kd.bos.entity.botp.linkquery.QueryTcLinkPo>
     */
    public List<QueryTcLinkPo> loadTcByFid(MainEntityType targetMainType, LinkSetElement linkSet, List<String> fids) {
        // Null or empty fids give an empty list without a query.
        if(CollectionUtils.isEmpty(fids)){
            return new ArrayList<>();
        }
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("select fid,ftbillid,ftid,fttableid,fsbillid,fstableid,fsid ");
        sBuilder.append("FROM ");
        sBuilder.append(linkSet.getTrackerTable());
        sBuilder.append(" where ");
        // Selects link rows by their own fid rather than by bill id, with the same route and
        // sharding handling as loadTcByFids.
        sBuilder.append(" fid in(").append(String.join(COMMA_CODE, fids)).append(") ");
        //取一对象判断分表到哪张表上面;xdb的API
        ShardingHintContext ctx = ShardingHinter.tryHint(targetMainType, fids.toArray());
        if (null != ctx) {
            try {
                ctx.set();
                return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), getAction());
            } finally {
                ctx.close();
            }
        }
        return DB.query(new DBRoute(targetMainType.getDBRouteKey()), sBuilder.toString(), getAction());
    }

    /**
     * Shared handler that maps each tracker row, in result order, to a QueryTcLinkPo with its
     * seven link columns; bill details are filled in later.
     */
    private ResultSetHandler<List<QueryTcLinkPo>> getAction() {
        return new ResultSetHandler<List<QueryTcLinkPo>>() {
            @Override
            public List<QueryTcLinkPo> handle(ResultSet rs) throws SQLException {
                List<QueryTcLinkPo> queryLinkPos = new ArrayList<>(16);
                while (rs.next()) {
                    QueryTcLinkPo queryLinkPo = new QueryTcLinkPo();
                    queryLinkPo.setFid(rs.getString("fid"));
                    queryLinkPo.setFtbillid(rs.getString("ftbillid"));
                    queryLinkPo.setFtid(rs.getString("ftid"));
                    queryLinkPo.setFttableid(rs.getString("fttableid"));
                    queryLinkPo.setFsbillid(rs.getString("fsbillid"));
                    queryLinkPo.setFsid(rs.getString("fsid"));
                    queryLinkPo.setFstableid(rs.getString("fstableid"));
                    queryLinkPos.add(queryLinkPo);
                }
                return queryLinkPos;
            }
        };
    }

    /**
     * 通过单据编号查询单据fid
     *
     * @param targetMainType
     * @param linkSet
     * @param billNumber
     * @param billnos
     * @param fids
     * @param removeFids
     * @param billMap
     * @param tcBillFid
     * @param isGetCount
     */
    private void getFidByBillNo(MainEntityType targetMainType, LinkSetElement linkSet, String billNumber, List<String> billnos, List<Long> fids, List<Long> removeFids, HashMap<String, DynamicObject> billMap, String tcBillFid, Boolean isGetCount) {
        Long fid;
        Map<String, LinkTcPo> map;
        // The bill-number field is read from the target entity type and is used both as the filter
        // and as a loaded field, for source and target bills alike.
        String billno = ((BillEntityType) targetMainType).getBillNo();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billNumber, "id,createtime," + billno, new QFilter[]{new QFilter(billno, "in", billnos.toArray())});
        // When load returns null, the lists and map are left unchanged.
        if (dynamicObjects == null) {
            return;
        }
        List<String> ids = Arrays.stream(dynamicObjects).map(billObject->String.valueOf(billObject.getPkValue())).collect(Collectors.toList());
        // Only fsbillid selects the source side; any other value, including null in listing mode,
        // looks the ids up as target bills.
        if("fsbillid".equals(tcBillFid)){
            map = loadTcByFids(targetMainType,linkSet,ids,null);
        }else{
            map = loadTcByFids(targetMainType,linkSet,null,ids);
        }
        for (int i = 0; i < dynamicObjects.length; i++) {
            // Primary keys must be Long, or this cast throws ClassCastException.
            fid = (Long) dynamicObjects[i].getPkValue();
            fids.add(fid);
            if (!isGetCount) {
                billMap.put(String.valueOf(fid), dynamicObjects[i]);
            }else {
                // In count mode, a bill with any tracker row on this side is recorded in
                // removeFids so that loadLinkCount leaves it out of the unlinked count.
                if(map.get(String.valueOf(fid)) != null){
                    removeFids.add(fid);
                }
            }
        }
    }
}
