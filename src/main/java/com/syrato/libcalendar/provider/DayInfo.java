package com.syrato.libcalendar.provider;

import androidx.annotation.Nullable;

/**
 * Fields left null do not override other providers' values when merged.
 */
public class DayInfo {

    /** Primary resource id for the day, or null if not set. */
    @Nullable
    public Integer primaryColorRes;

    /** Secondary resource id for the day, or null if not set. */
    @Nullable
    public Integer secondaryColorRes;

}
