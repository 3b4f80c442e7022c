/*
 * Checks how EntryTrackReader turns tracker rows into BFRow links. Each BFRow pairs a source and a
 * target BFRowId of main table id, bill id, table id and row id, with the main table id derived
 * from the row's table id: for example, table 1101 belongs to main table 1100. Bill-level reads
 * fold a bill's links into one head-to-head row per bill pair, while entry-level reads keep each
 * row. Full reads follow the sources upstream, and a cycle is read only once. Empty or null ids
 * and a bill without a link set give empty results.
 */
package kd.bos.botp;

import static kd.bos.botp.BotpFixture.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.TableDefine;

/**
 * Bills linked in a chain A -> B -> C (table ids 1000, 1100, 1200; entry tables +1, subentry +2),
 * and D <-> E linked in a cycle (1300, 1400).
 */
class EntryTrackReaderTest {

    /**
     * Bill id 3 (C-1), the start bill of most reads.
     */
    private static final Long[] C1 = {3L};

    private final EntryTrackReader reader = new EntryTrackReader();

    @BeforeAll
    static void chain() {
        for (String bill : new String[]{"a", "b", "c", "d", "e"}) {
            // The table id comes from the letter: 'c' - 'a' = 2 gives 1000 + 200 = 1200.
            BotpFixture.deployBill("etr_" + bill, 1000L + 100 * (bill.charAt(0) - 'a'));
        }
        // C-2 (id 4) has no entries or links and appears only in the exists check.
        insert("etr_c", 3L, "C-1", null);
        insert("etr_c", 4L, "C-2", null);
        insert("etr_c_e", 301L, 3L);
        insert("etr_c_e", 302L, 3L);
        insert("etr_c_s", 3011L, 301L);
        // tracker columns: fid, fstableid, fsbillid, fsid, fttableid, ftbillid, ftid
        insert("etr_b_tc", 1L, 1001L, 1L, 101L, 1101L, 2L, 201L);
        // C's rows: B entry 201 to C entry 301, B head (bill 2, id 2) to C entry 302, and B entry
        // 201 to C subentry row 301 in table 1202.
        insert("etr_c_tc", 2L, 1101L, 2L, 201L, 1201L, 3L, 301L);
        insert("etr_c_tc", 3L, 1100L, 2L, 2L, 1201L, 3L, 302L);
        insert("etr_c_tc", 4L, 1101L, 2L, 201L, 1202L, 3L, 301L);
        // a row of another target table (B's entry) in C's tracker table
        insert("etr_c_tc", 5L, 1001L, 1L, 101L, 1101L, 3L, 201L);
        insert("etr_e_tc", 6L, 1301L, 5L, 501L, 1401L, 6L, 601L);
        insert("etr_d_tc", 7L, 1401L, 6L, 601L, 1301L, 5L, 501L);
        // A main entity with a null link set and no tables, under table id 1500, for the
        // no-link-set checks.
        EntityMetadataCache.put(new MainEntityType("etr_nolink", "etr_nolink", "id", "demo"), null, new TableDefine(1500L, "etr_nolink", "etr_nolink"));
    }

    /**
     * Argument order: source main table, bill, table and row, then the same for the target.
     */
    private static BFRow row(long sMain, long sBill, long sTable, long sId, long tMain, long tBill, long tTable, long tId) {
        BFRow row = new BFRow();
        row.setSId(new BFRowId(sMain, sBill, sTable, sId));
        row.setId(new BFRowId(tMain, tBill, tTable, tId));
        return row;
    }

    private static final BFRow A_TO_B = row(1000, 1, 1001, 101, 1100, 2, 1101, 201);
    private static final BFRow B_TO_C301 = row(1100, 2, 1101, 201, 1200, 3, 1201, 301);
    private static final BFRow B_TO_C302 = row(1100, 2, 1100, 2, 1200, 3, 1201, 302);
    private static final BFRow B_TO_C_SUB = row(1100, 2, 1101, 201, 1200, 3, 1202, 301);

    @Test
    void upstreamBillLinksOneLevelAndTheFullWalk() {
        // All three C links run from B bill 2 to C bill 3, so one head row remains, with head
        // table ids and bill ids in place of table and row ids.
        BFRow bToC = row(1100, 2, 1100, 2, 1200, 3, 1200, 3);
        assertEquals(Collections.singleton(bToC), reader.readUpBillBFRows("etr_c", C1));
        // The table id overload, given C's head 1200, gives the same row.
        assertEquals(Collections.singleton(bToC), reader.readUpBillBFRows(1200L, C1));
        // The full walk adds A to B at bill level, read from B's tracker table.
        assertEquals(new HashSet<>(Arrays.asList(bToC, row(1000, 1, 1000, 1, 1100, 2, 1100, 2))), reader.readFullUpBillBFRows("etr_c", C1));
    }

