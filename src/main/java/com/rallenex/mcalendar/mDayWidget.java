/*
 * Draws a home-screen day widget showing today's date, lunar date, solar term, good/bad-day words,
 * holiday title, saved weather, a per-day note image and up to four of today's calendar event
 * titles. onUpdate first fills static fields for the day on the calling thread through
 * retrieveStaticInfo. If calendar access is allowed, it then starts an updateCalendar runnable
 * that queries the calendar provider, fills the event arrays and redraws each widget; otherwise it
 * redraws at once without events. buildUpdate only reads those static fields and preferences, so
 * it must run after they are filled. A widget resize sends a fresh update broadcast so the digit
 * sizes follow the new height.
 */
package com.rallenex.mcalendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Every field is static, so all instances of this provider and the background runnable share one
 * set of day data, and whichever refresh writes last is what the next buildUpdate shows.
 */
public class mDayWidget extends AppWidgetProvider {

    /**
     * Number of event rows; buildUpdate looks up the views wday_event_01 up to this count by name,
     * so a larger value needs matching ids in the layout.
     */
    private static final int maxRows = 4;

    /**
     * Both gbd and hkholiday are created lazily in onUpdate and kept for later refreshes.
     */
    private static GoodBadDay gbd;
    private static String goodWords = "";
    private static String badWords = "";

    /**
     * bHoliday is set by retrieveStaticInfo or by the runnable when a holiday-calendar event falls
     * today, and it switches the widget's text colour.
     */
    private static HKPublicHoliday hkholiday;
    private static boolean bHoliday;
    private static String holidayTitle = "";

    /**
     * maxCount is the number of filled slots, from 0 to maxRows; title, color and eventID are
     * parallel arrays indexed by slot, and buildUpdate displays only title.
     */
    private static int maxCount;
    private static String[] title = new String[maxRows];
    private static int[] color = new int[maxRows];
    private static long[] eventID = new long[maxRows];
    /**
     * Set while an updateCalendar run is in progress, so a second run started meanwhile returns at
     * once without redrawing.
     */
    private static boolean bIsUpdating;

    // two data,lunar & 24 Solar Term
    private static String lunarmonth = "";
    private static String lunaryear = "";
    private static String lunarday = "";
    private static String solarday = "";
    /**
     * False from the start of onUpdate until the runnable finishes; while false, buildUpdate
     * leaves the event rows as they are in the layout.
     */
    private static boolean dataValid;

    /**
     * Sizes a text view from the widget's minimum height, taken from the widget options: size =
     * height / fontValue, applied as pixels. For example, a height of 110 with fontValue 0.8 gives
     * 137.5. On older platforms, or on any exception, the view keeps its layout size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void AutoScaleFontSize(RemoteViews vw, int viewId, AppWidgetManager appWidgetManager, int appWidgetId,float fontValue) {
        // Adjust font size to match widget height
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                float newTextSize = 0;
                Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
                int height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                newTextSize = height/fontValue;
                vw.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, newTextSize);
            }
        } catch (Exception e) {}
    }

    /**
     * Applies a size in sp; on platforms before JELLY_BEAN, or on an exception, the view keeps its
     * layout size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void RemoteSetFontSize(RemoteViews vw, int viewId, float fontsize) {
        // Set font size in sp
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                vw.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, fontsize);
            }
        } catch (Exception e) {}
    }

    /**
     * Sends an update broadcast for this one widget id, so onUpdate runs again and
     * AutoScaleFontSize reads the new height.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Intent updateIntent = new Intent(context, mDayWidget.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {appWidgetId});
        context.sendBroadcast(updateIntent);
    }

    /**
     * Builds the complete view tree for one widget from the static day fields and preferences.
     * Apart from the note-image file and resource lookups it queries nothing itself. The click
     * handler is added afterwards by updateSingleWidget.
     */
    public static RemoteViews buildUpdate(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.daywidget);
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        boolean enableWeather = pref.getBoolean("showDayWeather", false);
        // Level from 0 to 4, turned into sp by translateFontSize; the default 2 gives 10sp.
        int fontsize = pref.getInt("dayDayFontSize", 2 /*FontSizeMedium*/);

