/*
 * Walks dates one day at a time from a start date to an end date, both inclusive, over either an
 * explicit range or one whole month.
 */
package com.syrato.libcalendar.util;

import app.cache.check.CompactDate;
import app.cache.check.MutableDate;

import java.util.Calendar;
import java.util.Iterator;

public class DayIterator implements Iterator<CompactDate> {

    private final MutableDate current;
    private final MutableDate last;

    public DayIterator(int year, int month) {
        current = new MutableDate(new CompactDate(year, month, 1));
        // The month's last day comes from daysInMonth on the first day of that month.
        last = new MutableDate(new CompactDate(year, month, current.daysInMonth(Calendar.DAY_OF_MONTH)));
    }

    public DayIterator(CompactDate start, CompactDate end) {
        current = new MutableDate(start);
        last = new MutableDate(end);
    }

    @Override
    public CompactDate next() {
        // Returns the current date before advancing, so callers must check hasNext first.
        CompactDate date = current.toCompact();
        current.addField(Calendar.DATE, 1);
        return date;
    }

    @Override
    public boolean hasNext() {
        // False from the start when the start date is after the end date, so such a range yields
        // nothing.
        return ! current.isAfter(last);
    }
}
