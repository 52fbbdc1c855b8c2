/*
 * Shows the sports from SettingsManager in a ListView through SportAdapter, with this activity as
 * the selection listener. Picking a sport stores it as the selected one and then opens
 * MainActivity, which applies it in onStart.
 */
package com.zalroto.drblue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ListView;

import com.zalroto.drblue.adapter.SportAdapter;
import com.zalroto.drblue.adapter.SportSelectListener;
import com.zalroto.drblue.model.SettingsManager;
import com.zalroto.drblue.model.Sport;

public class SelectSportActivity extends Activity implements SportSelectListener {

    private SettingsManager sportSettings;
    private String selectedSport = null;

    @Override
    public void onSportSelected(Sport sport) {
        selectedSport = sport.getName();
        Log.i("SelectSportActivity", sport.getName());
        // Stores the choice before MainActivity is launched, so the selection is already saved
        // when that screen starts.
        sportSettings.setSelectedSport(sport);

        Intent i = new Intent();
        i.setComponent(new ComponentName(this, MainActivity.class));
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_sport);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        sportSettings = SettingsManager.getInstance(getApplicationContext(), prefs);


        // Passes the application context to the adapter and takes the sports list straight from
        // the settings.
        SportAdapter adapter = new SportAdapter(getApplicationContext(),
                R.layout.sport_list_row,
                sportSettings.getSports(),
                this);

        ListView clv = (ListView) findViewById(R.id.listViewSports);
        clv.setAdapter(adapter);
    }
}
