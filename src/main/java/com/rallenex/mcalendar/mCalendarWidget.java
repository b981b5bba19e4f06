/*
 * Draws a calendar widget whose month grid has 42 cells, six weeks starting on the Sunday on or
 * before the first of the shown month, and keeps separate state for each widget id. onUpdate
 * either reloads the calendar list in updateCalendars and starts one updateCalendar worker per
 * widget, or starts workers only for widgets whose data is not valid. Each worker fills the
 * widget's 42 cells with day numbers, lunar and term strings, note images, holiday titles and up
 * to five event titles from the calendar provider. It then publishes the data and renders through
 * updateSingleWidget and buildUpdate. onReceive handles cell clicks by opening the main activity
 * for that day, and handles previous, next and current month clicks by changing the widget's month
 * offset and broadcasting an update. State is shared across widgets and threads through the static
 * dataarray map, the paired widgetId and iShowMonth rows, the holiday and hidden calendar lists
 * and the static dataValid flag.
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
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateUtils;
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
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class mCalendarWidget extends AppWidgetProvider {
    /**
     * One grid cell. The three arrays of five hold one event per index j, so title[j], color[j]
     * and eventID[j] belong together, and maxCount tells how many leading slots are filled.
     * dayofmonth stays -1 until a worker fills the cell, and timeInMillis is local midnight of the
     * cell's day.
     */
    private class eventItem{
        public long timeInMillis;
        public int maxCount=0;
        public boolean bHoliday=false;
        public String holidayTitle="";

        public int dayofmonth=-1;
        public String lunarday="";

        public String[] title = new String[5];
        public int[] color=new int[5];
        public long[] eventID=new long[5];
        public String goodWords="";
        public String badWords="";
        public Bitmap drawNotes=null;
    }
    /**
     * State for one widget. days holds 42 cells after a worker run. dataValid becomes true only
     * when a run has finished and published. bIsUpdating stops a second worker from starting while
     * one runs. ShowMonth is the offset in months from the current month, so 0 is this month and
     * -1 the one before.
     */
    private class dataset{
        public List<eventItem> days;
        public boolean dataValid;
        public boolean bIsUpdating;
        public int ShowMonth;

        public dataset()
        {
            days = new ArrayList<>();
            dataValid=false;
            bIsUpdating=false;
            ShowMonth=0;
        }
    }
    /**
     * Keyed by app widget id. The dataset objects in it are changed in place by workers and click
     * handlers, and put() after such a change stores the same object again.
     */
    private static Hashtable<Integer,dataset> dataarray = new Hashtable<Integer,dataset>();

    /**
     * widgetId[i] and iShowMonth[i] are paired rows, valid for i < maxId. There are 256 rows.
     * They are read and written under the class's lock, as the workers of several widgets save
     * their rows at once.
     */
    private static int[] widgetId=new int[256];
    private static int[] iShowMonth =new int[256];
    /**
     * Number of used rows. saveShowMonth appends at this index, and removeShowMonth shifts later
     * rows down to keep rows 0 to maxId-1 packed.
     */
    private static int maxId=0;
    /**
     * Ids of calendars whose events mark holidays rather than being listed as events. Both lists
     * are cleared and refilled by updateCalendars and read by the workers.
     */
    private static List<Integer> holidayID = new ArrayList<Integer>();
    private static List<Integer> hiddenID = new ArrayList<Integer>();
    /**
     * Whether the calendar list has been loaded. It is cleared when the calChanged preference is
     * set, and it is separate from each dataset's own dataValid.
     */
    private static boolean dataValid = false;

    /**
     * Created once in onUpdate. Workers call it for every cell, so onUpdate has to have run before
     * any worker starts.
     */
    private static GoodBadDay gbd=null;
    /**
     * Calendar id from preferences whose holiday event titles take precedence in a cell. -1 means
     * none is chosen, and then the first title placed in a cell stays.
     */
    private static int majorHoliday=-1;
    /**
     * Created lazily by updateCalendars on first use and then reused by every worker.
     */
    private static HKPublicHoliday hkholiday = null;

    /**
     * Sets the text size in pixels to the widget's minimum height option divided by 1.2, so a
     * height of 120 gives 100. Any exception is swallowed, and below Jelly Bean nothing is
     * changed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void AutoScaleFontSize(RemoteViews views, int viewId, AppWidgetManager appWidgetManager, int appWidgetId){
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Bundle options=appWidgetManager.getAppWidgetOptions(appWidgetId);
                int heightInDip=options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
                views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_PX, heightInDip/1.20f);
            }
        }
        catch(Exception e)
        {
        }
    }
    /**
     * Sets a text size in sp on one view. It is a no-op below Jelly Bean, and exceptions are
     * swallowed so a failed size never stops rendering.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void RemoteSetFontSize(RemoteViews views, int viewId, float fontSize){
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, fontSize);
            }
        }
        catch(Exception e)
        {
        }
    }

    /**
     * Intent actions for the month buttons. updateSingleWidget attaches them and onReceive
     * compares incoming actions against them.
     */
    private static final String PREV_MONTH_CLICK  = "PREV_MONTH_CLICK";
    private static final String NEXT_MONTH_CLICK  = "NEXT_MONTH_CLICK";
    private static final String CURR_MONTH_CLICK  = "CURR_MONTH_CLICK";
    /**
     * Builds the whole widget view from the widget's dataset, which must already be in dataarray
     * because DR_set is used without a null check. The weekday header, background and today button
     * are always set. The month labels and the 42 cells are set only when the dataset is valid,
     * and otherwise keep the layout's defaults.
     */
    public static RemoteViews buildUpdate(Context context, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget);

        float density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        dataset DR_set = dataarray.get(appWidgetId);

        Calendar mNow = Calendar.getInstance();

        Calendar calNowMonth = Calendar.getInstance();
        calNowMonth.setTime(new Date());
        calNowMonth.set(Calendar.DAY_OF_MONTH, 1);
        // First day of the shown month, keeping the current time of day. For example, on 15 March
        // with ShowMonth -1 this is 1 February.
        calNowMonth.add(Calendar.MONTH, DR_set.ShowMonth);

        Calendar mToday = Calendar.getInstance();
        mToday.setTime(calNowMonth.getTime());
        // DAY_OF_WEEK is 1 for Sunday, so this steps back to the Sunday on or before the first. A
        // first falling on Wednesday (4) moves back 3 days, and a first on Sunday does not move.
        int preAdjust=mToday.get(Calendar.DAY_OF_WEEK) - 1;
        if( preAdjust >0 )
            mToday.add(Calendar.DAY_OF_MONTH,-preAdjust);

        // Set the name of each day of week
        SharedPreferences SharedPref =context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int myResID=0;
        // mthDayFontSize is an index passed to translateFontSize, and the default 2 gives 10 sp.
        // monthBkg is a background index, and values 2 and 4 or above are the light backgrounds
        // that get dark text throughout this method.
        int mthDayFontSize=SharedPref.getInt("mthDayFontSize", 2);
        int monthBkg=SharedPref.getInt("MonthBkg", 1);
        // Header labels weekname_0 to weekname_6 are found by resource name. Their texts come from
        // the calendar as it walks forward from the grid's Sunday, so they start on Sunday in the
        // device's language.
        for (int i=0; i<7; i++) {
            myResID=context.getResources().getIdentifier(String.format("weekname_%d", i), "id", context.getPackageName());
            RemoteSetFontSize(views, myResID, translateFontSize(mthDayFontSize));
            views.setTextViewText(myResID,mToday.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, Locale
                    .getDefault()));
            views.setTextColor(myResID, ((monthBkg==2)||(monthBkg>=4)) ? 0xFF000000 : Color.WHITE);
            mToday.add(Calendar.DATE,1);
        }
        // A monthBkg outside 0 to 10 matches no case, and the layout's own background stays.
        switch(monthBkg)
        {
        case 0: views.setInt(R.id.fullBtn, "setBackgroundColor", 0x00000000);
            break;
        case 1: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xEE000000);
            break;
        case 2: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xCCFFFFFF);
            break;
        case 3: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xFF000000);
            break;
        case 4: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xFFFFFFFF);
            break;
        case 5: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xCCFFFFCC);
            break;
        case 6: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xFFFFFFCC);
            break;
        case 7: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xCCCCFFCC);
            break;
        case 8: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xFFCCFFCC);
            break;
        case 9: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xCCCCCCFF);
            break;
        case 10: views.setInt(R.id.fullBtn, "setBackgroundColor", 0xFFCCCCFF);
            break;
        }

        // The today button shows a word chosen by language, then on a new line the full month name
        // of the shown month, formatted in the default locale.
        views.setTextViewText(R.id.go_today, (Locale.getDefault().getLanguage().startsWith("zh") ? "今天" : "Today")+"\n"+(new SimpleDateFormat("MMMM").format(calNowMonth.getTime())));
        RemoteSetFontSize(views, R.id.go_today, translateFontSize(mthDayFontSize));
        views.setTextColor(R.id.go_today, ((monthBkg==2)||(monthBkg>=4)) ? 0xFF000000 : Color.WHITE);
        if( DR_set.dataValid )
        {
            boolean showGOODBAD=SharedPref.getBoolean("ShowGOODBAD", false);
            // With no stored values, the big month number is shown and the big year is hidden.
            boolean showBigMonth=SharedPref.contains("showBigMonth") ? SharedPref.getBoolean("showBigMonth", true) : true;
            boolean showBigYear=SharedPref.contains("showBigYear") ? SharedPref.getBoolean("showBigYear", false) : false;

            if(showBigMonth)
                views.setTextViewText(R.id.calendarMonth, ""+(calNowMonth.get(Calendar.MONTH)+1));
            else
                views.setTextViewText(R.id.calendarMonth, "");
            if((monthBkg==2)||(monthBkg>=4))
            {
                views.setTextColor(R.id.calendarMonth, 0x66666666);
                views.setTextColor(R.id.calendarYear, 0xCC666666);
            }
            else
            {
                views.setTextColor(R.id.calendarMonth, 0x99FFFFFF);
                views.setTextColor(R.id.calendarYear, 0xCCFFFFFF);
            }
            // The year label stays blank while the shown month is in the current year, unless
            // showBigYear is on.
            if((mNow.get(Calendar.YEAR)== calNowMonth.get(Calendar.YEAR))&&(!showBigYear))
                views.setTextViewText(R.id.calendarYear, "");
            else views.setTextViewText(R.id.calendarYear, ""+calNowMonth.get(Calendar.YEAR));

            // mToday is reused here to name the months before and after the shown one for the two
            // arrow buttons.
            mToday.setTime(calNowMonth.getTime());
            mToday.add(Calendar.MONTH, -1);
            if((monthBkg==2)||(monthBkg>=4))
            {
                views.setTextColor(R.id.prev_month, Color.BLACK);
                views.setTextColor(R.id.next_month, Color.BLACK);
            }
            else
            {
                views.setTextColor(R.id.prev_month, Color.WHITE);
                views.setTextColor(R.id.next_month, Color.WHITE);
            }
            views.setTextViewText(R.id.prev_month, (new SimpleDateFormat("MMMM")).format(mToday.getTime()));
            RemoteSetFontSize(views, R.id.prev_month, translateFontSize(mthDayFontSize));
            mToday.setTime(calNowMonth.getTime());
            mToday.add(Calendar.MONTH, 1);
            views.setTextViewText(R.id.next_month, (new SimpleDateFormat("MMMM")).format(mToday.getTime()));
            RemoteSetFontSize(views, R.id.next_month, translateFontSize(mthDayFontSize));


            // true while the cells belong to the shown month
            boolean bInBlock=false;
            // bInBlock flips at each cell whose day is 1. The first such cell enters the shown
            // month and the next one, the first of the following month, leaves it. With a first on
            // Wednesday, cells 0 to 2 are outside, cells 3 onward are inside, and cells after the
            // month's last day are outside again. A cell that cannot be read is skipped.
            for (int i=0; i<42; ++i)
            {
                eventItem dr_d;
                try {
                    dr_d = DR_set.days.get(i);
                    if (bInBlock)
                    {
                        if(dr_d.dayofmonth==1) bInBlock = false;
                    }
                    else if(dr_d.dayofmonth==1) bInBlock = true;
                } catch (Exception e) {continue;}

                // Cells outside the shown month keep the grey defaults. Inside it, column 0 and
                // holidays get a red tone and column 6 a blue tone.
                int bkgColor=bInBlock ? 0x99FFFFFF : 0x33666666;
                int textColor=bInBlock ? Color.BLACK : 0xFF666666;
                try {
                    if (i % 7 == 0 || dr_d.bHoliday) {
                        if (bInBlock) {
                            bkgColor = 0x99FFCCCC;
                            textColor = 0xFF330000;
                        }
                    } else if (i % 7 == 6) {
                        if (bInBlock) {
                            bkgColor=0x99CCCCFF;
                            textColor=0xFF000033;
                        }
                    }
                    // Today's cell is highlighted only when the shown month is the current month,
                    // which is checked by both year and month.
                    if(
                            (bInBlock) &&
                                    (dr_d.dayofmonth==mNow.get(Calendar.DAY_OF_MONTH)) &&
                                    (mNow.get(Calendar.YEAR) == calNowMonth.get(Calendar.YEAR)) &&
                                    (mNow.get(Calendar.MONTH) == calNowMonth.get(Calendar.MONTH))
                            )
                    {
                        bkgColor = 0x99CCFFCC;
                        // Text turns white on today's cell only on the dark backgrounds. On light
                        // ones it keeps the colour chosen above.
                        if (!((monthBkg==2)||(monthBkg>=4))) textColor = Color.WHITE;
                    }
                } catch (Exception e) {continue;}
                try{
                    // Each cell's views are found by names built from the cell index, such as
                    // day_05 and day_05_bkg for cell 5.
                    int dayID= context.getResources().getIdentifier(String.format("day_%02d", i), "id", context.getPackageName());
                    int bkgID= context.getResources().getIdentifier(String.format("day_%02d_bkg", i), "id", context.getPackageName());
                    int eventmoreID= context.getResources().getIdentifier(String.format("day_%02d_event", i), "id", context.getPackageName());
                    int lunarID= context.getResources().getIdentifier(String.format("day_%02d_lunar", i), "id", context.getPackageName());
                    int goodID= context.getResources().getIdentifier(String.format("good_%02d", i), "id", context.getPackageName());
                    int badID= context.getResources().getIdentifier(String.format("bad_%02d", i), "id", context.getPackageName());

                    int drawNotesID= context.getResources().getIdentifier(String.format("day_%02d_drawnotes", i), "id", context.getPackageName());

                    views.setInt(bkgID, "setBackgroundColor", bkgColor);
                    views.setTextColor(dayID, textColor);
                    views.setTextColor(eventmoreID, textColor);
                    views.setTextColor(lunarID,textColor);
                    views.setTextColor(goodID,0x66663333);
                    views.setTextColor(badID,0x66333333);

                    RemoteSetFontSize(views, dayID, translateFontSize(mthDayFontSize));
                    RemoteSetFontSize(views, lunarID, translateFontSize(mthDayFontSize));
                    // The note image view is shown only for a cell whose worker found a readable
                    // note image. Otherwise it is removed from layout with GONE.
                    if (dr_d.drawNotes != null)
                    {
                        views.setImageViewBitmap(drawNotesID, dr_d.drawNotes);
                        views.setViewVisibility(drawNotesID, View.VISIBLE);
                    }
                    else
                    {
                        views.setViewVisibility(drawNotesID, View.GONE);
                    }

                    views.setTextViewText(dayID, "" + dr_d.dayofmonth);

                    // The lunar or term text, plus the holiday title on a second line when the
                    // cell is a holiday.
                    String localString = dr_d.lunarday;
                    if (dr_d.bHoliday) {
                        localString = localString + "\n" + dr_d.holidayTitle;
                    }
                    views.setTextViewText(lunarID, localString);
                    if(showGOODBAD)
                    {
                        views.setTextViewText(goodID, dr_d.goodWords);
                        views.setTextViewText(badID, dr_d.badWords);
                    }
                    else
                    {
                        views.setTextViewText(goodID, "");
                        views.setTextViewText(badID, "");
                    }
                    try{
                        if (SharedPref.contains("eventFontSize"))
                        {
                            RemoteSetFontSize(views,eventmoreID, SharedPref.getFloat("eventFontSize", 7));
                        }
                        // The event font size is applied only once the preference exists.
                        // Otherwise the layout's size stays.
                        String eventsData="";
                        if ( dr_d.maxCount >0 )
                        {
                            for(int j=0;j<dr_d.maxCount;j++)
                            {
                                // Each event becomes a coloured bar followed by its title,
                                // separated by commas. The colour is padded and cut to its last
                                // six hex digits to drop the alpha byte. For example, 0xFF3366CC
                                // gives "ff3366cc", padded to "000000ff3366cc", and ends as
                                // "3366cc".
                                String colorString = "000000" + Integer.toHexString(dr_d.color[j]);
                                colorString = colorString.substring(colorString.length()-6);
                                eventsData += (j>0 ? ", " : "")+ "<font color=#"+colorString+"><strong>|</strong></font>" + dr_d.title[j];
                            }
                        }
                        views.setTextViewText(eventmoreID, Html.fromHtml(eventsData));
                    }
                    catch (Exception e)
                    {
                    }


                }
                catch (Exception e)
                {
                    continue;
                }

            }
        }
        return views;
    }
    /**
     * Loading layout, shown in place of the grid while a month change is being loaded.
     */
    public static RemoteViews buildWaiting(Context context){
        return new RemoteViews(context.getPackageName(), R.layout.widget_loading);
    }

    /**
     * Computes a cell's date without a dataset, using the same grid rule as the worker: midnight
     * on the first of the shown month, back to Sunday, then forward by Day cells. For a month
     * starting on Tuesday, this goes back 2 days, and Day 5 lands on Friday the 4th. The offset
     * comes from the saved rows, and it is 0 when there is none.
     */
    private long createWidgetDate(int appWidgetId, int Day){
        Calendar mToday = Calendar.getInstance();
        mToday.setTime(new Date());
        mToday.set(Calendar.DAY_OF_MONTH, 1);
        mToday.set(Calendar.HOUR_OF_DAY,0);
        mToday.set(Calendar.MINUTE,0);
        mToday.set(Calendar.SECOND,0);
        mToday.set(Calendar.MILLISECOND,0);
        mToday.add(Calendar.MONTH, getShowMonth(appWidgetId));

        if (mToday.get(Calendar.DAY_OF_WEEK) - 1 > 0)
            mToday.add(Calendar.DAY_OF_MONTH, -(mToday.get(Calendar.DAY_OF_WEEK) - 1));
        mToday.add(Calendar.DAY_OF_MONTH, Day);

        return mToday.getTimeInMillis();
    }

    /**
     * Sends the standard widget update broadcast for one widget to this provider.
     * AppWidgetProvider's onReceive then passes it to onUpdate.
     */
    private void forceUpdate(Context context, int appWidgetID) {
        Intent intent = new Intent(context, mCalendarWidget.class);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetID});

        context.sendBroadcast(intent);
    }

    /**
     * Linear search of the saved rows. A widget with no row gets offset 0.
     */
    private static synchronized int getShowMonth(int appWidgetID)
    {
        int saveRow=-1;
        boolean bFound=false;
        for (int i=0;i<maxId;i++)
        {
            if (widgetId[i]==appWidgetID)
            {
                bFound=true;
                saveRow=i;
                break;
            }
        }
        if (bFound)
        {
            return iShowMonth[saveRow];
        }
        else return 0;
    }

    /**
     * Removes a widget's row by shifting every later row up one place, which keeps the order. An
     * id with no row changes nothing.
     */
    private static synchronized void removeShowMonth(int appWidgetID)
    {
        int saveRow=-1;
        boolean bFound=false;
        for (int i=0;i<maxId;i++)
        {
            if (widgetId[i]==appWidgetID)
            {
                bFound=true;
                saveRow=i;
                break;
            }
        }
        if (bFound)
        {
            maxId--;
            for (int i=saveRow;i<maxId;i++)
            {
                widgetId[i]=widgetId[i+1];
                iShowMonth[i]=iShowMonth[i+1];
            }
        }
    }

    /**
     * Overwrites the widget's row when it exists, and otherwise appends a new row at maxId.
     */
    private static synchronized void saveShowMonth(int appWidgetID, int showMonth)
    {
        int saveRow=-1;
        boolean bFound=false;
        for (int i=0;i<maxId;i++)
        {
            if (widgetId[i]==appWidgetID)
            {
                bFound=true;
                saveRow=i;
                break;
            }
        }
        if (bFound)
        {
            iShowMonth[saveRow] = showMonth;
        }
        else
        {
            iShowMonth[maxId]=showMonth;
            widgetId[maxId]=appWidgetID;
            maxId++;
        }
    }

    /**
     * Maps the font size index to sp, so 0 gives 5.5 and 4 gives 16. Any other value gives 7.
     */
    private static float translateFontSize(int value)
    {
        switch(value)
        {
            case 0: return 5.5f;
            case 1: return 7.0f;
            case 2: return 10.0f;
            case 3: return 13.0f;
            case 4: return 16.0f;
        }
        return 7.0f;
    }

    /**
     * Reloads the calendar list on the caller's thread, marks every given widget's data as not
     * valid and starts one worker per widget. Workers read holidayID, hiddenID and majorHoliday,
     * so all of these are set before any thread starts.
     */
    private void updateCalendars(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        SharedPreferences SharedPref=context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        ContentResolver cr = context.getContentResolver();

        //sync majorHoliday
        majorHoliday=SharedPref.getInt("majorHolidayID", -1);
        if(hkholiday==null) hkholiday=new HKPublicHoliday(context);

        // Both lists are rebuilt from scratch, so a calendar removed from the device leaves no
        // stale id.
        holidayID.clear();
        hiddenID.clear();
        Cursor calendarCursor=null;
        int chkCount = 0;
        // Up to four query attempts. If all of them return null, the method returns before any
        // dataset is reset or worker is started.
        while(calendarCursor==null){
            chkCount++;
            if(chkCount>=5) return;
            calendarCursor = cr.query(
                    Uri.parse("content://com.android.calendar/calendars"),
                    new String[]{"_id", "calendar_displayName","account_type", "calendar_color", "visible","ownerAccount"},
                    null, null, null);
        }

        // Fetching calendars
        if (calendarCursor.moveToFirst()) {
            // Columns follow the projection: 0 is _id, 4 is visible and 5 is ownerAccount. A
            // calendar with visible 0 goes only to the hidden list. Otherwise, an owner ending in
            // the given suffix and not containing "#contacts@" makes it a holiday calendar.
            for (int i = 0;i < calendarCursor.getCount(); i++) {
                if(calendarCursor.getInt(4)==0)
                    hiddenID.add(calendarCursor.getInt(0));
                else if (calendarCursor.getString(5) != null && calendarCursor.getString(5).endsWith("calendar.google.com") &&  !calendarCursor.getString(5).contains("#contacts@"))
                {
                    holidayID.add(calendarCursor.getInt(0));
                }
                calendarCursor.moveToNext();
            }
        }
        calendarCursor.close();


        // The flag is cleared so that the next onUpdate does not reload the list again. commit
        // writes it at once.
        SharedPreferences.Editor spe=SharedPref.edit();
        spe.putBoolean("calChanged", false);
        spe.commit();


        // An existing dataset keeps its ShowMonth and is only marked not valid. Every id has a
        // dataset before the workers start, because run returns at once when it finds none.
        for (int i = 0; i < appWidgetIds.length; i++) {
            if(dataarray.get(appWidgetIds[i])!=null)
            {
                dataset dr_set = dataarray.get(appWidgetIds[i]);
                dr_set.dataValid=false;
                dataarray.put(appWidgetIds[i], dr_set);
            }
            else dataarray.put(appWidgetIds[i], new dataset());
        }

        // One thread per widget, so widgets load in parallel and each saves its own row under the
        // class lock.
        for(int i=0;i<appWidgetIds.length;i++)
        {
            new Thread(new updateCalendar(context,appWidgetManager,appWidgetIds[i])).start();
        }

    }

    /**
     * Fills 42 days for one widget, then adds events, then renders it.
     */
    private class updateCalendar implements Runnable {
        private Context mContext;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;

        public updateCalendar(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
            mContext=context;
            this.appWidgetManager=appWidgetManager;
            this.appWidgetId=appWidgetId;
        }

        /**
         * Returns at once when the widget has no dataset or a worker is already filling it. The
         * month offset is read once here, and the whole run loads that month.
         */
        public void run(){
            dataset DR_set = dataarray.get(appWidgetId);
            if(DR_set==null) return;
            if(DR_set.bIsUpdating==true) return;
            int showMonth = DR_set.ShowMonth;

            // The saved row is what onReceive and createWidgetDate read when a widget has no
            // dataset.
            saveShowMonth(appWidgetId, showMonth);

            DR_set.bIsUpdating=true;
            dataarray.put(appWidgetId, DR_set);

            ContentResolver cr = mContext.getContentResolver();
            Uri events = Uri.parse("content://com.android.calendar/events");
            Cursor eventCursor = null;

            // The list is cleared and refilled with 42 blank cells, so the cell indexes 0 to 41
            // used below and in buildUpdate exist before any cell is filled.
            DR_set.days.clear();
            for ( int i =0 ; i<42; i++)
            {
                eventItem eItem = new eventItem();
                eItem.bHoliday=false;
                eItem.maxCount=0;
                eItem.dayofmonth=-1;
                DR_set.days.add(eItem);
            }


            TimeZone tz = TimeZone.getDefault();


            // Local midnight on the first of the shown month.
            Calendar mToday = Calendar.getInstance(); //Today
            mToday.setTime(new Date());
            mToday.set(Calendar.DAY_OF_MONTH, 1);
            mToday.set(Calendar.HOUR_OF_DAY,0);
            mToday.set(Calendar.MINUTE,0);
            mToday.set(Calendar.SECOND,0);
            mToday.set(Calendar.MILLISECOND,0);
            mToday.add(Calendar.MONTH, showMonth);

            // The shown month's two term values and the next month's sectional term are looked up
            // with 1-based months. They are compared with day-of-month numbers in the cell loop
            // below.
            int principleTerm = Solar24Terms.principleTerm(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH)+1);
            int sectionalTerm = Solar24Terms.sectionalTerm(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH)+1);
            String principleName = Solar24Terms.principleName(mToday.get(Calendar.MONTH) + 1);
            String sectionalName = Solar24Terms.sectionalName(mToday.get(Calendar.MONTH) + 1);
            Calendar nextMonth=Calendar.getInstance();
            nextMonth.setTime(mToday.getTime());
            nextMonth.add(Calendar.MONTH, 1);
            int nextSectionalTerm = Solar24Terms.sectionalTerm(nextMonth.get(Calendar.YEAR), nextMonth.get(Calendar.MONTH)+1);
            String nextSectionalName = Solar24Terms.sectionalName(nextMonth.get(Calendar.MONTH) + 1);

            // Back to the grid's first Sunday. calStart is that cell's local midnight, and every
            // cell index below is counted from it.
            if (mToday.get(Calendar.DAY_OF_WEEK) - 1 > 0)
                mToday.add(Calendar.DAY_OF_MONTH, -(mToday.get(Calendar.DAY_OF_WEEK) - 1));

            mToday.setTimeZone(TimeZone.getDefault());
            long calStart = mToday.getTimeInMillis();

            // Note images are read from the app's files folder, or on Q and older from the
            // external storage root. Each file is named after its day, such as 2024-05-01.png.
            File externalDateNotesFolder = new File(mContext.getApplicationContext().getFilesDir(), "/DateNotes");
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
            {
                String sdCard = Environment.getExternalStorageDirectory().getAbsolutePath();
                externalDateNotesFolder = new File(sdCard + "/DateNotes");
            }


            // Fills every cell and advances mToday by one day per cell, so cell i is i days after
            // calStart on the wall clock.
            for (int i = 0; i < 42; i++)
            {
                eventItem cell = DR_set.days.get(i);

                Lunar mLunar=new Lunar(mToday);

                String[] gb_words=gbd.getShortenGoodBadOfDay(mToday);
                cell.goodWords = gb_words[0];
                cell.badWords = gb_words[1];
                cell.dayofmonth=mToday.get(Calendar.DAY_OF_MONTH);
                cell.timeInMillis=mToday.getTimeInMillis();

                // On lunar day 1 the cell shows the lunar month string, with a term name on a
                // second line when the day matches. The shown month's terms match any cell not in
                // the following month. The following month's sectional term matches only cells
                // inside that month.
                if(mLunar.getLunarDay()==1)
                {
                    cell.lunarday=mLunar.getLunarMonthString();
                    if ((cell.dayofmonth == principleTerm) && (nextMonth.get(Calendar.MONTH) != mToday.get(Calendar.MONTH)))
                        cell.lunarday += "\n"+principleName;
                    else if ((cell.dayofmonth == sectionalTerm) && (nextMonth.get(Calendar.MONTH) != mToday.get(Calendar.MONTH)))
                        cell.lunarday += "\n"+sectionalName;
                    else if ((cell.dayofmonth == nextSectionalTerm) && (nextMonth.get(Calendar.MONTH) == mToday.get(Calendar.MONTH)))
                        cell.lunarday += "\n"+ nextSectionalName;
                }
                else
                {
                    // On other days a matching term name replaces the lunar day string. The term
                    // tests run in the same order as above, so only one name is shown.
                    if ((cell.dayofmonth == principleTerm) && (nextMonth.get(Calendar.MONTH) != mToday.get(Calendar.MONTH)))
                        cell.lunarday = principleName;
                    else if ((cell.dayofmonth == sectionalTerm) && (nextMonth.get(Calendar.MONTH) != mToday.get(Calendar.MONTH)))
                        cell.lunarday = sectionalName;
                    else if ((cell.dayofmonth == nextSectionalTerm) && (nextMonth.get(Calendar.MONTH) == mToday.get(Calendar.MONTH)))
                        cell.lunarday = nextSectionalName;
                    else
                    {
                        // If the lunar day string fails, lunarday keeps its empty default.
                        try{
                            cell.lunarday = mLunar.getChinaDayString(mLunar.getLunarDay());
                        }
                        catch(Exception e)
                        {
                        }
                    }
                }

                // Consider condition about notes.png
                cell.drawNotes = null;
                // The image is decoded and scaled to an eighth of each side, so 800 by 640 becomes
                // 100 by 80. A failed decode leaves the cell without an image.
                SimpleDateFormat df =new SimpleDateFormat("yyyy-MM-dd");

                File pngFile = new File(externalDateNotesFolder, df.format(mToday.getTime())+".png");
                if (pngFile.exists()) {
                    Bitmap bm = null;
                    try {
                        FileInputStream fin = new FileInputStream(pngFile);
                        bm = BitmapFactory.decodeStream(fin);
                        fin.close();
                    } catch (Exception e) {
                    }

                    if (bm != null)
                    {
                        int width = bm.getWidth()/8;
                        int height = bm.getHeight()/8;
                        cell.drawNotes =Bitmap.createScaledBitmap(bm, width, height, false);
                    }
                }

                // An empty title means no holiday. bHoliday can also be set later by events from
                // holiday calendars.
                String strHoliday = hkholiday.getHolidayTitle(mToday.getTime());

                if(strHoliday.length()>0)
                {
                    cell.holidayTitle=strHoliday;
                    cell.bHoliday=true;
                }
                else cell.holidayTitle="";
                DR_set.days.set(i, cell);
                mToday.add(Calendar.DAY_OF_MONTH, 1);
            }

            // After the loop mToday already stands one day past cell 41, so this gives the last
            // second of the day after the grid's last cell.
            mToday.add(Calendar.DAY_OF_MONTH, 1);
            mToday.add(Calendar.SECOND, -1);//to last time sec
            long calEnd = mToday.getTimeInMillis();


            int chkCount = 0;
            // Up to four query attempts. If all fail, the run returns before dataValid is set, and
            // a later update tries again.
            while(eventCursor==null){
                chkCount++;
                if(chkCount>=5) { DR_set.bIsUpdating=false; return; }
                // Above Jelly Bean, column 4 is the event's display colour. Below it, column 4 is
                // _id and is never read as a colour. The selection takes events overlapping
                // calStart to calEnd plus every recurring event whatever its dates. The order by
                // start lets earlier events take a cell's five slots first.
                if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                    eventCursor = cr.query(events, new String[] {
                                    "calendar_id", "title", "dtstart", "dtend", "displayColor","availability","rrule","allDay","_id","eventTimezone"},
                            "((dtstart<=" + calEnd + " and (dtend=0 or " + calStart + "<=dtend)) or rrule is not null)", null, "dtstart asc");
                else
                    eventCursor = cr.query(events, new String[] {
                                    "calendar_id", "title", "dtstart", "dtend","_id","availability","rrule","allDay","_id","eventTimezone"},
                            "((dtstart<=" + calEnd + " and (dtend=0 or " + calStart + "<=dtend)) or rrule is not null)", null, "dtstart asc");
            }


            if (eventCursor.moveToFirst())
            {
                // Fetching events
                for (int i = 0; i < eventCursor.getCount(); i++)
                {
                    long timeSt=0,timeEd=0;
                    // An all-day event's first start is taken on the device's date.
                    long first = eventCursor.getInt(7)==1 ? CommonUtil.mod2day(eventCursor.getLong(2)) : eventCursor.getLong(2);
                    // A recurring event runs from the first cell that its rule repeats on to the
                    // grid's end, and the loop below marks only the cells that the rule repeats on.
                    if(eventCursor.getString(6)!=null){
                        // The search stops at the first cell the rule repeats on. If no cell
                        // matches, timeSt and timeEd stay 0, and the overlap test below rejects
                        // the event because timeEd 0 is not at or after calStart.
                        for (int c = 0; c < 42 && timeEd == 0; c++)
                            if (CommonUtil.repeatsOn(eventCursor.getString(6), first, DR_set.days.get(c).timeInMillis))
                            {
                                timeSt = DR_set.days.get(c).timeInMillis;
                                timeEd = calEnd;
                            }
                    }
                    else
                    if(eventCursor.getInt(7)==1)
                    {
                        // The end is moved back one second, so the day on which an all-day event's
                        // end falls is not filled.
                        timeSt=CommonUtil.mod2day(eventCursor.getLong(2));
                        timeEd=CommonUtil.mod2day(eventCursor.getLong(3))-1000;
                    }
                    else
                    {
                        // Start and end of a timed event are instants, whatever its time zone.
                        timeSt=eventCursor.getLong(2);
                        timeEd=eventCursor.getLong(3);
                    }

                    // Events from holiday calendars mark a cell as a holiday instead of adding an
                    // event title.
                    boolean bIsHoliday = holidayID.contains(eventCursor.getInt(0));

                    // An event without an end (timeEd 0) must start inside the grid. Other events
                    // only need to overlap it.
                    if (((timeEd==0)&&(timeSt>=calStart&&timeSt<=calEnd))||(timeSt<=calEnd && timeEd>=calStart)) {
                        if(hiddenID.contains(eventCursor.getInt(0))==false)
                        {
                            // Whole days from the grid start on the wall clock, so that a
                            // daylight-saving change in the grid moves no event, truncated toward
                            // zero. The value is negative for events that began before cell 0.
                            int tSet = (int) ((timeSt + tz.getOffset(timeSt) - calStart - tz.getOffset(calStart)) / 1000 / 60 / 60 / 24);

                            // Fills one cell per day from the start cell while timeSt has not
                            // passed timeEd and the grid has cells left. It runs at least once, so
                            // an event with no end fills only its start cell. Cells with a
                            // negative index are skipped but still counted, so an event that began
                            // two days before cell 0 and lasts four days fills cells 0 and 1. For
                            // a recurring event, each cell is also checked against its rule.
                            if(bIsHoliday==false)do
                            {
                                if (tSet >= 0 && tSet < DR_set.days.size() && (eventCursor.getString(6) == null
                                        || CommonUtil.repeatsOn(eventCursor.getString(6), first, DR_set.days.get(tSet).timeInMillis)))
                                {
                                    eventItem dr_d = DR_set.days.get(tSet);
                                    // A cell holds at most five events. Later events for a full
                                    // cell are not shown.
                                    if(dr_d.maxCount<5)
                                    {
                                        dr_d.title[dr_d.maxCount] = eventCursor.getString(1);
                                        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
                                        {
                                            // The provider colour is made opaque by forcing the
                                            // alpha byte. Column 8 is the event's _id in both
                                            // projections.
                                            dr_d.color[dr_d.maxCount]=0xFF000000 | (eventCursor.getInt(4) & 0xFFFFFF);
                                        }
                                        else
                                        {
                                            dr_d.color[dr_d.maxCount]=0xFF333333;
                                        }
                                        dr_d.eventID[dr_d.maxCount]=eventCursor.getLong(8);
                                        dr_d.maxCount++;
                                        DR_set.days.set(tSet, dr_d);
                                    }
                                }
                                tSet++;
                                timeSt = timeSt + DateUtils.DAY_IN_MILLIS;
                            }while ((timeSt<=timeEd)&&(tSet<DR_set.days.size()));
                            else
                            {
                                // A holiday event marks only its start cell, even when it lasts
                                // more than a day.
                                if(tSet>=0&&tSet<DR_set.days.size())
                                {
                                    eventItem dr_d = DR_set.days.get(tSet);
                                    dr_d.bHoliday=true;

                                    // A title from the chosen major calendar always replaces the
                                    // cell's title. With no major calendar chosen, a title is set
                                    // only while the cell has none, so a title already set from
                                    // hkholiday or an earlier event stays.
                                    if(eventCursor.getInt(0)==majorHoliday)
                                        dr_d.holidayTitle=eventCursor.getString(1);
                                    else if(majorHoliday==-1&&dr_d.holidayTitle.length()==0)
                                        dr_d.holidayTitle = eventCursor.getString(1);
                                    DR_set.days.set(tSet, dr_d);
                                }
                            }
                        }

                    }
                    eventCursor.moveToNext();
                }
            }
            //This should close cursors
            eventCursor.close();


            // Publish the filled data, then render. When the month was changed during this run, the
            // worker started for it has quit, so this one loads the new month.
            DR_set.bIsUpdating=false;
            if (showMonth != DR_set.ShowMonth) { run(); return; }
            // Reached only when the month did not change during the run, so the published cells
            // always match ShowMonth.
            DR_set.dataValid=true;
            dataarray.put(appWidgetId, DR_set);
            // Rendering happens on this worker thread once the data is valid.
            updateSingleWidget(mContext,appWidgetManager,appWidgetId);
        }
    }

    /**
     * Renders the widget and attaches a broadcast back to this provider for every cell and month
     * button. The dataset must exist, because buildUpdate reads it without a null check.
     */
    private void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        // update cells for widget
        RemoteViews views = buildUpdate(context,appWidgetId);

        AutoScaleFontSize(views, R.id.calendarMonth, appWidgetManager,appWidgetId);
        //calendar cell data
        for (int i = 0; i < 42; i++) {
            int wID=context.getResources().getIdentifier(String.format("day_%02d_bkg", i), "id", context.getPackageName());

            Intent intent = new Intent(context, mCalendarWidget.class);
            // Every cell gets its own action, DAY_CLICK_00 to DAY_CLICK_41. All the PendingIntents
            // share appWidgetId as request code, so the distinct actions are what keep them apart,
            // and FLAG_UPDATE_CURRENT refreshes the widget id extra.
            intent.setAction(String.format("DAY_CLICK_%02d", i));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(wID, pendingIntent);

        }
        // Register an onClickListener
        Intent intent1 = new Intent(context, mCalendarWidget.class);
        // The three button intents also differ only by action, so each keeps its own
        // PendingIntent.
        intent1.setAction(PREV_MONTH_CLICK);
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, appWidgetId,
                intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.prev_month, pendingIntent1);

        // Register an onClickListener
        Intent intent2 = new Intent(context, mCalendarWidget.class);
        intent2.setAction(NEXT_MONTH_CLICK);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, appWidgetId,
                intent2, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.next_month, pendingIntent2);

        // Register an onClickListener
        Intent intent3 = new Intent(context, mCalendarWidget.class);
        intent3.setAction(CURR_MONTH_CLICK);
        intent3.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, appWidgetId,
                intent3, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.go_today, pendingIntent3);


        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Without calendar read permission on Lollipop and later, nothing is drawn.
     */
    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        int N = appWidgetIds.length;
        boolean bPermitted=true;

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && ContextCompat.checkSelfPermission(context.getApplicationContext(),Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) bPermitted=false;
        if(bPermitted){
            // Perform this loop procedure for each App Widget that belongs to this provider
            for (int i = 0; i < N; i++) {
                int appWidgetId = appWidgetIds[i];


                // A widget seen for the first time gets a dataset and a worker. It is rendered at
                // once anyway, which shows only the header until the worker publishes.
                if(dataarray.get(appWidgetId)==null)
                {
                    dataarray.put(appWidgetId, new dataset());
                    new Thread(new updateCalendar(context,appWidgetManager,appWidgetId)).start();
                }


                updateSingleWidget(context, appWidgetManager, appWidgetId);
            }
        }
    }

    /**
     * Drops both the widget's dataset and its saved month row, so a reused id starts again at the
     * current month.
     */
    @Override
    public void onDeleted (Context context, int[] appWidgetIds){
        for(int i=0;i<appWidgetIds.length;i++)
        {
            dataarray.remove(appWidgetIds[i]);
            removeShowMonth(appWidgetIds[i]);
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }


    /**
     * Click broadcasts carry one widget id. Broadcasts without a positive id, such as the
     * framework's update broadcast with its id array, go straight to super.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Catch the day button clicks
        String action = intent.getAction();
        Bundle extra = intent.getExtras();
        int appWidgetID = 0;
        if(extra != null)   appWidgetID = extra.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if ( appWidgetID > 0 )
        {
            dataset dr_set = dataarray.get(appWidgetID);
            if (action.startsWith("DAY_CLICK_")) {
                // The cell index follows the ten-character prefix, so "DAY_CLICK_07" gives 7. Day
                // clicks return without calling super.
                int p1 = Integer.parseInt(action.substring(10));
                try
                {
                    // With no dataset, the date is computed from the saved month. With valid data,
                    // the cell's stored time is used. While a month is still loading, the click
                    // does nothing. Any exception, such as a failed activity start, is swallowed.
                    if(dr_set==null) {
                        Intent dialogIntent = new Intent();
                        dialogIntent.setClassName(context, "com.rallenex.mcalendar.mainActivity");
                        dialogIntent.putExtra("date", createWidgetDate(appWidgetID, p1));
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(dialogIntent);
                    }
                    else if(dr_set.dataValid){
                        eventItem dr_d = dr_set.days.get(p1);
                        Intent dialogIntent = new Intent();
                        dialogIntent.setClassName(context, "com.rallenex.mcalendar.mainActivity");

                        dialogIntent.putExtra("date", dr_d.timeInMillis);
                        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(dialogIntent);
                    }

                }
                catch(Exception e){
                }
                return;
            }
            else
            if(action.equals(PREV_MONTH_CLICK)){
                // The loading layout is shown at once, and then the offset drops by one and the
                // data is marked not valid. The update broadcast then reaches onUpdate, which
                // starts a worker for the new month. If a worker is already running, the new one
                // returns and the running one reloads when it sees the changed offset.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(appWidgetID, buildWaiting(context));
                if(dr_set!=null)
                {
                    dr_set.ShowMonth--;
                    dr_set.dataValid=false;
                }
                else{
                    dr_set=new dataset();
                    dr_set.ShowMonth=getShowMonth(appWidgetID)-1;
                }
                dataarray.put(appWidgetID, dr_set);

                forceUpdate(context, appWidgetID);
            }
            else
            if(action.equals(NEXT_MONTH_CLICK)){
                // Same as the previous month handling, but the offset rises by one. A new dataset
                // starts from the saved month plus one.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(appWidgetID, buildWaiting(context));
                if(dr_set!=null)
                {
                    dr_set.ShowMonth++;
                    dr_set.dataValid=false;
                }
                else{
                    dr_set=new dataset();
                    dr_set.ShowMonth=getShowMonth(appWidgetID)+1;
                }
                dataarray.put(appWidgetID, dr_set);

                forceUpdate(context, appWidgetID);
            }
            else
            if(action.equals(CURR_MONTH_CLICK)){
                // Resets the offset to the current month and reloads in the same way as the arrow
                // buttons.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(appWidgetID, buildWaiting(context));
                if(dr_set==null)
                {
                    dr_set=new dataset();
                    dr_set.ShowMonth=0;
                }
                else
                {
                    dr_set.ShowMonth=0;
                    dr_set.dataValid=false;
                }

                dataarray.put(appWidgetID, dr_set);
                forceUpdate(context, appWidgetID);
            }
        }
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
        // callbacks.
        super.onReceive(context, intent);
    }

    /**
     * Called by the framework and by forceUpdate. It creates the shared GoodBadDay object before
     * any worker can start.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        SharedPreferences SharedPref=context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        if (gbd==null)
        {
            gbd=new GoodBadDay();
        }

        // Set elsewhere when calendars change. Clearing the static flag makes this call reload the
        // calendar list for every given widget.
        if (SharedPref.getBoolean("calChanged", false))
        {
            dataValid=false;
        }
        boolean bPermitted=true;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP && ContextCompat.checkSelfPermission(context.getApplicationContext(),Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) bPermitted=false;
        if(bPermitted)
        {
            // The first call after start or a calendar change reloads everything. Later calls
            // start workers only for widgets whose data is not valid or which have no dataset yet.
            if(dataValid==false)
            {
                updateCalendars(context,appWidgetManager,appWidgetIds);
                dataValid=true;
            }
            else
            {
                for(int i=0;i<appWidgetIds.length;i++)
                {
                    dataset dr_set = dataarray.get(appWidgetIds[i]);
                    if(dr_set!=null)
                    {
                        if(dr_set.dataValid) continue;
                        new Thread(new updateCalendar(context,appWidgetManager,appWidgetIds[i])).start();
                    }
                    else{
                        dataarray.put(appWidgetIds[i], new dataset());
                        new Thread(new updateCalendar(context,appWidgetManager,appWidgetIds[i])).start();
                    }
                }

            }
        }
        // Renders each widget at once from whatever its dataset holds. The grid cells are filled
        // only after a worker has published valid data.
        updateWidget(context, appWidgetManager, appWidgetIds);

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
