/*
 * Checks how RuleNode serialises to JSON and which arguments its factory methods refuse.
 */
package com.aldelio.setmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class RuleNodeTest {

    @Test
    void nestedRuleToJson() {
        RuleNode rule = RuleNode.and(RuleNode.or("a", RuleNode.phrase("b", "c")), RuleNode.not("d"),
                RuleNode.lessThan("age", 5));
        // A single term is written as a one-word phrase, and lessThan becomes an EXCLUSIVE range
        // holding only max, printed as the double 5.0.
        assertEquals("{\"rule\":{\"and\":[{\"or\":[{\"phrase\":[\"a\"]},{\"phrase\":[\"b\",\"c\"]}]},"
                + "{\"not\":{\"phrase\":[\"d\"]}},"
                + "{\"range\":{\"term\":\"age\",\"kind\":\"EXCLUSIVE\",\"max\":5.0}}]}}", rule.toJson());
    }

    @Test
    void rejectsBadArguments() {
        Class<IllegalArgumentException> iae = IllegalArgumentException.class;
        // Null or empty words, empty and or or, NaN bounds, min above max, both bounds infinite
        // and a null Interval each throw IllegalArgumentException.
        assertThrows(iae, () -> RuleNode.term(null));
        assertThrows(iae, () -> RuleNode.phrase("a", ""));
        assertThrows(iae, () -> RuleNode.and());
        assertThrows(iae, () -> RuleNode.or());
        assertThrows(iae, () -> RuleNode.lessThan("x", Double.NaN));
        assertThrows(iae, () -> RuleNode.between("x", 2, 1, Interval.INCLUSIVE));
        assertThrows(iae, () -> RuleNode.between("x", Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                Interval.INCLUSIVE));
        assertThrows(iae, () -> RuleNode.between("x", 1, 2, null));
    }
}
