package com.syrato.libcalendar;

/**
 * Resource ID of the preference key that stores the first day of the week.
 */
public final class ResourceIdGroupB {

    /**
     * Resource id of the preference key string.
     */
    public static final int firstDayOfWeekKey = 0x7f0d007e;
}