        Calendar calendar = Calendar.getInstance();
        // The first colour is used on Sundays and holidays and the second on other days; bHoliday
        // is whatever the latest retrieveStaticInfo or runnable left.
        int color = 0xFF663333;
        if (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && !bHoliday)
            color = 0xFF336633;

        float fontvalue = 1.0f;
        if (pref.contains("dayDigitFontSize")) {
            int fontlevel = pref.getInt("dayDigitFontSize", 2);
            // A larger level gives a smaller divisor and so larger digits: level 2 gives 1.0,
            // level 3 gives 0.8, level 4 gives 0.6 and level 0 gives 1.4. Without the key, 1.0 is
            // used.
            fontvalue = 1.0f - (fontlevel - 2) * 0.2f;
        }
        // The three stacked date views get the same size so that they stay aligned over one
        // another.
        mDayWidget.AutoScaleFontSize(updateViews, R.id.wday_date, appWidgetManager, appWidgetId, fontvalue);
        mDayWidget.AutoScaleFontSize(updateViews, R.id.wday_date_bkg, appWidgetManager, appWidgetId, fontvalue);
        mDayWidget.AutoScaleFontSize(updateViews, R.id.wday_date_mid, appWidgetManager, appWidgetId, fontvalue);
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_year, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_month, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_luna, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_luna_month, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_lunar_year, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_eng_month, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_solar24_text, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_weekday, translateFontSize(fontsize));
        mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_lunar_day, translateFontSize(fontsize));
        // Event rows are resized only when a size has been stored; otherwise they keep the layout
        // size.
        if (pref.contains("eventFontSize")) {
            float eventfsize = pref.getFloat("eventFontSize", 7.0f);
            mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_event_01, eventfsize);
            mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_event_02, eventfsize);
            mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_event_03, eventfsize);
            mDayWidget.RemoteSetFontSize(updateViews, R.id.wday_event_04, eventfsize);
        }

        updateViews.setTextColor(R.id.wday_year, color);
        updateViews.setTextColor(R.id.wday_month, color);
        updateViews.setTextColor(R.id.wday_date, color);
        updateViews.setTextColor(R.id.wday_date_bkg, color);
        updateViews.setTextColor(R.id.wday_luna, color);
        updateViews.setTextColor(R.id.wday_luna_month, color);
        updateViews.setTextColor(R.id.wday_eng_month, color);
        updateViews.setTextColor(R.id.wday_date, color);
        updateViews.setTextColor(R.id.wday_date_bkg, color);
        updateViews.setTextColor(R.id.wday_bads, color);
        updateViews.setTextColor(R.id.wday_goods, color);

        updateViews.setTextColor(R.id.wday_event_01, color);
        updateViews.setTextColor(R.id.wday_event_02, color);
        updateViews.setTextColor(R.id.wday_event_03, color);
        updateViews.setTextColor(R.id.wday_event_04, color);

        updateViews.setTextColor(R.id.wday_luna, color);
        updateViews.setTextColor(R.id.wday_eng_month, color);
        updateViews.setTextColor(R.id.wday_luna_month, color);
        updateViews.setTextColor(R.id.wday_lunar_year, color);

        updateViews.setTextColor(R.id.wday_solar24_text, color);

        // Bars and separators take the same colour through a reflective setBackgroundColor call.
        updateViews.setInt(R.id.wday_weekday_bar, "setBackgroundColor", color);
        updateViews.setInt(R.id.wday_single_sep, "setBackgroundColor", color);
        updateViews.setInt(R.id.wday_horz1_sep, "setBackgroundColor", color);
        updateViews.setInt(R.id.wday_horz2_sep, "setBackgroundColor", color);

        //  Current Date
        updateViews.setTextViewText(R.id.wday_year, "" + calendar.get(Calendar.YEAR));
        updateViews.setTextViewText(R.id.wday_date_bkg, "" + calendar.get(Calendar.DAY_OF_MONTH));
        updateViews.setTextViewText(R.id.wday_date_mid, "" + calendar.get(Calendar.DAY_OF_MONTH));
        updateViews.setTextViewText(R.id.wday_date, "" + calendar.get(Calendar.DAY_OF_MONTH));
        // With no locale given, the month and weekday names come from the default locale.
        updateViews.setTextViewText(R.id.wday_month, new SimpleDateFormat("MMMM").format(new Date()));
        // The English month line is blanked for English locales, because wday_month already shows
        // the English name there.
        if (Locale.getDefault().getLanguage().startsWith("en"))
            updateViews.setTextViewText(R.id.wday_eng_month, "");
        else
            updateViews.setTextViewText(R.id.wday_eng_month, new SimpleDateFormat("MMMM", Locale.ENGLISH).format(new Date()));

        updateViews.setTextViewText(R.id.wday_weekday, new SimpleDateFormat("EEEE").format(new Date()));
        updateViews.setTextViewText(R.id.wday_holiday_text, holidayTitle);

        //  Update lunar data
        updateViews.setTextViewText(R.id.wday_luna_month, lunarmonth);
        updateViews.setTextViewText(R.id.wday_lunar_year, lunaryear);
        updateViews.setTextViewText(R.id.wday_lunar_day, lunarday);
        // update Good Bad day json data
        updateViews.setTextViewText(R.id.wday_goods, goodWords);
        updateViews.setTextViewText(R.id.wday_bads, badWords);

        //  update Solar 24 Terms, one character per line
        String solarStr="";
        // Puts a newline between characters so the term reads vertically, for example "AB" becomes
        // "A\nB"; an empty term clears the view.
        if (solarday.length() > 0) {
            solarStr = "";
            String delimiter = "";
            for (int k = 0; k < solarday.length(); k++) {
                solarStr += delimiter + solarday.charAt(k);
                delimiter = "\n";
            }
            updateViews.setTextViewText(R.id.wday_solar24_text, solarStr);
        }else {
            updateViews.setTextViewText(R.id.wday_solar24_text, solarStr);
        }

        boolean noWeather=true;
        // Weather is shown only if the saved date's first 10 characters equal today's yyyy-MM-dd.
        // A missing or unparsable JSON value, or a missing key, throws and falls back to no
        // weather.
        if (enableWeather) {
            //  update weather
            try {
                JSONObject savedWeather = new JSONObject(pref.getString("savedWeather", ""));
                String wdate = pref.getString("saveWDate", "");
                if (wdate != "") wdate = wdate.substring(0, 10);
                String nowDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                //  no weather if not today
                if (!wdate.equals(nowDate)) {
                    noWeather = true;
                } else {
                    updateViews.setTextViewText(R.id.day_widget_degree, "" + savedWeather.getString("degree") + "\u00b0C");
                    // The icon is found by name, for example wicon 7 gives "wicon_07";
                    // getIdentifier returns 0 when no such drawable exists.
                    int iconId = context.getResources().getIdentifier(String.format("wicon_%02d", savedWeather.getInt("wicon")), "drawable", context.getPackageName());
                    updateViews.setImageViewResource(R.id.daywidget_weather_icon, iconId);
                    // The label is a fixed prefix followed by the full saved timestamp, not just
                    // the date.
                    updateViews.setTextViewText(R.id.day_widget_weather_updatetime, "\u66f4\u65b0\u6642\u9593 " + pref.getString("saveWDate", ""));
                    noWeather = false;
                }
            } catch (Exception e) {
                noWeather = true;
            }
        }
        // Blanks the icon, temperature and time when weather is disabled, out of date or
        // unreadable.
        if (noWeather) {
            //  no weather
            updateViews.setImageViewResource(R.id.daywidget_weather_icon, 0);
            updateViews.setTextViewText(R.id.day_widget_degree, "");
            updateViews.setTextViewText(R.id.day_widget_weather_updatetime, "");
        }

        // The note image is a file named after today's date as yyyy-MM-dd plus ".png". It is
        // looked up in DateNotes under the app's files directory, or, on Q and earlier, in
        // DateNotes under the external storage root. Any exception leaves the note view as the
        // layout sets it.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            File extDir = new File(context.getApplicationContext().getFilesDir(),"/DateNotes");
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                extDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/DateNotes");
            }
            File noteFile = new File(extDir, sdf.format(calendar.getTime()) + ".png");

            if (noteFile.exists()) {
                FileInputStream fis = new FileInputStream(noteFile);
                Bitmap noteImg = BitmapFactory.decodeStream(fis);
                fis.close();
                // decodeStream gives null for a file that is not a decodable image, and the view
                // is then hidden.
                if (noteImg != null) {
                    updateViews.setImageViewBitmap(R.id.wday_drawnotes, noteImg);
                    updateViews.setViewVisibility(R.id.wday_drawnotes,View.VISIBLE);
                }
                else {
                    updateViews.setViewVisibility(R.id.wday_drawnotes,View.GONE);
                }
            }
            else {
                // no note file
                updateViews.setViewVisibility(R.id.wday_drawnotes,View.GONE);
            }
        } catch (Exception e) {

        }

        //  Update data in schedule list
        if (dataValid) {
            int R_id_event;
            String eventName;
            for (int i = 0; i < maxRows; i++) {
                eventName = String.format("wday_event_%02d", i + 1);
                R_id_event = context.getResources().getIdentifier(eventName, "id", context.getPackageName());

                if (i < maxCount) {
                    updateViews.setTextViewText(R_id_event, title[i]);
                } else {
                    updateViews.setTextViewText(R_id_event, "");
                }
            }
        }

        return updateViews;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    /**
     * Passes straight to the base class, which sends update and options-changed broadcasts on to
     * onUpdate and onAppWidgetOptionsChanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    /**
     * Refreshes the given widgets. Redrawing happens in the runnable when calendar access is
     * granted, so if that run exits early this call redraws nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (gbd == null) gbd = new GoodBadDay();
        // public holiday
        if (mDayWidget.hkholiday == null)
            mDayWidget.hkholiday = new HKPublicHoliday(context);
        // Reset before any redraw, so a redraw without calendar access leaves the event rows
        // untouched.
        dataValid = false;

        // Before LOLLIPOP the permission is treated as granted, since those releases grant it at
        // install time.
        boolean dwPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || ContextCompat.checkSelfPermission(context.getApplicationContext(),
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;

        // Update lunar data and 24TERM and goodbad
        retrieveStaticInfo();
        if (dwPermission) {
            new Thread(new updateCalendar(context, appWidgetManager, appWidgetIds)).start();
        } else updateWidget(context, appWidgetManager, appWidgetIds);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Clears and recomputes the day fields for today at midnight; hkholiday must already be
     * created, which onUpdate ensures. The runnable may later override bHoliday and holidayTitle.
     */
    private void retrieveStaticInfo() {
        bHoliday = false;
        holidayTitle = "";

        lunarday = "";
        lunarmonth = "";
        lunaryear = "";
        solarday = "";
        goodWords = "";
        badWords = "";

        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        calendar.setTime(today);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        int principleTerm;
        int sectionalTerm;
        String principleName;
        String sectionalName;
        // Day of the month of each of the current month's two solar terms; Calendar months are
        // zero-based, hence the +1.
        principleTerm = Solar24Terms.principleTerm(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        sectionalTerm = Solar24Terms.sectionalTerm(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        principleName = Solar24Terms.principleName(calendar.get(Calendar.MONTH) + 1);
        sectionalName = Solar24Terms.sectionalName(calendar.get(Calendar.MONTH) + 1);
        String publicHoliday = mDayWidget.hkholiday.getHolidayTitle(calendar.getTime());
        if (publicHoliday.length() > 0) {
            bHoliday = true;
            holidayTitle = publicHoliday;
        }
        // Update lunar data

        Lunar lunar = new Lunar(calendar);
        lunarday = lunar.getChinaDayString(lunar.getLunarDay());
        // The suffix is added only for lunar days above 10.
        if (lunar.getLunarDay() > 10)
            lunarday += "\u65e5";
        lunarmonth = lunar.getLunarMonthString();
        // Formatted as the cyclical year name followed by the animal name in parentheses.
        lunaryear = lunar.cyclical() + " (" + lunar.animalsYear() + ")";

        // update Good Bad day json data
        if (gbd == null) gbd = new GoodBadDay();

        // Element 0 holds the good words and element 1 the bad words; square brackets are replaced
        // by other bracket characters below.
        String[] goodbadDay = gbd.getGoodBadOfDay(calendar);
        goodWords = goodbadDay[0];
        badWords = goodbadDay[1];
        goodWords = goodWords.replace("[", "\u3010");
        goodWords = goodWords.replace("]", "\u3011");
        badWords = badWords.replace("[", "\u3010");
        badWords = badWords.replace("]", "\u3011");

        //  update Solar 24 Terms
        solarday="";
        // The principal term is checked first; on any other day solarday stays empty.
        if (calendar.get(Calendar.DAY_OF_MONTH) == principleTerm) {
            solarday = principleName;
        } else if (calendar.get(Calendar.DAY_OF_MONTH) == sectionalTerm) {
            solarday = sectionalName;
        }
    }

    /**
     * Maps levels to sp: 0 gives 5.5, 2 gives 10, 3 gives 13 and 4 gives 16; level 1 and any value
     * outside 0 to 4 keep 7.0.
     */
    private static float translateFontSize(int level) {
        float fontsize = 7.0f;
        switch (level) {
            case 0:
                fontsize = 5.5f;
                break;
            case 1:
                break;
            case 2:
                fontsize = 10.0f;
                break;
            case 3:
                fontsize = 13.0f;
                break;
            case 4:
                fontsize = 16.0f;
                break;
        }
        return fontsize;
    }

    /**
     * Builds the views, makes a tap open mainActivity, and pushes the result. On any exception the
     * stack trace is printed and the widget keeps its previous views.
     */
    private void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        try {
            RemoteViews updateViews = buildUpdate(context, appWidgetManager, appWidgetId);

            Intent onClickIntent = new Intent();
            onClickIntent.setClassName(context, "com.rallenex.mcalendar.mainActivity");
            onClickIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Using the widget id as the request code gives each widget its own PendingIntent;
            // FLAG_UPDATE_CURRENT refreshes an existing one.
            PendingIntent onClickPendingIntent= PendingIntent.getActivity(context,appWidgetId,onClickIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            updateViews.setOnClickPendingIntent(R.id.fullBtn,onClickPendingIntent);

            // perform widget update
            appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Update all of the widgets
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            updateSingleWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    /**
     * Runs on a worker thread: it reads the calendar list, then today's events, fills the shared
     * slots and redraws every given widget through the outer provider.
     */
    private class updateCalendar implements Runnable {
        private Context mContext;
        private AppWidgetManager appWidgetManager;
        private int[] appWidgetIds;

        public updateCalendar(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
            mContext = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetIds = appWidgetIds;
        }

        @Override
        public void run() {

            Cursor calcur = null;

            if (bIsUpdating) return;
            bIsUpdating = true;
            SharedPreferences pref = mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);

            List<Integer> excludeCalendarSet = new ArrayList<Integer>();
            List<Integer> includeCalendarSet = new ArrayList<Integer>();

            ContentResolver cr = mContext.getContentResolver();

            final String[] EVENTS_PROJECTION = new String[]{
                    CalendarContract.Events.CALENDAR_ID,            // 0
                    CalendarContract.Events.TITLE,                // 1
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events.DISPLAY_COLOR,
                    CalendarContract.Events.AVAILABILITY,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events._ID,
                    CalendarContract.Events.EVENT_TIMEZONE,
            };

            final String[] EVENTS_PROJECTION16 = new String[]{
                    CalendarContract.Events.CALENDAR_ID,            // 0
                    CalendarContract.Events.TITLE,                // 1
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.DTEND,
                    CalendarContract.Events._ID,
                    CalendarContract.Events.AVAILABILITY,
                    CalendarContract.Events.RRULE,
                    CalendarContract.Events.ALL_DAY,
                    CalendarContract.Events._ID,
                    CalendarContract.Events.EVENT_TIMEZONE,
            };

            final String[] CALENDAR_PROJECTION = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_TYPE,
                    CalendarContract.Calendars.CALENDAR_COLOR,
                    CalendarContract.Calendars.VISIBLE,
                    CalendarContract.Calendars.OWNER_ACCOUNT,
            };
            // calendar ID
            final int PROJECTION_CALENDARS_ID_INDEX = 0;
            final int PROJECTION_CALENDARS_VISIBLE_INDEX = 4;
            // event id
            final int PROJECTION_TITLE_INDEX = 1;

            int retryCount = 0;
            // Cleared before querying, so an early return leaves empty slots rather than
            // yesterday's events.
            maxCount = 0;
            for (int i = 0; i < maxRows; i++) {
                title[i] = "";
                color[i] = 0;
                eventID[i] = 0;
            }
            // The query returns null when the provider is unavailable. It is retried immediately:
            // the loop queries on passes 1 to 4 and gives up on pass 5, releasing the flag without
            // redrawing.
            while (calcur == null) {
                retryCount++;
                if (retryCount >= 5) {
                    bIsUpdating = false;
                    return;
                }

                calcur = cr.query(Uri.parse("content://com.android.calendar/calendars"), CALENDAR_PROJECTION, null, null, null);
            }       // System may not ready

            // Hidden calendars go into the exclude set. Visible ones whose owner account ends in
            // calendar.google.com and does not contain "#contacts@" are treated as holiday
            // calendars. Other visible calendars are in neither set, and their events fill rows.
            if (calcur.moveToFirst()) {
                for (int ci = 0; ci < calcur.getCount(); ci++) {
                    // skip events in hidden calendars
                    if (calcur.getInt(PROJECTION_CALENDARS_VISIBLE_INDEX) == 0) {
                        excludeCalendarSet.add(calcur.getInt(PROJECTION_CALENDARS_ID_INDEX));
                    } else {
                        // Google calendars (except contacts) are treated as holiday calendars
                        if ((calcur.getString(5) != null) && (calcur.getString(5).endsWith("calendar.google.com")) && (!calcur.getString(5).contains("#contacts@")))
                            includeCalendarSet.add(calcur.getInt(PROJECTION_CALENDARS_ID_INDEX));
                    }
                    calcur.moveToNext();
                }
            }
            calcur.close();

            Calendar todayCal = Calendar.getInstance();
            todayCal.setTime(new Date());
            todayCal.set(Calendar.HOUR_OF_DAY, 0);
            todayCal.set(Calendar.MINUTE, 0);
            todayCal.set(Calendar.SECOND, 0);
            todayCal.set(Calendar.MILLISECOND, 0);
            Calendar eventCal = Calendar.getInstance();      // calendar to hold event
            long begin = todayCal.getTimeInMillis();
            // 86399000 ms is 23 h 59 min 59 s, so the window runs from midnight to 23:59:59 today.
            long end = 86399000L + todayCal.getTimeInMillis();       // last second of today
            Cursor cur = null;

            retryCount = 0;
            while (cur == null) {
                retryCount++;
                if (retryCount >= 5) {
                    bIsUpdating = false;
                    return;
                }

                // Picks events that start by the end of today and either have no end or end at or
                // after midnight, plus every recurring event, in ascending start order so the
                // earliest events take the four rows. Both projections share the columns read
                // later: calendar id 0, title 1, start 2, end 3, rule 6, all-day 7 and id 8.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
                    cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENTS_PROJECTION, "((" + CalendarContract.Events.DTSTART + "<=" + end + " and (" + CalendarContract.Events.DTEND + "=0 or " + begin + "<=" + CalendarContract.Events.DTEND + ")) or " + CalendarContract.Events.RRULE + " is not null)", null, CalendarContract.Events.DTSTART + " asc");
                else
                    cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENTS_PROJECTION16, "((" + CalendarContract.Events.DTSTART + "<=" + end + " and (" + CalendarContract.Events.DTEND + "=0 or " + begin + "<=" + CalendarContract.Events.DTEND + ")) or " + CalendarContract.Events.RRULE + " is not null)", null, CalendarContract.Events.DTSTART + " asc");
            }   // System not ready, could be no privilege yet

            if (cur.moveToFirst()) {

                // Calendar id chosen for holiday titles; -1 means none was chosen.
                int majorHoliday = pref.getInt("majorHolidayID", -1);

                for (int i = 0; i < cur.getCount(); i++) {
                    long t0;
                    long t1;
                    // A recurring event is moved to today when its rule repeats on today, with no
                    // end time. An all-day one's first start is taken on the device's date.
                    if (cur.getString(6) != null) {
                        eventCal.setTimeInMillis(cur.getInt(7) == 1 ? CommonUtil.mod2day(cur.getLong(2)) : cur.getLong(2));
                        if (CommonUtil.repeatsOn(cur.getString(6), eventCal.getTimeInMillis(), begin))
                            eventCal.set(todayCal.get(Calendar.YEAR), todayCal.get(Calendar.MONTH), todayCal.get(Calendar.DAY_OF_MONTH));
                        t0 = eventCal.getTimeInMillis();
                        // An end of 0 sends a recurring event to the first test below, where its
                        // start time must fall inside today.
                        t1 = 0;
                    } else {
                        // t0,t1 milliseconds
                        if (cur.getInt(7) == 1) {
                            t0 = CommonUtil.mod2day(cur.getLong(2));
                            // Taking one second off the end stops an end that lands exactly on a
                            // day's midnight from counting as overlapping that day.
                            t1 = CommonUtil.mod2day(cur.getLong(3)) - 1000L;
                        } else {
                            // Start and end of a timed event are instants, whatever its time zone.
                            t0 = cur.getLong(2);
                            t1 = cur.getLong(3);
                        }
                    }
                    // check if event falls within today's period
                    if ((t1 == 0 && t0 >= begin && t0 <= end) || (t0 <= end && t1 >= begin)) {
                        boolean bExclude = excludeCalendarSet.contains(cur.getInt(PROJECTION_CALENDARS_ID_INDEX));
                        if (!bExclude) {
                            //  look if public holiday
                            if (includeCalendarSet.contains(cur.getInt(0 /*CALENDAR_ID*/))) {
                                // look if major holiday
                                bHoliday = true;
                                if (majorHoliday == cur.getInt(PROJECTION_CALENDARS_ID_INDEX))
                                    holidayTitle = cur.getString(1 /*TITLE*/);
                                else if (majorHoliday == -1 && holidayTitle.length() == 0) {
                                    holidayTitle = cur.getString(1 /*TITLE*/);
                                }
                            } else if (maxCount < maxRows) {
                                title[maxCount] = cur.getString(PROJECTION_TITLE_INDEX);
                                color[maxCount] = 0xFF333333;
                                eventID[maxCount] = cur.getLong(8 /*_ID*/);
                                maxCount++;
                            }
                        }
                    }
                    cur.moveToNext();
                }
            }
            cur.close();

            // Marks the event data as usable and writes "dayChanged" as false synchronously on
            // this thread. The busy flag is cleared before the redraws below.
            dataValid = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("dayChanged", false);
            editor.commit();
            bIsUpdating = false;
            //  update  all widgets
            for (int i = 0; i < appWidgetIds.length; i++) {
                updateSingleWidget(mContext, appWidgetManager, appWidgetIds[i]);
            }
        }

    }
}
