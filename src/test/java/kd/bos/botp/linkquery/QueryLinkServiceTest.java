/*
 * Checks QueryLinkService and the data services behind it on the link tables of target bill qls_t.
 * Bill tracker links are read by source or target bill ids, newest first, and also as a map with
 * three keys per row. Link-entry rows come from the head or entry table, depending on the target
 * entity. Write-back snapshots are filtered by source bill, source row or snapshot id and
 * completed with their rule version. Tc links are counted and paged, with each unlinked source or
 * target bill given a row of its own.
 */
package kd.bos.botp.linkquery;

import static kd.bos.botp.BotpFixture.ids;
import static kd.bos.botp.BotpFixture.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.botp.BotpFixture;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.linkquery.LinkTrackerPo;
import kd.bos.entity.botp.linkquery.QueryLkLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkPo;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;

/**
 * Source bill qls_s (table id 2100) and target bill qls_t (2000), with their links.
 */
class QueryLinkServiceTest {

    /**
     * Creation time of tracker 9001 and of every bill row; the paging test compares each row's
     * create times with its toString.
     */
    private static final Timestamp CREATED = Timestamp.valueOf("2026-01-01 10:00:00");

    private final QueryLinkService service = new QueryLinkService();

    @BeforeAll
    static void links() {
        BotpFixture.deployBill("qls_s", 2100L);
        BotpFixture.deployBill("qls_t", 2000L);
        // Source bill 501 links to 601 and then 602, and 502 links to 603 last, so newest first
        // orders them 9003, 9002, 9001.
        insert("t_botp_billtracker", 9001L, 2100L, 501L, 2000L, 601L, CREATED);
        insert("t_botp_billtracker", 9002L, 2100L, 501L, 2000L, 602L, Timestamp.valueOf("2026-01-02 10:00:00"));
        insert("t_botp_billtracker", 9003L, 2100L, 502L, 2000L, 603L, Timestamp.valueOf("2026-01-03 10:00:00"));
        // Head link rows: target bill 701 from source bill 501 row 5011, and 702 from 502 row
        // 5021; entry link row 7011 comes from 501 row 5012.
        insert("qls_t_lk", 701L, 1L, 1, 2100L, 501L, 5011L);
        insert("qls_t_lk", 702L, 2L, 1, 2100L, 502L, 5021L);
        insert("qls_t_elk", 7011L, 3L, 1, 2101L, 501L, 5012L);
        // Version qls_v1 of rule qls_wbr, with versions 3 and 4 and data qls-data; snapshots 801
        // and 803 use it.
        insert("T_BOTP_WriteBackRuleVer", "qls_v1", "qls_wbr", "3", "4", "qls-data");
        insert("qls_t_wb", 801L, 0L, 1, "qls_v1", "i1", "save", 2101L, 5011L, 501L, "5");
        // Snapshot 802 names version qls_vx, which has no row, so its rule fields come back null.
        insert("qls_t_wb", 802L, 0L, 1, "qls_vx", "i1", "save", 2101L, 5021L, 502L, "6");
        insert("qls_t_wb", 803L, 0L, 1, "qls_v1", "i1", "save", 2101L, 5031L, 503L, "7");
        // Source bills S-1 to S-5 get ids 511 to 515.
        for (int i = 1; i <= 5; i++) {
            insert("qls_s", 510L + i, "S-" + i, CREATED);
        }
        // T-3 and T-4 have no tc links, for the unlinked-target page.
        insert("qls_t", 721L, "T-1", CREATED);
        insert("qls_t", 722L, "T-2", CREATED);
        insert("qls_t", 723L, "T-3", CREATED);
        insert("qls_t", 724L, "T-4", CREATED);
        // tracker columns: fid, fstableid, fsbillid, fsid, fttableid, ftbillid, ftid
        insert("qls_t_tc", 1L, 2100L, 511L, 511L, 2000L, 721L, 721L);
        insert("qls_t_tc", 2L, 2100L, 512L, 512L, 2000L, 721L, 721L);
        insert("qls_t_tc", 3L, 2100L, 513L, 513L, 2000L, 722L, 722L);
    }

