/*
 * Exercises RuleDB end to end: each test gets a fresh database from open and frees it in close,
 * adds rules by JSON, by RuleNode or as compiled bytes, then checks which ids match given tokens.
 * Matches are arrays of long ids, empty rather than null when nothing matches, which the tests
 * also use to check removal, replacement, metrics, debug text, bad rules and use after close.
 */
package com.aldelio.setmatch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation") // debugGetRuleAsString
class RuleDBTest {

    /**
     * Expected result when no rule matches; assertArrayEquals compares it element by element with
     * what match returns.
     */
    private static final long[] NONE = new long[0];
    private RuleDB db;

    @BeforeEach
    void open() {
        db = new RuleDB();
    }

    @AfterEach
    void close() {
        db.close();
    }

    @Test
    void addsByJsonAndNodeThenMatches() {
        assertTrue(db.addRuleJson(2, "{\"rule\":{\"or\":[{\"phrase\":[\"a\"]},{\"phrase\":[\"b\"]}]}}"));
        assertTrue(db.addRule(1, RuleNode.and("a", "c")));
        // Rule 2 was added first, yet the ids are expected as {1, 2}, so results come ordered by
        // id; the token order c, a does not matter to the and rule.
        assertArrayEquals(new long[] {1, 2}, db.match("c", "a"));
        assertArrayEquals(new long[] {2}, db.match(Arrays.asList("b", "c")));
        assertArrayEquals(NONE, db.match("d"));
    }

    @Test
    void addsCompiledRule() {
        // compileRule builds a byte blob without any database, which addRuleCompiled then stores
        // under id 7.
        assertTrue(db.addRuleCompiled(7, RuleDB.compileRule(RuleNode.term("a"))));
        assertArrayEquals(new long[] {7}, db.match("a"));
    }

    @Test
    void removesAndContains() {
        db.addRule(1, RuleNode.term("a"));
        assertTrue(db.containsRule(1));
        assertTrue(db.removeRule(1));
        assertFalse(db.containsRule(1));
        assertFalse(db.removeRule(1));
        assertArrayEquals(NONE, db.match("a"));
    }

    @Test
    void repeatedIdReplacesRule() {
        assertTrue(db.addRule(1, RuleNode.term("a")));
        // addRule returns false when the id already existed, and the old rule on a is replaced
        // rather than kept beside the new one.
        assertFalse(db.addRule(1, RuleNode.term("b")));
        assertArrayEquals(new long[] {1}, db.match("b"));
        assertArrayEquals(NONE, db.match("a"));
    }

    @Test
    void metricsOverTwoPolls() {
        db.addRule(1, RuleNode.term("a"));
        Metric[] first = db.pollMetrics();
        db.addRule(2, RuleNode.term("b"));
        db.match("a");
        Metric[] second = db.pollMetrics();
        assertEquals("rules", second[0].getName());
        assertEquals("matchCalls", second[1].getName());
        // The first poll sees one rule and no match calls; the second sees two rules and the
        // single match made between the polls.
        assertEquals(1, first[0].getValue());
        assertEquals(0, first[1].getValue());
        assertEquals(2, second[0].getValue());
        assertEquals(1, second[1].getValue());
    }

    @Test
    void debugTextOfStoredRule() {
        RuleNode rule = RuleNode.and(RuleNode.phrase("a", "b"),
                RuleNode.not(RuleNode.or("c", RuleNode.between("x", 1, 2.5, Interval.MIN_INCLUSIVE))));
        db.addRuleCompiled(1, RuleDB.compileRule(rule));
        // MIN_INCLUSIVE prints as [1, 2.5), closed at the minimum and open at the maximum; an id
        // never added gives null.
        assertEquals("(\"a b\" AND NOT (\"c\" OR x in [1, 2.5)))", db.debugGetRuleAsString(1));
        assertNull(db.debugGetRuleAsString(2));
    }

