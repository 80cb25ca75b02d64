package com.syrato.libtextstyle;

/**
 * Drawable resource ids used by the library.
 */
public final class DrawableIds {

    /**
     * Literal id value, so it must match the generated resource table of the build it is used
     * with.
     */
    public static final int drawableResId = 2130837506;
}
