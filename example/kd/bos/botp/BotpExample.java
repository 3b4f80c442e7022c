/*
 * Builds a small BOTP setup in the database and prints what the module's services return for it.
 * main runs the schema script on the meta route and deploys a source bill and a target bill
 * through deployBill. It then seeds convert rules, localized bill names, bill rows, tracker rows
 * and a write-back snapshot through insert. Finally it queries ConvertDataService,
 * QueryLinkService and LastBillRuleService in turn. deployBill creates the bill's tables on the
 * base route and registers its metadata in EntityMetadataCache, where the services later look
 * bills up by number or table id; the script and both deploys must come before any insert, since
 * the inserts go into tables those steps create.
 */
package kd.bos.botp;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.botp.linkquery.QueryLinkService;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.LastBillRuleRecord;
import kd.bos.entity.botp.linkquery.QueryTcLinkArgs;
import kd.bos.entity.botp.linkquery.QueryTcLinkPo;
import kd.bos.entity.botp.linkquery.QueryTrackerLinkArgs;
import kd.bos.entity.botp.linkquery.QueryWbSnapArgs;
import kd.bos.entity.botp.linkquery.QueryWriteBackSnapPo;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.lang.Lang;

/**
 * Does the host's part on the stand-in of the platform (stubs/): runs the schema, deploys a demo
 * source bill and target bill, puts a few rows in, then calls the module and prints what it gives.
 */
public class BotpExample {

    public static void main(String[] args) {
        // The rows inserted below into T_BOTP_ and T_META_ tables need this schema in place, so
        // the script runs first.
        DB.update(DBRoute.meta, "RUNSCRIPT FROM 'classpath:/botp-schema.sql'", null);
        // Table ids 100 and 200 give demo_src head 100, entry 101 and subentry 102, and demo_tgt
        // 200, 201 and 202; the tracker rows below refer to these numbers.
        deployBill("demo_src", 100L);
        deployBill("demo_tgt", 200L);
        // Names are stored under the current language's locale string, the locale the convert
        // services read names in, so the printed names are filled.
        String locale = Lang.get().toString();
        // Values are positional because insert lists no columns: rule id, source bill, target
        // bill, app id and the rule's type flag.
        insert("T_BOTP_ConvertRule", "rule1", "demo_src", "demo_tgt", "demo_app", "0");
        for (String[] bill : new String[][]{{"demo_src", "Demo source bill"}, {"demo_tgt", "Demo target bill"}}) {
            insert("T_META_EntityDesign", bill[0], "demo_app");
            insert("T_META_EntityDesign_L", bill[0], locale, bill[1]);
            insert("T_META_MAINENTITYINFO_L", bill[0], locale, bill[1]);
        }
        Date now = new Date();
        insert("demo_src", 1L, "SRC-001", now);
        insert("demo_src", 2L, "SRC-002", now);
        insert("demo_tgt", 11L, "TGT-001", now);
        // Links source head row 1 of bill 1 (table 100) to target head row 11 of bill 11 (table
        // 200), so SRC-001 shows as linked to TGT-001 and SRC-002 stays unlinked.
        insert("demo_tgt_tc", 1L, 100L, 1L, 1L, 200L, 11L, 11L);
        // Bill-level tracker row from source table 100, bill 1 to target table 200, bill 11; the
        // query by target bill id "11" below finds it.
        insert("t_botp_billtracker", 1L, 100L, 1L, 200L, 11L, now);
        insert("T_BOTP_WriteBackRuleVer", "ver1", "wbrule1", "1", "0", "{\"qty\":\"sum\"}");
        // Snapshot 1 names version ver1 and source bill 1 (fsbillid, the ninth value), so the
        // snapshot query by source bill id "1" finds it and completes it with rule wbrule1.
        insert("demo_tgt_wb", 1L, 0L, 1, "ver1", "item1", "push", 100L, 1L, 1L, "5");

        ConvertDataService convertData = new ConvertDataService();
        System.out.println("convert paths: " + convertData.loadAllConvertPaths());
        // Push from demo_src lists the targets of its rules; with rule1 alone this is demo_tgt
        // with its locale name.
        for (ConvertBill bill : convertData.loadConvertBills("demo_src", ConvertOpType.Push)) {
            System.out.println("push demo_src to: " + bill.getEntityNumber() + " (" + bill.getEntityName() + ")");
        }

        QueryLinkService queryLink = new QueryLinkService();
        QueryTrackerLinkArgs trackerArgs = new QueryTrackerLinkArgs();
        trackerArgs.setTargetNumber("demo_tgt");
        // An empty source list with one target id selects by target only; the map keys each row as
        // "source,target", ",target" and "source,", so this row prints under "1,11", ",11" and
        // "1,", each mapped to fid 1.
        trackerArgs.setSourceBillIds(Collections.emptyList());
        trackerArgs.setTargetBillIds(Arrays.asList("11"));
        System.out.println("bill tracker of target 11: " + queryLink.queryTrackerLinkMap(trackerArgs));

        QueryTcLinkArgs tcArgs = new QueryTcLinkArgs();
        tcArgs.setSourceNumber("demo_src");
        tcArgs.setTargetNumber("demo_tgt");
        tcArgs.setSourceBillnos(Arrays.asList("SRC-001", "SRC-002"));
        // Pages count from 1; the count and the page hold one row per link plus one per unlinked
        // source bill: here SRC-001 to TGT-001 and SRC-002 alone, a count of 2.
        tcArgs.setPageIndex(1);
        tcArgs.setPageRows(10);
        System.out.println("link rows of SRC-001, SRC-002: " + queryLink.queryTcLinkCount(tcArgs));
        for (QueryTcLinkPo row : queryLink.queryTcLink(tcArgs)) {
            System.out.println("  " + row.getSourceBillNo() + " -> " + row.getTargetBillNo());
        }

        QueryWbSnapArgs wbArgs = new QueryWbSnapArgs();
        wbArgs.setTargetNumber("demo_tgt");
        wbArgs.setSbillids(Arrays.asList("1"));
        for (QueryWriteBackSnapPo snap : queryLink.queryWbSnap(wbArgs)) {
            System.out.println("write-back snapshot " + snap.getFid() + ": rule " + snap.getFruleid() + ", data " + snap.getFdata());
        }

        LastBillRuleService lastBillRule = new LastBillRuleService();
        System.out.println("last bill rule enabled: " + lastBillRule.isEnabled());
        // isEnabled reads the system property enable_last_bill_rule ("TRUE" enables it, an absent
        // property or "no" does not), so this part runs only when the JVM is started with it set.
        if (lastBillRule.isEnabled()) {
            LastBillRuleRecord record = new LastBillRuleRecord(1L, "demo_src", "push");
            record.setBill("demo_tgt");
            record.setRule("rule1");
            lastBillRule.addRecord(record);
            // Reading back goes through the service's check of stale choices; rule1 does join
            // demo_src to demo_tgt, so the bill and rule come back as stored.
            record = lastBillRule.getLastBillRuleRecord(1L, "demo_src", "push");
            System.out.println("last choice of user 1 on demo_src: " + record.getBill() + " by rule " + record.getRule());
        }
    }

