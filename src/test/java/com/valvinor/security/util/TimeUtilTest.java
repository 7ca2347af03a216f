/*
 * 3725 seconds must give "62:05", so minutes are not carried into hours; 9 gives "00:09" and -1
 * gives "00:00".
 */
package com.valvinor.security.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeUtilTest {
    @Test
    public void formatsSecondsAsMinutesAndSeconds() {
        assertEquals("62:05", TimeUtil.getTimeFromInt(3725));
        assertEquals("00:09", TimeUtil.getTimeFromInt(9));
        assertEquals("00:00", TimeUtil.getTimeFromInt(-1));
    }
}
