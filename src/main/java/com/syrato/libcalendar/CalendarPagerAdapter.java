/*
 * Pages a ViewPager2 over every month from January 1970 to December 2099. For each position it
 * creates a CalendarPage fragment whose arguments carry the six-week date range that
 * CalendarViewModel.getPageRange computes for that month index.
 */
package com.syrato.libcalendar;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.cache.check.CompactDate;

class CalendarPagerAdapter extends FragmentStateAdapter {

    private final Context context;

    CalendarPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);

        context = fragmentActivity;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        Pair<CompactDate, CompactDate> datePair = CalendarViewModel.getPageRange(context, position);
        Fragment fragment = new CalendarPage();
        fragment.setArguments(CalendarPage.newArguments(datePair.first, datePair.second));
        return fragment;
    }

    @Override
    public int getItemCount() {
        // There are 130 years of 12 months, so 1560 pages. Position 0 is January 1970 and position
        // 1559 is December 2099, matching CalendarViewModel's month index.
        return (2099 - 1970 + 1) * 12;
    }
}
