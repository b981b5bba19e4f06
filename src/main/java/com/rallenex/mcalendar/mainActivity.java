/*
 * Shows one date in two forms. It reads the time from the launching intent and formats the
 * Gregorian date with its weekday. It then builds a Lunar from the same Calendar for the
 * sexagenary year, lunar month and day text.
 */
package com.rallenex.mcalendar;

import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Opened by both widgets: shows the day in the "date" extra (ms), or today without it.
 */
public class mainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // setTheme and requestWindowFeature must come before setContentView; requesting a
            // title feature after content is added throws.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.setTheme(android.R.style.Theme_DeviceDefault);
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception ex) {}

        setContentView(R.layout.activity_main);

        Calendar cal = Calendar.getInstance();
        // Without the extra, the current time is used. Both the formatter and Lunar read it in the
        // default time zone.
        cal.setTimeInMillis(getIntent().getLongExtra("date", System.currentTimeMillis()));

        ((TextView)findViewById(R.id.main_date)).setText(new SimpleDateFormat("yyyy-MM-dd EEEE").format(cal.getTime()));

        Lunar lunar = new Lunar(cal);
        ((TextView)findViewById(R.id.main_lunar)).setText(lunar.cyclical() + "年 " + lunar.getLunarMonthString()
                + lunar.getChinaDayString(lunar.getLunarDay()));
    }
}