    @Test
    void badRulesThrowSetmatchException() {
        // Each string breaks one rule: unterminated JSON, an empty and, a number as phrase word,
        // the unknown operator xor, an unknown range kind, min above max, and a range with no
        // bounds.
        String[] bad = {
            "{\"rule\":",
            "{\"rule\":{\"and\":[]}}",
            "{\"rule\":{\"phrase\":[1]}}",
            "{\"rule\":{\"xor\":[{\"phrase\":[\"a\"]}]}}",
            "{\"rule\":{\"range\":{\"term\":\"x\",\"kind\":\"OPEN\",\"min\":1}}}",
            "{\"rule\":{\"range\":{\"term\":\"x\",\"kind\":\"INCLUSIVE\",\"min\":2,\"max\":1}}}",
            "{\"rule\":{\"range\":{\"term\":\"x\",\"kind\":\"INCLUSIVE\"}}}",
        };
        for (String json : bad) assertThrows(SetmatchException.class, () -> db.addRuleJson(1, json), json);
        assertThrows(SetmatchException.class, () -> RuleDB.compileRuleJson(bad[1]));
        byte[] blob = RuleDB.compileRule(RuleNode.phrase("a", "b"));
        // A blob cut short by one byte and plain JSON bytes are both refused as compiled rules; id
        // 1 is still absent afterwards, so failed adds store nothing.
        assertThrows(SetmatchException.class, () -> db.addRuleCompiled(1, Arrays.copyOf(blob, blob.length - 1)));
        assertThrows(SetmatchException.class, () -> db.addRuleCompiled(1, "{\"rule\":1}".getBytes()));
        assertFalse(db.containsRule(1));
    }

    @Test
    void closedRuleDbRefusesUse() {
        // The @AfterEach close then runs on an already closed database, so a second close must not
        // throw.
        db.close();
        assertThrows(IllegalStateException.class, () -> db.match("a"));
        assertThrows(IllegalStateException.class, () -> db.addRule(1, RuleNode.term("a")));
        assertThrows(IllegalStateException.class, () -> db.pollMetrics());
    }

    @Test
    void phraseNeedsOrderAndAdjacency() {
        db.addRule(1, RuleNode.phrase("new", "york"));
        assertArrayEquals(new long[] {1}, db.match("in", "new", "york"));
        assertArrayEquals(NONE, db.match("york", "new"));
        // Phrase words must be adjacent and in order; other tokens before them are allowed.
        assertArrayEquals(NONE, db.match("new", "big", "york"));
    }

    @Test
    void notExcludesItsChild() {
        db.addRule(1, RuleNode.and("a", RuleNode.not("b")));
        assertArrayEquals(new long[] {1}, db.match("a"));
        assertArrayEquals(NONE, db.match("a", "b"));
    }

    @Test
    void rangeEdgesAndOpenSide() {
        db.addRule(0, RuleNode.between("x", 1, 2, Interval.INCLUSIVE));
        db.addRule(1, RuleNode.between("x", 1, 2, Interval.MIN_INCLUSIVE));
        db.addRule(2, RuleNode.between("x", 1, 2, Interval.MAX_INCLUSIVE));
        db.addRule(3, RuleNode.between("x", 1, 2, Interval.EXCLUSIVE));
        db.addRule(4, RuleNode.lessThan("x", 1));
        // At 1 the strict lessThan(x, 1) fails and only rules closed at the minimum match; at 2
        // only those closed at the maximum; at 1.5 all four between rules.
        assertArrayEquals(new long[] {0, 1}, db.match(Token.number("x", 1)));
        assertArrayEquals(new long[] {0, 2}, db.match(Token.number("x", 2)));
        assertArrayEquals(new long[] {0, 1, 2, 3}, db.match(Token.number("x", 1.5)));
        assertArrayEquals(new long[] {4}, db.match(Token.number("x", -1e9)));
        // Range rules need a numeric token for term x: a number for y or a plain literal x matches
        // none.
        assertArrayEquals(NONE, db.match(Token.number("y", 1.5), "x"));
    }

    @Test
    void escapedTermsMatchTheirText() {
        db.addRule(1, RuleNode.term("{a"));
        db.addRule(2, RuleNode.greaterThan("{n", 0));
        db.addRule(3, RuleNode.term("a=<b>&"));
        assertArrayEquals(new long[] {1}, db.match(Token.literal("{a")));
        assertArrayEquals(new long[] {1}, db.match("{a"));
        // A braced text passed as a String matches like Token.literal, yet the literal {n does not
        // satisfy the numeric rule on {n.
        assertArrayEquals(new long[] {2}, db.match(Token.number("{n", 1)));
        assertArrayEquals(NONE, db.match("{n"));
        assertArrayEquals(new long[] {3}, db.match("a=<b>&"));
    }
}
