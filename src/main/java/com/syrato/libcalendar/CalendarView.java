/*
 * Shows a month header with previous and next buttons, a weekday row and a ViewPager2 of month
 * pages, all driven by the month index in an activity-scoped CalendarViewModel. Swiping writes the
 * page position into the index, and the buttons step it forward or back. Every change to the index
 * then refreshes button visibility, the title and the pager position. Day data reaches the pages
 * through providers added with setEntries.
 */
package com.syrato.libcalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import app.cache.check.CompactDate;
import app.cache.check.CompactDateTime;
import app.cache.check.Preconditions;
import app.cache.check.CompactTime;

import com.syrato.libcalendar.provider.DayProvider;
import com.syrato.libcalendar.util.TextAppearanceCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarView extends LinearLayout {

    private CalendarViewModel viewModel;
    private boolean hasScrolled;

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the view is left empty; at runtime the context must be a
        // FragmentActivity, or the cast in setUp throws.
        if (!isInEditMode()) {
            setUp();
        }
    }

    private void setUp() {
        LayoutInflater.from(getContext()).inflate(R.layout.mc_calendar_view, this, true);
        final FragmentActivity context = (FragmentActivity) getContext();

        // Scoped to the activity, so CalendarPage fragments that fetch CalendarViewModel from the
        // same activity share this instance and its providers.
        viewModel = new ViewModelProvider(context).get(CalendarViewModel.class);
        viewModel.getMonthIndex().observe(context, new Observer<Integer>() {
            @Override
            public void onChanged(Integer month) {
                updateNavButtons();
                updateTitle();
                syncPager();
            }
        });

        this.setupButtons();
        this.setupWeekdays();
        this.setupPager();
    }

    private void setupPager() {
        ViewPager2 pager = findViewById(R.id.mc_calendar_view_pager);

        FragmentActivity context = (FragmentActivity) getContext();
        pager.setAdapter(new CalendarPagerAdapter(context));
        // User swipes and programmatic setCurrentItem calls both arrive here and feed the position
        // back into the view model; the equality check in syncPager then stops the loop.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                viewModel.setMonthIndex(position);
            }
        });

        syncPager();
    }

    private void setupButtons() {
        ImageButton buttonPrev = findViewById(R.id.mc_calendar_view_prev_button);
        buttonPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.previousMonth();
            }
        });

        ImageButton buttonNext = findViewById(R.id.mc_calendar_view_next_button);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewModel.nextMonth();
            }
        });

        updateNavButtons();
        updateTitle();
    }

    @SuppressLint("SimpleDateFormat")
    private void setupWeekdays() {
        ViewGroup daysGrid = findViewById(R.id.mc_calendar_view_days);
        String[] dayNames = new SimpleDateFormat().getDateFormatSymbols().getShortWeekdays();
        for (int i = 0; i < 7; ++i) {
            ViewGroup view = (ViewGroup) daysGrid.getChildAt(i);
            TextView label = (TextView) view.getChildAt(0);

            // weekDays maps column positions to Calendar weekday constants, which index the
            // getShortWeekdays array.
            label.setText(dayNames[viewModel.weekDays[i]]);
            // Only the two weekend columns get a distinct appearance; the other labels keep the
            // layout's style.
            if (viewModel.weekDays[i] == Calendar.SATURDAY) {
                TextAppearanceCompat.applyTextAppearance(label, R.style.mc_alt_green);
            } else if (viewModel.weekDays[i] == Calendar.SUNDAY) {
                TextAppearanceCompat.applyTextAppearance(label, R.style.mc_alt_red);
            }
        }
    }

    /**
     * Moves the pager only when its page differs from the view model's index. The first move jumps
     * without animation because hasScrolled starts false, and every later move animates.
     */
    private void syncPager() {
        ViewPager2 pager = findViewById(R.id.mc_calendar_view_pager);
        int month = getPageIndex();
        if (pager.getCurrentItem() != month) {
            pager.setCurrentItem(month, hasScrolled);
            hasScrolled = true;
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void updateTitle() {
        // Builds a Date at midnight on day 15 of the indexed month and formats it with LLLL, the
        // stand-alone full month name, followed by a four-digit year.
        Date midMonth = new CompactDateTime(CalendarViewModel.dateFromMonthIndex(getPageIndex(), 15), new CompactTime(0, 0)).toCalendar().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("LLLL yyyy");
        TextView title = findViewById(R.id.mc_calendar_view_title);
        title.setText(dateFormat.format(midMonth));
    }

    private void updateNavButtons() {
        int currentMonth = getPageIndex();
        // The previous button is hidden on page 0. INVISIBLE rather than GONE keeps the button's
        // space, so the header does not shift.
        findViewById(R.id.mc_calendar_view_prev_button).setVisibility(currentMonth > 0 ? View.VISIBLE : View.INVISIBLE);
        // 1559 is the index of the last page
        findViewById(R.id.mc_calendar_view_next_button).setVisibility(currentMonth >= 1559 ? View.INVISIBLE : View.VISIBLE);
    }

    public void setEntries(DayProvider dayProvider) {
        viewModel.addProvider(dayProvider);
    }

    /**
     * The month index must already hold a value, or requireNonNull fails.
     */
    public int getPageIndex() {
        return Preconditions.requireNonNull(viewModel.getMonthIndex().getValue());
    }

    /**
     * Maps a freshly constructed date to its page index through the view model's monthIndexOf.
     */
    public int getTodayPageIndex() {
        return CalendarViewModel.monthIndexOf(new CompactDate());
    }

    public void setPageIndex(int month) {
        viewModel.setMonthIndex(month);
    }
}
