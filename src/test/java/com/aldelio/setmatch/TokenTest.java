/*
 * Checks the text form of Token and which tokens it refuses.
 */
package com.aldelio.setmatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class TokenTest {

    @Test
    void literalAndNumberText() {
        assertEquals("a", Token.literal("a").toString());
        // A leading brace is escaped by doubling it; number tokens put {n=value} before the
        // escaped term, with the value printed as a double.
        assertEquals("{{a", Token.literal("{a").toString());
        assertEquals("{n=3.0}age", Token.number("age", 3).toString());
        assertEquals("{n=2.5}{{x", Token.number("{x", 2.5).toString());
    }

    @Test
    void rejectsBadTokens() {
        Class<IllegalArgumentException> iae = IllegalArgumentException.class;
        // Null or empty text and non-finite numbers such as NaN or infinity are rejected.
        assertThrows(iae, () -> Token.literal(null));
        assertThrows(iae, () -> Token.literal(""));
        assertThrows(iae, () -> Token.number("", 1));
        assertThrows(iae, () -> Token.number("x", Double.NaN));
        assertThrows(iae, () -> Token.number("x", Double.POSITIVE_INFINITY));
    }
}
