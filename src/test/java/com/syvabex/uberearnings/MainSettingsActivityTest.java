/*
 * Checks that the settings menu on the main screen opens the settings screen and that the settings
 * show stored choices. Three list preferences are seeded before MainActivity is built. The intent
 * captured from the menu click then starts the settings screen, so that screen runs just as the
 * menu would launch it. Each summary must equal the entry label for its stored value. A change
 * passed through the preference's change listener must refresh that summary.
 */
package com.syvabex.uberearnings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Robolectric runner simulates the Android framework, so activities, fragments and resources
 * load without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsActivityTest {

    @Test
    public void settingsMenuOpensUnitAndFilteringChoicesWithEntriesAsSummaries() {
        // Keys come from string resources, so the test writes the same preference keys that the
        // settings screen reads.
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // commit() writes synchronously, so the values are stored before either activity is
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(res.getString(R.string.settings_distance_unit_key), "mi")
                .putString(res.getString(R.string.settings_volume_unit_key), "gal")
                .putString(res.getString(R.string.settings_filtering_option_key), "partial")
                .commit();
        // setup() takes the activity through create, start and resume, so its options menu exists
        // for the click below.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The menu item only starts an intent. Its component must name the settings activity.
        assertEquals(MainSettingsActivity.class.getName(), next.getComponent().getClassName());

        // The captured intent is reused, so the settings screen gets exactly what the menu sent.
        MainSettingsActivity settings = Robolectric.buildActivity(MainSettingsActivity.class, next).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_fragment);
        ListPreference distance = (ListPreference) fragment.findPreference(res.getString(R.string.settings_distance_unit_key));
        ListPreference volume = (ListPreference) fragment.findPreference(res.getString(R.string.settings_volume_unit_key));
        ListPreference filtering = (ListPreference) fragment.findPreference(res.getString(R.string.settings_filtering_option_key));
        // The seeded values "mi", "gal" and "partial" are expected to match the second entry
        // (index 1) of each entries array.
        assertEquals(res.getStringArray(R.array.settings_distance_unit_entries)[1], distance.getSummary().toString());
        assertEquals(res.getStringArray(R.array.settings_volume_unit_entries)[1], volume.getSummary().toString());
        assertEquals(res.getStringArray(R.array.settings_filtering_option_entries)[1], filtering.getSummary().toString());

        // Calling the listener directly stands in for a pick in the list dialog. It must accept
        // "km" and switch the summary to the first entry.
        assertTrue(distance.getOnPreferenceChangeListener().onPreferenceChange(distance, "km"));
        assertEquals(res.getStringArray(R.array.settings_distance_unit_entries)[0], distance.getSummary().toString());
    }
}
