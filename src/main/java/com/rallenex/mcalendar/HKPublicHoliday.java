/*
 * Keeps holiday names keyed by yyyyMMdd, parsed from an iCalendar file cached under the app's
 * folder on external storage. The constructor starts one background thread: it downloads the feed
 * when no cached file exists, and parses the cached file otherwise. A finished download saves the
 * file and then starts a parse. A parse of a cached file whose last year has been reached starts
 * one fresh download. getHolidayTitle reads the table from any thread and returns an empty string
 * until a parse completes.
 */
package com.rallenex.mcalendar;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class HKPublicHoliday {
    private Context context = null;
    /**
     * The parsing thread writes this while getHolidayTitle reads it; Hashtable methods are
     * synchronized.
     */
    private Hashtable<String,String> holidays = new Hashtable<String,String>();
    /**
     * Set true only at the very end of a parse, so a parse that throws leaves every lookup
     * returning "".
     */
    private volatile boolean bLoaded = false;
    /**
     * Set after a download so the parse it triggers starts no further download, which would
     * otherwise repeat while the feed's last year is still the current one.
     */
    private boolean bJustDownload = false;
    /**
     * Smallest and largest event years seen, with 0 meaning none yet; reloads only widen the
     * range.
     */
    private volatile int startYear = 0, endYear = 0;

    public HKPublicHoliday(Context ctx) {
        context = ctx;
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/"+context.getPackageName();
        File file = new File(path);
        // make directory, if needed
        if (!file.exists()) {
            file.mkdirs();
        }
        Thread job = null;

        file = new File(path+"/tc.ics");
        if (!file.exists()) {
            job = new Thread(new downloadHoliday());
        } else {
            job = new Thread(new loadHoliday());
        }
        job.start();
    }

    public String getHolidayTitle(Date now){
        if (bLoaded) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            // Years outside the parsed range return "" without a table lookup.
            if (cal.get(Calendar.YEAR) >= startYear && cal.get(Calendar.YEAR) <= endYear) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                if (holidays.containsKey(sdf.format(now))) {
                    return holidays.get(sdf.format(now));
                }
            }
        }
        return "";
    }

    private class loadHoliday implements Runnable{
        @Override
        public void run() {
            FileInputStream fin = null;
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/"+context.getPackageName()+"/tc.ics";
            File file = new File(path);

            String ical = "";
            // Clearing first means lookups find nothing until this parse ends.
            holidays.clear();
            bLoaded = false;
            if (file.exists()) {
                try {
                    int p1 = 0;
                    fin = new FileInputStream(file);
                    byte buf[] = new byte[fin.available()];
                    fin.read(buf);
                    fin.close();
                    ical = new String(buf, "UTF-8");
                    if (ical.contains("DTSTART;VALUE=")) {
                        while (ical.length() > 0) {
                            p1 = ical.indexOf("DTSTART;VALUE=");
                            if (p1 == -1) {
                                break;
                            }
                            // Skips the 14 characters of "DTSTART;VALUE=". Only the DATE form is
                            // handled, and any other value form ends the parse loop.
                            p1 += 14;
                            ical = ical.substring(p1);
                            if (!ical.startsWith("DATE:")) {
                                break;
                            }
                            // DATE:yyyymmddT...
                            ical = ical.substring(5);
                            // "DTSTART;VALUE=DATE:20240101" yields key "20240101" and year 2024.
                            String idx = ical.substring(0, 8);
                            // update start year and end year
                            int y = Integer.parseInt(idx.substring(0, 4));
                            if (startYear == 0 || startYear > y) {
                                startYear = y;
                            }
                            if (endYear == 0 || endYear < y) {
                                endYear = y;
                            }
                            ical = ical.substring(8);
                            // If no SUMMARY follows, this date gets no entry and the search
                            // resumes at the next DTSTART.
                            p1 = ical.indexOf("SUMMARY:");
                            if (p1 != -1) {
                                ical = ical.substring(p1 + 8);
                                p1 = ical.indexOf('\n');
                                if (p1 != -1) {
                                    try {
                                        // A later event on the same date replaces the earlier
                                        // name.
                                        holidays.put(idx, ical.substring(0, p1));
                                    }catch (Exception e){}
                                    ical = ical.substring(p1 + 1);
                                }
                            }
                        }
                    }
                    // Refreshes once the current year has reached the last year found in the file.
                    if (!bJustDownload && Calendar.getInstance().get(Calendar.YEAR) >= endYear) {
                        new Thread(new downloadHoliday()).start();
                    }
                    bLoaded = true;
                }catch (Exception e){}
            }
        }
    }

    private class downloadHoliday implements Runnable {
        private InputStream in = null;
        @Override
        public void run() {
            try {
                URL url = new URL("http://www.1823.gov.hk/common/ical/tc.ics");
                HttpURLConnection huc = (HttpURLConnection) url.openConnection();
                // 30 s to connect and 18 s per blocking read.
                huc.setConnectTimeout(30000);
                huc.setReadTimeout(18000);
                huc.connect();
                // Responses other than 200 write nothing and trigger no parse.
                if (huc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Closes the stream after 30 s, which ends the read, unless cancelled once the
                    // whole body has been read.
                    Timer timer = new Timer();
                    TimerTask abort = new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                in.close();
                            }catch (IOException e){}
                        }
                    };
                    String ical = "";
                    in = huc.getInputStream();
                    timer.schedule(abort, 30000);
                    BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line = "";
                    // readLine drops line terminators and each line is rejoined with "\n", the
                    // break the parser looks for after SUMMARY:.
                    while ((line = rd.readLine()) != null) {
                        ical += line+'\n';
                    }
                    timer.cancel();
                    rd.close();
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data/"+context.getPackageName()+"/tc.ics";
                    File file = new File(path);
                    FileOutputStream fot = new FileOutputStream(file);
                    fot.write(ical.getBytes("UTF-8"));
                    fot.flush();
                    fot.close();
                    bJustDownload = true;
                    new Thread(new loadHoliday()).start();
                }
            } catch (Exception e) {
            }
        }
    }

}
