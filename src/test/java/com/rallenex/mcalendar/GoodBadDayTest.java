/*
 * Checks GoodBadDay.getGoodBadOfDay on two kinds of day. One is a day whose branch opposes the
 * year's, which gives the fixed 歲破 pair. The other is an ordinary day, whose good list drops any
 * word that is also in its bad list. GregorianCalendar months are zero-based, so 2 is March and 11
 * is December.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import java.util.GregorianCalendar;

public class GoodBadDayTest {
    @Test
    public void dayOppositeTheYearsBranchIsSuiPo() {
        // 2026-03-03 is a 丙子 day in the 丙午 year; 2026-01-01, before the new year, an 乙亥 day in 乙巳
        String[] suiPo = {"日值\n歲破", "諸事\n不宜"};
        assertArrayEquals(suiPo, new GoodBadDay().getGoodBadOfDay(new GregorianCalendar(2026, 2, 3)));
        assertArrayEquals(suiPo, new GoodBadDay().getGoodBadOfDay(new GregorianCalendar(2026, 0, 1)));
    }

    @Test
    public void ordinaryDayGivesItsGoodAndBadListsWithoutTheBadOnes() {
        // 2026-12-17, an 乙丑 day: 動土 is in both lists, so it is only bad
        assertArrayEquals(new String[]{
                "[宜]\n赴任\n祈福\n求嗣\n破土\n安葬\n修造\n上樑\n求財\n置業\n入學\n考試\n嫁娶\n簽約\n交涉\n出行",
                "[忌]\n動土\n開倉\n掘井\n乘船\n新船下水\n新車下地\n維修水電"},
                new GoodBadDay().getGoodBadOfDay(new GregorianCalendar(2026, 11, 17)));
    }
}
