/*
 * Holds one optional process-wide theme resource for the app's dialogs; newBuilder applies it when
 * it is set and uses the platform default otherwise.
 */
package com.syrato.dialogs;

import android.app.AlertDialog;
import android.content.Context;

public class DialogTheme {

    /**
     * Package-visible so that ProgressDialog can read it; null means no theme has been set.
     */
    static Integer themeResId;

    public static void setTheme(int themeResId) {
        DialogTheme.themeResId = themeResId;
    }

    public static AlertDialog.Builder newBuilder(Context context) {
        AlertDialog.Builder builder;
        if (themeResId != null) {
            builder = new AlertDialog.Builder(context, themeResId);
        } else {
            builder = new AlertDialog.Builder(context);
        }
        return builder;
    }

}
