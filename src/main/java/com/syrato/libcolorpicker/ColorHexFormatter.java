/*
 * Formats a color as six lowercase hex digits, two each for red, green and blue, dropping alpha;
 * opaque pure red gives ff0000.
 */
package com.syrato.libcolorpicker;

import android.graphics.Color;

import java.util.Locale;

public class ColorHexFormatter {
    public static String toHex(int color) {
        return String.format(Locale.US, "%02x", Color.red(color))
                + String.format(Locale.US, "%02x", Color.green(color))
                + String.format(Locale.US, "%02x", Color.blue(color));
    }
}
