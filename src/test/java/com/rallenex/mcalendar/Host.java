/*
 * Shared Robolectric setup for the widget, activity and billing tests. setUp prepares the calendar
 * permission, the calendar content provider and the widget receivers. calendar, event and storeIn
 * write rows through the content resolver, and settle lets the app's worker threads and
 * main-thread tasks run to completion. The gate object ties these together: worker queries to
 * Provider wait while settle idles the main looper under the gate, so a test holding the gate can
 * freeze a worker in the middle of its query. Views are looked up by resource id name, so tests
 * need no generated id constants.
 */
package com.rallenex.mcalendar;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import standin.CalendarProvider;
import standin.HolidayServer;

/** The host's part, shared by the tests and the start. */
public class Host {
    /**
     * Starts the holiday stand-in, grants READ_CALENDAR and registers the calendar stand-in.
     * Robolectric hands an explicit broadcast to every receiver whose filter takes its action, so
     * one widget's update would reach the other too; as on a device, each widget provider here
     * gets only its own.
     */
    public static Application setUp() throws IOException {
        HolidayServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Provider is registered rather than plain CalendarProvider, so every query goes through
        // the gate.
        Robolectric.setupContentProvider(Provider.class, CalendarProvider.AUTHORITY);
        // Copied into a new list because the loop unregisters and re-registers receivers while
        // walking them.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            if (w.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(w.broadcastReceiver);
                // The new filter has no actions, so no broadcast reaches the receiver by action
                // matching.
                app.registerReceiver(w.broadcastReceiver, new IntentFilter());
            }
        }
        return app;
    }

    /** Held, it keeps the calendar stand-in from answering worker threads. */
    static final Object gate = new Object();

    /**
     * The calendar stand-in, answering a worker thread only once the main thread is idle: on a
     * device the provider lives in another process and answers after the widget's own drawing.
     */
    public static class Provider extends CalendarProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // A worker's query waits here while settle idles the looper or a test holds the gate;
            // the main thread may still query inside settle because Java monitors are reentrant.
            synchronized (gate) {
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
            }
        }
    }

    /** Waits for the app's worker threads and runs what they posted to the main thread. */
    public static void settle() throws InterruptedException {
        // Several rounds let a task posted in one round start a new worker, whose result is idled
        // in the next round.
        for (int round = 0; round < 4; round++) {
            synchronized (gate) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only threads with the default Thread-N name are joined, as the app's unnamed
                // workers are; each join waits at most ten seconds.
                if (t.getName().startsWith("Thread-") && t != Thread.currentThread()) t.join(10000);
            }
        }
        // A last idle runs whatever the final round's workers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until a worker thread waits at the gate. */
    static void untilAWorkerWaits() throws InterruptedException {
        // A Thread-N worker BLOCKED on a monitor is taken as the sign that it reached
        // Provider.query and is waiting for the gate.
        while (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-") && t.getState() == Thread.State.BLOCKED)) {
            Thread.sleep(10);
        }
    }

    /** Steps a month widget with its prev / next buttons from this month to the given one (1 to 12). */
    public static void showMonth(ShadowAppWidgetManager widgets, int id, int year, int month) throws InterruptedException {
        Calendar now = Calendar.getInstance();
        // Month counts as year*12 plus a zero-based month; from May to December of the same year
        // the difference is (12−1)−4 = 7 clicks on next_month, and a negative result means
        // prev_month.
        int months = year * 12 + month - 1 - (now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH));
        for (int i = 0; i < Math.abs(months); i++) {
            view(widgets.getViewFor(id), months > 0 ? "next_month" : "prev_month").performClick();
            // Each click starts a load, so settling before the next click makes it read the
            // redrawn view.
            settle();
        }
    }

    /** A view of a drawn widget, by its id's name. */
    public static <T extends View> T view(View widget, String name) {
        // Returns null when the drawn layout has no view with that name, as while a loading layout
        // is shown.
        return widget.findViewById(widget.getResources().getIdentifier(name, "id", widget.getContext().getPackageName()));
    }

    public static String text(View widget, String name) {
        return ((TextView) view(widget, name)).getText().toString();
    }

    /**
     * Inserts a calendar row and returns its new id, taken from the last path segment of the
     * returned URI; visible is 0 or 1 and owner may be null.
     */
    public static long calendar(Application app, String name, String owner, int visible) {
        ContentValues v = new ContentValues();
        v.put("calendar_displayName", name);
        v.put("account_type", "com.google");
        v.put("calendar_color", 0xFF3366CC);
        v.put("visible", visible);
        v.put("ownerAccount", owner);
        return Long.parseLong(app.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), v).getLastPathSegment());
    }

    /** An event; an all-day one is given from midnight UTC of its first day, as the provider keeps it. */
    public static void event(Application app, long calendar, String title, long start, long end, boolean allDay, String rrule) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendar);
        v.put("title", title);
        v.put("dtstart", start);
        v.put("dtend", end);
        v.put("allDay", allDay ? 1 : 0);
        v.put("rrule", rrule);
        // A timed event takes the default zone at insert time, so a test that changes the default
        // must do so before inserting.
        v.put("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
        app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), v);
    }

    /** Stores the events of that title in another time zone, as an invite from abroad is. */
    public static void storeIn(Application app, String title, String zone) {
        ContentValues v = new ContentValues();
        v.put("eventTimezone", zone);
        // Updates every event with this title; dtstart stays the same and only the zone label
        // changes.
        app.getContentResolver().update(Uri.parse("content://com.android.calendar/events"), v, "title = ?", new String[]{title});
    }
}
