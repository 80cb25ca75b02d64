package com.syrato.diary.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.syrato.dialogs.DialogTheme;
import com.syrato.diary.R;

/**
 * Lets the user pick the type of content to add to a page. The host activity must implement
 * OnItemTypeListener; it gets the content type of the chosen entry.
 */
public class AddItemDialog extends DialogFragment {

    /**
     * Content types in the order of the entries: 1 is text, 2 is an image.
     */
    private static final int[] ITEM_TYPES = {1, 2};

    public interface OnItemTypeListener {
        void onItemTypeSelected(int type);
    }

    private OnItemTypeListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = DialogTheme.newBuilder(requireContext());
        builder.setTitle(R.string.add_item_title);
        CharSequence[] entries = {getString(R.string.add_item_text), getString(R.string.add_item_image)};
        builder.setItems(entries, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped entry, so ITEM_TYPES must list the types in the
                // order of the entries above. After onDetach the listener is null and a tap is
                // dropped.
                if (listener != null) listener.onItemTypeSelected(ITEM_TYPES[which]);
            }
        });
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnItemTypeListener fails here with a ClassCastException,
        // on attach rather than on the first tap.
        listener = (OnItemTypeListener) context;
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }
}
