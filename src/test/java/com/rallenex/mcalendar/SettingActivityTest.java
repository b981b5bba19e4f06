/*
 * Drives SettingActivity under Robolectric and checks the effects of each setting. Each test opens
 * the screen through the package's launch intent and acts on its views. It then checks shared
 * preferences, the widget update broadcasts, started activities, files under the app's files
 * directory and, in one test, the text of a month widget. Host supplies the Application, fake
 * calendars and events, and settle(), which runs after every action and before any assertion.
 * updated() drains the recorded broadcasts, so each check sees only what was sent since the
 * previous call.
 */
package com.rallenex.mcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Kept so a test can take the activity through pause, stop and destroy and then open a fresh
     * one that can only show what was stored.
     */
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @Before
    public void setUp() throws Exception {
        app = Host.setUp();
        // The package-named preferences file with mode 0, which is MODE_PRIVATE; every assertion
        // about saved settings reads it.
        prefs = app.getSharedPreferences(app.getPackageName(), 0);
    }

    private void open() throws Exception {
        // Fails at once unless the launcher entry of the package is SettingActivity. Robolectric's
        // setup() then runs create, start, post-create, resume and visible, so the views exist
        // before settle().
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(SettingActivity.class, launcher).setup();
        activity = controller.get();
        Host.settle();
    }

    private String text(int id) {
        // Throws ClassCastException if the id does not belong to a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The widget providers that the last action sent an update to. */
    private List<String> updated() {
        List<String> names = new ArrayList<>();
        // getShortClassName gives names relative to the package, such as .mCalendarWidget, and the
        // list keeps the order in which the broadcasts were sent.
        for (Intent i : shadowOf(app).getBroadcastIntents()) names.add(i.getComponent().getShortClassName());
        // Clearing is what limits the next call to broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.settle();
    }

    private void select(int id, int position) throws Exception {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        Host.settle();
    }

    private static void png(File file) throws Exception {
        // mkdirs creates the Stickers or DateNotes folder on first use; the return value is
        // ignored because the folder may already exist.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 8 by 8 PNG, so code that lists or decodes the folder finds a valid
            // image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void showsNameVersionAndCopyright() throws Exception {
        open();
        assertEquals("mCalendar", text(R.id.application_name));
        assertEquals("v.1.0", text(R.id.app_version));
        assertEquals("© " + Calendar.getInstance().get(Calendar.YEAR) + " Sample Studio", text(R.id.copyright_text));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void chineseNameInChineseLocales() throws Exception {
        open();
        assertEquals("我的懷舊日曆", text(R.id.application_name));
        assertEquals("透明", ((Spinner) activity.findViewById(R.id.calendarBkgColor)).getAdapter().getItem(0));
    }

    @Test
    public void eachSettingWritesItsPreferenceAndUpdatesTheWidgets() throws Exception {
        open();
        // Drains the broadcasts sent while the screen opened, so the first check below sees only
        // the checkbox's update.
        updated();
        click(R.id.chkShowGoodBads);
        // In each read the fallback is the opposite of the expected value, so the assertion passes
        // only if the click actually stored the value.
        assertTrue(prefs.getBoolean("ShowGOODBAD", false));
        assertEquals(List.of(".mCalendarWidget"), updated());
        click(R.id.chkShowBigMonth);
        assertFalse(prefs.getBoolean("showBigMonth", true));
        assertEquals(List.of(".mCalendarWidget"), updated());
        click(R.id.show_weather_in_daywidget);
        assertTrue(prefs.getBoolean("showDayWeather", false));
        assertEquals(List.of(".mDayWidget"), updated());

        click(R.id.bottomNone);
        // Each radio option stores its own index in LeftBottom: none is 2, calendar is 1 and
        // weather is 0.
        assertEquals(2, prefs.getInt("LeftBottom", -1));
        click(R.id.bottomCalendar);
        assertEquals(1, prefs.getInt("LeftBottom", -1));
        click(R.id.bottomWeather);
        assertEquals(0, prefs.getInt("LeftBottom", -1));

        // updated() is not called after the radio clicks, so the single entry expected after this
        // select also proves that those clicks broadcast nothing.
        select(R.id.calendarBkgColor, 4);
        assertEquals(4, prefs.getInt("MonthBkg", -1));
        assertEquals(List.of(".mCalendarWidget"), updated());
        select(R.id.calendarFontSize, 3);
        // Position 3 stores the size 13.0f as a float rather than the position, and a delta of 0
        // demands an exact match. This is the one setting that updates both widgets.
        assertEquals(13.0f, prefs.getFloat("eventFontSize", 0), 0);
        assertEquals(List.of(".mCalendarWidget", ".mDayWidget"), updated());
        select(R.id.mthCalendarDaySize, 4);
        assertEquals(4, prefs.getInt("mthDayFontSize", -1));
        assertEquals(List.of(".mCalendarWidget"), updated());
        select(R.id.dayCalendarDaySize, 0);
        assertEquals(0, prefs.getInt("dayDayFontSize", -1));
        assertEquals(List.of(".mDayWidget"), updated());
        select(R.id.dayDigitSize, 1);
        assertEquals(1, prefs.getInt("dayDigitFontSize", -1));
        assertEquals(List.of(".mDayWidget"), updated());

        // the screen opens again on what was stored
        controller.pause().stop().destroy();
        // The new activity was built after destroy, so positions 3 and 4 below must come from the
        // stored preferences.
        open();
        assertEquals(3, ((Spinner) activity.findViewById(R.id.calendarFontSize)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.calendarBkgColor)).getSelectedItemPosition());
    }

    @Test
    public void holidaySpinnerListsTheGovernmentAndVisibleGoogleCalendars() throws Exception {
        // Only this calendar should be listed: the one with last argument 0 and the contacts and
        // personal calendars are expected to be left out.
        long hk = Host.calendar(app, "Holidays in Hong Kong", "en.hong_kong#holiday@group.v.calendar.google.com", 1);
        Host.calendar(app, "Hidden holidays", "en.uk#holiday@group.v.calendar.google.com", 0);
        Host.calendar(app, "Contacts", "me#contacts@group.v.calendar.google.com", 1);
        Host.calendar(app, "Personal", "me@example.com", 1);
        open();
        Spinner spinner = activity.findViewById(R.id.holidaySpinner);
        // The fixed government entry at position 0 plus the one qualifying Google holiday
        // calendar.
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("HK Public Holiday (Gov't)", spinner.getAdapter().getItem(0));
        assertEquals("Holidays in Hong Kong", spinner.getAdapter().getItem(1));
        // With no stored choice, opening selects the Google holiday calendar and stores its id.
        // The long id is compared with an int read, so it must fit in an int.
        assertEquals(hk, prefs.getInt("majorHolidayID", 0));
        select(R.id.holidaySpinner, 0);
        // The government entry is stored as -1 instead of a calendar id.
        assertEquals(-1, prefs.getInt("majorHolidayID", 0));
    }

    @Test
    public void pickedHolidaySourceReachesTheMonthWidget() throws Exception {
        Calendar christmas = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() removes the time of day, so the event starts exactly at UTC midnight, the form
        // the calendar provider uses for all-day events.
        christmas.clear();
        christmas.set(2026, Calendar.DECEMBER, 25);
        long uk = Host.calendar(app, "UK holidays", "en.uk#holiday@group.v.calendar.google.com", 1);
        // 86400000 ms is one day, so the event covers 25 December only.
        Host.event(app, uk, "Christmas Day", christmas.getTimeInMillis(), christmas.getTimeInMillis() + 86400000L, true, null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The month widget exists before the screen opens, so the holiday change below has a
        // widget to redraw.
        int id = widgets.createWidget(mCalendarWidget.class, R.layout.widget);
        Host.settle();
        Host.showMonth(widgets, id, 2026, 12);

        // the screen opens on the last holiday calendar; Sunday 2026-11-29 starts the grid
        open();
        assertEquals(uk, prefs.getInt("majorHolidayID", 0));
        // 25 December is 26 days after Sunday 29 November, which lands it in cell day_26. That
        // cell's text ends with the title of the calendar event.
        assertTrue(Host.text(widgets.getViewFor(id), "day_26_lunar").endsWith("\nChristmas Day"));
        select(R.id.holidaySpinner, 0);
        // Picking the government source redraws the same cell with that source's name for the
        // holiday.
        assertTrue(Host.text(widgets.getViewFor(id), "day_26_lunar").endsWith("\n聖誕節"));
    }

    @Test
    public void privacyButtonOpensItsPage() throws Exception {
        open();
        click(R.id.privacy_button);
        // Robolectric records started activities instead of launching them. If nothing was started
        // this is null, and the next line fails with a NullPointerException.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.vendor.example/privacy/?code=mcalendar", started.getDataString());
    }

    @Test
    public void stickerDialogDeletesThePickedSticker() throws Exception {
        open();
        click(R.id.delete_sticker_button);
        LinearLayout container = activity.findViewById(R.id.sticker_container);
        // With no Stickers folder yet, the container's first child is a TextView with the
        // no-sticker message.
        assertEquals(activity.getString(R.string.no_sticker_available), ((TextView) container.getChildAt(0)).getText().toString());
        click(R.id.close_sticker_dialog);

        // Stickers are read from files/Stickers; the two images make the dialog show a row of
        // pickable views.
        File stickers = new File(app.getFilesDir(), "Stickers");
        png(new File(stickers, "a.png"));
        png(new File(stickers, "b.png"));
        click(R.id.delete_sticker_button);
        // The confirm button is hidden before any sticker is picked.
        assertEquals(View.GONE, activity.findViewById(R.id.confirm_sticker_button).getVisibility());
        LinearLayout row = (LinearLayout) container.getChildAt(0);
        View picked = row.getChildAt(0);
        // Each sticker view carries its file path as its tag, which is used afterwards to check
        // that exactly that file is gone.
        String path = (String) picked.getTag();
        picked.performClick();
        click(R.id.confirm_sticker_button);
        // Confirming only shows a second prompt; nothing is deleted until delete_sticker_confirm
        // is clicked.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sticker_tobe_delete).getVisibility());
        click(R.id.delete_sticker_confirm);
        assertFalse(new File(path).exists());
        // Only the picked file is removed; the other of the two remains.
        assertEquals(1, stickers.list().length);

        // with the folder empty, the dialog says so
        new File(stickers, stickers.list()[0]).delete();
        // The folder still exists but is empty, and this must give the same message as a missing
        // folder.
        click(R.id.delete_sticker_button);
        assertEquals(activity.getString(R.string.no_sticker_available), ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void oldNotesOnOrBeforeThePickedDateAreDeleted() throws Exception {
        File notes = new File(app.getFilesDir(), "DateNotes");
        // Notes are stored as files/DateNotes/yyyy-MM-dd.png, one file per day.
        for (String day : new String[]{"2026-01-01", "2026-01-10", "2026-01-11"}) png(new File(notes, day + ".png"));
        open();
        click(R.id.delete_note_button);
        ((DatePicker) activity.findViewById(R.id.delete_before_date)).updateDate(2026, Calendar.JANUARY, 10);
        // The DatePicker month is 0-based, so this is 10 January 2026. The 1st and 10th are
        // removed and the 11th is kept, so the picked day itself counts as on or before.
        click(R.id.go_remove_button);
        assertEquals(List.of("2026-01-11.png"), List.of(notes.list()));
    }
}
