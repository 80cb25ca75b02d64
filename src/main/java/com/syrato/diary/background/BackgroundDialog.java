/*
 * Asks where a chosen background should apply and reports the answer to the hosting activity. Each
 * row index of the single-choice list maps straight to a BackgroundTarget ordinal. The current
 * choice survives recreation under the key target, and OK or Cancel calls the matching
 * DialogListener method.
 */
package com.syrato.diary.background;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.cache.check.Preconditions;

import com.syrato.dialogs.DialogTheme;
import com.syrato.diary.R;

public class BackgroundDialog extends DialogFragment {

    private DialogListener listener;
    /**
     * Preselected when the dialog is first shown.
     */
    private BackgroundTarget selectedTarget = BackgroundTarget.CURRENT_PAGE;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("target", selectedTarget.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Preconditions.requireNonNull(context);
        AlertDialog.Builder builder = DialogTheme.newBuilder(context);
        builder.setTitle(R.string.background_dialog_title);
        // Row positions of background_apply_selection are used as enum ordinals, so the array must
        // list its items in BackgroundTarget order.
        builder.setSingleChoiceItems(R.array.background_apply_selection, selectedTarget.ordinal(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedTarget = BackgroundTarget.values()[which];
            }
        });
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onTargetSelected(selectedTarget);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onCancelled();
            }
        });

        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement DialogListener, or this cast throws ClassCastException.
        listener = (DialogListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs before onCreateDialog, so a restored choice is already in place when the
        // list's checked item is set.
        if (savedInstanceState != null) {
            selectedTarget = BackgroundTarget.values()[savedInstanceState.getInt("target")];
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the dialog keeps no reference to a detached activity.
        listener = null;

        super.onDetach();
    }


    public interface DialogListener {

        void onCancelled();

        void onTargetSelected(BackgroundTarget target);
    }
}
