/*
 * Hosts a SettingsFragment whose preference XML resource id comes from the launching intent. It
 * reports every preference key changed while open as the activity result. The resource id and the
 * set of changed keys are both saved in instance state, so they survive recreation. The fragment
 * reads the id and reports its events through the SettingsHost callbacks.
 */
package com.syrato.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import java.util.Arrays;
import java.util.HashSet;

import app.cache.Ids;
import app.cache.Layouts;
import app.cache.check.Preconditions;
import com.syrato.app.BaseActivity;

@SuppressLint("Registered")
public class SettingsActivity extends BaseActivity implements SettingsFragment.SettingsHost {

    /**
     * Keys changed so far; because this is a set, a key changed twice is reported once.
     */
    private final HashSet<String> changedPrefs = new HashSet<>();

    private int resourceId;

    public static Intent createIntent(Context context, Class<? extends SettingsActivity> cls, int preferencesResourceId) {
        final Intent intent = new Intent(context, cls);
        intent.putExtra("com.syrato.settings_resource_id", preferencesResourceId);
        return intent;
    }

    @Override
    public int getResourceId() {
        return resourceId;
    }

    @Override
    public void onSharedPrefChanged(PreferenceFragment f, String key) {
        // The result is rebuilt on each change with all keys so far, so the caller gets the union.
        // For example, changing a then b leaves RESULT_OK with both keys, in HashSet order.
        changedPrefs.add(key);
        final Intent data = new Intent();
        data.putExtra("com.syrato.settings_changed_prefs", changedPrefs.toArray(new String[0]));
        setResult(RESULT_OK, data);
    }

    @Override
    public boolean onPreferenceClick(Preference p) {
        return false;
    }

    @Override
    public void onFragmentCreate() {

    }

    @Override
    public void onFragmentStart(PreferenceFragment f) {

    }

    @Override
    public void onFragmentReady(PreferenceFragment f) {

    }

    @Override
    public boolean navigateUpTo(Intent upIntent) {
        // Up navigation behaves like back: the activity finishes through onBackPressed, and true
        // reports the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Bundle args;
        if (savedInstanceState != null) args = savedInstanceState;
        else {
            args = Preconditions.requireNonNull(getIntent().getExtras());
        }

        // The id must be read before super.onCreate, because on recreation that call restores the
        // SettingsFragment, whose onCreate asks getResourceId for it.
        resourceId = args.getInt("com.syrato.settings_resource_id");

        super.onCreate(savedInstanceState);
        setContentView(Layouts.settings);

        if (savedInstanceState != null) {
            final String[] changed = savedInstanceState.getStringArray("com.syrato.settings_changed_prefs");
            Preconditions.requireNonNull(changed);
            changedPrefs.addAll(Arrays.asList(changed));
        } else {
            // The fragment is added only on first creation. After recreation the fragment manager
            // has already restored it, so adding it again would produce a second copy.
            final SettingsFragment f = SettingsFragment.newInstance(this);

            getFragmentManager().beginTransaction()
                    .add(Ids.fragmentContainer, f, "com.syrato.settings_fragment")
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("com.syrato.settings_resource_id", resourceId);
        outState.putStringArray("com.syrato.settings_changed_prefs", changedPrefs.toArray(new String[0]));
    }
}
