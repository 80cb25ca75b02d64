package com.syrato.libcolorpicker;

import app.cache.R;

/**
 * View and menu item ids of the colour picker layout (ColorPickerLayout) and menu (ColorPickerMenu).
 */
public final class ColorPickerViewIds {
    /**
     * The radio button and value field of each channel go in pairs: red, green, blue. hexValue
     * shows all three together.
     */
    public static final int redRadio = R.id.color_picker_red_radio;
    public static final int greenRadio = R.id.color_picker_green_radio;
    public static final int blueRadio = R.id.color_picker_blue_radio;
    public static final int redValue = R.id.color_picker_red_value;
    public static final int greenValue = R.id.color_picker_green_value;
    public static final int blueValue = R.id.color_picker_blue_value;
    public static final int hexValue = R.id.color_picker_hex_value;
    public static final int colorSlider = R.id.color_picker_slider;
    public static final int colorPanel = R.id.color_picker_panel;
    public static final int oldColorView = R.id.color_picker_old_color;
    public static final int newColorView = R.id.color_picker_new_color;
    public static final int okAction = R.id.color_picker_ok;
    public static final int cancelAction = R.id.color_picker_cancel;
}
