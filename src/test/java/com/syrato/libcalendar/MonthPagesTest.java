/*
 * Checks the month pages of CalendarViewModel, DayIterator and WeekendDayProvider. The first day
 * of the week comes from a string preference in the default shared preferences, where "2" gives
 * Monday and "1" gives Sunday. The page range is built from that day, so both tests write the
 * preference before they read. Other values fall back to the locale.
 */
package com.syrato.libcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import app.cache.check.CompactDate;

import com.syrato.libcalendar.provider.DayInfo;
import com.syrato.libcalendar.provider.WeekendDayProvider;
import com.syrato.libcalendar.util.DayIterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The rules of the calendar's month pages (job 20): six full weeks from the first day of the week,
 * which the preference sets, and the weekend marks.
 */
@RunWith(RobolectricTestRunner.class)
public class MonthPagesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * The key is read from the app's string resource, so the test writes the same entry that
     * CalendarViewModel reads.
     */
    private final String key = context.getString(0x7f0d007e);

    /**
     * Drains the iterator into yyyymmdd integers such as 20201130, which are easy to compare.
     */
    private static List<Integer> days(DayIterator iterator) {
        List<Integer> days = new ArrayList<>();
        while (iterator.hasNext()) {
            days.add(iterator.next().toInt());
        }
        return days;
    }

    @Test
    public void monthPageCoversSixWeeksAcrossTheYearEnd() {
        int december2020 = CalendarViewModel.monthIndexOf(new CompactDate(2020, 12, 1));
        // commit() writes at once, so the read that follows already sees the new value.
        preferences.edit().putString(key, "2").commit();
        Pair<CompactDate, CompactDate> range = CalendarViewModel.getPageRange(context, december2020);
        // December 1, 2020 was a Tuesday, so a page that starts on Monday begins on November 30.
        // Six weeks is 42 days, which ends on Sunday, January 10, with both ends included.
        assertEquals(20201130, range.first.toInt());
        assertEquals(20210110, range.second.toInt());
        // The iterator includes both ends of the range and must carry on from December 31 to
        // January 1.
        List<Integer> days = days(new DayIterator(range.first, range.second));
        assertEquals(42, days.size());
        assertEquals(20210101, (int) days.get(days.indexOf(20201231) + 1));

        preferences.edit().putString(key, "1").commit();
        range = CalendarViewModel.getPageRange(context, december2020);
        // Starting on Sunday shifts the whole page back one day: November 29 to January 9.
        assertEquals(20201129, range.first.toInt());
        assertEquals(20210109, range.second.toInt());

        // The year-and-month constructor walks one whole month: 2024 is a leap year, so February
        // has 29 days and the last one sits at index 28.
        days = days(new DayIterator(2024, 2));
        assertEquals(29, days.size());
        assertEquals(20240229, (int) days.get(28));
    }

    @Test
    public void firstDayOfWeekFollowsThePreferenceElseTheLocale() {
        preferences.edit().putString(key, "2").commit();
        assertEquals(Calendar.MONDAY, CalendarViewModel.getFirstDayOfWeek(context));
        preferences.edit().putString(key, "1").commit();
        assertEquals(Calendar.SUNDAY, CalendarViewModel.getFirstDayOfWeek(context));

        // another value is dropped; the locale's first day counts, Monday where it is neither
        preferences.edit().putString(key, "7").commit();
        // The default locale is shared by the whole JVM, so it is saved here and restored in
        // finally to keep it from leaking into other tests.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            assertEquals(Calendar.SUNDAY, CalendarViewModel.getFirstDayOfWeek(context));
            // The value "7" is not kept: reading it removed the entry from the preferences.
            assertFalse(preferences.contains(key));
            Locale.setDefault(Locale.forLanguageTag("ar-EG"));
            assertEquals(Calendar.MONDAY, CalendarViewModel.getFirstDayOfWeek(context));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void saturdaysAndSundaysGetTheirStyles() {
        // Only weekend days get an entry. January 1, 2021 was a Friday, so the month has 5
        // Saturdays and 5 Sundays: 10 in all. A weekday such as Monday the 4th has none.
        Map<CompactDate, DayInfo> days = new WeekendDayProvider().loadDays(2021, 1).getValue();
        assertEquals(10, days.size());
        assertEquals(0x7f0e0172, (int) days.get(new CompactDate(2021, 1, 2)).primaryColorRes);
        // Saturday the 2nd and Sunday the 31st are checked against two different colour resources.
        assertEquals(0x7f0e0173, (int) days.get(new CompactDate(2021, 1, 31)).primaryColorRes);
        assertNull(days.get(new CompactDate(2021, 1, 4)));
    }
}
