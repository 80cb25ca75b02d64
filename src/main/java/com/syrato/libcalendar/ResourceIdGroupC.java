package com.syrato.libcalendar;

/** Resource IDs used to mark days; idThree marks Saturdays and idFour marks Sundays. */
public final class ResourceIdGroupC {

    /**
     * Fixed resource ids; idThree and idFour mark weekend days.
     */
    public final static int idOne = 2131624299;
    public final static int idTwo = 2131624305;
    public final static int idThree = 2131624306;
    public final static int idFour = 2131624307;
}
