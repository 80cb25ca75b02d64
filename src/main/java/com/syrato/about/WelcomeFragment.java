/*
 * Shows the first-run welcome screen: it inflates its own layout, lets EulaFragment wire the
 * accept and decline buttons, then sets the icon passed in through createArguments. A host must
 * implement EulaFragment.EulaListener.
 */
package com.syrato.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import app.cache.R;

/**
 * First-run screen: the app's icon, a welcome line and the licence agreement to accept.
 */
public class WelcomeFragment extends EulaFragment {

    private static final String KEY_ICON = "com.syrato.about.welcome.icon";

    /**
     * The icon is a drawable resource id; onViewCreated calls requireArguments, so these arguments
     * must be set.
     */
    public static Bundle createArguments(@DrawableRes int icon) {
        Bundle args = new Bundle();
        args.putInt(KEY_ICON, icon);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.welcome_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Called first because without it eula_accept and eula_decline would not respond.
        super.onViewCreated(view, savedInstanceState);
        ((ImageView) view.findViewById(R.id.welcome_icon)).setImageResource(requireArguments().getInt(KEY_ICON));
    }
}
