/*
 * Holds the merged day decorations for one calendar page spanning startDate to endDate. init sets
 * the range once and subscribes to one LiveData per DayProvider for the page's month. Whenever any
 * source changes, mergeDays rebuilds a map covering every date in the range from all sources'
 * current values. observeSources can run again to swap providers, detaching the old sources first.
 */
package com.syrato.libcalendar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import app.cache.check.CompactDate;
import app.cache.check.MutableDate;

import com.syrato.libcalendar.provider.DayInfo;
import com.syrato.libcalendar.provider.DayProvider;
import com.syrato.libcalendar.util.DayIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthViewModel extends ViewModel {

    private CompactDate startDate;
    private CompactDate endDate;

    private MediatorLiveData<HashMap<CompactDate, DayInfo>> days;
    private List<LiveData<Map<CompactDate, DayInfo>>> sources = new ArrayList<>();

    /**
     * Sources are applied in order, and a later non-null field overwrites an earlier one. For
     * example, if the weekend provider sets primary and a later provider sets only secondary, the
     * day keeps both. Dates that no source mentions are left out of the map.
     */
    private void mergeDays() {

        HashMap<CompactDate, DayInfo> merged = new HashMap<>();

        DayIterator it = new DayIterator(startDate, endDate);
        while (it.hasNext()) {
            CompactDate date = it.next();
            DayInfo info = null;

            for (LiveData<Map<CompactDate, DayInfo>> source : sources) {
                Map<CompactDate, DayInfo> localDays = source.getValue();
                // Sources that have not emitted a value yet are skipped rather than treated as
                // empty.
                if (localDays == null) continue;
                DayInfo localInfo = localDays.get(date);
                if (localInfo == null) continue;
                if (info == null) {
                    info = new DayInfo();
                }
                if (localInfo.primaryColorRes != null)
                    info.primaryColorRes = localInfo.primaryColorRes;
                if (localInfo.secondaryColorRes != null)
                    info.secondaryColorRes = localInfo.secondaryColorRes;
            }

            if (info != null) {
                merged.put(date, info);
            }
        }
        // A fresh map is published on every merge, so observers never see a map that is being
        // modified.
        days.setValue(merged);
    }

    final CompactDate getStartDate() {
        return startDate;
    }

    int getMonth() {
        MutableDate md = new MutableDate(startDate);
        // A page starts at most six days before the month's 1st, so start plus 14 days always
        // falls between the 9th and 15th of the displayed month.
        md.addField(Calendar.DATE, 14);
        return md.getField(Calendar.MONTH) + 1;
    }

    int getYear() {
        MutableDate md = new MutableDate(startDate);
        md.addField(Calendar.DATE, 14);
        return md.getField(Calendar.YEAR);
    }

    void init(CompactDate start, CompactDate end, DayProvider[] providers) {

        // Later calls are ignored, even with a different range, so a retained ViewModel keeps its
        // first range and subscriptions.
        if (days != null)  {
            return;
        }
        days = new MediatorLiveData<>();
        startDate = start;
        endDate = end;

        // This must follow assigning startDate, because observeSources derives the month from it.
        observeSources(providers);
    }

    final CompactDate getEndDate() {
        return endDate;
    }

    void observeSources(DayProvider[] providers) {
        // Old sources are detached so that their later updates no longer trigger merges.
        for (LiveData<Map<CompactDate, DayInfo>> source : sources) {
            days.removeSource(source);
        }
        sources = new ArrayList<>(providers.length);

        int year = getYear();
        int month = getMonth();
        for (DayProvider provider : providers) {
            // Each provider only receives the page's month; dates shown from neighbouring months
            // get info only if a provider's map happens to contain them.
            LiveData<Map<CompactDate, DayInfo>> source = provider.loadDays(year, month);
            sources.add(source);
            days.addSource(source, new Observer<Map<CompactDate, DayInfo>>() {
                @Override
                public void onChanged(Map<CompactDate, DayInfo> compactDateDayInfoMap) {
                    mergeDays();
                }
            });
        }
        // Merges right away from whatever values the sources already hold.
        mergeDays();
    }

    final LiveData<HashMap<CompactDate, DayInfo>> getDays() {
        return days;
    }
}
