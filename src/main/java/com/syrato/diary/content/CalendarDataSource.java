/*
 * Supplies the calendar with the days of one month that have diary pages. loadDays returns an
 * empty MutableLiveData at once and starts a PagesDateLoader. The loader queries the pages
 * provider for dates in that month and posts a map from date to DayInfo into that same LiveData.
 * Both classes hold the Context only weakly, so if it has been collected no query runs and the
 * returned LiveData never receives a value.
 */
package com.syrato.diary.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.cache.check.CompactDate;
import app.cache.check.Preconditions;
import app.cache.io.StreamUtils;
import app.task.ObservableTask;

import com.syrato.diary.R;
import com.syrato.libcalendar.provider.DayInfo;
import com.syrato.libcalendar.provider.DayProvider;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class CalendarDataSource implements DayProvider {
    private final WeakReference<Context> contextRef;

    public CalendarDataSource(Context context) {
        this.contextRef = new WeakReference(context);
    }

    @Override
    public LiveData<Map<CompactDate, DayInfo>> loadDays(int year, int monthOfYear) {
        MutableLiveData<Map<CompactDate, DayInfo>> result = new MutableLiveData();
        Context context = this.contextRef.get();
        if (context != null) {
            new PagesDateLoader(context, year, monthOfYear, result).start();
        }
        return result;
    }

    private static class PagesDateLoader extends ObservableTask<Void, Void> {
        private final MutableLiveData<Map<CompactDate, DayInfo>> callback;
        private final WeakReference<Context> contextRef;
        private final int month;
        private final int year;

        private PagesDateLoader(Context context, int year, int month, MutableLiveData<Map<CompactDate, DayInfo>> callback) {
            this.contextRef = new WeakReference(context);
            this.year = year;
            this.month = month;
            this.callback = callback;
        }

        @Override
        protected Void compute(Void... voids) {
            Context context = this.contextRef.get();
            if (context == null) {
                return null;
            }
            Uri uri = DiaryPagesProvider.getPagesUri();
            String[] projection = new String[]{"date"};
            CompactDate dateStart = new CompactDate(this.year, this.month, 1);
            // Day 32 lies past the last day of any month, so the inclusive BETWEEN range from day
            // 1 to day 32 covers every day a month can have.
            CompactDate dateEnd = new CompactDate(this.year, this.month, 32);
            String[] args = new String[]{Integer.toString(dateStart.toInt()), Integer.toString(dateEnd.toInt())};
            // The query result must be non-null or requireNonNull throws. Each row holds one page
            // date in the integer form produced by CompactDate.toInt.
            Cursor cursor = Preconditions.requireNonNull(context.getContentResolver().query(uri, projection, "date BETWEEN ? AND ?", args, null));
            try {
                Map<CompactDate, DayInfo> days = new HashMap();
                while (cursor.moveToNext()) {
                    DayInfo dayInfo = new DayInfo();
                    dayInfo.secondaryColorRes = R.drawable.ic_file_document;
                    // Each page date gets a DayInfo whose secondary icon is the document drawable,
                    // keyed by the date rebuilt from the integer column.
                    days.put(new CompactDate(cursor.getInt(0)), dayInfo);
                }
                // postValue delivers the map to observers of the LiveData that loadDays returned.
                // The finally block closes the cursor even if reading a row throws.
                this.callback.postValue(days);
            } finally {
                StreamUtils.closeCursor(cursor);
            }
            return null;
        }
    }
}
