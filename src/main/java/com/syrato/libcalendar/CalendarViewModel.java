/*
 * Holds the calendar's current month, counted in months from January 1970, and the list of day
 * providers, both as LiveData. Static helpers convert between month indices and dates, and build a
 * six-week page range that starts on the preferred first weekday. That weekday comes from shared
 * preferences, falling back to the default calendar, and it also orders the weekDays array built
 * in the constructor. Month navigation is clamped to 1970–2099 and only publishes an index that
 * differs from the current one.
 */
package com.syrato.libcalendar;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.cache.check.CompactDate;
import app.cache.check.MutableDate;
import app.cache.check.Preconditions;

import com.syrato.libcalendar.provider.DayProvider;
import com.syrato.libcalendar.provider.WeekendDayProvider;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CalendarViewModel extends AndroidViewModel {
    private final MutableLiveData<Integer> monthIndex = new MutableLiveData<>();
    private final MutableLiveData<DayProvider[]> providers = new MutableLiveData<>();

    /**
     * Holds Calendar DAY_OF_WEEK constants in display order, starting at the first day of the
     * week; with MONDAY (2) it is 2,3,4,5,6,7,1.
     */
    final int[] weekDays = new int[7];

    public static int monthIndexOf(CompactDate date) {
        // Month is taken as 1-based here, so March 2024 maps to (2024 - 1970) * 12 + 2 = 650.
        return (date.getYear() - 1970) * 12 + (date.getMonth() - 1);
    }

    public static Pair<CompactDate,CompactDate> getPageRange(Context context, int globalMonthId) {

        MutableDate date = new MutableDate(dateFromMonthIndex(globalMonthId, 1));
        int firstDayOfWeek = getFirstDayOfWeek(context);

        // Steps back at most six days to the first weekday on or before the 1st; for a month
        // starting on a Wednesday with Monday as first day, the start moves back two days.
        while (date.getField(Calendar.DAY_OF_WEEK) != firstDayOfWeek) {
            date.addField(Calendar.DATE, -1);
        }
        CompactDate start = date.toCompact();
        // Adding 41 days gives an inclusive end date, so the page always covers exactly 42 days,
        // six full weeks.
        date.addField(Calendar.DATE, 6 * 7 - 1);
        return new Pair<>(start, date.toCompact());
    }

    public static int getFirstDayOfWeek(Context context) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String key = context.getString(com.syrato.libcalendar.ResourceIdGroupB.firstDayOfWeekKey);
        if (p.contains(key)) {

            // The key is known to exist here; a stored value that is not numeric makes parseInt
            // throw NumberFormatException.
            String weekDayStart = Preconditions.requireNonNull(p.getString(key, null));
            int i = Integer.parseInt(weekDayStart);
            if (i == Calendar.MONDAY || i == Calendar.SUNDAY)
                return i;
            // Any other stored number is removed, so this and later calls fall back to the default
            // calendar's first day.
            p.edit()
                    .remove(key)
                    .apply();
        }

        int i = GregorianCalendar.getInstance().getFirstDayOfWeek();
        // Only Monday and Sunday are supported as week starts; any other default, such as
        // Saturday, becomes Monday.
        if (i != Calendar.MONDAY && i != Calendar.SUNDAY) {
            i = Calendar.MONDAY;
        }
        return i;
    }

    static CompactDate dateFromMonthIndex(int monthIndex, int day) {
        CompactDate date = new CompactDate(
                1970 + monthIndex / 12,
                monthIndex % 12 + 1,
                1);
        MutableDate md = new MutableDate(date);
        // The requested day is clamped to the length MutableDate reports for the month, so asking
        // for day 31 in a February index yields its last day.
        date.setDay(Math.min(day, md.daysInMonth(Calendar.DAY_OF_MONTH)));
        return date;
    }

    public CalendarViewModel(Application application) {
        super(application);

        int firstDayOfWeek = getFirstDayOfWeek(application);
        int k = 0;
        // These two loops rotate SUNDAY..SATURDAY so the week starts at firstDayOfWeek, filling
        // all seven slots.
        for (int i = firstDayOfWeek; i <= Calendar.SATURDAY; i++) {
            weekDays[k++] = i;
        }
        for (int i = Calendar.SUNDAY; i < firstDayOfWeek; i++) {
            weekDays[k++] = i;
        }

        // The weekend provider is always first, so providers added later override its values when
        // MonthViewModel merges them.
        providers.setValue(new DayProvider[] { new WeekendDayProvider() });
        monthIndex.setValue(monthIndexOf(new CompactDate()));
    }

    public void addProvider(DayProvider provider) {
        DayProvider[] items = Preconditions.requireNonNull(providers.getValue());
        // A grown copy is published rather than mutating the current array, so observers receive a
        // new array and any array they already hold stays unchanged.
        items = Arrays.copyOf(items, items.length + 1);
        items[items.length - 1] = provider;
        providers.setValue(items);
    }

    MutableLiveData<Integer> getMonthIndex() {
        return monthIndex;
    }

    public final LiveData<DayProvider[]> getProviders() {
        return providers;
    }

    void setMonthIndex(int index) {

        CompactDate date = dateFromMonthIndex(index, 1);
        // Clamps by year: index 1560 gives January 2100, which becomes December 2099, index 1559.
        if (date.getYear() < 1970) {
            date.setYear(1970);
            date.setMonth(1);
        } else if (date.getYear() > 2099) {
            date.setYear(2099);
            date.setMonth(12);
        }
        index = monthIndexOf(date);

        // Skipping equal indices avoids notifying observers when navigation does not change the
        // month.
        if (index != Preconditions.requireNonNull(monthIndex.getValue())) {
            monthIndex.setValue(index);
        }
    }

    void nextMonth() {
        int i = Preconditions.requireNonNull(monthIndex.getValue());
        // 1559 is the last valid index, December 2099.
        if (i < (2099 - 1970 + 1) * 12 - 1) {
            setMonthIndex(i + 1);
        }
    }

    void previousMonth() {
        int i = Preconditions.requireNonNull(monthIndex.getValue());
        if (i > 0) {
            setMonthIndex(i - 1);
        }
    }
}
