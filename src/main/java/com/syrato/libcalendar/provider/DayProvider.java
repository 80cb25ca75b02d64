/*
 * Supplies per-day decorations for one month as an observable map keyed by date.
 */
package com.syrato.libcalendar.provider;

import androidx.lifecycle.LiveData;

import app.cache.check.CompactDate;

import java.util.Map;

public interface DayProvider  {

    LiveData<Map<CompactDate, DayInfo>> loadDays(int year, int month);

}
