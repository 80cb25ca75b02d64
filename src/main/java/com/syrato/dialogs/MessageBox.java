/*
 * Builds an AlertDialog from an arguments bundle. onCreate copies the title, message and button
 * texts from the arguments into fields, then onCreateDialog builds the dialog with the theme from
 * DialogTheme. Subclasses can replace the plain message with their own view through
 * createContentView. Each button click is passed to the hosting context through ResultListener
 * when the context implements it.
 */
package com.syrato.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import app.cache.check.Preconditions;

/**
 * Dialog that displays a message with buttons. Arguments must be created with MessageBox.createArgs()
 */
public abstract class MessageBox extends DialogFragment {

    private static final String KEY_TITLE = "com.syrato.message_box.title";
    private static final String KEY_MESSAGE = "com.syrato.message_box.message";
    private static final String KEY_POSITIVE_BUTTON_TEXT = "com.syrato.message_box.positive_button_text";
    private static final String KEY_NEGATIVE_BUTTON_TEXT = "com.syrato.message_box.negative_button_text";
    private static final String KEY_NEUTRAL_BUTTON_TEXT = "com.syrato.message_box.neutral_button_text";

    public static Bundle createArgs(String title, String message, String positiveButtonText, String negativeButtonText) {
        // Leaves the neutral text null, so no neutral button is added.
        return createArgsWithNeutral(title, message, positiveButtonText, negativeButtonText, null);
    }

    public static Bundle createArgsWithNeutral(String title, String message, String positiveButtonText, String negativeButtonText, String neutralButtonText) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_MESSAGE, message);
        args.putString(KEY_POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putString(KEY_NEGATIVE_BUTTON_TEXT, negativeButtonText);
        args.putString(KEY_NEUTRAL_BUTTON_TEXT, neutralButtonText);
        return args;
    }

    private String title;
    private String message;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;

    public interface ResultListener {
        /**
         * which is the DialogInterface constant of the clicked button, such as
         * DialogInterface.BUTTON_POSITIVE.
         */
        void onResult(MessageBox dialog, int which);
    }

    private ResultListener resultListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        Preconditions.requireNonNull(context);

        AlertDialog.Builder builder = DialogTheme.newBuilder(context);

        // The fields are already set, because onCreate runs before onCreateDialog.
        builder.setTitle(title);

        // A non-null view replaces the plain message; the base version returns null.
        View view = createContentView(savedInstanceState, message);
        if (view != null) {
            builder.setView(view);
        } else {
            builder.setMessage(message);
        }
        // The positive button is always added, while negative and neutral buttons are added only
        // for non-empty texts.
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyResult(which);
            }
        });
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyResult(which);
                }
            });
        }
        if (!TextUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyResult(which);
                }
            });
        }
        return builder.create();
    }

    protected View createContentView(Bundle savedInstanceState, String message) {
        return null;
    }

    protected void notifyResult(int which) {
        // Does nothing when the host is not a ResultListener or the fragment is detached.
        if (resultListener != null) {
            resultListener.onResult(this, which);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only the hosting context is considered; otherwise clicks are not reported.
        if (context instanceof ResultListener) {
            resultListener = (ResultListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no arguments were set; missing keys give null texts.
        Bundle args = requireArguments();
        title = args.getString(KEY_TITLE);
        message = args.getString(KEY_MESSAGE);
        positiveButtonText = args.getString(KEY_POSITIVE_BUTTON_TEXT);
        negativeButtonText = args.getString(KEY_NEGATIVE_BUTTON_TEXT);
        neutralButtonText = args.getString(KEY_NEUTRAL_BUTTON_TEXT);
    }

    @Override
    public void onDetach() {
        // Cleared so that clicks after detaching do not reach a destroyed activity.
        resultListener = null;
        super.onDetach();
    }

}
