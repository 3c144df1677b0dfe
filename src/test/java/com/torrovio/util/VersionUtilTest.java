package com.torrovio.util;

import org.junit.jupiter.api.Test;

import static com.torrovio.util.VersionUtil.compareVersions;
import static org.junit.jupiter.api.Assertions.*;

class VersionUtilTest {

    /** Newer and older by number (not text), a leading v, missing parts, suffixes, null and blank. */
    @Test
    void compareVersionsPartByPart() {
        assertTrue(compareVersions("1.3.0", "1.2.4") > 0);
        // Here 10 outranks 9, which only holds if parts compare as numbers; as text, "10" would
        // sort first.
        assertTrue(compareVersions("1.2.9", "1.2.10") < 0);
        assertTrue(compareVersions("2", "1.9.9") > 0);
        assertEquals(0, compareVersions("v1.2", "1.2.0"));
        assertEquals(0, compareVersions("1.2.3-beta", "1.2.3"));
        assertTrue(compareVersions("0.0.1", null) > 0);
        // A null and a blank version compare equal.
        assertEquals(0, compareVersions(null, " "));
    }
}
