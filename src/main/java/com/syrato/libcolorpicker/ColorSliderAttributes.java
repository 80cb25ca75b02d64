/*
 * Holds the styleable attribute array and orientation index that the slider reads from its XML
 * attributes.
 */
package com.syrato.libcolorpicker;

public final class ColorSliderAttributes {
    public static final int orientationIndex = 0;
    public static final int[] styleableSliderAttrs = new int[]{2130903243};
}
