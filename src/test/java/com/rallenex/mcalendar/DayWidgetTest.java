/*
 * Places the day widget through Robolectric's ShadowAppWidgetManager against calendars and events
 * inserted through Host, then reads the drawn views by their id names. Each test first inserts
 * calendars, events, preferences or note files and then calls place(), which creates a widget and
 * settles its worker, so the drawing reflects that data. Calling place() again makes a fresh
 * widget id drawn from the current state. The tests cover the Gregorian and lunar text, today's
 * events capped at four rows, holiday titles and tint, repeat rules, events from other zones,
 * saved weather, note images, the tap and resize intents, and the case without calendar
 * permission.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DayWidgetTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    /**
     * Id of the widget made by the latest place(); view and text read from it.
     */
    private int id;
    /**
     * Row id of the visible Personal calendar made in setUp, which owns most test events.
     */
    private long personal;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // Every test gets this one visible calendar; tests add hidden, holiday or ownerless
        // calendars as they need them.
        personal = Host.calendar(app, "Personal", "me@example.com", 1);
    }

    @After
    public void zone() {
        // Passing null makes TimeZone fall back to the system zone, undoing the Hong Kong default
        // set by eventsOfAnotherZoneOnTheirOwnDay.
        TimeZone.setDefault(null);
    }

    private void place() throws Exception {
        // createWidget runs the provider's update for a new id; settle then waits for the worker
        // that reads events and runs the redraw it posts.
        id = widgets.createWidget(mDayWidget.class, R.layout.daywidget);
        Host.settle();
    }

    private <T extends View> T view(String name) {
        return Host.view(widgets.getViewFor(id), name);
    }

    private String text(String name) {
        return Host.text(widgets.getViewFor(id), name);
    }

    /**
     * Only the hour and minute are fixed, and seconds and milliseconds keep their current values,
     * so times built in one test are comparable with each other.
     */
    private static long todayAt(int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void showsTodayWithItsLunarDateAndWords() throws Exception {
        place();
        Calendar now = Calendar.getInstance();
        Lunar lunar = new Lunar(now);
        assertEquals("" + now.get(Calendar.YEAR), text("wday_year"));
        assertEquals("" + now.get(Calendar.DAY_OF_MONTH), text("wday_date"));
        assertEquals(new SimpleDateFormat("EEEE").format(now.getTime()), text("wday_weekday"));
        assertEquals(lunar.getLunarMonthString(), text("wday_luna_month"));
        assertEquals(lunar.cyclical() + " (" + lunar.animalsYear() + ")", text("wday_lunar_year"));
        assertTrue(text("wday_lunar_day").startsWith(lunar.getChinaDayString(lunar.getLunarDay())));
        // The words line holds either a 【宜】 list or a 日值 verdict for days that GoodBadDay treats
        // as wholly bad.
        assertTrue(text("wday_goods").startsWith("【宜】") || text("wday_goods").startsWith("日值"));
    }

    @Test
    public void todaysEventsAtMostFourAndHolidayCalendarsGiveTheTitle() throws Exception {
        // The owner account has the holiday-calendar form, so this calendar's events give the
        // title line instead of event rows.
        long holidays = Host.calendar(app, "Holidays", "en.hong_kong#holiday@group.v.calendar.google.com", 1);
        // A calendar with visible 0 must be skipped: its Secret event is earlier than every other
        // event yet never shows.
        long hidden = Host.calendar(app, "Hidden", "hidden@example.com", 0);
        // A calendar with a null owner account is present to check that the owner lookup copes
        // with null.
        Host.calendar(app, "On this phone", null, 1);
        Host.event(app, hidden, "Secret", todayAt(8), todayAt(9), false, null);
        // Five events from 10:00 to 14:00 test the cap: only the first four, in start order, fit
        // the rows.
        for (int i = 1; i <= 5; i++) Host.event(app, personal, "Event" + i, todayAt(9 + i), todayAt(10 + i), false, null);
        // Tomorrow's event uses today's hours, to check filtering by date rather than by time of
        // day.
        Host.event(app, personal, "Tomorrow", todayAt(9) + 86400000L, todayAt(10) + 86400000L, false, null);
        Host.event(app, holidays, "Festival", todayAt(0), todayAt(0) + 86400000L, false, null);
        place();

        String[] rows = {text("wday_event_01"), text("wday_event_02"), text("wday_event_03"), text("wday_event_04")};
        assertEquals(Arrays.asList("Event1", "Event2", "Event3", "Event4"), Arrays.asList(rows));
        assertEquals("Festival", text("wday_holiday_text"));
        // A holiday today also changes the color of the year text to this value.
        assertEquals(0xFF663333, ((TextView) view("wday_year")).getCurrentTextColor());
    }

    @Test
    public void repeatingEventsShownOnTheDaysTheirRuleGives() throws Exception {
        // Each repeating event starts days before today, so only its rule can put it on today:
        // daily from ten days back, weekly from eight days back (a different weekday), daily with
        // UNTIL yesterday, and weekly with interval 2 from exactly fourteen days back.
        Host.event(app, personal, "Daily", todayAt(8) - 10 * 86400000L, todayAt(9) - 10 * 86400000L, false, "FREQ=DAILY");
        Host.event(app, personal, "Weekly", todayAt(9) - 8 * 86400000L, todayAt(10) - 8 * 86400000L, false, "FREQ=WEEKLY");
        // Noon of yesterday is formatted, so the UNTIL date is yesterday's date, not a
        // neighbour's.
        String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(todayAt(12) - 86400000L));
        Host.event(app, personal, "Ended", todayAt(10) - 5 * 86400000L, todayAt(11) - 5 * 86400000L, false, "FREQ=DAILY;UNTIL=" + yesterday);
        Host.event(app, personal, "Fortnightly", todayAt(11) - 14 * 86400000L, todayAt(12) - 14 * 86400000L, false, "FREQ=WEEKLY;INTERVAL=2");
        place();
        // in the order of their first starts
        assertEquals("Fortnightly", text("wday_event_01"));
        assertEquals("Daily", text("wday_event_02"));
        // Weekly falls on a different weekday and Ended stopped yesterday, so the third row stays
        // empty.
        assertEquals("", text("wday_event_03"));
    }

    @Test
    public void eventsOfAnotherZoneOnTheirOwnDay() throws Exception {
        // eight hours ahead of UTC: an event stored in UTC at 20:00 there, and yesterday's all-day one
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        // todayAt runs in the Hong Kong zone here, so this is 20:00 local; dtstart is an instant,
        // so relabelling the zone next must not move the event off today.
        Host.event(app, personal, "Call", todayAt(20), todayAt(21), false, null);
        // Only the stored zone label changes, not dtstart.
        Host.storeIn(app, "Call", "UTC");
        // Midnight UTC of yesterday's local date, the form an all-day event is stored in; read in
        // Hong Kong it spans 08:00 yesterday to 08:00 today, so comparing raw instants with today
        // would wrongly list it.
        Calendar yesterday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        yesterday.clear();
        // On the 1st, DAY_OF_MONTH minus one rolls back into the previous month, because Calendar
        // is lenient by default.
        yesterday.set(Calendar.getInstance().get(Calendar.YEAR), Calendar.getInstance().get(Calendar.MONTH), Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1);
        Host.event(app, personal, "Yesterday", yesterday.getTimeInMillis(), yesterday.getTimeInMillis() + 86400000L, true, null);
        place();
        assertEquals("Call", text("wday_event_01"));
        assertEquals("", text("wday_event_02"));
    }

    @Test
    public void savedWeatherOnlyWhenShownAndFromToday() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The weather JSON and a same-day timestamp are saved, but showDayWeather is still unset,
        // so the first drawing leaves the degree empty.
        prefs.edit().putString("savedWeather", "{\"degree\":\"23\",\"wicon\":3}").putString("saveWDate", today + " 08:30").commit();
        place();
        assertEquals("", text("day_widget_degree"));

        prefs.edit().putBoolean("showDayWeather", true).commit();
        place();
        // The degree gets °C appended, and the update time gets the 更新時間 prefix.
        assertEquals("23\u00b0C", text("day_widget_degree"));
        assertEquals("更新時間 " + today + " 08:30", text("day_widget_weather_updatetime"));

        // A save date from another day hides the weather even while it is switched on.
        prefs.edit().putString("saveWDate", "2000-01-01 08:30").commit();
        place();
        assertEquals("", text("day_widget_degree"));
    }

    @Test
    public void todaysNoteImageShown() throws Exception {
        place();
        assertEquals(View.GONE, view("wday_drawnotes").getVisibility());
        File notes = new File(app.getFilesDir(), "DateNotes");
        notes.mkdirs();
        // Note images are looked up as today's yyyy-MM-dd.png under DateNotes in the app's files
        // directory.
        try (FileOutputStream out = new FileOutputStream(new File(notes, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".png"))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        place();
        assertEquals(View.VISIBLE, view("wday_drawnotes").getVisibility());
    }

    @Test
    public void tapOpensMainActivityAndResizeAsksForAnUpdate() throws Exception {
        place();
        view("fullBtn").performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(mainActivity.class.getName(), started.getComponent().getClassName());
        // The day widget opens the activity without a date extra, unlike a day cell of the month
        // widget.
        assertTrue(!started.hasExtra("date"));

        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 120);
        // Changing the options fires the provider's options callback, which the test expects to
        // broadcast an update for just this id.
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, size);
        // The most recent broadcast is the one the options change caused.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(mDayWidget.class.getName(), update.getComponent().getClassName());
        assertEquals(id, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
    }

    @Test
    public void withoutCalendarPermissionTheDayIsShownWithoutEvents() throws Exception {
        Host.event(app, personal, "Meeting", todayAt(10), todayAt(11), false, null);
        // Denied after the event exists and before placing, so the widget must draw the date
        // without any events.
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALENDAR);
        place();
        assertEquals("" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH), text("wday_date"));
        assertEquals("", text("wday_event_01"));
    }
}
