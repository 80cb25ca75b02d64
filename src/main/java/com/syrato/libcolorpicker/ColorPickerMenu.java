/*
 * Holds the menu resource identifier that the picker activity inflates for its options menu.
 */
package com.syrato.libcolorpicker;

public final class ColorPickerMenu {
    public static final int menuColorPicker = 2131492865;
}
