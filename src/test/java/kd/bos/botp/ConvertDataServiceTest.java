/*
 * Checks ConvertDataService against convert rules seeded once for the class. It covers paths and
 * convertible bills, with names and app ids read from the design tables in the current locale, and
 * the rule ids of an app. It also covers table define lookups by number and key or by table id,
 * including through LinkQueryUtil. Only cds_a and cds_b get design rows, so cds_c shows how
 * missing names behave, and cds_t is deployed only for the table define checks.
 */
package kd.bos.botp;

import static kd.bos.botp.BotpFixture.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.botp.linkquery.LinkQueryUtil;
import kd.bos.entity.botp.ConvertBill;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertPath;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;

class ConvertDataServiceTest {

    private final ConvertDataService service = new ConvertDataService();

    @BeforeAll
    static void rules() {
        // Two rules join cds_a to cds_b; cds_c has no names; the rule to cds_d is a one-sided
        // drill-through (type 2).
        insert("T_BOTP_ConvertRule", "cds_r1", "cds_a", "cds_b", "cds_app", "0");
        // A second rule on the same pair, so the path check can show that both rules fold into one
        // path.
        insert("T_BOTP_ConvertRule", "cds_r2", "cds_a", "cds_b", "cds_app", "1");
        // cds_c has no design rows: its name and source app come back null in paths, and its
        // number is used as its name in convertible bills.
        insert("T_BOTP_ConvertRule", "cds_r3", "cds_c", "cds_b", "cds_app2", "0");
        insert("T_BOTP_ConvertRule", "cds_r4", "cds_a", "cds_d", "cds_app4", "2");
        String locale = Lang.get().toString();
        for (String[] bill : new String[][]{{"cds_a", "Bill A", "app_a"}, {"cds_b", "Bill B", "app_b"}}) {
            insert("T_META_EntityDesign", bill[0], bill[2]);
            insert("T_META_EntityDesign_L", bill[0], locale, bill[1]);
            // A name row in another locale, which must neither add a second path nor change the
            // names read.
            insert("T_META_EntityDesign_L", bill[0], "xx_XX", "Other " + bill[1]);
            insert("T_META_MAINENTITYINFO_L", bill[0], locale, bill[1]);
        }
        // Gives head, entry and subentry table ids 500, 501 and 502, which the lookups below
        // expect.
        BotpFixture.deployBill("cds_t", 500L);
    }

    /**
     * Fields in order: source number and name, target number and name, the rule's app id, then the
     * source and target bills' design app ids.
     */
    private static ConvertPath path(String... fields) {
        ConvertPath path = new ConvertPath();
        path.setSourceEntityNumber(fields[0]);
        path.setSourceEntityName(fields[1]);
        path.setTargetEntityNumber(fields[2]);
        path.setTargetEntityName(fields[3]);
        path.setBizAppId(fields[4]);
        path.setSourceBizAppId(fields[5]);
        path.setTargetBizAppId(fields[6]);
        return path;
    }

    private static List<String> describe(List<ConvertBill> bills) {
        // Sorted, so the assertions do not depend on the order the service returns.
        return bills.stream().map(bill -> bill.getEntityNumber() + ":" + bill.getEntityName()).sorted().collect(Collectors.toList());
    }

    @Test
    void loadAllConvertPathsGivesOnePathPerPairInTheCurrentLocale() {
        List<ConvertPath> paths = service.loadAllConvertPaths();
        // frequency uses ConvertPath's equals and expects exactly one path for the pair despite
        // its two rules.
        assertEquals(1, Collections.frequency(paths, path("cds_a", "Bill A", "cds_b", "Bill B", "cds_app", "app_a", "app_b")));
        assertTrue(paths.contains(path("cds_c", null, "cds_b", "Bill B", "cds_app2", null, "app_b")));
        // The type 2 rule yields no path.
        assertFalse(paths.contains(path("cds_a", "Bill A", "cds_d", null, "cds_app4", "app_a", null)));
    }

    @Test
    void loadConvertBillsGivesTargetsOfPushAndSourcesOfDraw() {
        assertEquals(Arrays.asList("cds_b:Bill B"), describe(service.loadConvertBills("cds_a", ConvertOpType.Push)));
        // Draw on cds_b lists its sources; cds_c has no name, so its number is shown.
        assertEquals(Arrays.asList("cds_a:Bill A", "cds_c:cds_c"), describe(service.loadConvertBills("cds_b", ConvertOpType.Draw)));
        assertEquals(Collections.emptyList(), describe(service.loadConvertBills("cds_d", ConvertOpType.BeforeDraw)));
    }

    @Test
    void loadThirdConvertBillsFlagsTheTargetOfAJoinedPair() {
        List<ConvertBill> bills = service.loadThirdConvertBills("cds_a", "cds_b");
        assertEquals(Arrays.asList("cds_b:Bill B"), describe(bills));
        assertEquals("cds_a", bills.get(0).getSourceEntityNumber());
        assertTrue(bills.get(0).getThirdPush());
        // No rule runs from cds_b to cds_a, so the reversed pair gives nothing.
        assertTrue(service.loadThirdConvertBills("cds_b", "cds_a").isEmpty());
    }

    @Test
    void loadConvertRuleIdsGivesTheRulesOfAnApp() {
        assertEquals(Arrays.asList("cds_r1", "cds_r2"), service.loadConvertRuleIdsByAppId("cds_app").stream().sorted().collect(Collectors.toList()));
        // A second method gives the same rule ids, checked here on an app with one rule.
        assertEquals(Arrays.asList("cds_r3"), service.loadConvertRuleIdsAppId("cds_app2"));
        assertTrue(service.loadConvertRuleIdsByAppId("cds_none").isEmpty());
    }

    @Test
    void tableDefinesByNumberAndKeyOrByTableId() {
        assertEquals(Long.valueOf(501L), service.loadTableDefine("cds_t", "entryentity").getTableId());
        assertEquals("subentryentity", service.loadTableDefine(502L).getEntityKey());
        // The table id overload gives the entity key as text, and for an unknown id a text
        // containing that id rather than an error; an unknown key looked up by number throws
        // instead.
        assertEquals("entryentity", LinkQueryUtil.loadTableDefine(501L));
        assertTrue(LinkQueryUtil.loadTableDefine(599L).contains("599"));
        assertEquals(Long.valueOf(500L), LinkQueryUtil.loadTableDefine("cds_t", "cds_t").getTableId());
        assertThrows(KDBizException.class, () -> LinkQueryUtil.loadTableDefine("cds_t", "nokey"));
    }
}
