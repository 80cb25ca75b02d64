/*
 * Shows preferences from the host's XML resource and keeps each list preference's summary set to
 * its chosen entry. It reports lifecycle steps, clicks and preference changes to the SettingsHost
 * activity, which is set on attach and cleared on detach. onCreate asks the host for the resource.
 * onStart fills summaries, calls onFragmentReady and only then starts listening. onStop stops
 * listening, so changes made while stopped are not reported.
 */
package com.syrato.settings;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import app.cache.check.Preconditions;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private SettingsHost host;

    public static SettingsFragment newInstance(Context context) {
        return (SettingsFragment) PreferenceFragment.instantiate(context,
                SettingsFragment.class.getName());
    }

    /**
     * Both attach overloads set the same host, so whichever one the platform calls, host is ready
     * before onCreate.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (SettingsHost) activity;
    }

    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (SettingsHost) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host.onFragmentCreate();
        // The host must be able to return its resource id before this fragment is created.
        addPreferencesFromResource(host.getResourceId());
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        if (host != null && preference != null) {
            // A host returning true consumes the click; otherwise the default handling, such as
            // opening a nested screen, runs.
            if (host.onPreferenceClick(preference)) return true;
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            final ListPreference listPref = (ListPreference) pref;
            // A value missing from the entries gives index -1, and in that case the summary is
            // left unchanged.
            int index = listPref.findIndexOfValue(sharedPreferences.getString(key, null));
            if (index >= 0) {
                listPref.setSummary(listPref.getEntries()[index]);
            }
        }
        if (host != null) host.onSharedPrefChanged(this, key);
    }

    @Override
    public void onStart() {
        super.onStart();
        host.onFragmentStart(this);

        final SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        // Only keys stored in the preferences file are visited, so a list preference that has
        // never been saved keeps its summary from XML.
        for (String key : prefs.getAll().keySet()) {
            final Preference pref = findPreference(key);
            if (pref instanceof ListPreference) {
                final ListPreference listPref = (ListPreference) pref;

                try {
                    // If the stored value is not among the entries, findIndexOfValue returns -1
                    // and the array access throws, which the catch handles.
                    final int index = listPref.findIndexOfValue(prefs.getString(key, null));

                    listPref.setSummary(listPref.getEntries()[index]);

                } catch (IndexOutOfBoundsException e) {
                    // The summary is blanked. A message is then built from a fixed tag, the index,
                    // the entry count, the key, the value and each entry in braces, and passed to
                    // Preconditions.logException.
                    listPref.setSummary("");

                    final String v = prefs.getString(key, null);
                    final int i = listPref.findIndexOfValue(v);
                    final CharSequence[] a = listPref.getEntries();

                    final StringBuilder sb = new StringBuilder("201802221956");
                    sb.append(" i=").append(i);
                    sb.append(" l=").append(a.length);
                    sb.append(" k=").append(key);
                    sb.append(" v=").append(v);
                    for (CharSequence line : a) {
                        sb.append(" {").append(line).append('}');
                    }

                    Preconditions.logException(e, sb.toString());
                }
            }
        }
        host.onFragmentReady(this);

        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        getPreferenceManager().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    public interface SettingsHost {

        int getResourceId();

        void onFragmentCreate();

        void onFragmentStart(PreferenceFragment f);

        void onFragmentReady(PreferenceFragment f);

        boolean onPreferenceClick(Preference p);

        void onSharedPrefChanged(PreferenceFragment f, String key);
    }
}