    @Test
    void upstreamEntryLinksOfEveryOverload() {
        List<BFRow> entries = Arrays.asList(B_TO_C301, B_TO_C302);
        Long[] entryIds = {301L, 302L};
        // Reading by entry key and ids leaves out the subentry link in table 1202.
        assertEquals(entries, reader.readUpEntryBFRows("etr_c", "entryentity", entryIds));
        assertEquals(entries, reader.readUpEntryBFRows("etr_c", "entryentity", C1, entryIds));
        assertEquals(entries, reader.readUpEntryBFRows(1201L, C1, entryIds));
        // With true, the link from B's head (B_TO_C302) is dropped and only the entry-to-entry row
        // remains.
        assertEquals(Arrays.asList(B_TO_C301), reader.readUpEntryBFRows(1201L, C1, entryIds, true));
        List<BFRow> wholeBill = Arrays.asList(B_TO_C301, B_TO_C302, B_TO_C_SUB);
        // The whole bill gives all three of C's rows in insert order; the fid 5 row, whose target
        // table is B's entry, never appears.
        assertEquals(wholeBill, reader.readUpEntryBFRows("etr_c", C1));
        // An empty entry key with false also reads the whole bill.
        assertEquals(wholeBill, reader.readUpEntryBFRows("etr_c", "", C1, false));
    }

    @Test
    void fullUpstreamEntryWalks() {
        // Without the flag the walk goes on from B entry 201 to A_TO_B; with true only C's own
        // rows are read.
        assertEquals(Arrays.asList(B_TO_C301, B_TO_C302, B_TO_C_SUB, A_TO_B), reader.readFullUpEntryBFRows("etr_c", C1, false));
        assertEquals(Arrays.asList(B_TO_C301, B_TO_C302, B_TO_C_SUB), reader.readFullUpEntryBFRows("etr_c", C1, true));
        assertEquals(Arrays.asList(B_TO_C301, A_TO_B), reader.readFullUpEntryBFRows("etr_c", "entryentity", C1, new Long[]{301L}));
        // 302's only upstream link starts at B's head, so with true nothing is left.
        assertTrue(reader.readFullUpEntryBFRows("etr_c", "entryentity", C1, new Long[]{302L}, true).isEmpty());
    }

    @Test
    void aCycleOfLinksIsReadOnce() {
        BFRow dToE = row(1300, 5, 1301, 501, 1400, 6, 1401, 601);
        BFRow eToD = row(1400, 6, 1401, 601, 1300, 5, 1301, 501);
        // At bill level, D to E and E to D are each read once before the walk stops.
        assertEquals(2, reader.readFullUpBillBFRows("etr_e", new Long[]{6L}).size());
        // the start bill is not a source yet, so its links come once more when the cycle reaches it
        assertEquals(Arrays.asList(dToE, eToD, dToE), reader.readFullUpEntryBFRows("etr_e", new Long[]{6L}, false));
    }

    @Test
    void isExistsEntryTrackerBySourceEntryOrBill() {
        // Arguments are the source table and id, whether the source is an entry, the target main
        // table and the target bill ids; B entry 201 reaches C bill 3.
        assertTrue(reader.isExistsEntryTracker(1101L, 201L, true, 1200L, C1));
        assertFalse(reader.isExistsEntryTracker(1101L, 202L, true, 1200L, C1));
        // With false the source is B's head table 1100 with id 2, matching fid 3.
        assertTrue(reader.isExistsEntryTracker(1100L, 2L, false, 1200L, C1));
        assertFalse(reader.isExistsEntryTracker(1100L, 9L, false, 1200L, C1));
    }

    @Test
    void billIdsThatExistAndBillIdsOfEntries() {
        // Only ids with a row in etr_c come back, so 99 is dropped.
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), reader.readExistsBillIds("etr_c", new Long[]{3L, 4L, 99L}));
        assertEquals(Collections.singleton(3L), reader.readBillIds("etr_c", "entryentity", new Long[]{301L, 302L}));
        // Subentry id 3011 leads through entry 301 to bill 3.
        assertEquals(Collections.singleton(3L), reader.readBillIds("etr_c", "subentryentity", new Long[]{3011L}));
        // An empty key, or the bill number as key, returns the ids as given without checking that
        // they exist; an unknown key gives nothing.
        assertEquals(new HashSet<>(Arrays.asList(7L, 8L)), reader.readBillIds("etr_c", "", new Long[]{7L, 8L}));
        assertEquals(Collections.singleton(7L), reader.readBillIds("etr_c", "etr_c", new Long[]{7L}));
        assertTrue(reader.readBillIds("etr_c", "nokey", new Long[]{301L}).isEmpty());
    }

    @Test
    void noIdsOrNoLinkSetGiveNothing() {
        assertTrue(reader.readUpBillBFRows(1200L, new Long[0]).isEmpty());
        assertTrue(reader.readUpEntryBFRows(1200L, null).isEmpty());
        assertTrue(reader.readUpEntryBFRows("etr_c", "entryentity", new Long[0]).isEmpty());
        assertFalse(reader.isExistsEntryTracker(1101L, 201L, true, 1200L, new Long[0]));
        assertTrue(reader.readExistsBillIds("etr_c", null).isEmpty());
        // Table 1500 belongs to the entity with no link set.
        assertTrue(reader.readUpBillBFRows(1500L, new Long[]{1L}).isEmpty());
        assertTrue(reader.readUpEntryBFRows(1500L, new Long[]{1L}).isEmpty());
        assertTrue(reader.readUpEntryBFRows("etr_nolink", "entryentity", new Long[]{1L}).isEmpty());
        assertFalse(reader.isExistsEntryTracker(1500L, 1L, false, 1500L, new Long[]{1L}));
    }
}
