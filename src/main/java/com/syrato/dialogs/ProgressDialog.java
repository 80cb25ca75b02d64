/*
 * Wraps the platform android.app.ProgressDialog in a DialogFragment. onCreateDialog applies the
 * theme from DialogTheme and the cancel mode and style from the arguments. It then sets the title,
 * message, range and progress, taking them from saved state when present and from the arguments
 * otherwise. onSaveInstanceState records the live dialog's values so a recreated dialog resumes
 * where it was, and setProgress updates the shown dialog. A host implementing CancelListener is
 * told when the cancel button is pressed.
 */
package com.syrato.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.cache.R;

public class ProgressDialog extends DialogFragment {

    public interface CancelListener {
        void onCancel(ProgressDialog dialog);
    }

    public enum CancelMode {
        NOT_CANCELABLE,
        CANCEL_ON_BACK,
        CANCEL_BUTTON
    }

    private CancelListener cancelListener;

    public static Bundle createArgs(String title, String message, CancelMode cancelMode) {
        // Defaults: a horizontal bar, a maximum of 100, determinate, and no initial progress.
        return createArgsFull(title, message, cancelMode, android.app.ProgressDialog.STYLE_HORIZONTAL, 100, false);
    }

    public static Bundle createArgsFull(String title, String message, CancelMode cancelMode, int progressStyle, int maxProgress, boolean isIndeterminate) {
        Bundle result = new Bundle();
        result.putString(STATE_TITLE, title);
        result.putString(STATE_MESSAGE, message);
        // Stored by ordinal, so reordering CancelMode would change what existing bundles mean; an
        // ordinal outside the enum throws when read.
        result.putInt(STATE_CANCEL_MODEL, cancelMode.ordinal());
        result.putInt(STATE_PROGRESS_STYLE, progressStyle);
        result.putInt(STATE_MAX_PROGRESS, maxProgress);
        result.putBoolean(STATE_INDETERMINATE, isIndeterminate);
        return result;
    }

    /**
     * The same keys serve both the arguments and the saved state.
     */
    private static final String STATE_TITLE = "title";
    private static final String STATE_MESSAGE = "message";
    private static final String STATE_CANCEL_MODEL = "cancel_model";
    private static final String STATE_PROGRESS_STYLE = "progress_style";
    private static final String STATE_MAX_PROGRESS = "max_progress";
    private static final String STATE_INDETERMINATE = "indeterminate";
    private static final String STATE_PROGRESS = "progress";

    private String title;
    private String message;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        android.app.ProgressDialog dialog = (android.app.ProgressDialog) getDialog();
        // Nothing is saved before the dialog exists; onCreateDialog then falls back to the
        // arguments, because STATE_PROGRESS is missing.
        if (dialog == null) {
            return;
        }
        outState.putString(STATE_TITLE, title);
        outState.putString(STATE_MESSAGE, message);
        outState.putBoolean(STATE_INDETERMINATE, dialog.isIndeterminate());
        outState.putInt(STATE_MAX_PROGRESS, dialog.getMax());
        // The presence of STATE_PROGRESS is what marks the bundle as holding saved dialog state in
        // onCreateDialog.
        outState.putInt(STATE_PROGRESS, dialog.getProgress());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.ProgressDialog dialog;
        if (DialogTheme.themeResId != null) {
            dialog = new android.app.ProgressDialog(getContext(), DialogTheme.themeResId);
        } else {
            dialog = new android.app.ProgressDialog(getContext());
        }

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey(STATE_CANCEL_MODEL)) {
                // CANCEL_ON_BACK keeps cancelable true. CANCEL_BUTTON turns off back and outside
                // cancelling and instead adds a Cancel button that reports to cancelListener.
                CancelMode cancelMode = CancelMode.values()[args.getInt(STATE_CANCEL_MODEL)];
                boolean cancelable = true;
                switch (cancelMode) {
                    case NOT_CANCELABLE:
                        cancelable = false;
                        break;
                    case CANCEL_ON_BACK:
                        break;
                    case CANCEL_BUTTON:
                        cancelable = false;
                        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelListener != null) {
                                    cancelListener.onCancel(ProgressDialog.this);
                                }
                            }
                        });
                        break;
                    default:
                        throw new RuntimeException("Invalid cancel mode: " + cancelMode);
                }
                dialog.setCancelable(cancelable);
                // Also set on the fragment, since DialogFragment applies its own cancelable flag
                // to the dialog after onCreateDialog; setting only the dialog's flag would be
                // overwritten.
                setCancelable(cancelable);
            }

            if (args.containsKey(STATE_PROGRESS_STYLE)) {
                dialog.setProgressStyle(args.getInt(STATE_PROGRESS_STYLE));
            }
        }

        Boolean indeterminate = null;
        Integer maxProgress = null;
        Integer progress = null;

        // Saved state wins over the arguments. Example: a dialog made with createArgs and rotated
        // at progress 40 restores a maximum of 100, determinate mode and progress 40, instead of
        // the arguments' values with no progress.
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_PROGRESS)) {
            title = savedInstanceState.getString(STATE_TITLE);
            message = savedInstanceState.getString(STATE_MESSAGE);
            indeterminate = savedInstanceState.getBoolean(STATE_INDETERMINATE);
            maxProgress = savedInstanceState.getInt(STATE_MAX_PROGRESS);
            progress = savedInstanceState.getInt(STATE_PROGRESS);
        } else if (args != null) {
            // A title or message this fragment instance already holds is kept rather than replaced
            // from the arguments.
            if (title == null) {
                title = args.getString(STATE_TITLE);
            }
            if (message == null) {
                message = args.getString(STATE_MESSAGE);
            }
            if (args.containsKey(STATE_INDETERMINATE)) {
                indeterminate = args.getBoolean(STATE_INDETERMINATE);
            }
            if (args.containsKey(STATE_MAX_PROGRESS)) {
                maxProgress = args.getInt(STATE_MAX_PROGRESS);
            }
            if (args.containsKey(STATE_PROGRESS)) {
                progress = args.getInt(STATE_PROGRESS);
            }
        }

        // Each value is applied only when one was found; otherwise the platform dialog keeps its
        // default.
        if (title != null) {
            dialog.setTitle(title);
        }
        if (message != null) {
            dialog.setMessage(message);
        }
        if (indeterminate != null) {
            dialog.setIndeterminate(indeterminate);
        }
        if (maxProgress != null) {
            dialog.setMax(maxProgress);
        }
        if (progress != null) {
            dialog.setProgress(progress);
        }

        return dialog;
    }

    /**
     * Does nothing before the dialog is created or after it is gone.
     */
    public void setProgress(int progress) {
        android.app.ProgressDialog dialog = (android.app.ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing CancelListener is told about the cancel button.
        if (context instanceof CancelListener) {
            cancelListener = (CancelListener) context;
        }
    }

    @Override
    public void onDetach() {
        cancelListener = null;
        super.onDetach();
    }


}
