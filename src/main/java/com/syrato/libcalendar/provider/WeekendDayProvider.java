/*
 * Marks each Saturday and Sunday of the requested month with a weekend style id as its primary
 * resource, leaving weekdays out of the map. The map is set on a new MutableLiveData before it is
 * returned, so observers get it immediately and it never changes afterwards.
 */
package com.syrato.libcalendar.provider;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.cache.check.CompactDate;
import app.cache.check.MutableDate;

import com.syrato.libcalendar.ResourceIdGroupC;
import com.syrato.libcalendar.util.DayIterator;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class WeekendDayProvider implements DayProvider {

    @Override
    public LiveData<Map<CompactDate, DayInfo>> loadDays(int year, int month) {
        MutableLiveData<Map<CompactDate, DayInfo>> result = new MutableLiveData<>();
        HashMap<CompactDate, DayInfo> days = new HashMap<>();
        DayIterator it = new DayIterator(year, month);
        while (it.hasNext()) {
            CompactDate date = it.next();
            MutableDate md = new MutableDate(date);
            int dayOfWeek = md.getField(Calendar.DAY_OF_WEEK);
            if (dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY) {
                DayInfo info = new DayInfo();
                // Saturdays get saturdayStyle and Sundays get sundayStyle; the secondary resource
                // stays null.
                info.primaryColorRes = dayOfWeek == Calendar.SATURDAY ? ResourceIdGroupC.saturdayStyle : ResourceIdGroupC.sundayStyle;
                days.put(date, info);
            }
        }
        result.setValue(days);
        return result;
    }
}
