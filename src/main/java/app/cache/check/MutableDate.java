/*
 * Performs date-time arithmetic on separate year, month (1 to 12), day, hour, minute, second and
 * millisecond fields without keeping a Calendar. addField routes each Calendar field constant to a
 * private adder. Seconds, minutes and hours carry into the next larger unit, and days roll over
 * months and years using daysInMonth, so one step can cascade all the way up to the year. Month
 * and year changes clamp the day to the new month's length. The three-field constructors leave the
 * time fields at zero.
 */
package app.cache.check;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MutableDate {

    /**
     * Per-month terms for the weekday formula in getField, indexed by month minus 1.
     */
    private static final int[] MONTH_OFFSETS = new int[]{0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4};

    public MutableDate() {
        Calendar calendar = GregorianCalendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is 0-based, while stored months run 1 to 12.
        month = calendar.get(Calendar.MONTH) + Calendar.JANUARY + 1;
        day = calendar.get(Calendar.DATE);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        minute = calendar.get(Calendar.MINUTE);
        second = calendar.get(Calendar.SECOND);
        millis = calendar.get(Calendar.MILLISECOND);
    }

    public MutableDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public MutableDate(CompactDate value) {
        this(value.getYear(), value.getMonth(), value.getDay());
    }

    /**
     * Moves the date one month at a time. Going forward, when the sum overflows, it uses up the
     * days left in this month plus one and restarts at day 1 of the next. For example, January 30
     * plus 5 uses 2 to reach February 1, then adds 3 to reach February 4. Going backward, when the
     * result would be 0 or less, it steps into the previous month and continues from its last day,
     * so March 2 minus 5 in a non-leap year becomes February 25.
     */
    private void addDays(int amount) {
        if (amount > 0) {
            int mDay;
            while (amount > 0) {
                mDay = daysInMonth(Calendar.DATE);
                if (day + amount <= mDay) {
                    day += amount;
                    break;
                }
                amount -= mDay - day + 1;
                if (month == 12) {
                    year += 1;
                    month = 1;
                } else {
                    month++;
                }
                day = 1;
            }
        } else {
            while (amount < 0) {
                if (day + amount > 0) {
                    day += amount;
                    break;
                }

                if (month == 1) {
                    year -= 1;
                    month = 12;
                } else {
                    month--;
                }
                amount += day;
                day = daysInMonth(Calendar.DATE);
            }
        }
    }

    /**
     * Positive overflow carries whole days: hour 30 gives addDays(1) and hour 6. For negative
     * values, Java's / and % truncate toward zero, so a non-zero remainder borrows one extra day.
     * Hour -5 gives addDays(-1) and hour 19, while hour -24 gives addDays(-1) and hour 0.
     */
    private void addHours(int amount) {
        hour += amount;
        if (amount > 0) {
            if (hour >= 24) {
                addDays(hour / 24);
                hour %= 24;
            }
        } else if (amount < 0 && hour < 0) {
            int r = hour % 24;
            int days = hour / 24;
            if (r == 0) {
                addDays(days);
                hour = 0;
            } else {
                addDays(days - 1);
                hour = hour % 24 + 24;
            }
        }
    }

    /**
     * Uses the same carry and borrow scheme as addHours, with 60 minutes carrying into hours;
     * minute -61 gives addHours(-2) and minute 59.
     */
    private void addMinutes(int amount) {
        minute += amount;
        if (amount > 0) {
            if (minute >= 60) {
                addHours(minute / 60);
                minute %= 60;
            }
        } else if (amount < 0 && minute < 0) {
            int r = minute % 60;
            int hours = minute / 60;
            if (r == 0) {
                addHours(hours);
                minute = 0;
            } else {
                addHours(hours - 1);
                minute = minute % 60 + 60;
            }
        }
    }

    /**
     * Whole years move the year directly, and the remainder keeps its sign. Taking 14 months from
     * January subtracts 1 from the year and leaves month -1, which then wraps to November of the
     * year before that. The day is then cut to the month's length, so January 31 plus 1 month
     * lands on February 28 or 29.
     */
    private void addMonths(int amount) {
        year += amount / 12;
        month += amount - amount / 12 * 12;
        if (month > 12) {
            year += 1;
            month -= 12;
        } else if (month < 1) {
            year -= 1;
            month += 12;
        }

        int md = daysInMonth(Calendar.DATE);
        if (day > md) {
            day = md;
        }
    }

    /**
     * Seconds carry into minutes the same way; second 125 after adding gives addMinutes(2) and
     * second 5.
     */
    private void addSeconds(int amount) {
        second += amount;
        if (amount > 0) {
            if (second >= 60) {
                addMinutes(second / 60);
                second %= 60;
            }
        } else if (amount < 0 && second < 0) {
            int r = second % 60;
            int minutes = second / 60;
            if (r == 0) {
                addMinutes(minutes);
                second = 0;
            } else {
                addMinutes(minutes - 1);
                second = second % 60 + 60;
            }
        }
    }

    /**
     * Gregorian rule: every fourth year is a leap year, except century years not divisible by 400.
     */
    public static boolean isLeapYear(int year) {
        return year % 4 == 0 && year % 100 != 0 || year % 400 == 0;
    }

    /**
     * WEEK_OF_YEAR becomes seven days per week. YEAR turns February 29 into the 28th when the new
     * year is not a leap year. Fields without a case, such as MILLISECOND, fail through
     * failUnreachable.
     */
    public void addField(int field, int amount) {
        switch (field) {
            case Calendar.DATE:
            case Calendar.DAY_OF_WEEK:
                addDays(amount);
                break;
            case Calendar.WEEK_OF_YEAR:
                addField(Calendar.DATE, amount * 7);
                break;
            case Calendar.HOUR_OF_DAY:
            case Calendar.HOUR:
                addHours(amount);
                break;
            case Calendar.MINUTE:
                addMinutes(amount);
                break;
            case Calendar.MONTH:
                addMonths(amount);
                break;
            case Calendar.SECOND:
                addSeconds(amount);
                break;
            case Calendar.YEAR:
                year += amount;
                if (month == 2 && day == 29 && !isLeapYear(year))
                    day = 28;
                break;
            default:
                Preconditions.failUnreachable(Integer.toString(field));
        }
    }

    /**
     * Compares fields from year down to millisecond; the first difference decides, and fully equal
     * values return false.
     */
    public boolean isAfter(MutableDate value) {
        if (year > value.year)
            return true;
        if (year < value.year)
            return false;

        //eq
        if (month > value.month)
            return true;
        if (month < value.month)
            return false;

        //eq
        if (day > value.day)
            return true;
        if (day < value.day)
            return false;

        //eq
        if (hour > value.hour)
            return true;
        if (hour < value.hour)
            return false;

        //eq
        if (minute > value.minute)
            return true;
        if (minute < value.minute)
            return false;

        //eq
        if (second > value.second)
            return true;
        if (second < value.second)
            return false;

        //eq
        return millis > value.millis;
    }

    /**
     * MONTH is returned 0-based as Calendar reports it, while the other fields are returned as
     * stored.
     */
    public int getField(int field) {
        switch (field) {
            case Calendar.DATE:
                return day;
            case Calendar.MONTH:
                return month + Calendar.JANUARY - 1;
            case Calendar.YEAR:
                return year;
            // January and February count as months of the previous year here, which is why the
            // year term subtracts 1 for them.
            case Calendar.DAY_OF_WEEK:
                // weekday of the Gregorian date, 1 being Sunday as in Calendar
                return ((year - (month < 3 ? 1 : 0)) / 4 +
                        (year - (month < 3 ? 1 : 0)) -
                        (year - (month < 3 ? 1 : 0)) / 100 +
                        (year - (month < 3 ? 1 : 0)) / 400 +
                        MONTH_OFFSETS[month - 1] + day) % 7 + 1;
            case Calendar.HOUR_OF_DAY:
                return hour;
            case Calendar.MINUTE:
                return minute;
            case Calendar.SECOND:
                return second;
            case Calendar.MILLISECOND:
                return millis;
            default:
                return Preconditions.failUnreachable(Integer.toString(field));
        }
    }

    /**
     * Only Calendar.DATE is supported; any other field, or a stored month outside 1 to 12, fails
     * through failUnreachable.
     */
    public int daysInMonth(int field) {
        if (field == Calendar.DATE) {
            switch (month) {
                case 1:
                case 3:
                case 5:
                case 7:
                case 8:
                case 10:
                case 12:
                    return 31;
                case 2:
                    return isLeapYear(year) ? 29 : 28;
                case 4:
                case 6:
                case 9:
                case 11:
                    return 30;
                default:
                    return Preconditions.failUnreachable(Integer.toString(field) + ":" + month);
            }
        } else
            return Preconditions.failUnreachable(Integer.toString(field));
    }

    /**
     * Drops the time fields.
     */
    public CompactDate toCompact() {
        return new CompactDate(year, month, day);
    }

    /**
     * These fields are not range-checked; the constructors store whatever values they are given.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int millis;
}
