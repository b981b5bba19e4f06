package com.rallenex.mcalendar;

import java.util.Calendar;
import java.util.TimeZone;

public class CommonUtil {
    /**
     * An all-day event is stored at midnight UTC of its date. This gives the start of that same
     * date in the device's time zone, so the event is marked on its own date wherever the device
     * is.
     */
    public static long mod2day(long utcMidnight) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMidnight);
        Calendar local = Calendar.getInstance();
        local.clear();
        local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
        return local.getTimeInMillis();
    }
}
