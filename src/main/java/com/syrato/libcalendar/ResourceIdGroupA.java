package com.syrato.libcalendar;

/** Resource IDs of the calendar library. */
public final class ResourceIdGroupA {

    /**
     * Fixed resource ids of this library.
     */
    public static final int firstId = 2131427363;
    public static final int secondId = 2131427364;
    public static final int thirdId = 2131427366;
}
