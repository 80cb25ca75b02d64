package com.syrato.libcalendar;

/** Resource IDs used to mark days; saturdayStyle marks Saturdays and sundayStyle marks Sundays. */
public final class ResourceIdGroupC {

    /**
     * Fixed resource ids; saturdayStyle and sundayStyle mark weekend days.
     */
    public final static int idOne = 2131624299;
    public final static int idTwo = 2131624305;
    public final static int saturdayStyle = 2131624306;
    public final static int sundayStyle = 2131624307;
}
