/*
 * Checks the days of the month that Solar24Terms gives for the sectional and principal solar terms
 * against known dates: every month of 2026, and single months of other years back to 1901. Also
 * checks the Chinese term names, indexed by month.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Solar24TermsTest {
    @Test
    public void termsOf2026() {
        // Index m-1 holds month m's expected day. Each month has one sectional term early in the
        // month and one principal term later in it.
        int[] sectional = {5, 4, 5, 5, 5, 5, 7, 7, 7, 8, 7, 7};
        int[] principal = {20, 18, 20, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        for (int m = 1; m <= 12; m++) {
            assertEquals("sectional " + m, sectional[m - 1], Solar24Terms.sectionalTerm(2026, m));
            assertEquals("principal " + m, principal[m - 1], Solar24Terms.principleTerm(2026, m));
        }
    }

    @Test
    public void termsOfOtherYears() {
        assertEquals(3, Solar24Terms.sectionalTerm(2025, 2));   // 立春 2025-02-03
        assertEquals(4, Solar24Terms.sectionalTerm(2024, 2));   // 立春 2024-02-04
        assertEquals(21, Solar24Terms.principleTerm(2024, 12)); // 冬至 2024-12-21
        assertEquals(21, Solar24Terms.principleTerm(2000, 12)); // 冬至 2000-12-21
        // 1901 is the earliest year tested.
        assertEquals(21, Solar24Terms.principleTerm(1901, 3));  // 春分 1901-03-21
    }

    @Test
    public void names() {
        assertEquals("小寒", Solar24Terms.sectionalName(1));
        assertEquals("清明", Solar24Terms.sectionalName(4));
        assertEquals("大雪", Solar24Terms.sectionalName(12));
        assertEquals("大寒", Solar24Terms.principleName(1));
        assertEquals("穀雨", Solar24Terms.principleName(4));
        assertEquals("冬至", Solar24Terms.principleName(12));
    }
}
