// Stand-in for Android's calendar provider, which Robolectric lacks: a ContentProvider for the
// authority com.android.calendar over SQLite, with the calendars and events columns the app reads.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class CalendarProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.calendar";
    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Only these two directory URIs match. Single-row URIs such as events/<id>, and the
        // instances and reminders tables the platform serves, throw IllegalArgumentException
        // through table().
        matcher.addURI(AUTHORITY, "calendars", CALENDARS);
        matcher.addURI(AUTHORITY, "events", EVENTS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
                        + " account_type TEXT, calendar_color INTEGER, visible INTEGER NOT NULL DEFAULT 1, ownerAccount TEXT)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                        + " title TEXT, dtstart INTEGER, dtend INTEGER, eventColor INTEGER, availability INTEGER DEFAULT 0,"
                        + " rrule TEXT, allDay INTEGER NOT NULL DEFAULT 0, eventTimezone TEXT)");
                // displayColor: the event's own colour, else its calendar's
                db.execSQL("CREATE VIEW view_events AS SELECT events.*, COALESCE(eventColor, calendar_color) AS displayColor"
                        + " FROM events LEFT JOIN calendars ON calendars._id = events.calendar_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri, boolean forQuery) {
        switch (matcher.match(uri)) {
            case CALENDARS: return "calendars";
            case EVENTS: return forQuery ? "view_events" : "events";
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return helper.getReadableDatabase().query(table(uri, true), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(table(uri, false), null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri, false), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri, false), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, while the platform provider returns a MIME type for each of
        // its URIs.
        return null;
    }

}
