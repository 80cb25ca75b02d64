package com.syrato.about;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.cache.R;

/**
 * The licence agreement step of a screen whose layout holds the agreement and the eula_accept and
 * eula_decline buttons. Acceptance is kept in private preferences; once accepted, the host is told
 * through EulaListener, which it must implement. Declining closes the host activity.
 */
public abstract class EulaFragment extends Fragment {

    private static final String PREFERENCES_NAME = "com.syrato.about.eula";
    private static final String KEY_ACCEPTED = "accepted";

    public interface EulaListener {
        void onDismissed();
    }

    private EulaListener listener;

    public static boolean isAccepted(Context context) {
        // False until the accept button has been pressed once.
        return getPreferences(context).getBoolean(KEY_ACCEPTED, false);
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.eula_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the host is told, so the host already sees the agreement accepted.
                getPreferences(v.getContext()).edit().putBoolean(KEY_ACCEPTED, true).apply();
                // listener is null after onDetach. The acceptance is still stored.
                if (listener != null) listener.onDismissed();
            }
        });

        view.findViewById(R.id.eula_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining stores nothing, so isAccepted stays false.
                requireActivity().finish();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException at attach when the host does not implement EulaListener.
        listener = (EulaListener) context;
    }

    @Override
    public void onDetach() {
        // Cleared so that a late click does not call into a detached host.
        listener = null;
        super.onDetach();
    }
}
