/*
 * Holds a calendar date as year, month and day packed into a short and two bytes, with months
 * counted 1 to 12. It converts to and from a yyyymmdd integer, which also serves as its hash.
 */
package app.cache.check;

import java.util.Calendar;

public class CompactDate {

    private short year;
    private byte month;
    private byte day;

    /**
     * Splits a yyyymmdd integer by decimal digits; for example 12340506 gives year 1234, month 5,
     * day 6.
     */
    public CompactDate(int value) {
        year = (short) (value / 10000);
        int rest = value % 10000;
        month = (byte) (rest / 100);
        rest = rest % 100;
        day = (byte) rest;
    }

    public CompactDate() {
        this(Calendar.getInstance());
    }

    public CompactDate(int year, int month, int day) {
        this.year = (short) year;
        this.month = (byte) month;
        this.day = (byte) day;
    }

    public CompactDate(Calendar calendar) {
        year = (short) calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding JANUARY (which is 0) plus 1 stores months as 1
        // to 12.
        month = (byte) (calendar.get(Calendar.MONTH) + Calendar.JANUARY + 1);
        day = (byte) calendar.get(Calendar.DATE);
    }

    public static CompactDate fromInteger(Integer value) {
        return value != null ? new CompactDate(value) : null;
    }

    public int getDay() {
        return day;
    }

    public int getMonth() {
        return month;
    }

    public void setDay(int day) {
        this.day = (byte) day;
    }

    public void setMonth(int month) {
        this.month = (byte) month;
    }

    @Override
    public boolean equals(Object other) {
        // A null or non-CompactDate argument throws inside the try and so yields false.
        try {
            CompactDate value = (CompactDate) other;
            return value.year == year && value.month == month && value.day == day;
        } catch (Throwable t) {
            return false;
        }
    }

    public void setYear(int year) {
        this.year = (short) year;
    }

    /**
     * Reverses the int constructor, so equal dates give equal values and hashCode agrees with
     * equals.
     */
    public int toInt() {
        return year * 10000 + month * 100 + day;
    }

    public int getYear() {
        return year;
    }

    @Override
    public int hashCode() {
        return toInt();
    }
}