    /**
     * Deploys a bill as the host does: its tables, metadata and table definitions (head tableId,
     * entry tableId + 1, subentry tableId + 2). The bill's table is its number; it has an entry
     * "entryentity" (key entryid) with a subentry "subentryentity" (key subid), and a link set with
     * a tracker table, a write-back snapshot table and link-entry tables on its head and entry.
     */
    public static BillEntityType deployBill(String number, long tableId) {
        // Each template's %s becomes the bill number, so demo_src gives demo_src_e, demo_src_tc
        // and so on; no template has IF NOT EXISTS, so a number can be deployed only once per
        // database.
        for (String ddl : new String[]{
                "%s (id BIGINT PRIMARY KEY, billno VARCHAR(50), createtime TIMESTAMP)",
                "%s_e (entryid BIGINT PRIMARY KEY, id BIGINT)",
                "%s_s (subid BIGINT PRIMARY KEY, entryid BIGINT)",
                "%s_tc (fid BIGINT, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT, fttableid BIGINT, ftbillid BIGINT, ftid BIGINT)",
                "%s_lk (fid BIGINT, fpkid BIGINT, fseq INT, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT)",
                "%s_elk (fentryid BIGINT, fpkid BIGINT, fseq INT, fstableid BIGINT, fsbillid BIGINT, fsid BIGINT)",
                "%s_wb (fid BIGINT, fentryid BIGINT, fseq INT, fruleverid VARCHAR(36), fruleitemid VARCHAR(36), foperate VARCHAR(20),"
                        + " fstableid BIGINT, fsid BIGINT, fsbillid BIGINT, fwritevalue VARCHAR(50))"}) {
            // Bill tables go on the base route, while the schema and rule tables are on meta;
            // inserts into these tables must use DBRoute.base.
            DB.update(DBRoute.base, "CREATE TABLE " + String.format(ddl, number), null);
        }
        BillEntityType bill = new BillEntityType(number, number, "id", "demo", "billno");
        EntityType entry = new EntityType("entryentity", number + "_e", "entryid", bill);
        // The subentry is created with entry as its parent; the reference itself is not kept here.
        new SubEntryType("subentryentity", number + "_s", "subid", entry);
        // Head link rows are keyed by the bill number and entry link rows by "entryentity", each
        // with its own table.
        LinkSetElement linkSet = new LinkSetElement(number + "_tc", number + "_wb", Arrays.asList(
                new LinkSetItemElement(number, "billhead_lk", number + "_lk"),
                new LinkSetItemElement("entryentity", "entryentity_lk", number + "_elk")));
        // For demo_src this registers 100 for the head, 101 for entryentity and 102 for
        // subentryentity; tracker rows carry these ids, and lookups by table id give back the
        // entity key.
        EntityMetadataCache.put(bill, linkSet, new TableDefine(tableId, number, number),
                new TableDefine(tableId + 1, number, "entryentity"), new TableDefine(tableId + 2, number, "subentryentity"));
        return bill;
    }

    public static void insert(String table, Object... values) {
        // One "?" per value, so three values give VALUES (?,?,?); the values must match the
        // table's column count and order.
        DB.update(DBRoute.base, "INSERT INTO " + table + " VALUES (" + String.join(",", Collections.nCopies(values.length, "?")) + ")", values);
    }
}
