/*
 * Holds the layout resource identifier that the picker activity passes to setContentView.
 */
package com.syrato.libcolorpicker;

public final class ColorPickerLayout {
    public static final int layoutColorPicker = 2131427370;
}