    /**
     * Turns each row into text for list comparison, keeping the service's order.
     */
    private static <T> List<String> describe(List<T> rows, Function<T, String> row) {
        return rows.stream().map(row).collect(Collectors.toList());
    }

    /**
     * Builds a map from alternating keys and values.
     */
    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static QueryTrackerLinkArgs trackerArgs(List<String> sourceBillIds, List<String> targetBillIds) {
        QueryTrackerLinkArgs args = new QueryTrackerLinkArgs();
        args.setTargetNumber("qls_t");
        args.setSourceBillIds(sourceBillIds);
        args.setTargetBillIds(targetBillIds);
        return args;
    }

    private List<String> trackerFids(List<String> sourceBillIds, List<String> targetBillIds) {
        return describe(service.queryTrackerLink(trackerArgs(sourceBillIds, targetBillIds)), LinkTrackerPo::getFid);
    }

    @Test
    void trackerLinksBySourceOrTargetNewestFirst() {
        // Source 501 alone gives both of its rows, 9002 before the older 9001.
        assertEquals(Arrays.asList("9002", "9001"), trackerFids(ids("501"), ids()));
        // lists of one size must both match; of other sizes either one
        assertEquals(Arrays.asList("9003"), trackerFids(ids("502"), ids("603")));
        // With one id each, both must match the same row, and no row joins 501 to 603.
        assertTrue(trackerFids(ids("501"), ids("603")).isEmpty());
        // Lists of different sizes match on either side, so 501's rows and 603's row all come
        // back.
        assertEquals(Arrays.asList("9003", "9002", "9001"), trackerFids(ids("501"), ids("603", "604")));
        // Loading by fid keeps the same newest-first order.
        assertEquals(Arrays.asList("9003", "9001"), describe(new LinkTrackerDataQueryService().loadLinkTracker(ids("9001", "9003")), LinkTrackerPo::getFid));
        assertTrue(trackerFids(ids(), ids()).isEmpty());
        assertTrue(new LinkTrackerDataQueryService().loadLinkTracker(ids()).isEmpty());
    }

    @Test
    void trackerLinkMapKeysEachRowThreeWays() {
        // Each row is keyed "source,target", ",target" and "source,"; both rows of 501 share
        // "501,", which ends up on 9001.
        assertEquals(map("501,601", "9001", "501,602", "9002", ",601", "9001", ",602", "9002", "501,", "9001"),
                service.queryTrackerLinkMap(trackerArgs(ids("501"), ids())));
        // A target id alone still yields all three keys of the matching row.
        assertEquals(map("502,603", "9003", ",603", "9003", "502,", "9003"), service.queryTrackerLinkMap(trackerArgs(ids(), ids("603"))));
        assertTrue(service.queryTrackerLinkMap(trackerArgs(ids(), ids())).isEmpty());
    }

    private static QueryLkLinkArgs lkArgs(String targetEntity, List<String> sbillIds, List<String> sIds, List<String> tIds) {
        QueryLkLinkArgs args = new QueryLkLinkArgs();
        args.setTargetNumber("qls_t");
        args.setTargetEntity(targetEntity);
        args.setSbillIds(sbillIds);
        args.setsIds(sIds);
        args.settIds(tIds);
        return args;
    }

    @Test
    void lkLinksOfTheBillHeadOrAnEntry() {
        // A target entity equal to the bill number reads head link rows by source bill id.
        assertEquals(Arrays.asList("701:501:5011"),
                describe(service.queryLkLink(lkArgs("qls_t", ids("501"), ids(), ids())), lk -> lk.getFid() + ":" + lk.getFsbillid() + ":" + lk.getFsid()));
        // An entry key reads the entry link table by target row id (fentryid 7011).
        assertEquals(Arrays.asList("7011:501:5012"),
                describe(service.queryLkLink(lkArgs("entryentity", ids(), ids(), ids("7011"))), lk -> lk.getFid() + ":" + lk.getFsbillid() + ":" + lk.getFsid()));
        // Map keys are "sbill,sid,fid" and "sbill,,", each mapped to the source bill id.
        assertEquals(map("502,5021,702", "502", "502,,", "502"), service.queryLkLinkMap(lkArgs("qls_t", ids("502"), ids("5021"), ids("702"))));
        assertTrue(service.queryLkLink(lkArgs("qls_t", ids(), ids(), ids())).isEmpty());
        assertTrue(service.queryLkLinkMap(lkArgs("qls_t", ids(), ids(), ids())).isEmpty());
        // An entity key the bill lacks gives no rows.
        assertTrue(service.queryLkLink(lkArgs("noentity", ids("501"), ids(), ids())).isEmpty());
    }

