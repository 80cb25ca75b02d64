/*
 * Decides how a permission request proceeds: report success at once, show a rationale first, or
 * ask the system. It narrows the requested permissions to those not yet granted, and considers a
 * rationale only when a non-empty message is given.
 */
package com.syrato.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.syrato.dialogs.PermissionRationaleDialog;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionRequester {

    /**
     * Keeps the input order; an empty array gives an empty list.
     */
    protected List<String> getUngrantedPermissions(Context context, String[] permissions) {
        ArrayList<String> permissionNames = new ArrayList<>(permissions.length);
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionNames.add(permission);
            }
        }
        return permissionNames;
    }

    void requestPermissions(BaseActivity activity, String[] permissions, int what, String message, int requestCode) {
        List<String> ungrantedPermissions = getUngrantedPermissions(activity, permissions);
        if (ungrantedPermissions.isEmpty()) {
            // Example: two permissions that are both granted give a grantResults array of two
            // PERMISSION_GRANTED entries, delivered before this method returns.
            int[] grantResults = new int[permissions.length];
            for (int i = 0; i < permissions.length; ++i) {
                grantResults[i] = PackageManager.PERMISSION_GRANTED;
            }
            activity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            boolean shouldExplain = false;
            // A rationale is shown when the message is non-empty and the platform reports that at
            // least one ungranted permission needs one. The loop stops at the first such
            // permission.
            if (message != null && !TextUtils.isEmpty(message)) {
                for (String permission : ungrantedPermissions) {
                    shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    if (shouldExplain) {
                        break;
                    }
                }
            }
            if (shouldExplain) {
                // The dialog arguments carry the full permissions array, not only the ungranted
                // ones. The dialog appears later, when the activity handles the posted message.
                activity.postWhatAndData(what, PermissionRationaleDialog.createArgs(permissions, message, requestCode));
            } else {
                // Only the ungranted permissions are requested.
                ActivityCompat.requestPermissions(activity, ungrantedPermissions.toArray(new String[0]), requestCode);
            }
        }

    }

}
