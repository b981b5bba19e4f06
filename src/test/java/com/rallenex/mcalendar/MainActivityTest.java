/*
 * Opens mainActivity with a date extra in milliseconds and checks that it shows that date's
 * Gregorian text with its weekday, and the lunar year and day, rather than today's. Only the year,
 * month and day are set, so the extra also carries the current time of day.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void showsTheDayItWasOpenedFor() {
        Calendar christmas = Calendar.getInstance();
        christmas.set(2026, Calendar.DECEMBER, 25);
        // Same long date extra that a tap on a month widget's day cell sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), mainActivity.class).putExtra("date", christmas.getTimeInMillis());
        mainActivity activity = Robolectric.buildActivity(mainActivity.class, intent).setup().get();
        assertEquals("2026-12-25 Friday", ((TextView) activity.findViewById(R.id.main_date)).getText().toString());
        assertEquals("丙午年 十一月十七", ((TextView) activity.findViewById(R.id.main_lunar)).getText().toString());
    }
}
