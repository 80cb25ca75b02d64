package app.cache.check;

import java.util.Calendar;

/**
 * A date and a time of day, read in the default time zone.
 */
public class CompactDateTime {

    private final CompactDate date;
    private final CompactTime time;

    public CompactDateTime(CompactDate date, CompactTime time) {
        this.date = date;
        this.time = time;
    }

    /**
     * clear() leaves seconds and milliseconds at 0, and the calendar is lenient, so minute 60 of
     * hour 9 becomes 10:00.
     */
    public Calendar toCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // CompactDate months run from 1, Calendar months from 0.
        calendar.set(date.getYear(), date.getMonth() - 1, date.getDay(), time.getHour(), time.getMinute());
        return calendar;
    }
}
