/*
 * Places the month widget through ShadowAppWidgetManager and checks its grid of 42 cells, numbered
 * 0 to 41 from the Sunday on or before the 1st of the shown month. Tests first insert calendars,
 * events, preferences or files; place() then creates the widget and settles its worker, which
 * loads the month and posts the drawing. The prev, next and today buttons send broadcasts that
 * load another month. Cell views are found by formatted names such as day_%02d_event, and the
 * helpers map a cell number back to its local date, or to midnight UTC of that date, so
 * expectations follow the same grid. Every test ends by sending a delete broadcast for its widget.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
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
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MonthWidgetTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAppWidgetManager widgets;
    /**
     * 0 means there is no widget to delete; removedWidgetsStateIsDropped sets it to 0 after
     * deleting its widget itself.
     */
    private int id;
    private long personal;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
        // the widget keeps its calendar lists across updates until told that they changed
        prefs.edit().putBoolean("calChanged", true).commit();
        personal = Host.calendar(app, "Personal", "me@example.com", 1);
    }

    @After
    public void removeWidget() throws Exception {
        // Resets to the system zone for the tests that change the default.
        TimeZone.setDefault(null);
        if (id > 0) {
            // The deleted broadcast goes straight to mCalendarWidget, so it can drop the month
            // state it keeps for this id.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, mCalendarWidget.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            Host.settle();
        }
    }

    private void place() throws Exception {
        id = widgets.createWidget(mCalendarWidget.class, R.layout.widget);
        Host.settle();
    }

    private void update() throws Exception {
        // calChanged is set first so the widget reloads its calendar lists instead of reusing
        // those from the last update.
        prefs.edit().putBoolean("calChanged", true).commit();
        // The same update action the system sends, for this id only, redraws the widget with the
        // current preferences.
        app.sendBroadcast(new Intent(app, mCalendarWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        Host.settle();
    }

    private <T extends View> T view(String name) {
        return Host.view(widgets.getViewFor(id), name);
    }

    private String text(String name) {
        return Host.text(widgets.getViewFor(id), name);
    }

    private String cell(String format, int cell) {
        return text(String.format(format, cell));
    }

    private int background(int cell) {
        // Each cell background is a ColorDrawable whose color tells today, weekend, holiday and
        // out-of-month cells apart.
        return ((ColorDrawable) view(String.format("day_%02d_bkg", cell)).getBackground()).getColor();
    }

    /** Midnight of the grid's first cell: the Sunday on or before the 1st of this month. */
    private static Calendar gridStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // DAY_OF_WEEK is 1 for Sunday, so the shift is 1 − DAY_OF_WEEK days; when the 1st is a
        // Wednesday (4), the grid starts three days earlier.
        c.add(Calendar.DAY_OF_MONTH, 1 - c.get(Calendar.DAY_OF_WEEK));
        return c;
    }

    private static int cellOf(int year, int month, int dayOfMonth) {
        Calendar c = gridStart();
        // The month argument is one-based, and the time stays at gridStart's midnight.
        c.set(year, month - 1, dayOfMonth);
        // Rounding absorbs an hour gained or lost at a clock change, so a span of 20 days minus an
        // hour still gives cell 20.
        return (int) Math.round((c.getTimeInMillis() - gridStart().getTimeInMillis()) / 86400000.0);
    }

    private static Calendar day(int cell) {
        Calendar c = gridStart();
        c.add(Calendar.DAY_OF_MONTH, cell);
        // Adding calendar days rather than milliseconds keeps local midnight across a clock
        // change.
        return c;
    }

    /** Midnight UTC of a cell's date, as an all-day event stores it. */
    private static long utcDay(int cell) {
        Calendar local = day(cell);
        // The cell's local year, month and day are set at midnight UTC, so an all-day event lands
        // on that date whatever the zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return utc.getTimeInMillis();
    }

    @Test
    public void drawsTheMonthGridWithLunarDaysTermsAndTints() throws Exception {
        place();
        Calendar now = Calendar.getInstance();
        // cellOf takes a one-based month, hence the + 1.
        int today = cellOf(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        assertEquals("Sun", text("weekname_0"));
        assertEquals("Sat", text("weekname_6"));
        assertEquals("" + (now.get(Calendar.MONTH) + 1), text("calendarMonth"));
        // The year label is expected to be empty while the current month is shown.
        assertEquals("", text("calendarYear"));
        assertEquals(0xEE000000, ((ColorDrawable) view("fullBtn").getBackground()).getColor());
        assertEquals("" + now.get(Calendar.DAY_OF_MONTH), cell("day_%02d", today));
        assertEquals(0x99CCFFCC, background(today));

        int month = now.get(Calendar.MONTH) + 1;
        // The cell of this month's sectional term must end its lunar line with that term's name.
        int termCell = cellOf(now.get(Calendar.YEAR), month, Solar24Terms.sectionalTerm(now.get(Calendar.YEAR), month));
        assertTrue(cell("day_%02d_lunar", termCell).endsWith(Solar24Terms.sectionalName(month)));
        // Only cells of the shown month are checked: on a lunar 1st the month name leads the line,
        // and on a term day the day name is not required.
        for (int i = 0; i < 42; i++) {
            Lunar lunar = new Lunar(day(i));
            Calendar d = day(i);
            if (d.get(Calendar.MONTH) != now.get(Calendar.MONTH)) continue;
            boolean isTerm = d.get(Calendar.DAY_OF_MONTH) == Solar24Terms.sectionalTerm(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1)
                    || d.get(Calendar.DAY_OF_MONTH) == Solar24Terms.principleTerm(d.get(Calendar.YEAR), d.get(Calendar.MONTH) + 1);
            if (lunar.getLunarDay() == 1) assertTrue(cell("day_%02d_lunar", i).startsWith(lunar.getLunarMonthString()));
            else if (!isTerm) assertTrue(cell("day_%02d_lunar", i).startsWith(lunar.getChinaDayString(lunar.getLunarDay())));
        }
        // the second row lies in the month: Sunday red, Saturday blue, unless today or a holiday
        if (today != 7) assertEquals(0x99FFCCCC, background(7));
        // Cell 13 is the second Saturday; a newline in its lunar text means a holiday name was
        // appended and the tint may differ, so the check is skipped then.
        if (today != 13 && !cell("day_%02d_lunar", 13).contains("\n")) assertEquals(0x99CCCCFF, background(13));
        // Cell 41 never lies in the month, since a 31-day month starting on a Saturday ends at
        // cell 36.
        assertEquals(0x33666666, background(41));
    }
    @Test
    public void eventsInTheirCells() throws Exception {
        long hidden = Host.calendar(app, "Hidden", "hidden@example.com", 0);
        Host.calendar(app, "On this phone", null, 1);
        // Cells 7 to 27 always lie in the shown month, because the 1st is in cells 0 to 6 and a
        // month has at least 28 days.
        Calendar at10 = day(15);
        at10.set(Calendar.HOUR_OF_DAY, 10);
        Host.event(app, personal, "Timed", at10.getTimeInMillis(), at10.getTimeInMillis() + 3600000L, false, null);
        // An all-day end is the next midnight UTC and is exclusive, so AllDay fills only cell 17
        // and Trip fills cells 20 to 22.
        Host.event(app, personal, "AllDay", utcDay(17), utcDay(18), true, null);
        Host.event(app, personal, "Trip", utcDay(20), utcDay(23), true, null);
        Host.event(app, hidden, "Secret", at10.getTimeInMillis(), at10.getTimeInMillis() + 3600000L, false, null);
        Calendar lastYear = day(25);
        lastYear.set(Calendar.HOUR_OF_DAY, 9);
        lastYear.add(Calendar.YEAR, -1);
        // A yearly rule from the same date a year earlier must put Birthday on cell 25 this year.
        Host.event(app, personal, "Birthday", lastYear.getTimeInMillis(), lastYear.getTimeInMillis() + 3600000L, false, "FREQ=YEARLY");
        for (int i = 1; i <= 6; i++) {
            // Six events on cell 16 start at 10:00 plus 1 to 6 ms, so they sort Busy1 to Busy6,
            // and only five fit the cell.
            Host.event(app, personal, "Busy" + i, at10.getTimeInMillis() + 86400000L + i, at10.getTimeInMillis() + 86400000L + 60000, false, null);
        }
        place();

        // Each title is prefixed with a bar and titles are joined with commas; Secret, from the
        // hidden calendar, is never drawn.
        assertEquals("|Timed", cell("day_%02d_event", 15));
        assertEquals("", cell("day_%02d_event", 14));
        assertEquals("", cell("day_%02d_event", 19));
        assertEquals("|AllDay", cell("day_%02d_event", 17));
        assertEquals("", cell("day_%02d_event", 18));
        for (int i = 20; i <= 22; i++) assertEquals("|Trip", cell("day_%02d_event", i));
        assertEquals("", cell("day_%02d_event", 23));
        assertEquals("|Birthday", cell("day_%02d_event", 25));
        assertEquals("|Busy1, |Busy2, |Busy3, |Busy4, |Busy5", cell("day_%02d_event", 16));
    }

    @Test
    public void repeatingEventsOnEachDayTheirRuleGives() throws Exception {
        Calendar standup = day(10);
        standup.set(Calendar.HOUR_OF_DAY, 9);
        // COUNT=3 from cell 10 gives cells 10, 11 and 12 only.
        Host.event(app, personal, "Standup", standup.getTimeInMillis(), standup.getTimeInMillis() + 900000L, false, "FREQ=DAILY;COUNT=3");
        // Tuesdays and Thursdays for a year, up to the Thursday of cell 32
        Calendar gym = day(2);
        gym.set(Calendar.HOUR_OF_DAY, 7);
        // 364 days is exactly 52 weeks, so the start keeps the weekday of cell 2, a Tuesday.
        gym.add(Calendar.DAY_OF_MONTH, -364);
        // Cell 32 is a Thursday in the fifth row; UNTIL includes it, and cell 37, the next
        // Thursday, is past it.
        String until = new SimpleDateFormat("yyyyMMdd").format(day(32).getTime());
        Host.event(app, personal, "Gym", gym.getTimeInMillis(), gym.getTimeInMillis() + 3600000L, false, "FREQ=WEEKLY;BYDAY=TU,TH;UNTIL=" + until);
        // the second Tuesday of each month, from two months back
        Calendar club = gridStart();
        // A week into the grid always lies in the shown month; going two months back then sets
        // that month's second Tuesday at 19:00.
        club.add(Calendar.DAY_OF_MONTH, 7);
        club.add(Calendar.MONTH, -2);
        club.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
        club.set(Calendar.DAY_OF_WEEK_IN_MONTH, 2);
        club.set(Calendar.HOUR_OF_DAY, 19);
        Host.event(app, personal, "Club", club.getTimeInMillis(), club.getTimeInMillis() + 3600000L, false, "FREQ=MONTHLY;BYDAY=2TU");
        place();

        for (int i = 9; i <= 13; i++) assertEquals(i >= 10 && i <= 12, cell("day_%02d_event", i).contains("|Standup"));
        for (int i : new int[]{2, 4, 9, 11, 30, 32}) assertTrue(cell("day_%02d_event", i).contains("|Gym"));
        assertFalse(cell("day_%02d_event", 3).contains("|Gym"));
        assertFalse(cell("day_%02d_event", 37).contains("|Gym"));
        for (int i = 0; i < 42; i++) {
            // Cells of the neighbouring months count too: any cell whose date is a second Tuesday
            // must show Club.
            boolean secondTuesday = day(i).get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY && day(i).get(Calendar.DAY_OF_WEEK_IN_MONTH) == 2;
            assertEquals(secondTuesday, cell("day_%02d_event", i).contains("|Club"));
        }
    }

    @Test
    public void eventsInTheirCellsInAnyZone() throws Exception {
        // stored in UTC, on a device eight hours ahead: 20:00 there is still the same day
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Hong_Kong"));
        Calendar evening = day(15);
        evening.set(Calendar.HOUR_OF_DAY, 20);
        Host.event(app, personal, "Call", evening.getTimeInMillis(), evening.getTimeInMillis() + 1800000L, false, null);
        // Only the zone label changes, not the instant, so in the device zone the event stays on
        // cell 15.
        Host.storeIn(app, "Call", "UTC");
        place();
        assertEquals("|Call", cell("day_%02d_event", 15));
        assertEquals("", cell("day_%02d_event", 16));

        // New York moves its clocks on 2027-03-14, inside the grid of March 2027 that starts on 02-28
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        Calendar spring = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        spring.clear();
        spring.set(2027, Calendar.MARCH, 20);
        Host.event(app, personal, "Spring", spring.getTimeInMillis(), spring.getTimeInMillis() + 86400000L, true, null);
        // Cells 19 and 20 then check that the all-day date survives both a zone behind UTC and the
        // hour lost earlier in that grid.
        Host.showMonth(widgets, id, 2027, 3);
        assertEquals("|Spring", cell("day_%02d_event", 20));
        assertEquals("", cell("day_%02d_event", 19));
    }

    @Test
    public void aMonthChangedWhileItsWorkerLoadsIsLoadedNext() throws Exception {
        place();
        // Holding the gate blocks the first load's worker inside its query, so the second click
        // arrives while that load is still running.
        synchronized (Host.gate) {
            view("next_month").performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Makes sure the worker is really waiting before the second click.
            Host.untilAWorkerWaits();
            view("next_month").performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Once the gate is released, the widget must end on the month two ahead, not on the month
        // the first worker was loading.
        Host.settle();
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.add(Calendar.MONTH, 2);
        assertEquals("" + (first.get(Calendar.MONTH) + 1), text("calendarMonth"));
        // Steps back to the Sunday that starts that month's grid, then compares all 42 cells by
        // day number.
        first.add(Calendar.DAY_OF_MONTH, 1 - first.get(Calendar.DAY_OF_WEEK));
        for (int i = 0; i < 42; i++, first.add(Calendar.DAY_OF_MONTH, 1)) {
            assertEquals("" + first.get(Calendar.DAY_OF_MONTH), cell("day_%02d", i));
        }
    }

    @Test
    public void holidayCalendarsMarkTheDayAndTheMajorOneNamesIt() throws Exception {
        long hk = Host.calendar(app, "HK holidays", "en.hong_kong#holiday@group.v.calendar.google.com", 1);
        long cn = Host.calendar(app, "CN holidays", "zh.china#holiday@group.v.calendar.google.com", 1);
        // This owner uses a #contacts form, unlike the two #holiday calendars.
        Host.calendar(app, "Contacts", "me#contacts@group.v.calendar.google.com", 1);
        Host.event(app, hk, "HK Day", utcDay(16), utcDay(17), true, null);
        Host.event(app, cn, "CN Day", utcDay(16), utcDay(17), true, null);
        // majorHolidayID chooses the calendar whose event name is written under the lunar day.
        prefs.edit().putInt("majorHolidayID", (int) cn).commit();
        place();

        // The holiday name is added to the lunar line instead of the event line, and the day takes
        // the red tint used for Sundays.
        assertTrue(cell("day_%02d_lunar", 16).endsWith("\nCN Day"));
        assertEquals("", cell("day_%02d_event", 16));
        assertEquals(0x99FFCCCC, background(16));
    }

    @Test
    public void goodAndBadWordsOnlyWhenShown() throws Exception {
        place();
        assertEquals("", cell("good_%02d", 20));
        // The words appear only after the preference is set and an update redraws the widget.
        prefs.edit().putBoolean("ShowGOODBAD", true).commit();
        update();
        // The expected pair is the shortened good and bad words for the date of cell 20.
        String[] words = new GoodBadDay().getShortenGoodBadOfDay(day(20));
        assertEquals(words[0], cell("good_%02d", 20));
        assertEquals(words[1], cell("bad_%02d", 20));
    }

    @Test
    public void noteImageShownShrunkInItsCell() throws Exception {
        File notes = new File(app.getFilesDir(), "DateNotes");
        notes.mkdirs();
        // The file is named by the cell's local date as yyyy-MM-dd.png, under DateNotes in the
        // app's files directory.
        try (FileOutputStream out = new FileOutputStream(new File(notes, new SimpleDateFormat("yyyy-MM-dd").format(day(18).getTime()) + ".png"))) {
            Bitmap.createBitmap(800, 640, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        place();
        ImageView note = view("day_18_drawnotes");
        assertEquals(View.VISIBLE, note.getVisibility());
        Bitmap shown = ((BitmapDrawable) note.getDrawable()).getBitmap();
        // The 800 by 640 image is shown at 100 by 80, one eighth of each side, so its proportions
        // are kept.
        assertEquals(100, shown.getWidth());
        assertEquals(80, shown.getHeight());
        assertEquals(View.GONE, view("day_19_drawnotes").getVisibility());
    }

    @Test
    public void prevNextAndTodayButtonsChangeTheMonth() throws Exception {
        place();
        Calendar next = Calendar.getInstance();
        // Expected months are relative to the current month, and go_today returns to it.
        next.add(Calendar.MONTH, 1);
        view("next_month").performClick();
        Host.settle();
        assertEquals("" + (next.get(Calendar.MONTH) + 1), text("calendarMonth"));
        // Two prev clicks from next month land on the month before this one.
        view("prev_month").performClick();
        Host.settle();
        view("prev_month").performClick();
        Host.settle();
        Calendar prev = Calendar.getInstance();
        prev.add(Calendar.MONTH, -1);
        assertEquals("" + (prev.get(Calendar.MONTH) + 1), text("calendarMonth"));
        view("go_today").performClick();
        Host.settle();
        assertEquals("" + (Calendar.getInstance().get(Calendar.MONTH) + 1), text("calendarMonth"));
    }

    @Test
    public void whileLoadingTheLoadingLayoutIsShown() throws Exception {
        place();
        // Sent directly so that runOneTask runs only the first main-thread task; that shows the
        // loading layout, which has no calendarMonth view, before the worker finishes.
        app.sendBroadcast(new Intent("NEXT_MONTH_CLICK").setClass(app, mCalendarWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(null, view("calendarMonth"));
        Host.settle();
        assertNotNull(view("calendarMonth"));
    }

    @Test
    public void tapOnADayOpensMainActivityWithItsDate() throws Exception {
        place();
        // Taps are taken on each day cell's background view.
        view("day_20_bkg").performClick();
        Host.settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(mainActivity.class.getName(), started.getComponent().getClassName());
        // The date extra is local midnight of the tapped cell.
        assertEquals(day(20).getTimeInMillis(), started.getLongExtra("date", 0));
    }

    @Test
    public void removedWidgetsStateIsDropped() throws Exception {
        place();
        view("next_month").performClick();
        Host.settle();
        // Deletes the widget while next month is shown, so its kept month must be dropped.
        removeWidget();
        // a tap that reaches a removed widget falls back to this month
        app.sendBroadcast(new Intent("DAY_CLICK_20").setClass(app, mCalendarWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        Host.settle();
        // day(20) belongs to this month's grid, so the tap was resolved against the current month,
        // not the one the widget last showed.
        assertEquals(day(20).getTimeInMillis(), shadowOf(app).getNextStartedActivity().getLongExtra("date", 0));
        // Set to 0 so the @After method does not delete the widget a second time.
        id = 0;
    }

    @Test
    public void hongKongPublicHolidaysDownloadedStoredAndDrawn() throws Exception {
        // Holidays are cached as tc.ics in the app's folder in external storage; deleting the file
        // first forces a fresh fetch.
        File stored = new File(android.os.Environment.getExternalStorageDirectory(), "data/" + app.getPackageName() + "/tc.ics");
        stored.delete();
        HKPublicHoliday holidays = new HKPublicHoliday(app);
        // settle lets the background fetch and save finish before the file is checked.
        Host.settle();
        assertTrue(stored.exists());
        Calendar christmas = Calendar.getInstance();
        christmas.set(2026, Calendar.DECEMBER, 25);
        assertEquals("聖誕節", holidays.getHolidayTitle(christmas.getTime()));
        christmas.set(2026, Calendar.DECEMBER, 24);
        // A date without a holiday gives an empty title.
        assertEquals("", holidays.getHolidayTitle(christmas.getTime()));

        place();
        Host.showMonth(widgets, id, 2026, 12);
        // Sunday 2026-11-29 starts the grid: the 25th is cell 26
        assertTrue(cell("day_%02d_lunar", 26).endsWith("\n聖誕節"));
        // The 24th carries no holiday name.
        assertFalse(cell("day_%02d_lunar", 25).contains("\n"));
    }

    @Test
    public void withoutCalendarPermissionNothingIsDrawn() throws Exception {
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CALENDAR);
        place();
        // Without READ_CALENDAR the widget leaves even the month label and the day numbers blank.
        assertEquals("", text("calendarMonth"));
        assertEquals("", text("day_20"));
    }

    @Test
    public void holidayFileRefreshedOnceItsLastYearIsReached() throws Exception {
        File stored = new File(android.os.Environment.getExternalStorageDirectory(), "data/" + app.getPackageName() + "/tc.ics");
        stored.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(stored)) {
            // The file's only event falls in 2020, so the constructor must refresh it before this
            // year's Christmas can be found.
            out.write("BEGIN:VEVENT\nDTSTART;VALUE=DATE:20200101\nSUMMARY:Old\nEND:VEVENT\n".getBytes("UTF-8"));
        }
        HKPublicHoliday holidays = new HKPublicHoliday(app);
        Host.settle();
        Calendar christmas = Calendar.getInstance();
        christmas.set(2026, Calendar.DECEMBER, 25);
        assertEquals("聖誕節", holidays.getHolidayTitle(christmas.getTime()));
    }
}
