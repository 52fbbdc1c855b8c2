/*
 * Shows the preference screen from activity_pref and listens for changes to the shared preferences
 * while the screen is resumed. A change to the sport key makes SettingsManager reload the selected
 * sport, and the screen is then built again from the same resource.
 */
package com.zalroto.drblue;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalroto.drblue.model.SettingsManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{

    private SettingsManager settings;

    // removes the listed preferences from the screen
    private void removeStalePreferences() {

        String[] preferenceKeys = new String[]{};

        for (int i = 0; i < preferenceKeys.length; i++) {
            Preference toRemove = findPreference(preferenceKeys[i]);
            getPreferenceScreen().removePreference(toRemove);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.activity_pref);
        this.getActionBar().setDisplayHomeAsUpEnabled(true);
        settings = SettingsManager.getInstance(this, PreferenceManager.getDefaultSharedPreferences(this));

        // Runs after every load of the XML, since each load adds back any entries that were
        // removed before.
        removeStalePreferences();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is registered in onResume and removed here, so changes are handled only
        // while this screen is in front.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i("PreferenceActivity", "key: " + key);

        if (key.equals("sport23423")) {
            settings.loadSelectedSport();
            Log.i("PreferenceActivity", "new sport: " + settings.getSelectedSport().getName());
            // Clears the screen first, so the reload does not add the XML entries on top of the
            // existing ones.
            this.setPreferenceScreen(null);
            addPreferencesFromResource(R.xml.activity_pref);

            removeStalePreferences();
        }
    }
}
