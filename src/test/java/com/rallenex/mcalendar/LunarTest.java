/*
 * Pins the Lunar conversion to known lunar dates. The cases are new year's days across the
 * supported span, the leap sixth month of 2025 and its edges, month ends, January days that still
 * belong to the previous lunar year along with its stem-branch and animal, and the Chinese day
 * names. The helpers take one-based months and render a date as the lunar year, the month string
 * and the day string.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LunarTest {
    private static Lunar lunar(int y, int m, int d) {
        // GregorianCalendar months are zero-based, so lunar(2025, 7, 25) is the 25th of July.
        return new Lunar(new GregorianCalendar(y, m - 1, d));
    }

    private static String date(Lunar l) {
        // getLunarYear is the lunar year, which trails the Gregorian year until the new year, as
        // the last case in monthEnds shows.
        return l.getLunarYear() + " " + l.getLunarMonthString() + l.getChinaDayString(l.getLunarDay());
    }

    @Test
    public void newYearsDays() {
        assertEquals("1901 正月初一", date(lunar(1901, 2, 19)));
        assertEquals("1954 正月初一", date(lunar(1954, 2, 3)));
        assertEquals("2000 正月初一", date(lunar(2000, 2, 5)));
        assertEquals("2025 正月初一", date(lunar(2025, 1, 29)));
        assertEquals("2026 正月初一", date(lunar(2026, 2, 17)));
        assertEquals("2100 正月初一", date(lunar(2100, 2, 9)));
    }

    @Test
    public void leapMonthOf2025() {
        Lunar l = lunar(2025, 7, 25);
        assertEquals("2025 閏六月初一", date(l));
        // getLunarMonth gives 6 for the leap month too; only getLunarMonthString adds the 閏
        // prefix.
        assertEquals(6, l.getLunarMonth());
        assertEquals("2025 六月三十", date(lunar(2025, 7, 24)));
        assertEquals("2025 閏六月廿九", date(lunar(2025, 8, 22)));
        assertEquals("2025 七月初一", date(lunar(2025, 8, 23)));
    }

    @Test
    public void monthEnds() {
        assertEquals("2026 十月三十", date(lunar(2026, 12, 8)));
        assertEquals("2026 十一月初一", date(lunar(2026, 12, 9)));
        // The day before 2026-02-17, the new year, is the 29th, so lunar 2025's twelfth month has
        // 29 days.
        assertEquals("2025 十二月廿九", date(lunar(2026, 2, 16)));
    }

    @Test
    public void januaryBeforeTheNewYearBelongsToTheYearBefore() {
        Lunar l = lunar(2026, 1, 10);
        assertEquals("2025 十一月廿二", date(l));
        assertEquals("乙巳", l.cyclical());
        assertEquals("蛇", l.animalsYear());
        Lunar next = lunar(2026, 2, 17);
        assertEquals("丙午", next.cyclical());
        assertEquals("馬", next.animalsYear());
    }

    @Test
    public void dayNames() {
        // The date only supplies an instance; getChinaDayString formats whatever day number it is
        // given.
        Lunar l = lunar(2026, 1, 1);
        String[] expected = {"初一", "初十", "十一", "十九", "二十", "廿一", "廿九", "三十"};
        int[] days = {1, 10, 11, 19, 20, 21, 29, 30};
        // The days cover each change in naming: 初 up to ten, 十 for 11 to 19, 二十, then 廿, then 三十.
        for (int i = 0; i < days.length; i++) assertEquals(expected[i], l.getChinaDayString(days[i]));
    }
}
