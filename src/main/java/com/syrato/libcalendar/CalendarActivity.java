/*
 * Hosts a calendar for picking a date and returns the choice to its caller. It is started through
 * createIntent with a theme. onDateSelected, which the calendar pages call, stores the chosen date
 * as an int extra, sets RESULT_OK and finishes, and callers read the date back with
 * getDateFromIntent. Day entries come from a static DataProvider shared by every instance. A
 * banner is shown only when two ad key arrays are found in the extras or saved state, and
 * onSaveInstanceState writes them back along with the theme.
 */
package com.syrato.libcalendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ads.AdManager;
import app.ads.AdSupportActivity;
import app.cache.check.CompactDate;
import app.cache.check.Preconditions;

import com.syrato.libcalendar.provider.DayProvider;
import com.syrato.widget.AdMobView;

public class CalendarActivity extends AdSupportActivity implements CalendarPage.DateSelectedListener {

    private int theme;

    private AdManager.KeyProvider adConfig;

    /**
     * Static, so it must be set through setDataProvider before the activity is created to affect
     * its calendar, and it stays set for later launches.
     */
    private static DataProvider dataProvider;

    public static Intent createIntent(Context context, int theme) {
        Intent intent = new Intent(context, CalendarActivity.class);
        intent.putExtra("com.syrato.libcalendar.calendaractivity.theme", theme);
        return intent;
    }

    /**
     * Decodes the int written by onDateSelected back into a date; the intent must carry extras.
     */
    public static CompactDate getDateFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        Preconditions.requireNonNull(extras);
        return new CompactDate(extras.getInt("com.syrato.libcalendar.calendaractivity.date"));
    }

    public static void setDataProvider(DataProvider dataProvider) {
        CalendarActivity.dataProvider = dataProvider;
    }

    @Override
    public void onDateSelected(CompactDate date) {
        Intent intent = new Intent();
        intent.putExtra("com.syrato.libcalendar.calendaractivity.date", date.toInt());
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            Preconditions.logException(e, "201708241310: 6");
            throw null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state takes precedence over the launch extras, so a recreated activity keeps the
        // theme and ad keys it had.
        Bundle bundle;
        if (savedInstanceState != null) {
            bundle = savedInstanceState;
        } else {
            bundle = getIntent().getExtras();
        }

        theme = R.style.mc_Theme;
        if (bundle != null) {
            theme = bundle.getInt("com.syrato.libcalendar.calendaractivity.theme", theme);
        }

        // The theme must be applied before super.onCreate and setContentView so that the inflated
        // views pick it up; without an extra, the default mc_Theme is used.
        setTheme(theme);

        super.onCreate(savedInstanceState);

        byte[] id1 = null;
        byte[] id2 = null;
        if (bundle != null) {
            id1 = bundle.getByteArray("com.syrato.libcalendar.calendaractivity.bytes_1");
        }

        if (bundle != null) {
            id2 = bundle.getByteArray("com.syrato.libcalendar.calendaractivity.bytes_2");
        }

        // Both arrays are needed. If either one is missing, no key provider is built and the
        // banner is hidden below.
        if (id1 != null && id2 != null) {
            final byte[] id1_receiver = id1;
            final byte[] id2_receiver = id2;
            adConfig = new AdManager.KeyProvider() {
                @Override
                public byte[] getPrimaryKey(Context context) {
                    return id1_receiver;
                }

                @Override
                public byte[] getSecondaryKey(Context context) {
                    return id2_receiver;
                }
            };
        }

        setContentView(R.layout.mc_main_activity);

        if (dataProvider != null) {
            ((CalendarView) findViewById(R.id.mc_calendar_view)).setEntries(dataProvider.createDayProvider(this));
        }

        if (adConfig != null) {
            loadDefaultBanner(((AdMobView) findViewById(R.id.banner)), adConfig);
        } else {
            Preconditions.<View>requireNonNull(findViewById(R.id.banner)).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (adConfig != null) {
            outState.putByteArray("com.syrato.libcalendar.calendaractivity.bytes_1", adConfig.getPrimaryKey(this));
            outState.putByteArray("com.syrato.libcalendar.calendaractivity.bytes_2", adConfig.getSecondaryKey(this));
        }

        outState.putInt("com.syrato.libcalendar.calendaractivity.theme", theme);
    }

    public interface DataProvider {
        DayProvider createDayProvider(Context context);
    }
}