    private static QueryWbSnapArgs wbArgs(List<String> sbillids, List<String> sids, List<String> fids) {
        QueryWbSnapArgs args = new QueryWbSnapArgs();
        args.setTargetNumber("qls_t");
        args.setSbillids(sbillids);
        args.setSids(sids);
        args.setFids(fids);
        return args;
    }

    private List<String> snapshots(List<String> sbillids, List<String> sids, List<String> fids) {
        return describe(service.queryWbSnap(wbArgs(sbillids, sids, fids)),
                snap -> snap.getFid() + ":" + snap.getFruleid() + ":" + snap.getForiversion() + ":" + snap.getFextversion() + ":" + snap.getFdata());
    }

    @Test
    void wbSnapshotsCompletedWithTheirRuleVersion() {
        // 802's version has no row, so only its own snapshot fields are filled.
        assertEquals(Arrays.asList("801:qls_wbr:3:4:qls-data", "802:null:null:null:null"), snapshots(ids("501", "502"), ids(), ids()));
        // Source bill ids and source row ids together narrow the rows down to 802.
        assertEquals(Arrays.asList("802:null:null:null:null"), snapshots(ids("501", "502"), ids("5021"), ids()));
        assertEquals(Arrays.asList("803:qls_wbr:3:4:qls-data"), snapshots(ids(), ids(), ids("803")));
        // Snapshot ids add rows beyond the source bill filter: 801 by bill 501 and 803 by its id.
        assertEquals(Arrays.asList("801:qls_wbr:3:4:qls-data", "803:qls_wbr:3:4:qls-data"), snapshots(ids("501"), ids(), ids("803")));
        assertEquals(Arrays.asList("802:null:null:null:null"), snapshots(ids(), ids("5021"), ids()));
        // Each snapshot is keyed both by its fid and by its source bill id.
        assertEquals(map("801", "801", "501", "801"), service.queryWbSnapMap(wbArgs(ids("501"), ids(), ids())));
        // A null source bill list is accepted like an empty one.
        assertEquals(map("803", "803", "503", "803"), service.queryWbSnapMap(wbArgs(null, ids(), ids("803"))));
        assertTrue(snapshots(ids(), ids(), ids()).isEmpty());
        assertTrue(service.queryWbSnapMap(wbArgs(ids(), ids(), ids())).isEmpty());
    }

    @Test
    void tcLinksCountThenPagesWithUnlinkedBillsShownOnce() {
        QueryTcLinkArgs args = new QueryTcLinkArgs();
        args.setSourceNumber("qls_s");
        args.setTargetNumber("qls_t");
        args.setSourceBillnos(ids("S-1", "S-2", "S-3", "S-4", "S-5"));
        args.setPageIndex(1);
        args.setPageRows(2);
        // Three linked rows plus S-4 and S-5 once each give 5.
        assertEquals(Integer.valueOf(5), service.queryTcLinkCount(args));
        assertEquals(Arrays.asList("S-1>T-1", "S-2>T-1"), describe(service.queryTcLink(args), row -> row.getSourceBillNo() + ">" + row.getTargetBillNo()));

        LinkTcDataQueryService tc = new LinkTcDataQueryService();
        assertEquals(Integer.valueOf(5), tc.loadLinkCount(args));
        List<List<String>> pages = new ArrayList<>();
        for (int page = 1; page <= 3; page++) {
            args.setPageIndex(page);
            List<QueryTcLinkPo> rows = tc.loadLinkTc(args);
            pages.add(describe(rows, row -> row.getSourceBillNo() + ">" + row.getTargetBillNo()));
            // The source create time is compared on every row; the target create time only when
            // the row has a target.
            assertTrue(rows.stream().allMatch(row -> CREATED.toString().equals(row.getSourceCreatetime())
                    && (row.getTargetBillNo() == null || CREATED.toString().equals(row.getTargetCreatetime()))));
        }
        assertEquals(Arrays.asList("S-1>T-1", "S-2>T-1"), pages.get(0));
        // Page 2 holds the last linked row; then the unlinked bills fill the rest, one on page 2
        // and one on page 3, in either order.
        assertEquals("S-3>T-2", pages.get(1).get(0));
        assertEquals(2, pages.get(1).size());
        assertEquals(1, pages.get(2).size());
        assertEquals(new HashSet<>(Arrays.asList("S-4>null", "S-5>null")), new HashSet<>(Arrays.asList(pages.get(1).get(1), pages.get(2).get(0))));
    }

