/*
 * Checks that CommonUtil.mod2day turns an all-day start, stored as midnight UTC, into local
 * midnight of the same calendar date, in one zone ahead of UTC and one behind it. Each check
 * changes the default zone, and the zone is restored after each test.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

public class CommonUtilTest {
    /**
     * Captured when the test instance is created, before any check changes the default.
     */
    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(saved);
    }

    private static void assertLocalMidnightOfSameDate(String zone) {
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(2026, Calendar.MARCH, 8);
        // In New York, midnight UTC of the 8th is still the evening of the 7th, so the result must
        // move to the date itself, not just drop the time of day.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(CommonUtil.mod2day(utc.getTimeInMillis()));
        assertEquals(zone, "2026-03-08 00:00:00.000", String.format("%tF %<tT.%<tL", local));
    }

    @Test
    public void allDayStartBecomesLocalMidnightOfItsDate() {
        assertLocalMidnightOfSameDate("Asia/Hong_Kong");
        assertLocalMidnightOfSameDate("America/New_York");
    }
}
