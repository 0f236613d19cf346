/*
 * Checks parsing, ordering and comparison of Version, that a FwkVersion equals a plain Version of
 * the same number with the same hash code, that a VersionRange accepts a version inside it, and
 * that malformed strings and negative parts are rejected with FesaException.
 */
package cern.fesa.model.version;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import cern.fesa.model.exception.FesaException;

class VersionTest {

    @Test
    void parsesAndOrdersVersions() throws Exception {
        // Reverse order makes the set descending; versions equal by compareTo would be kept only
        // once.
        SortedSet<Version> versions = new TreeSet<Version>(Collections.reverseOrder());
        for (String v : new String[] { "4.3.1", "10.0.0", "4.10.0", "4.3.1-dev", "0.9.12" }) {
            versions.add(new Version(v));
        }
        // Parts compare as numbers, not text: 10.0.0 > 4.10.0 > 4.3.1, and 4.3.1-dev sorts just
        // below 4.3.1.
        assertEquals("[10.0.0, 4.10.0, 4.3.1, 4.3.1-dev, 0.9.12]", versions.toString());

        // Surrounding spaces are trimmed before parsing.
        Version v = new Version(" 4.3.1 ");
        assertEquals(4, v.major);
        assertEquals(3, v.minor);
        assertEquals(1, v.tiny);
        assertTrue(v.greaterOrEqual(new Version(4, 3, 1)));
        assertTrue(v.lowerThan(new Version("4.10.0")));
        assertTrue(v.greaterThan(Version.createVersionNoCheck(4, 3, 0)));
        assertTrue(new Version("3.1.0").lowerOrEqual(new Version("3.1.0")));
        assertTrue(new Version("4.3.1-dev").isDev());
        assertFalse(v.isDev());
        // toSVNFormat drops the -dev suffix.
        assertEquals("4.3.1", new Version("4.3.1-dev").toSVNFormat());
    }

    @Test
    void frameworkVersionEqualsPlainVersion() throws Exception {
        // A framework version 7.3.0 with minimum plug-in version 0.0.0.
        FwkVersion fwk = new FwkVersion("7.3.0", new Version(0, 0, 0), true, false);
        Version plain = new Version("7.3.0");
        assertTrue(plain.equals(fwk) && fwk.equals(plain));
        // Since equals holds both ways, the hash codes must agree for the two to mix in hashed
        // collections.
        assertEquals(plain.hashCode(), fwk.hashCode());
        // A range built from 7.0.0, a null and the framework version 7.3.0 contains 7.1.0.
        assertTrue(new VersionRange(new Version[] { new Version("7.0.0"), null, fwk }).contains(new Version("7.1.0")));
    }

    @Test
    void rejectsMalformedVersions() {
        // Two parts, a letter, an empty string, four parts and a leading minus must all throw; the
        // input is the failure message.
        for (String v : Arrays.asList("4.3", "4.3.x", "", "4.3.1.2", "-1.0.0")) {
            assertThrows(FesaException.class, () -> new Version(v), v);
        }
        // The numeric constructor also rejects a negative part, which createVersionNoCheck does
        // not check.
        assertThrows(FesaException.class, () -> new Version(1, -2, 0));
    }
}
