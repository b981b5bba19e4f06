/*
 * Runs the settings screen for the calendar widgets. It loads saved values from one private
 * preferences file into checkboxes, radio buttons and spinners. It then writes each change back
 * and broadcasts an update to the month widget, the day widget or both. onCreate builds a busy
 * overlay and three popups in code on top of the layout, and starts a background thread that reads
 * the device calendar provider to fill the holiday spinner. A billing view model decides whether
 * the purchase button shows on each resume. The popups also let the user delete sticker image
 * files and dated note images from app storage.
 */
package com.rallenex.mcalendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingActivity extends AppCompatActivity {
    /**
     * Popup for choosing a cutoff date. It is inflated in onCreate, added to the root content view
     * and shown or hidden only through its visibility.
     */
    private RelativeLayout deleteDialog;
    /**
     * Full-screen overlay with a spinning progress bar, built in code. It stays GONE until shown
     * around note deletion.
     */
    private RelativeLayout busyCoverView;
    private SharedPreferences sh = null;
    /**
     * Kept in step with holidayTitle: entry i of each list describes the same spinner row.
     * initialStep seeds index 0 with -1 and its run() appends one calendar id per usable calendar.
     */
    private List<Integer> holidayId = new ArrayList<>();
    private List<String> holidayTitle = new ArrayList<>();
    private List<String> bkgColorTitle = new ArrayList<>();
    private List<String> fontSizeTitle = new ArrayList<>();
    /**
     * Popup that lists saved stickers in rows for the user to pick one to remove.
     */
    private LinearLayout stickerDialog;
    /**
     * Second popup that previews the chosen sticker and asks whether to delete its file.
     */
    private RelativeLayout deleteStickerDialog;
    /**
     * The sticker ImageView the user last tapped, or null when none is chosen. Its tag holds the
     * absolute path of the sticker file it shows.
     */
    private ImageView selected_sticker;

    private String currentToken = "";
    /**
     * Set by initialStep to the display name of the first visible contacts calendar it meets. It
     * stays empty if there is none.
     */
    private String firstGmailAddress = "";
    private boolean iapReady=false;
    /**
     * This activity, kept for use as a Context inside anonymous listeners and runnables.
     */
    private Activity thisActivity = null;
    /**
     * Billing repository and product SKU, both taken from the application's container in onCreate
     * before the view model is built.
     */
    private IABRepository mainRepository = null;
    private String inAppSKU = "";

    private MainActivityViewModel mainActivityViewModel;

    /**
     * Shared click handler for every sticker thumbnail built in showStickerDialog. At most one
     * thumbnail carries the green highlight at a time.
     */
    private View.OnClickListener stickerSelect = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Drops the highlight from the previous choice before marking the new one.
            if (selected_sticker != null) {
                selected_sticker.setBackgroundResource(0);
                selected_sticker = null;
            }
            // The confirm button appears only once a sticker is chosen, so the confirm handler
            // always finds selected_sticker set. showStickerDialog hides the button again.
            stickerDialog.findViewById(R.id.confirm_sticker_button).setVisibility(View.VISIBLE);
            v.setBackgroundResource(R.drawable.green_box);

            // The cast holds because this listener is attached only to the ImageViews created in
            // showStickerDialog.
            selected_sticker = (ImageView)v;
        }
    };

    /**
     * Sets the theme, inflates the layout and wires billing first. It then builds the overlays and
     * binds every control in one UI-thread block that ends by starting the holiday-calendar scan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;

        // Theme and no-title must be applied before setContentView, since requestWindowFeature is
        // rejected once content is set. Any failure here is ignored and the default look is kept.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.setTheme(android.R.style.Theme_DeviceDefault);
                this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (Exception ex) {}

        setContentView(R.layout.activity_setting);

        mainRepository = ((MainApplication)getApplication()).appContainer.mainRepository;
        inAppSKU = ((MainApplication)getApplication()).appContainer.sku_main;

        MainActivityViewModel.MainActivityViewModelFactory mainActivityViewModelFactory = new MainActivityViewModel.MainActivityViewModelFactory(mainRepository);
        // The provider keeps one view model per activity across configuration changes. The factory
        // is needed because the model takes the repository as a constructor argument.
        mainActivityViewModel = new ViewModelProvider(this, mainActivityViewModelFactory).get(MainActivityViewModel.class);
        // Ties the view model's billing observer to this activity's lifecycle so it receives its
        // start, stop and destroy events.
        getLifecycle().addObserver(mainActivityViewModel.getBillingLifecycleObserver());

        Calendar cal = Calendar.getInstance();
        ((TextView)findViewById(R.id.copyright_text)).setText("© " + cal.get(Calendar.YEAR) + " Sample Studio");

        // Every setting read or written on this screen lives in this private preferences file
        // named after the package.
        sh = this.getSharedPreferences(this.getPackageName(), Context.MODE_PRIVATE);

        // onCreate already runs on the UI thread, so runOnUiThread executes this block at once
        // rather than posting it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyCoverView = new RelativeLayout(getApplicationContext());
                ViewGroup rootView = findViewById(android.R.id.content);
                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

                // The alpha byte 0xcc is 204 of 255, about 80 percent opaque black.
                busyCoverView.setBackgroundColor(0xcc000000);
                busyCoverView.setLayoutParams(rllp);
                busyCoverView.setVisibility(View.GONE);
                // Being clickable, the overlay takes touches while visible, so controls under it
                // cannot be pressed.
                busyCoverView.setClickable(true);

                RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rllp2.addRule(RelativeLayout.CENTER_IN_PARENT);

                ProgressBar pB = new ProgressBar(getApplicationContext(), null, android.R.attr.progressBarStyleLargeInverse);
                pB.setIndeterminate(true);
                pB.setVisibility(View.VISIBLE);

                busyCoverView.addView(pB, rllp2);
                // Added to the root content view on top of the inflated layout. The popups added
                // after it stack above it in the same view.
                rootView.addView(busyCoverView);

                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                deleteDialog = (RelativeLayout)inflater.inflate(R.layout.popup_date_select, null);
                deleteDialog.setVisibility(View.GONE);
                rootView.addView(deleteDialog);

                stickerDialog = (LinearLayout)inflater.inflate(R.layout.popup_sticker, null);

                ((TextView)stickerDialog.findViewById(R.id.sticker_dialog_title)).setText(getString(R.string.title_remove_sticker));
                stickerDialog.setVisibility(View.GONE);
                rootView.addView(stickerDialog);

                deleteStickerDialog = (RelativeLayout)inflater.inflate(R.layout.popup_confirm_delete_sticker, null);
                deleteStickerDialog.setVisibility(View.GONE);
                rootView.addView(deleteStickerDialog);

                CheckBox checkShowGoodBads = findViewById(R.id.chkShowGoodBads);
                CheckBox checkShowBigMonth = findViewById(R.id.chkShowBigMonth);
                CheckBox checkShowDayWeather = findViewById(R.id.show_weather_in_daywidget);
                RadioButton bottomWeatherButton = findViewById(R.id.bottomWeather);
                RadioButton bottomCalendarButton = findViewById(R.id.bottomCalendar);
                RadioButton bottomNoneButton = findViewById(R.id.bottomNone);
                Spinner holidaySpinner = findViewById(R.id.holidaySpinner);
                Spinner bkgColorSpinner = findViewById(R.id.calendarBkgColor);
                Spinner fontSizeSpinner = findViewById(R.id.calendarFontSize);
                Spinner mthDaySizeSpinner = findViewById(R.id.mthCalendarDaySize);
                Spinner dayDaySizeSpinner = findViewById(R.id.dayCalendarDaySize);
                Spinner dayDigitSizeSpinner = findViewById(R.id.dayDigitSize);
                Button inappPurchaseButton = (Button)findViewById(R.id.inapp_purchase);
                Button privacyButton = findViewById(R.id.privacy_button);

                // The purchase button is hidden while the stored HB time lies in the future.
                // checkPurchased, run on every resume, may set its visibility again.
                if (sh.getLong("HB", 0) > System.currentTimeMillis()) {
                    inappPurchaseButton.setVisibility(View.GONE);
                }

                if (Locale.getDefault().getLanguage().startsWith("zh")) {
                    ((TextView)findViewById(R.id.application_name)).setText("我的懷舊日曆");
                }

                // If the package lookup fails, the version text is left as the layout defines it.
                try {
                    PackageInfo pInfo = SettingActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                    ((TextView)findViewById(R.id.app_version)).setText("v." + pInfo.versionName);
                } catch (Exception ex) {}

                // Defaults apply when a key was never written: good/bad off, big month on, day
                // weather off.
                checkShowGoodBads.setChecked(sh.getBoolean("ShowGOODBAD", false));
                checkShowBigMonth.setChecked(sh.getBoolean("showBigMonth", true));
                checkShowDayWeather.setChecked(sh.getBoolean("showDayWeather", false));

                // Both branches add eleven titles in the same order, so the stored MonthBkg index
                // means the same entry in either language.
                if (!Locale.getDefault().getLanguage().startsWith("zh")) {
                    bkgColorTitle.add("Transparent");
                    bkgColorTitle.add("Black Semi-Transparent");
                    bkgColorTitle.add("White Semi-Transparent");
                    bkgColorTitle.add("Black");
                    bkgColorTitle.add("White");
                    bkgColorTitle.add("Yellow Semi-Transparent");
                    bkgColorTitle.add("Yellow");
                    bkgColorTitle.add("Green Semi-Transparent");
                    bkgColorTitle.add("Green");
                    bkgColorTitle.add("Blue Semi-Transparent");
                    bkgColorTitle.add("Blue");
                } else {
                    bkgColorTitle.add("透明");
                    bkgColorTitle.add("半透明黑");
                    bkgColorTitle.add("半透明白");
                    bkgColorTitle.add("黑");
                    bkgColorTitle.add("白");
                    bkgColorTitle.add("半透明黃");
                    bkgColorTitle.add("黃");
                    bkgColorTitle.add("半透明綠");
                    bkgColorTitle.add("綠");
                    bkgColorTitle.add("半透明藍");
                    bkgColorTitle.add("藍");
                }

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(thisActivity, R.layout.spinner_view, bkgColorTitle);
                spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                bkgColorSpinner.setAdapter(spinnerArrayAdapter);
                // With no saved value, the second entry is selected.
                bkgColorSpinner.setSelection(sh.getInt("MonthBkg", 1));

                // Five size levels. Index 0 to 4 is what the day-size spinners store.
                String[] eventSizeTitles = {"Tiny", "Small", "Normal", "Big", "Large"};
                String[] eventSizeTitles_zh = {"最小", "小", "一般", "大", "最大"};

                if (!Locale.getDefault().getLanguage().startsWith("zh")) {
                    for (String t: eventSizeTitles) {
                        fontSizeTitle.add(t);
                    }
                } else {
                    for (String t: eventSizeTitles_zh) {
                        fontSizeTitle.add(t);
                    }
                }

                ArrayAdapter<String> fontSizeAdapter = new ArrayAdapter<>(thisActivity, R.layout.spinner_view, fontSizeTitle);
                fontSizeAdapter.setDropDownViewResource(R.layout.spinner_item);
                fontSizeSpinner.setAdapter(fontSizeAdapter);

                // Index 1 stands for the 7.0 event font size used when nothing is saved.
                int fontIndex = 1;

                if (sh.contains("eventFontSize")) {
                    float eventFont = sh.getFloat("eventFontSize", 7.0f);

                    // The stored value is a font size, not an index, so it is mapped back by
                    // ranges. The 5.5 written for index 0 lands at or below 6.0 and gives 0, and
                    // 16.0 exceeds 13.0 and gives 4.
                    if (eventFont <= 6.0f) fontIndex = 0;
                    else if (eventFont <= 7.0f) fontIndex = 1;
                    else if (eventFont <= 10.0f) fontIndex = 2;
                    else if (eventFont <= 13.0f) fontIndex = 3;
                    else fontIndex = 4;
                }

                fontSizeSpinner.setSelection(fontIndex);
                // The three day-size spinners share the same five-title adapter. They save the
                // chosen index itself and fall back to 2, the middle size.
                mthDaySizeSpinner.setAdapter(fontSizeAdapter);
                mthDaySizeSpinner.setSelection(sh.contains("mthDayFontSize")?sh.getInt("mthDayFontSize", 2):2);
                dayDaySizeSpinner.setAdapter(fontSizeAdapter);
                dayDaySizeSpinner.setSelection(sh.contains("dayDayFontSize")?sh.getInt("dayDayFontSize", 2):2);
                dayDigitSizeSpinner.setAdapter(fontSizeAdapter);
                dayDigitSizeSpinner.setSelection(sh.contains("dayDigitFontSize")?sh.getInt("dayDigitFontSize", 2):2);

                // LeftBottom 0, 1 and 2 select weather, calendar and none. Any other stored value
                // leaves all three unchecked.
                switch (sh.getInt("LeftBottom", 0)) {
                    case 0:
                        bottomWeatherButton.setChecked(true);
                        break;
                    case 1:
                        bottomCalendarButton.setChecked(true);
                        break;
                    case 2:
                        bottomNoneButton.setChecked(true);
                        break;
                }

                // Listeners are attached only after the saved states are restored above, so
                // restoring them neither writes back nor refreshes widgets.
                checkShowBigMonth.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putBoolean("showBigMonth", isChecked);
                        // commit writes synchronously, so the new value is stored before the
                        // widget update broadcast below is sent.
                        editor.commit();

                        // Option 1 refreshes only the month widget.
                        callWidgetUpdate(getApplicationContext(), 1);
                    }
                });

                checkShowGoodBads.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putBoolean("ShowGOODBAD", isChecked);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 1);
                    }
                });

                checkShowDayWeather.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        SharedPreferences.Editor editor = sh.edit();
                        editor.putBoolean("showDayWeather", isChecked);
                        editor.commit();

                        // Option 2 refreshes only the day widget, the one this setting affects.
                        callWidgetUpdate(getApplicationContext(), 2);
                    }
                });

                bottomWeatherButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Checking one radio button unchecks another, which fires with false. Only
                        // the newly checked button writes LeftBottom. No widget refresh is sent
                        // for this setting.
                        if (isChecked) {
                            SharedPreferences.Editor editor = sh.edit();
                            editor.putInt("LeftBottom", 0);
                            editor.commit();
                        }
                    }
                });

                bottomCalendarButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            SharedPreferences.Editor editor = sh.edit();
                            editor.putInt("LeftBottom", 1);
                            editor.commit();
                        }
                    }
                });

                bottomNoneButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            SharedPreferences.Editor editor = sh.edit();
                            editor.putInt("LeftBottom", 2);
                            editor.commit();
                        }
                    }
                });

                // With an ArrayAdapter the item id equals the row position, so id runs 0 to 4
                // here.
                fontSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        SharedPreferences.Editor editor = sh.edit();
                        float val = 7.0f;

                        // Turns the chosen level into an event font size. For example, row 2
                        // stores 10.0 and row 4 stores 16.0.
                        switch ((int)id) {
                            case 0: val = 5.5f;break;
                            case 1: val = 7.0f;break;
                            case 2: val = 10.0f;break;
                            case 3: val = 13.0f;break;
                            case 4: val = 16.0f;break;
                        }

                        editor.putFloat("eventFontSize", val);
                        editor.commit();

                        // Option 3 has both bits set (3 & 1 and 3 & 2 are non-zero), so both
                        // widget kinds refresh.
                        callWidgetUpdate(getApplicationContext(), 3);

                        ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                mthDaySizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        SharedPreferences.Editor editor = sh.edit();

                        // Unlike the event size, this stores the row index itself, 0 to 4.
                        editor.putInt("mthDayFontSize", (int)id);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 1);

                        ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                dayDaySizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        SharedPreferences.Editor editor = sh.edit();

                        editor.putInt("dayDayFontSize", (int)id);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 2);

                        ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });
                dayDigitSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        SharedPreferences.Editor editor = sh.edit();

                        editor.putInt("dayDigitFontSize", (int)id);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 2);

                        ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                // Stores the background choice as its row index, 0 to 10 across the eleven titles.
                bkgColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        SharedPreferences.Editor editor = sh.edit();

                        editor.putInt("MonthBkg", (int)id);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 1);

                        ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    }

                    public void onNothingSelected(AdapterView<?> parent) { }
                });

                // Selecting a row stores the matching calendar id rather than the row position.
                holidaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                        SharedPreferences.Editor editor = sh.edit();

                        // Looks up the calendar id for the chosen row in the parallel list. Row 0
                        // maps to -1, the built-in public-holiday entry.
                        editor.putInt("majorHolidayID", holidayId.get((int)id));
                        // calChanged is raised along with every holiday change, whether a row is
                        // picked or the choice is cleared.
                        editor.putBoolean("calChanged", true);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 3);

                        ((TextView) parent.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    }

                    // When the spinner has no selection, the saved choice is removed and both
                    // widgets still refresh.
                    public void onNothingSelected(AdapterView<?> parent) {
                        SharedPreferences.Editor editor = sh.edit();
                        editor.remove("majorHolidayID");
                        editor.putBoolean("calChanged", true);
                        editor.commit();

                        callWidgetUpdate(getApplicationContext(), 3);
                    }
                });

                inappPurchaseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goPurchase();
                    }
                });

                // Opens a fixed privacy web page with an ACTION_VIEW intent.
                privacyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/privacy/?code=mcalendar"));
                        startActivity(intent);
                    }
                });

                findViewById(R.id.delete_sticker_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStickerDialog();
                    }
                });

                stickerDialog.findViewById(R.id.close_sticker_dialog).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        stickerDialog.setVisibility(View.GONE);
                    }
                });

                // Loads the chosen sticker file as a bitmap for the preview, then swaps the picker
                // popup for the delete confirmation.
                stickerDialog.findViewById(R.id.confirm_sticker_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bitmap previewImage = BitmapFactory.decodeFile((String)selected_sticker.getTag());
                        ImageView si = deleteStickerDialog.findViewById(R.id.sticker_tobe_delete);
                        si.setImageBitmap(previewImage);
                        stickerDialog.setVisibility(View.GONE);
                        deleteStickerDialog.setVisibility(View.VISIBLE);
                    }
                });

                deleteStickerDialog.findViewById(R.id.delete_sticker_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The file path comes from the tag set on the thumbnail in
                        // showStickerDialog.
                        File f = new File((String)selected_sticker.getTag());

                        f.delete();

                        deleteStickerDialog.setVisibility(View.GONE);
                        // Clearing the choice means the next picker session starts with nothing
                        // selected.
                        selected_sticker = null;
                    }
                });

                deleteStickerDialog.findViewById(R.id.delete_sticker_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteStickerDialog.setVisibility(View.GONE);
                        selected_sticker = null;
                    }
                });

                // Note deletion is offered only above API level 29, Android Q. On Q and older the
                // button is hidden and none of its handlers are wired.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    findViewById(R.id.delete_note_button).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.delete_note_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.setVisibility(View.VISIBLE);
                        }
                    });

                    deleteDialog.findViewById(R.id.go_remove_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.setVisibility(View.GONE);
                            busyCoverView.setVisibility(View.VISIBLE);

                            DatePicker dp = findViewById(R.id.delete_before_date);

                            // A fresh Calendar keeps the current time of day, but only year, month
                            // and day matter because the format below drops the time.
                            Calendar deleteDate = Calendar.getInstance();

                            deleteDate.set(Calendar.YEAR, dp.getYear());
                            deleteDate.set(Calendar.MONTH, dp.getMonth());
                            deleteDate.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());

                            // yyyy-MM-dd gives the cutoff the same shape as the date part of note
                            // file names, so removeOldNotes can compare them as strings.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                            removeOldNotes(sdf.format(deleteDate.getTime()));

                            busyCoverView.setVisibility(View.GONE);
                        }
                    });

                    deleteDialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteDialog.setVisibility(View.GONE);
                        }
                    });
                }

                // The initialStep constructor runs here on the UI thread and resets the holiday
                // lists. Its run() then queries the calendar provider on a separate thread.
                new Thread(new initialStep(getApplicationContext())).start();
            }
        });
    }

    /**
     * Treats opt as a bit mask: bit 0x01 refreshes the month widget and bit 0x02 the day widget.
     * Callers pass 1, 2 or 3, where 3 refreshes both.
     */
    private void callWidgetUpdate(Context c, int opt) {
        if ((opt & 0x01) != 0) {
            Intent mIntent = new Intent(c, mCalendarWidget.class);
            mIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
            ComponentName thisWidget = new ComponentName(c, mCalendarWidget.class);
            // Collects the ids of every placed instance of this provider. With no widget placed
            // the array is empty.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            // The explicit intent goes only to this provider class, carrying every id, so all its
            // placed instances update.
            c.sendBroadcast(mIntent);
        }

        if ((opt & 0x02) != 0) {
            Intent mIntent = new Intent(c, mDayWidget.class);
            mIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(c);
            ComponentName thisWidget = new ComponentName(c, mDayWidget.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            c.sendBroadcast(mIntent);
        }
    }

    /**
     * Re-checks purchase state each time the screen returns to the foreground.
     */
    @Override
    public void onResume(){
        super.onResume();

        checkPurchased();
    }

    /**
     * Sets the purchase button from the view model's billing state. It re-polls itself when
     * billing has not produced an answer yet.
     */
    private void checkPurchased() {
        LiveData<Boolean> r = mainActivityViewModel.canBuySku(inAppSKU);

        if (r != null) {
            Button b = (Button)findViewById(R.id.inapp_purchase);

            // A buyable SKU shows the button, and it is hidden again if the SKU is already
            // purchased. A SKU that cannot be bought hides the button.
            if (r.getValue()) {
                b.setVisibility(View.VISIBLE);

                LiveData<Boolean> rpur = mainActivityViewModel.isPurchased(inAppSKU);

                // Any exception while reading the purchased flag is printed and the button stays
                // visible.
                try {
                    if (rpur.getValue()) {
                        b.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {ex.printStackTrace();}
            } else {
                b.setVisibility(View.GONE);
            }
        } else {
            // Billing not ready yet; retry in a second
            Thread checkT = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The wait runs on a worker thread, so the UI thread is not blocked. The
                        // check then runs again on the UI thread, once a second, until the view
                        // model returns a LiveData.
                        Thread.sleep(1000);
                    } catch (Exception ex) {}

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkPurchased();
                        }
                    });
                }
            });

            checkT.start();
        }
    }

    /**
     * Starts the purchase flow through the view model, with this activity hosting it.
     */
    private void goPurchase() {
        mainActivityViewModel.buySku(thisActivity, inAppSKU);
    }

    /**
     * Loads the holiday spinner. The constructor seeds the lists on the thread that builds it, and
     * run() appends calendars from the provider before binding the adapter on the UI thread.
     */
    private class initialStep implements Runnable {
        private Context mContext = null;

        public initialStep(Context c) {
            mContext = c;

            // The lists are cleared first so a repeat scan does not duplicate rows.
            holidayId.clear();
            holidayTitle.clear();

            holidayId.add(-1);

            // The built-in first row gets a Chinese title when the default language code begins
            // with zh.
            boolean CHT = Locale.getDefault().getLanguage().startsWith("zh");
            holidayTitle.add(CHT?"香港公眾假期(政府)":"HK Public Holiday (Gov't)");
        }

        @Override
        public void run() {
            // Column order sets the indexes read below: 0 id, 1 display name, 4 visible flag, 5
            // owner account.
            String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.Calendars.CALENDAR_COLOR,
                    CalendarContract.Calendars.VISIBLE, CalendarContract.Calendars.OWNER_ACCOUNT};

            // Queries every calendar on the device through the calendar content provider, without
            // filter or sort order.
            Cursor calendars = mContext.getContentResolver().query(Uri.parse("content://com.android.calendar/calendars"), projection, null, null, null);

            int visible = 1;
            String ownerAccount = "";

            // Visible Google calendars become holiday sources; the contacts calendar only supplies the account name
            if (calendars.moveToFirst()) {
                for (int count=0;count<calendars.getCount();++count) {
                    visible = calendars.getInt(4);
                    ownerAccount = calendars.getString(5);

                    // Only visible calendars whose owner ends in calendar.google.com count. A
                    // contacts calendar adds no spinner row and may only supply firstGmailAddress.
                    if (visible != 0 && ownerAccount.endsWith("calendar.google.com")) {
                        if (!ownerAccount.contains("#contacts@")) {
                            holidayId.add(calendars.getInt(0));
                            holidayTitle.add(calendars.getString(1));
                        } else {
                            // Only the first matching contacts calendar is kept. Later ones are
                            // skipped.
                            if (firstGmailAddress.length() == 0) {
                                firstGmailAddress = calendars.getString(1);
                            }
                        }
                    }

                    // The loop runs getCount times and moves one row each pass, so it visits each
                    // row once.
                    calendars.moveToNext();
                }
            }

            calendars.close();

            // Spinner and adapter are touched only on the UI thread, after the worker has finished
            // filling both lists.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Spinner holidaySpinner = findViewById(R.id.holidaySpinner);

                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_view, holidayTitle);
                    spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
                    holidaySpinner.setAdapter(spinnerArrayAdapter);

                    if (holidayId.size() > 0) {
                        // With no saved choice, the last id in the list is the target. Searching
                        // from the end selects the highest index holding that id. If no id
                        // matches, setSelection is not called.
                        int majorHoliday = sh.getInt("majorHolidayID", holidayId.get(holidayId.size()-1));
                        for (int idx=holidayId.size()-1;idx>=0;--idx) {
                            if (majorHoliday == holidayId.get(idx)) {
                                holidaySpinner.setSelection(idx);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Rebuilds the sticker picker from the files in the Stickers folder each time it opens, five
     * thumbnails to a row.
     */
    private void showStickerDialog() {

        // A new session starts with no choice, and the confirm button stays hidden until a
        // thumbnail is tapped.
        selected_sticker = null;

        stickerDialog.findViewById(R.id.confirm_sticker_button).setVisibility(View.GONE);

        LinearLayout sticker_container = findViewById(R.id.sticker_container);
        // Old thumbnails are removed so reopening the popup does not add a second copy of each.
        sticker_container.removeAllViews();
        findViewById(R.id.sticker_loading).setVisibility(View.VISIBLE);
        stickerDialog.setVisibility(View.VISIBLE);

        File sf = new File(getFilesDir(), "/Stickers");
        // Density converts dp to pixels. At density 2.0, a 64 dp row is 128 px and an 8 dp padding
        // is 16 px.
        float scaleF = getResources().getDisplayMetrics().density;

        if (sf.exists()) {
            File[] fList = sf.listFiles();

            LinearLayout.LayoutParams params, tv_param;
            int stickerCount = 0;
            LinearLayout row = null;
            TextView space_tv;

            // An existing but empty folder shows the same no-sticker message as a missing one.
            if (fList.length > 0) {
                for (int idx=0;idx<fList.length;++idx) {
                    if (stickerCount == 0) {
                        row = new LinearLayout(thisActivity);
                        // A new 64 dp horizontal row starts whenever the count is back at zero.
                        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(64 * scaleF)));
                        row.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    // Equal weight 1.0 gives every cell in a row the same width.
                    params = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    params.setMargins(Math.round(2 * scaleF),Math.round(2 * scaleF),Math.round(2 * scaleF),Math.round(2 * scaleF));

                    ImageView si = new ImageView(thisActivity);
                    si.setLayoutParams(params);
                    si.setPadding(Math.round(8 * scaleF),Math.round(8 * scaleF),Math.round(8 * scaleF),Math.round(8 * scaleF));

                    Bitmap bmpS = BitmapFactory.decodeFile(fList[idx].getAbsolutePath());
                    si.setImageBitmap(bmpS);
                    si.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // The file path stored as the tag is what the confirm and delete handlers read
                    // later.
                    si.setTag(fList[idx].getAbsolutePath());

                    si.setOnClickListener(stickerSelect);

                    row.addView(si);
                    stickerCount++;

                    // After the fifth thumbnail the row is full, so it is added and the count
                    // resets. For example, seven files give one full row and a second row of two.
                    if (stickerCount > 4) {
                        sticker_container.addView(row);

                        stickerCount = 0;
                        row = null;
                    }
                }

                // A partial last row gets blank weighted cells added until it holds five entries,
                // as a full row does, then the row is added.
                if (row != null) {
                    if (stickerCount < 5) {
                        for (int i=stickerCount;i<5;++i) {
                            space_tv = new TextView(thisActivity);
                            tv_param = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                            tv_param.setMargins(Math.round(2 * scaleF),Math.round(2 * scaleF),Math.round(2 * scaleF),Math.round(2 * scaleF));
                            space_tv.setLayoutParams(tv_param);

                            row.addView(space_tv);
                        }
                    }

                    sticker_container.addView(row);
                }
            } else {
                // Shown centred and grey when the folder holds no files.
                space_tv = new TextView(thisActivity);
                space_tv.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                space_tv.setText(getString(R.string.no_sticker_available));
                space_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                space_tv.setTextColor(ContextCompat.getColor(thisActivity, R.color.colorGray));
                space_tv.setGravity(Gravity.CENTER);

                sticker_container.addView(space_tv);
            }
        } else {
            // Same message when the Stickers folder does not exist at all.
            TextView space_tv = new TextView(thisActivity);
            space_tv.setLayoutParams(new ViewGroup.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            space_tv.setText(getString(R.string.no_sticker_available));
            space_tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            space_tv.setGravity(Gravity.CENTER);
            space_tv.setTextColor(ContextCompat.getColor(thisActivity, R.color.colorGray));

            sticker_container.addView(space_tv);
        }

        findViewById(R.id.sticker_loading).setVisibility(View.GONE);
    }

    /**
     * Deletes every note image whose date-named file sorts at or before the cutoff string, which
     * is in yyyy-MM-dd form.
     */
    private void removeOldNotes(String cutoff_date) {
        File sf = new File(getApplicationContext().getFilesDir(), "/DateNotes");

        if (sf.exists()) {
            File[] fList = sf.listFiles();

            for (int idx=0;idx<fList.length;++idx) {
                String fName = fList[idx].getName();
                // Only names containing .png are considered. The text before its first occurrence
                // is taken as the note's date.
                int pos = fName.indexOf(".png");

                if (pos != -1) {
                    String filedate = fName.substring(0, pos);

                    // String order matches date order only because both sides are zero-padded
                    // yyyy-MM-dd. A name equal to the cutoff gives 0 and is deleted as well.
                    if (filedate.compareTo(cutoff_date) <= 0) {
                        fList[idx].delete();
                    }
                }
            }
        }
    }
}
