package app.cache.check;

/**
 * A time of day, stored packed as hhmm like CompactDate's yyyymmdd, so 930 means 9:30.
 */
public class CompactTime {

    private final int hour;
    private final int minute;

    /**
     * Splits hhmm: 930 gives hour 9 and minute 30. There is no range check, so 2575 gives 25:75.
     */
    public CompactTime(int value) {
        this(value / 100, value % 100);
    }

    public CompactTime(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }
}
