/*
 * Checks LastBillRuleService, which stores a chosen target bill and rule per user, current bill
 * and operation type. Each test uses its own user ids, so stored choices never cross between
 * tests. The fixture gives lbr_src a rule to lbr_tgt and a rule lbr_stale to lbr_gone, a bill that
 * is never deployed. Reading a choice back checks it against these rules and bills and clears or
 * widens whatever no longer fits. Saving either inserts, updates, or rolls back and logs.
 */
package kd.bos.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.botp.LastBillRuleRecord;

class LastBillRuleServiceTest {

    private final LastBillRuleService service = new LastBillRuleService();

    @BeforeAll
    static void bills() {
        BotpFixture.deployBill("lbr_src", 600L);
        BotpFixture.deployBill("lbr_tgt", 610L);
        BotpFixture.insert("T_BOTP_ConvertRule", "lbr_rule", "lbr_src", "lbr_tgt", "lbr_app", "0");
        BotpFixture.insert("T_BOTP_ConvertRule", "lbr_stale", "lbr_src", "lbr_gone", "lbr_app", "0");
    }

    /**
     * Saves a choice for lbr_src and returns what the service reads back, so callers see any
     * change made on reading.
     */
    private LastBillRuleRecord choose(long userId, String opType, String bill, String rule) {
        LastBillRuleRecord record = new LastBillRuleRecord(userId, "lbr_src", opType);
        record.setBill(bill);
        record.setRule(rule);
        service.addRecord(record);
        return service.getLastBillRuleRecord(userId, "lbr_src", opType);
    }

    @Test
    void isEnabledOnlyWhenTheParameterIsTrue() {
        try {
            // System properties are global to the JVM, so the property is cleared before and after
            // to keep other tests from seeing it.
            System.clearProperty("enable_last_bill_rule");
            assertFalse(service.isEnabled());
            // "TRUE" enables; "no" does not.
            System.setProperty("enable_last_bill_rule", "TRUE");
            assertTrue(service.isEnabled());
            System.setProperty("enable_last_bill_rule", "no");
            assertFalse(service.isEnabled());
        } finally {
            System.clearProperty("enable_last_bill_rule");
        }
    }

    @Test
    void addRecordInsertsThenUpdatesTheStoredChoice() {
        // A first save inserts: an id and a create time are set, but no modify time yet.
        LastBillRuleRecord stored = choose(1L, "push", "lbr_tgt", "lbr_rule");
        assertNotNull(stored.getId());
        assertEquals("lbr_tgt", stored.getBill());
        assertEquals("lbr_rule", stored.getRule());
        assertNotNull(stored.getCreateTime());
        assertNull(stored.getModifyTime());

        stored.setRule("@all");
        // Saving the record, which now has an id, updates the same row and sets its modify time.
        service.addRecord(stored);
        LastBillRuleRecord updated = service.getLastBillRuleRecord(1L, "lbr_src", "push");
        assertEquals(stored.getId(), updated.getId());
        assertEquals("@all", updated.getRule());
        assertNotNull(updated.getModifyTime());
    }

    @Test
    void aFailingSaveIsRolledBackAndLoggedNotThrown() {
        List<LogRecord> logged = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The service logs through java.util.logging under its class name, so a handler on that
        // logger sees its records.
        Logger logger = Logger.getLogger(LastBillRuleService.class.getName());
        logger.addHandler(handler);
        try {
            LastBillRuleRecord record = new LastBillRuleRecord(2L, "lbr_src", "push");
            record.setBill("lbr_tgt");
            record.setRule("lbr_rule");
            // An op code of 60 characters, which this test expects to make the save fail.
            record.setOpCode(new String(new char[60]).replace('\0', 'x'));
            service.addRecord(record);
        } finally {
            logger.removeHandler(handler);
        }
        // The failure is logged once and not thrown, and nothing is kept: the read gives a record
        // with no id.
        assertEquals(1, logged.size());
        assertNull(service.getLastBillRuleRecord(2L, "lbr_src", "push").getId());
    }

    @Test
    void recallRepairsStaleChoicesOrGivesAFreshRecord() {
        assertEquals("@all", choose(3L, "push", "lbr_tgt", "@all").getRule());
        // lbr_stale joins lbr_src to lbr_gone, not to the chosen lbr_tgt, so a push choice falls
        // back to "@all"; an unknown rule does the same.
        assertEquals("@all", choose(4L, "push", "lbr_tgt", "lbr_stale").getRule());
        assertEquals("@all", choose(5L, "push", "lbr_tgt", "lbr_none").getRule());
        LastBillRuleRecord draw = choose(6L, "draw", "lbr_tgt", "lbr_stale");
        // For draw, the stale rule is cleared to an empty string and the bill is kept.
        assertEquals("", draw.getRule());
        assertEquals("lbr_tgt", draw.getBill());
        // Saving the changed record updates its row rather than adding another.
        service.addRecord(draw);
        assertEquals(draw.getId(), service.getLastBillRuleRecord(6L, "lbr_src", "draw").getId());
        LastBillRuleRecord billGone = choose(7L, "push", "lbr_gone", "lbr_rule");
        // A chosen bill that is not deployed is cleared, while its rule, valid for lbr_src, stays.
        assertEquals("", billGone.getBill());
        assertEquals("lbr_rule", billGone.getRule());

        // User 8 has nothing stored, so a new record comes back with the given key, no id and no
        // bill.
        LastBillRuleRecord fresh = service.getLastBillRuleRecord(8L, "lbr_src", "draw");
        assertNull(fresh.getId());
        assertEquals(Long.valueOf(8L), fresh.getUserId());
        assertEquals("lbr_src", fresh.getCurBill());
        assertEquals("draw", fresh.getOpType());
        assertNull(fresh.getBill());
    }
}