    /**
     * Sets the page size, checks the count, then reads page 2 directly without page 1.
     */
    private static List<String> jumpToPage(QueryTcLinkArgs args, int pageRows, int count) {
        LinkTcDataQueryService tc = new LinkTcDataQueryService();
        args.setPageRows(pageRows);
        assertEquals(Integer.valueOf(count), tc.loadLinkCount(args));
        args.setPageIndex(2);
        return describe(tc.loadLinkTc(args), row -> row.getSourceBillNo() + ">" + row.getTargetBillNo());
    }

    @Test
    void tcPageJumpedToShowsTheUnlinkedBillsLaidOutForIt() {
        QueryTcLinkArgs args = new QueryTcLinkArgs();
        args.setSourceNumber("qls_s");
        args.setTargetNumber("qls_t");
        // Without bill numbers there is nothing to count.
        assertEquals(Integer.valueOf(0), service.queryTcLinkCount(args));
        // 3 linked rows fill page 1 of 3 rows, so the unlinked source bills start on page 2
        args.setSourceBillnos(ids("S-1", "S-2", "S-3", "S-4", "S-5"));
        assertEquals(new HashSet<>(Arrays.asList("S-4>null", "S-5>null")), new HashSet<>(jumpToPage(args, 3, 5)));
        // unlinked source bills fill page 1, the unlinked target bills come on page 2
        args.setSourceBillnos(ids("S-4", "S-5"));
        args.setTargetBillnos(ids("T-3", "T-4"));
        // Two unlinked sources and two unlinked targets give a count of 4; page 2 of 2 rows holds
        // the targets, with no source.
        assertEquals(new HashSet<>(Arrays.asList("null>T-3", "null>T-4")), new HashSet<>(jumpToPage(args, 2, 4)));
    }

    @Test
    void tcRowsByBillIdsOrByTheirIds() {
        MainEntityType target = EntityMetadataCache.getDataEntityType("qls_t");
        LinkSetElement linkSet = EntityMetadataCache.getLinkSet("qls_t");
        LinkTcDataQueryService tc = new LinkTcDataQueryService();
        // By source bill ids the map is keyed by fsbillid; 514 has no tc row and is absent.
        assertEquals(new HashSet<>(Arrays.asList("511", "513")), tc.loadTcByFids(target, linkSet, ids("511", "513", "514"), null).keySet());
        // By target bill ids the key is the target bill; 723 has no tc row.
        assertEquals(new HashSet<>(Arrays.asList("721")), tc.loadTcByFids(target, linkSet, null, ids("721", "723")).keySet());
        // Loading by tc fid gives rows 1 and 3, from source bills 511 and 513.
        assertEquals(Arrays.asList("511", "513"), describe(tc.loadTcByFid(target, linkSet, ids("1", "3")), QueryTcLinkPo::getFsbillid));
        // Both lists null, or an empty fid list, give nothing.
        assertTrue(tc.loadTcByFids(target, linkSet, null, null).isEmpty());
        assertTrue(tc.loadTcByFid(target, linkSet, ids()).isEmpty());
    }
}
