/*
 * Checks that RelativeDateHandler.format gives a Chinese relative label for each range of elapsed
 * time, and that formatms gives elapsed milliseconds followed by "ms".
 */
package com.raldazo.usbsw.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class RelativeDateHandlerTest {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    /**
     * Builds a date the given time before now; a negative value gives a date in the future.
     */
    private static String ago(long millis) {
        return RelativeDateHandler.format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void formatNamesEachBucket() {
        // A date 5 seconds ahead still reads as one second ago.
        assertEquals("1秒前", ago(-5000));
        // The extra 500 ms on several cases keeps the result in the intended unit while the test
        // runs.
        assertEquals("30秒前", ago(30500));
        assertEquals("10分钟前", ago(10 * MINUTE + 500));
        // Fifty minutes is shown as one hour ago, not as minutes.
        assertEquals("1小时前", ago(50 * MINUTE));
        assertEquals("5小时前", ago(5 * HOUR + 500));
        assertEquals("昨天", ago(30 * HOUR));
        assertEquals("5天前", ago(5 * DAY + 500));
        assertEquals("2月前", ago(65 * DAY));
        assertEquals("1年前", ago(400 * DAY));
    }

    @Test
    public void formatmsGivesElapsedMilliseconds() {
        String elapsed = RelativeDateHandler.formatms(new Date(System.currentTimeMillis() - 1500));
        assertTrue(elapsed.endsWith("ms"));
        long ms = Long.parseLong(elapsed.substring(0, elapsed.length() - 2));
        // The upper bound of 5000 ms allows for a slow test run.
        assertTrue(ms >= 1500 && ms < 5000);
    }
}
