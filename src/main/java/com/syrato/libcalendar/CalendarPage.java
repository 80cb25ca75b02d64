/*
 * Renders one month of a calendar as a grid of day cells and reports taps to the host activity.
 * Each page keeps its own MonthViewModel, set up from the first and last dates in its arguments
 * and from the day providers held by the activity-wide CalendarViewModel. Later provider changes
 * are passed on to it, and every change to its day map redraws the grid. Cells are coloured from
 * the DayInfo found for their date.
 */
package com.syrato.libcalendar;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import app.cache.check.CompactDate;
import app.cache.check.Preconditions;

import com.syrato.libcalendar.provider.DayInfo;
import com.syrato.libcalendar.provider.DayProvider;
import com.syrato.libcalendar.util.DayIterator;
import com.syrato.libcalendar.util.TextAppearanceCompat;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class CalendarPage extends Fragment {

    private DateSelectedListener listener;

    private MonthViewModel viewModel;

    private CompactDate selectedDate;
    private View selectedView;
    private View selectedCell;

    /**
     * Dates are stored as ints through toInt and rebuilt with the CompactDate int constructor in
     * onCreate.
     */
    static Bundle newArguments(CompactDate start, CompactDate end) {
        Bundle bundle = new Bundle();
        bundle.putInt("first_date", start.toInt());
        bundle.putInt("last_date", end.toInt());
        return bundle;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement DateSelectedListener; otherwise this cast throws
        // ClassCastException.
        listener = (DateSelectedListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(this).get(MonthViewModel.class);

        Bundle arg = requireArguments();
        CalendarViewModel sharedViewModel = new ViewModelProvider(Preconditions.requireNonNull(getActivity())).get(CalendarViewModel.class);
        // The shared providers must already hold a value here, or requireNonNull fails before any
        // observer is registered.
        viewModel.init(new CompactDate(arg.getInt("first_date")), new CompactDate(arg.getInt("last_date")), Preconditions.requireNonNull(sharedViewModel.getProviders().getValue()));

        sharedViewModel.getProviders().observe(this, new Observer<DayProvider[]>() {
            @Override
            public void onChanged(DayProvider[] dayProviders) {
                viewModel.observeSources(Preconditions.requireNonNull(dayProviders));
            }
        });
        // LiveData delivers only while the fragment is at least started, which comes after
        // onViewCreated, so getView is expected to be non-null inside this callback.
        viewModel.getDays().observe(this, new Observer<HashMap<CompactDate, DayInfo>>() {
            @Override
            public void onChanged(HashMap<CompactDate, DayInfo> days) {
                populateGrid(Preconditions.requireNonNull(getView()));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            return inflater.inflate(R.layout.mc_calendar_page, container, false);
        } catch (OutOfMemoryError e) {
            Preconditions.logException(e, "201708241443");
            throw null;
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener stops the page from holding its former activity after it detaches.
        listener = null;

        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateGrid(view);
    }

    /**
     * Fills exactly 42 cells, 6 rows by 7 columns, walking the view model's date range one day per
     * cell. The range must hold at least 42 days or requireTrue fails, and any day left over is
     * reported below. Cell children are looked up by id on every pass, so the method can be rerun
     * whenever the data changes.
     */
    private void populateGrid(View view) {
        // Records a freshly constructed date; onResume compares it against a new one to decide
        // whether to redraw.
        selectedDate = new CompactDate();

        final int month = viewModel.getMonth();
        ViewGroup grid = view.findViewById(R.id.mc_calendar_page_grid);

        NumberFormat numberFormat = NumberFormat.getIntegerInstance();

        Map<CompactDate, DayInfo> days = Preconditions.requireNonNull(viewModel.getDays().getValue());

        DayIterator i = new DayIterator(viewModel.getStartDate(), viewModel.getEndDate());
        for (int r = 0; r < 6; ++r) {
            ViewGroup row = (ViewGroup) grid.getChildAt(r);
            for (int c = 0; c < 7; ++c) {
                Preconditions.requireTrue(i.hasNext());
                final CompactDate date = i.next();
                ViewGroup cell = (ViewGroup) row.getChildAt(c);

                // Each listener captures its own final copy of the loop date, so a tap reports the
                // date of that cell.
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onDateSelected(date);
                    }
                });

                TextView dayLabel = cell.findViewById(R.id.mc_day_calendar_cell_day_label);
                dayLabel.setText(numberFormat.format(date.getDay()));

                // Days from neighbouring months get the mc_oc appearance in normal weight and skip
                // the marker, track and colour steps; days of this month are shown in bold.
                if (date.getMonth() != month) {
                    TextAppearanceCompat.applyTextAppearance(dayLabel, R.style.mc_oc);
                    dayLabel.setTypeface(null, Typeface.NORMAL);
                } else {
                    dayLabel.setTypeface(null, Typeface.BOLD);

                    DayInfo info = days.get(date);
                    if (info != null && info.primaryColorRes != null) {
                        TextAppearanceCompat.applyTextAppearance(dayLabel, info.primaryColorRes);
                    }

                    if (date.equals(selectedDate)) {
                        selectedView = cell.findViewById(R.id.mc_day_calendar_cell_circle);
                        selectedView.setVisibility(View.VISIBLE);

                        selectedCell = cell;

                    } else {
                        cell.findViewById(R.id.mc_day_calendar_cell_circle).setVisibility(View.INVISIBLE);
                    }

                    View trackViews = cell.findViewById(R.id.mc_day_calendar_cell_track_views);

                    // The track strip is shown only when the day info supplies a secondary colour
                    // resource.
                    if (info == null || info.secondaryColorRes == null) {
                        trackViews.setVisibility(View.GONE);
                    } else {
                        // If loading the track background runs out of memory the view is hidden.
                        try {
                            trackViews.setBackgroundResource(info.secondaryColorRes);
                            trackViews.setVisibility(View.VISIBLE);
                        } catch (OutOfMemoryError e) {
                            trackViews.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        if (i.hasNext()) {
            Preconditions.requireTrueWithInfo(!i.hasNext(), "201812241245: "
                    , "f=", viewModel.getStartDate().toInt()
                    , " l=", viewModel.getEndDate().toInt()
                    , " n=", i.next().toInt()
            );
        }

        //noinspection ConstantConditions
        if (selectedView != null) {
            // The marker is stretched to at least the size of its cell; before the cell has been
            // laid out, both sizes read zero.
            selectedView.setMinimumWidth(selectedCell.getWidth());
            selectedView.setMinimumHeight(selectedCell.getHeight());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws only when a newly built date differs from the one recorded by the last
        // populateGrid call.
        if (!selectedDate.equals(new CompactDate())) {
            populateGrid(Preconditions.requireNonNull(getView()));
        }
    }

    public interface DateSelectedListener {
        void onDateSelected(CompactDate date);
    }
}
