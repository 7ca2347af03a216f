/*
 * Checks that compareVersions weighs dot-separated segments as numbers: 1.10 ranks above 1.9,
 * "1.2" ranks below "1.2.0", an empty string ranks below "1.0", and "1.x" ranks above null.
 */
package com.galvano.version;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionComparatorTest {
    @Test
    public void comparesSegmentsAsNumbers() {
        assertEquals(1, VersionComparator.compareVersions("1.10", "1.9"));
        assertEquals(-1, VersionComparator.compareVersions("1.2", "1.2.0"));
        assertEquals(0, VersionComparator.compareVersions("2.0.1", "2.0.1"));
        assertEquals(-1, VersionComparator.compareVersions("", "1.0"));
        assertEquals(1, VersionComparator.compareVersions("1.x", null));
    }
}
