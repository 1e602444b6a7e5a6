package com.torlelin.cloud.v2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ComparableVersionTest {

    /**
     * Signum reduces any result of compareTo to -1, 0 or 1, so the assertions can match exact
     * values.
     */
    private static int compare(String a, String b) {
        return Integer.signum(ComparableVersion.parse(a).compareTo(ComparableVersion.parse(b)));
    }

    @Test
    void comparesVersionsByTheirParts() {
        assertEquals(-1, compare("12.4", "12.12"));
        assertEquals(-1, compare("1.beta", "1.2"));
        // A trailing zero part still counts, so "1.2" sorts below "1.2.0".
        assertEquals(-1, compare("1.2", "1.2.0"));
        assertEquals(0, compare("21.5.0", "21.5.0"));
        assertEquals(-1, compare("1.12345678", "1.9"), "a long number is kept as text, which sorts below numbers");
        assertEquals(-1, ComparableVersion.valueOf(2, "rc").compareTo(ComparableVersion.valueOf(2, 0)));
        assertEquals(ComparableVersion.valueOf(21, 5, 0), ComparableVersion.parse("21.5.0"));
    }

    @Test
    void answersTheClientsVersionQuestions() {
        assertTrue(ComparableVersion.parse("12.11.3").isLowerThan(12, 12));
        assertFalse(ComparableVersion.parse("12.12").isLowerThan(12, 12));
        // The part "x" is not a number and reads as 0.
        assertEquals(0, ComparableVersion.parse("2.x").get(1));
        assertEquals("21.5.0", ComparableVersion.parse("21.5.0").toString());
        // An empty string gives the shared EMPTY instance.
        assertSame(ComparableVersion.EMPTY, ComparableVersion.parse(""));
        ComparableVersion.CachingParser parser = new ComparableVersion.CachingParser(2);
        // A second parse of the same string returns the cached object.
        assertSame(parser.parse("1.0"), parser.parse("1.0"));
    }
}
