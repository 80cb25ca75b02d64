package com.syrato.libtextstyle;

/**
 * Resource ids used by the library.
 */
public final class ResIdsPair {

    /**
     * Literal id values that do not follow resource renumbering.
     */
    public static final int firstResId = 2131558584;
    public static final int secondResId = 2131558589;
}
