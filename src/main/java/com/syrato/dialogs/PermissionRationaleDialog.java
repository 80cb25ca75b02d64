/*
 * Shows the rationale title and message with one positive button. Pressing it calls the host's
 * requestPermissions with the stored permissions and request code; dismissing the dialog any other
 * way requests nothing. The arguments come from createArgs, set either by the caller or by
 * BaseActivity's fragment factory, and are read in onCreate.
 */
package com.syrato.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.cache.R;
import app.cache.check.Preconditions;

public class PermissionRationaleDialog extends DialogFragment {

    public interface PermissionRequestCallback {
        void requestPermissions(String[] requestedPermissions, int requestCode);
    }

    /**
     * The keys written here must match the literals read in onCreate.
     */
    public static Bundle createArgs(String[] requestedPermissions, String rationaleMessage, int requestCode) {
        Bundle args = new Bundle();
        args.putStringArray("com.syrato.permission_rationale_dialog.requested_permissions", requestedPermissions);
        args.putString("com.syrato.permission_rationale_dialog.rationale_message", rationaleMessage);
        args.putInt("com.syrato.permission_rationale_dialog.request_code", requestCode);

        return args;
    }

    private String[] requestedPermissions;
    private String rationaleMessage;
    private int requestCode;
    private PermissionRequestCallback listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Preconditions.requireNonNull(context);

        AlertDialog.Builder builder = DialogTheme.newBuilder(context);

        builder.setTitle(R.string.permission_rationale_title);
        builder.setMessage(rationaleMessage);
        builder.setPositiveButton(R.string.permission_rationale_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.requestPermissions(requestedPermissions, requestCode);
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PermissionRequestCallback, or this cast throws
        // ClassCastException. For BaseActivity, the platform's Activity.requestPermissions method
        // meets the interface.
        listener = (PermissionRequestCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        requestedPermissions = args.getStringArray("com.syrato.permission_rationale_dialog.requested_permissions");
        rationaleMessage = args.getString("com.syrato.permission_rationale_dialog.rationale_message");
        // Falls back to 0 when the key is missing.
        requestCode = args.getInt("com.syrato.permission_rationale_dialog.request_code");
    }

    @Override
    public void onDetach() {
        // Cleared so that a click after detaching does not call a destroyed activity.
        listener = null;
        super.onDetach();
    }

}
