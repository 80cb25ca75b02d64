package com.syrato.libtextstyle;

/**
 * Resource id used by the library.
 */
public final class ResIdsSingle {

    /**
     * Follows the generated R id, so it stays valid when resources change.
     */
    public static final int resId = R.id.text_styling;
}
