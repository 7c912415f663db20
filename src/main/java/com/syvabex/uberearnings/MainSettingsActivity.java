/*
 * Hosts a settings screen whose preference fragment shows each bound preference's current value as
 * its summary. bindSummary attaches the fragment as change listener and calls onPreferenceChange
 * once with the stored value, so the summaries are correct as soon as the screen opens. List
 * preferences show the entry label that matches the value, and other preferences show the raw
 * string.
 */
package com.syvabex.uberearnings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

public class MainSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_settings);
    }

    public static class MainPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private void bindSummary(Preference preference) {
            preference.setOnPreferenceChangeListener(this);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
            // An unset preference reads as "", which matches no list value and so leaves the
            // summary unchanged.
            String summary = sharedPreferences.getString(preference.getKey(), "");

            onPreferenceChange(preference, summary);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_main);

            bindSummary(findPreference(getString(R.string.settings_distance_unit_key)));
            bindSummary(findPreference(getString(R.string.settings_volume_unit_key)));
            bindSummary(findPreference(getString(R.string.settings_filtering_option_key)));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String stringValue = newValue.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // A value not found among the entries (index -1) leaves the old summary in place.
                if (prefIndex >= 0) {
                    preference.setSummary(listPreference.getEntries()[prefIndex]);
                }
            } else {
                preference.setSummary(stringValue);
            }
            // Returning true lets every change be saved.
            return true;
        }
    }
}
