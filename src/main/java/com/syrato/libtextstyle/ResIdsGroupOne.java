package com.syrato.libtextstyle;

/**
 * Resource ids used by the library.
 */
public final class ResIdsGroupOne {

    /**
     * These track the generated R ids, so they follow any renumbering.
     */
    public static final int firstResId = R.id.action_bold;
    public static final int secondResId = R.id.action_italic;
}
