/*
 * md5 must give a lowercase hex digest, and toHex writes two digits per byte, keeping a leading
 * zero.
 */
package kk.cc.antivirus.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5UtilsTest {
    @Test
    public void hashesToLowercaseHex() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
        assertEquals("3c0f", Md5Utils.toHex(new byte[] {0x3c, 0x0f}));
    }
}
