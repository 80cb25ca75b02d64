/*
 * Message box variant whose content view is inflated from a layout holding the message and a check
 * box. MessageBox.onCreateDialog calls createContentView, which sets the check box label from the
 * arguments and restores its checked state; onSaveInstanceState writes that state back.
 */
package com.syrato.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.cache.R;

/**
 * Dialog that displays a message with a checkbox.
 */
public class CheckableMessageBox extends MessageBox {

    private CheckBox checkBox;

    private static final String KEY_CHECK_BOX_TEXT = "com.syrato.checkablemessagebox.check_box_text";
    private static final String KEY_CHECK_BOX_CHECKED = "com.syrato.checkablemessagebox.check_box_checked";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // checkBox is assigned in createContentView, so this relies on the dialog having been
        // created.
        outState.putBoolean(KEY_CHECK_BOX_CHECKED, checkBox.isChecked());
    }

    @SuppressLint("InflateParams")
    @Override
    protected View createContentView(Bundle savedInstanceState, String message) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.checkable_message_box, null);
        TextView messageLabel = view.findViewById(R.id.message_text);
        messageLabel.setText(message);
        Bundle messageBoxArgs = requireArguments();
        checkBox = view.findViewById(R.id.check_box);
        // The label is read under KEY_CHECK_BOX_TEXT, which MessageBox.createArgs does not write,
        // so the caller adds it to the arguments bundle; without it the label is null.
        checkBox.setText(messageBoxArgs.getCharSequence(KEY_CHECK_BOX_TEXT));
        if (savedInstanceState != null) {
            // Defaults to unchecked when no state was saved.
            checkBox.setChecked(savedInstanceState.getBoolean(KEY_CHECK_BOX_CHECKED, false));
        }
        return view;
    }

}
