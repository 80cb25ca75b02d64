/*
 * Checks the calendar opened from the diary's menu: it opens on the current month, marks the day
 * that has a page, colours the weekend columns, starts weeks on the day set in the preferences,
 * and returns a picked day whose page the diary then shows. The test writes a preference and a
 * page, starts DiaryActivity, builds CalendarActivity from the intent the diary started for a
 * result, and hands that activity's result back by hand. Views filled in later are waited for with
 * StartTest.settleUntil.
 */
package com.syrato.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.cache.check.CompactDate;

import com.syrato.diary.content.DiaryPagesProvider;
import com.syrato.libcalendar.CalendarActivity;
import com.syrato.libcalendar.CalendarViewModel;
import com.syrato.libcalendar.util.DayIterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Job 20: the diary's calendar item opens this month, with the days that have pages marked, the
 * weekends in their styles and the weeks starting on the day the settings give; a picked day is
 * returned and the diary shows its page.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Reads textColor from a style resource, giving 0 when the style sets none; the TypedArray is
     * recycled even if reading fails.
     */
    private int styleColor(int style) {
        TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.textColor});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    @Test
    public void pickedDayOpensItsPage() throws Exception {
        // Calendar.MONDAY is stored as a string under the key read from this string resource;
        // commit writes it before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(0x7f0d007e), Integer.toString(Calendar.MONDAY)).commit();
        CompactDate today = new CompactDate();
        // The 10th, or the 11th when today is the 10th, and below it the 20th or 21st: every month
        // has these days, and neither can be today or the other, so the page marker, the today
        // circle and the picked page land on different cells.
        CompactDate stored = new CompactDate(today.getYear(), today.getMonth(), today.getDay() == 10 ? 11 : 10);
        CompactDate picked = new CompactDate(today.getYear(), today.getMonth(), today.getDay() == 20 ? 21 : 20);
        ContentValues page = new ContentValues();
        page.put("date", stored.toInt());
        context.getContentResolver().insert(DiaryPagesProvider.getPagesUri(), page);

        DiaryActivity diary = StartTest.openDiary().get();
        DiaryFragment diaryFragment = (DiaryFragment) diary.getSupportFragmentManager().findFragmentByTag("diary_fragment");
        StartTest.settleUntil(() -> diaryFragment.getCurrentPage() != null);
        // The menu item starts the calendar for a result; Robolectric records the intent instead
        // of launching it, so the test builds the activity from it.
        shadowOf(diary).clickMenuItem(R.id.action_calendar);
        Intent started = shadowOf(diary).getNextStartedActivityForResult().intent;
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, started).setup().get();

        // this month's page: its cells in the order of the days it covers
        int month = CalendarViewModel.monthIndexOf(today);
        assertEquals(month, ((ViewPager2) calendar.findViewById(R.id.mc_calendar_view_pager)).getCurrentItem());
        // The ViewPager2 fragment adapter tags each page's fragment "f" plus its item id, here the
        // month index.
        StartTest.settleUntil(() -> calendar.getSupportFragmentManager().findFragmentByTag("f" + month) != null);
        ViewGroup grid = calendar.getSupportFragmentManager().findFragmentByTag("f" + month).requireView().findViewById(R.id.mc_calendar_page_grid);
        List<View> cells = new ArrayList<>();
        List<CompactDate> dates = new ArrayList<>();
        android.util.Pair<CompactDate, CompactDate> range = CalendarViewModel.getPageRange(context, month);
        for (DayIterator i = new DayIterator(range.first, range.second); i.hasNext(); ) {
            dates.add(i.next());
            // Cells sit seven to a row: cell k is at row k / 7, column k % 7, so the tenth day of
            // the range, k = 9, is row 1, column 2.
            cells.add(((ViewGroup) grid.getChildAt(cells.size() / 7)).getChildAt(cells.size() % 7));
        }
        View storedCell = cells.get(dates.indexOf(stored));
        StartTest.settleUntil(() -> storedCell.findViewById(R.id.mc_day_calendar_cell_track_views).getVisibility() == View.VISIBLE);

        // weeks start on Monday as set; Saturday and Sunday in the styles at the pinned ids
        ViewGroup days = calendar.findViewById(R.id.mc_calendar_view_days);
        assertEquals(new DateFormatSymbols().getShortWeekdays()[Calendar.MONDAY],
                ((TextView) ((ViewGroup) days.getChildAt(0)).getChildAt(0)).getText().toString());
        // 42 cells, six rows of seven; colours and markers are checked only on days of this month,
        // since the grid also holds days of the months around it.
        for (int i = 0; i < 42; i++) {
            TextView label = cells.get(i).findViewById(R.id.mc_day_calendar_cell_day_label);
            assertEquals(Integer.toString(dates.get(i).getDay()), label.getText().toString());
            if (dates.get(i).getMonth() == today.getMonth()) {
                int color = label.getCurrentTextColor();
                // With weeks from Monday, column 5 is Saturday and column 6 Sunday; each colour
                // must match its style there and nowhere else.
                assertEquals(i % 7 == 5, color == styleColor(0x7f0e0172));
                assertEquals(i % 7 == 6, color == styleColor(0x7f0e0173));
                assertEquals(dates.get(i).equals(stored) ? View.VISIBLE : View.GONE,
                        cells.get(i).findViewById(R.id.mc_day_calendar_cell_track_views).getVisibility());
                assertEquals(dates.get(i).equals(today) ? View.VISIBLE : View.INVISIBLE,
                        cells.get(i).findViewById(R.id.mc_day_calendar_cell_circle).getVisibility());
            }
        }
        // If the two colours were equal, the checks above could not tell Saturday from Sunday.
        assertTrue(styleColor(0x7f0e0172) != styleColor(0x7f0e0173));

        // a day without a page gets one in the diary
        cells.get(dates.indexOf(picked)).performClick();
        assertTrue(calendar.isFinishing());
        // Hands the calendar's result code and intent to the diary as the answer to the request it
        // started.
        shadowOf(diary).receiveResult(started, shadowOf(calendar).getResultCode(), shadowOf(calendar).getResultIntent());
        StartTest.settleUntil(() -> diaryFragment.getCurrentPage() != null && diaryFragment.getCurrentPage().getPage().getDate().equals(picked));
        String shown = android.text.format.DateFormat.getLongDateFormat(diary).format(
                new java.util.GregorianCalendar(picked.getYear(), picked.getMonth() - 1, picked.getDay()).getTime());
        assertEquals(shown, ((TextView) diaryFragment.getCurrentPage().requireView().findViewById(R.id.page_date)).getText().toString());
    }
}
