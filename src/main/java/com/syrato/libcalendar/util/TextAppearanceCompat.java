/*
 * Applies a text appearance style to a TextView. It uses the context-free setTextAppearance on API
 * 23 and newer, and the deprecated overload that takes a Context on older releases.
 */
package com.syrato.libcalendar.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.TextView;

import androidx.annotation.StyleRes;

public class TextAppearanceCompat {

    @TargetApi(Build.VERSION_CODES.M)
    public static void applyTextAppearance(TextView tv, @StyleRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(resId);
        } else {
            // noinspection deprecation
            tv.setTextAppearance(tv.getContext(), resId);
        }
    }
}
