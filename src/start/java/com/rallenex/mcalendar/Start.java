/*
 * A Robolectric test run through Host. It adds two calendars and three events around today, places
 * a month widget and a day widget with set heights, and opens SettingActivity. It then renders the
 * settings window and both widgets to PNG files and prints their text. Host.settle is called after
 * the settings screen opens and again after the update broadcast, before any view is read.
 */
package com.rallenex.mcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The start: does the host's part under Robolectric (grants READ_CALENDAR, registers the calendar
 * stand-in with two calendars and a few events, places both widgets, opens the settings screen),
 * writes target/start-*.png and prints what the widgets show.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
public class Start {
    @Test
    public void start() throws Exception {
        Application app = Host.setUp();

        long personal = Host.calendar(app, "Personal", "me@example.com", 1);
        long holidays = Host.calendar(app, "Holidays in Hong Kong", "en.hong_kong#holiday@group.v.calendar.google.com", 1);
        Calendar day = Calendar.getInstance();
        // Today at 10:00 local time; the seconds and milliseconds keep their current values.
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        Host.event(app, personal, "Team meeting", day.getTimeInMillis(), day.getTimeInMillis() + 3600000L, false, null);
        // All-day events are stored at midnight UTC of their date, the form mod2day expects. So
        // the UTC calendar takes today's local year, month and day.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        long midnight = utc.getTimeInMillis();
        // Trip starts two days after today and Family Day nine days after. Both are given as UTC
        // midnights plus whole days.
        Host.event(app, personal, "Trip", midnight + 2 * 86400000L, midnight + 5 * 86400000L, true, null);
        Host.event(app, holidays, "Family Day", midnight + 9 * 86400000L, midnight + 10 * 86400000L, true, null);

        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager widgets = shadowOf(manager);
        int month = widgets.createWidget(mCalendarWidget.class, R.layout.widget);
        int today = widgets.createWidget(mDayWidget.class, R.layout.daywidget);
        Bundle size = new Bundle();
        // OPTION_APPWIDGET_MIN_HEIGHT is in dp. The same Bundle is reused: the second put replaces
        // the value only after the month widget has been given its options.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 250);
        manager.updateAppWidgetOptions(month, size);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
        manager.updateAppWidgetOptions(today, size);

        // setup() takes the activity through create, start and resume.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Host.settle();
        // Redraw both widgets now that the holiday file has been loaded.
        app.sendBroadcast(new Intent(app, mCalendarWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{month}));
        Host.settle();

        save(settings.getWindow().getDecorView(), 0, 0, "start-settings.png");
        save(widgets.getViewFor(month), 1080, 1200, "start-month-widget.png");
        save(widgets.getViewFor(today), 1080, 600, "start-day-widget.png");
        System.out.println("Month widget:");
        print(widgets.getViewFor(month));
        System.out.println("\nDay widget:");
        print(widgets.getViewFor(today));
    }

    private static void save(View view, int width, int height, String name) throws Exception {
        // A width of 0 keeps the view's own size, as for the activity window, which is already
        // laid out. Otherwise the view is measured and laid out at exactly the given pixels.
        if (width > 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Written under target, relative to the working directory, which must already exist.
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // Walks the view tree depth-first in child order. Only non-empty TextView text is printed,
        // with newlines turned into spaces and each item ended by " | ".
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.print(text.toString().replace('\n', ' ') + " | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
