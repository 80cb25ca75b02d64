package app.cache.check;

import java.util.Calendar;

/**
 * The start of a day given as year, month (1 to 12) and day.
 */
public class DateBuilder {

    private final CompactDate date;

    /**
     * The month runs 1 to 12; CompactDateTime converts it to Calendar's 0-based month.
     */
    public DateBuilder(int year, int month, int day) {
        date = new CompactDate(year, month, day);
    }

    /**
     * Midnight at the start of the day, in the default time zone.
     */
    public Calendar build() {
        return new CompactDateTime(date, new CompactTime(0, 0)).toCalendar();
    }
}
