/*
 * Shows the Google Play services error dialog for the error described by this fragment's
 * arguments, and rebuilds it from them each time the dialog is created.
 */
package com.syrato.playservices;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.GoogleApiAvailability;

public class PlayServicesErrorDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = requireArguments();
        final GoogleApiAvailability playAvailability = GoogleApiAvailability.getInstance();
        // Argument keys that are missing read as 0.
        return playAvailability.getErrorDialog(getActivity(), args.getInt("error_code"),
                args.getInt("request_code"));
    }

}
