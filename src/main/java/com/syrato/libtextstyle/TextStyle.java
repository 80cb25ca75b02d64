/*
 * Holds eight text formatting settings, each starting at a default value. The Bundle constructor
 * and saveToBundle use the same eight keys, so a style saved to a Bundle and read back compares
 * equal to the one that was saved. writeToIntent puts those same keys into Intent extras.
 * Alignment is stored as its enum ordinal, not by name.
 */
package com.syrato.libtextstyle;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Layout.Alignment;

/**
 * Text formatting settings that can be stored in a Bundle or an Intent.
 */
public class TextStyle {
    static final Alignment DEFAULT_ALIGNMENT = Alignment.ALIGN_NORMAL;

    public String fontFamily = "sans-serif";
    public int textSize = 18;
    public int fontStyle = 0;
    public boolean underline;
    public boolean strikethrough;
    public Alignment alignment = DEFAULT_ALIGNMENT;
    public int foregroundColor = Color.BLACK;
    public int backgroundColor = Color.WHITE;

    public TextStyle() {
    }

    /**
     * Only keys present in the Bundle overwrite fields, so an empty Bundle yields the default
     * style of sans-serif, size 18, black on white.
     */
    public TextStyle(Bundle style) {
        if (style.containsKey("font_family"))
            fontFamily = style.getString("font_family");
        if (style.containsKey("text_size"))
            textSize = style.getInt("text_size");
        if (style.containsKey("font_style"))
            fontStyle = style.getInt("font_style");
        if (style.containsKey("underline"))
            underline = style.getBoolean("underline");
        if (style.containsKey("strikethrough"))
            strikethrough = style.getBoolean("strikethrough");
        // The stored int is used as an index into Alignment.values(), so it must be an ordinal
        // written by saveToBundle or writeToIntent; any value outside that range throws
        // ArrayIndexOutOfBoundsException.
        if (style.containsKey("alignment"))
            alignment = Alignment.values()[style.getInt("alignment")];
        if (style.containsKey("foreground_color"))
            foregroundColor = style.getInt("foreground_color");
        if (style.containsKey("background_color"))
            backgroundColor = style.getInt("background_color");
    }

    /**
     * Writes every field, including ones still at their defaults, so reading the Bundle back
     * restores exactly this style.
     */
    public void saveToBundle(Bundle bundle) {
        bundle.putString("font_family", fontFamily);
        bundle.putInt("text_size", textSize);
        bundle.putInt("font_style", fontStyle);
        bundle.putBoolean("underline", underline);
        bundle.putBoolean("strikethrough", strikethrough);
        bundle.putInt("alignment", alignment.ordinal());
        bundle.putInt("foreground_color", foregroundColor);
        bundle.putInt("background_color", backgroundColor);
    }

    /**
     * Uses the same keys and encodings as saveToBundle, so the Intent's extras Bundle can be
     * passed to the Bundle constructor.
     */
    public void writeToIntent(Intent data) {
        data.putExtra("font_family", fontFamily);
        data.putExtra("text_size", textSize);
        data.putExtra("font_style", fontStyle);
        data.putExtra("underline", underline);
        data.putExtra("strikethrough", strikethrough);
        data.putExtra("alignment", alignment.ordinal());
        data.putExtra("foreground_color", foregroundColor);
        data.putExtra("background_color", backgroundColor);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextStyle)) return false;

        TextStyle that = (TextStyle) o;

        // Compares all eight fields; alignment uses == because enum constants are singletons.
        return textSize == that.textSize
                && fontStyle == that.fontStyle
                && underline == that.underline
                && strikethrough == that.strikethrough
                && foregroundColor == that.foregroundColor
                && backgroundColor == that.backgroundColor
                && fontFamily.equals(that.fontFamily)
                && alignment == that.alignment;
    }

    @Override
    public int hashCode() {
        // Combines the same eight fields that equals compares, each step multiplying by 31, so two
        // equal styles always produce the same hash.
        int result = fontFamily.hashCode();
        result = 31 * result + textSize;
        result = 31 * result + fontStyle;
        result = 31 * result + (underline ? 1 : 0);
        result = 31 * result + (strikethrough ? 1 : 0);
        result = 31 * result + alignment.hashCode();
        result = 31 * result + foregroundColor;
        result = 31 * result + backgroundColor;
        return result;
    }
}
