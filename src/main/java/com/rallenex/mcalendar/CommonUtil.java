/*
 * Date helpers for the calendar widgets. mod2day moves an all-day event's UTC midnight to local
 * midnight of the same date. repeatsOn decides whether a recurrence rule has an occurrence on a
 * given local date: it reduces both instants to whole days, weeks, months or years and tests those
 * counts against the rule's fields. Both methods are static and keep no state. repeatsOn reads the
 * default time zone through Calendar and TimeZone.getDefault, so its answer follows whatever zone
 * is set when it runs.
 */
package com.rallenex.mcalendar;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CommonUtil {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus 1, so Sunday (1) maps to index 0. The codes are the
     * RFC 5545 BYDAY abbreviations that are matched against the rule text.
     */
    private static final String[] WEEKDAYS = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    /**
     * An all-day event is stored at midnight UTC of its date. This gives the start of that same
     * date in the device's time zone, so the event is marked on its own date wherever the device
     * is.
     */
    public static long mod2day(long utcMidnight) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMidnight);
        Calendar local = Calendar.getInstance();
        // clear() zeroes the hour, minute, second and millisecond, so the result is exactly 00:00
        // local. In a zone at UTC-5, midnight UTC of a date D is 19:00 of the day before; this
        // returns 00:00 of D.
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }

    /**
     * Whether an event repeating by an RFC 5545 rule from its first start has an occurrence on the
     * device's date of day. FREQ, INTERVAL, UNTIL, COUNT and BYDAY are read; without BYDAY a weekly
     * rule keeps the first start's weekday, a monthly one its day of month and a yearly one its
     * month and day.
     */
    public static boolean repeatsOn(String rrule, long first, long day) {
        Calendar f = Calendar.getInstance(), d = Calendar.getInstance();
        f.setTimeInMillis(first);
        d.setTimeInMillis(day);
        // Defaults for absent fields: a missing FREQ ends in false below. An UNTIL of eight nines
        // sorts after every yyyyMMdd string, so the rule has no end. INTERVAL defaults to 1, and a
        // COUNT of 0 means no limit.
        String freq = "", until = "99999999", byDay = null;
        int interval = 1, count = 0;
        for (String part : rrule.split(";")) {
            String[] kv = part.split("=", 2);
            if (kv[0].equals("FREQ")) freq = kv[1];
            else if (kv[0].equals("INTERVAL")) interval = Integer.parseInt(kv[1]);
            else if (kv[0].equals("UNTIL")) until = kv[1];
            else if (kv[0].equals("COUNT")) count = Integer.parseInt(kv[1]);
            else if (kv[0].equals("BYDAY")) byDay = kv[1];
        }
        SimpleDateFormat date = new SimpleDateFormat("yyyyMMdd"), utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // UNTIL is a date, or an instant in UTC that is taken on the device's date
        Date end = utc.parse(until, new ParsePosition(0));
        if (end != null) until = date.format(end);
        TimeZone tz = TimeZone.getDefault();
        // whole dates between the two, so that a daylight-saving change makes no difference
        long days = (day + tz.getOffset(day)) / 86400000L - (first + tz.getOffset(first)) / 86400000L;
        // A day before the first start, or after UNTIL, never has an occurrence.
        if (days < 0 || date.format(d.getTime()).compareTo(until) > 0) return false;
        String weekday = WEEKDAYS[d.get(Calendar.DAY_OF_WEEK) - 1];
        // Counts calendar months and ignores the day of month: any day in the month after the
        // first start's month gives 1.
        int months = (d.get(Calendar.YEAR) - f.get(Calendar.YEAR)) * 12 + d.get(Calendar.MONTH) - f.get(Calendar.MONTH);
        long period, index;
        boolean on;
        if (freq.equals("DAILY")) {
            period = days;
            // index counts the occurrences that came before. With INTERVAL=2 and COUNT=3, days 0,
            // 2 and 4 get index 0, 1 and 2 and pass; day 6 gets index 3 and fails.
            index = days / interval;
            on = byDay == null || byDay.contains(weekday);
        } else if (freq.equals("WEEKLY")) {
            // weeks from the Sunday that starts the first one's week; BYDAY gives several days a
            // week, so the occurrences before this one count those before it in its week too
            period = (days + f.get(Calendar.DAY_OF_WEEK) - 1) / 7;
            // Suppose the first start is a Wednesday (DAY_OF_WEEK 4) and the day is the Sunday
            // four days later: period is (4 + 3) / 7 = 1. contains matches the two-letter code
            // anywhere in the list, so "MO,WE" holds on Mondays and Wednesdays.
            on = byDay == null ? d.get(Calendar.DAY_OF_WEEK) == f.get(Calendar.DAY_OF_WEEK) : byDay.contains(weekday);
            index = period / interval * (byDay == null ? 1 : byDay.split(",").length);
            for (int w = 0; byDay != null && w < 7; w++) {
                if (!byDay.contains(WEEKDAYS[w])) continue;
                if (w < d.get(Calendar.DAY_OF_WEEK) - 1) index++;
                if (w < f.get(Calendar.DAY_OF_WEEK) - 1) index--;
            }
        } else if (freq.equals("MONTHLY")) {
            period = months;
            index = months / interval;
            int dayOfMonth = d.get(Calendar.DAY_OF_MONTH);
            // Without BYDAY the day of month must match, so a rule starting on the 31st has no
            // occurrence in shorter months.
            on = byDay == null && dayOfMonth == f.get(Calendar.DAY_OF_MONTH);
            // BYDAY=2TU is the month's second Tuesday, -1FR its last Friday
            for (String b : byDay == null ? new String[0] : byDay.split(",")) {
                // The text before the two-letter code is the ordinal. A bare code gives n = 0,
                // which means every such weekday of the month.
                int n = b.length() > 2 ? Integer.parseInt(b.substring(0, b.length() - 2)) : 0;
                // Positive ordinals count weeks from the start of the month: days 8 to 14 give (d
                // + 6) / 7 = 2. Negative ordinals count from the end: in a 30-day month, day 24
                // gives -((30 - 24) / 7 + 1) = -1, the month's last such weekday.
                int nth = n > 0 ? (dayOfMonth + 6) / 7 : -((d.getActualMaximum(Calendar.DAY_OF_MONTH) - dayOfMonth) / 7 + 1);
                on |= b.endsWith(weekday) && (n == 0 || n == nth);
            }
        } else if (freq.equals("YEARLY")) {
            period = months / 12;
            index = period / interval;
            // months % 12 == 0 keeps only the first start's month.
            on = months % 12 == 0 && d.get(Calendar.DAY_OF_MONTH) == f.get(Calendar.DAY_OF_MONTH);
        } else return false;
        // period % interval == 0 keeps every INTERVAL-th day, week, month or year, counted from
        // the first start.
        return on && period % interval == 0 && (count == 0 || index < count);
    }
}
