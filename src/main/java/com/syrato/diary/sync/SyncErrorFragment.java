/*
 * Shows a sync error, a recovery hint and a yes/no question, and reports the answer to the hosting
 * context through Callback. Its inputs travel as fragment arguments: createArguments packs them,
 * onCreate unpacks them into fields before any view exists, and onViewCreated binds them to the
 * layout's text views and both buttons.
 */
package com.syrato.diary.sync;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrato.diary.R;

public class SyncErrorFragment extends Fragment {

    private Callback callback;
    /**
     * This and the next two fields are string resource ids, passed straight to
     * TextView.setText(int).
     */
    private int errorDetails;
    private int recoveryHint;
    private int recoveryQuestion;
    private SyncAction recoveryAction;
    /**
     * Null when createArguments got no data; handed to the callback as it is.
     */
    private Bundle recoveryActionData;

    public static Bundle createArguments(int errorDetails,
                                         int recoveryHint,
                                         int recoveryQuestion,
                                         SyncAction recoveryAction,
                                         Bundle recoveryActionData) {
        Bundle args = new Bundle();
        args.putInt("error_details", errorDetails);
        args.putInt("recovery_hint", recoveryHint);
        args.putInt("recovery_question", recoveryQuestion);
        // The enum travels as its ordinal, and onCreate maps it back through SyncAction.values(),
        // so both sides rely on the same constant order.
        args.putInt("recovery_action", recoveryAction.ordinal());
        // Omitted data is read back as null in onCreate.
        if (recoveryActionData != null) {
            args.putBundle("recovery_action_data", recoveryActionData);
        }
        return args;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.sync_error_details)).setText(errorDetails);
        ((TextView) view.findViewById(R.id.sync_recovery_hint)).setText(recoveryHint);
        ((TextView) view.findViewById(R.id.sync_recovery_question)).setText(recoveryQuestion);
        view.findViewById(R.id.button_yes)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback is null after onDetach, so a click arriving then is
                        // dropped.
                        if (callback != null) {
                            callback.onRecoveryConfirmed(recoveryAction, recoveryActionData);
                        }
                    }
                });
        view.findViewById(R.id.button_no)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            callback.onRecoveryCancelled();
                        }
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement Callback, or attaching throws ClassCastException.
        callback = (Callback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws IllegalStateException if the fragment was created without the
        // Bundle from createArguments.
        Bundle args = requireArguments();
        errorDetails = args.getInt("error_details");
        recoveryHint = args.getInt("recovery_hint");
        recoveryQuestion = args.getInt("recovery_question");
        recoveryAction = SyncAction.values()[args.getInt("recovery_action")];
        recoveryActionData = args.getBundle("recovery_action_data");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sync_error_fragment, container, false);
    }

    @Override
    public void onDetach() {
        callback = null;
        super.onDetach();
    }

    public interface Callback {

        void onRecoveryConfirmed(SyncAction recoveryAction, Bundle recoveryActionData);

        void onRecoveryCancelled();

    }

}
