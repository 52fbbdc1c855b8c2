/*
 * Process-wide settings holder. The first getInstance call fixes the context and preferences,
 * builds the sports in the order Paintball then Nerf, and restores the saved selection.
 * Sensitivity and voice are stored as strings in shared preferences and parsed on each read.
 * Per-sport values live in the Sport objects, which share the same preferences. performMigration
 * is static, so it does not need the singleton.
 */
package com.zalroto.drblue.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.zalroto.drblue.R;

public class SettingsManager 
{
	private static SettingsManager instance = null;

	private Context context;
	
	private SharedPreferences preferences;
	private Sport selectedSport;
	private Sport[] sports;
	
	private SettingsManager(Context context, SharedPreferences preferences)
	{
		this.context = context;
		this.preferences = preferences;
		this.sports = new Sport[]{
				new PaintballSport(context, preferences, "Paintball"),
                new NerfSport(context, preferences,"Nerf")};

		// This must come after sports is filled, because loadSelectedSport falls back to
		// sports[0].
		loadSelectedSport();
	}

	/**
	 * Moves the settings that an earlier version stored under bare keys to the first sport's
	 * keys and removes the bare keys, so a second run changes nothing.
	 */
	public static void performMigration(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor = prefs.edit();
		for (String settingName : new String[]{"units", "weight", "lowerlimit", "limitadd"}) {
			// Each value is read with getString, so a bare key stored with a non-string type would
			// throw ClassCastException.
			if (prefs.contains(settingName)) {
				editor.putString("Paintball/" + settingName, prefs.getString(settingName, null));
				editor.remove(settingName);
			}
		}
		editor.apply();
	}

	public static int doubled(int input)
	{
		return input * 2;
	}
	
	/**
	 * Later calls ignore their arguments and return the first instance.
	 */
	public static synchronized SettingsManager getInstance(Context context, SharedPreferences preferences)
	{

		if (instance == null) {
			instance = new SettingsManager(context,preferences);
		}

		return instance;
	}

	// level range 0-20, convert to 0-100%
	public static int toPercent(int level)
	{
		return (int) (level / 20.0f * 100.0f);
	}

	private Resources getResources() {
		return this.context.getResources();
	}

	/**
	 * The stored sensitivity is an index into triggerLevelValues. An index past the end of the
	 * array throws ArrayIndexOutOfBoundsException.
	 */
	public int getTriggerLevel()
	{
		int result = 0;
		String intval = preferences.getString("sensitivity", this.context.getString(R.string.triggerLevelDefault));
		int ival = Integer.parseInt(intval);
		int[] trigLevelArray = getResources().getIntArray(R.array.triggerLevelValues);

		result = trigLevelArray[ival];
		return result;
	}
	
	public byte getTriggerLevelByte()
	{
		int triggerVal = getTriggerLevel();
		// Maps the 0-100 percentage back to the 0-20 range, truncating. For example, 50 gives 10
		// and 100 gives 20.
		int byteVal = ((int)(triggerVal / 100.0f * 20.0f)) & 0xff ;
		return (byte)byteVal;
	}

	public int getSensitivity()
	{
		String sensitivity = 
			preferences.getString("sensitivity", this.context.getString(R.string.triggerLevelDefault));
		return Integer.parseInt(sensitivity);
	}
	
	public void setSensitivity(int sensitivityValue)
	{
		preferences.edit().putString("sensitivity", "" + sensitivityValue).apply();
	}
	
	public int getVoice()
	{
		String sensitivity = 
			preferences.getString("voice", this.context.getString(R.string.voiceDefault));
		return Integer.parseInt(sensitivity);
	}
	
	public void setVoice(int voice)
	{
		preferences.edit().putString("voice", "" + voice).apply();
	}
	
	public Sport getSelectedSport()
	{
		return this.selectedSport;
	}

    public static boolean hasSavedSport(SharedPreferences prefs){
        return prefs.getString("sport23423", "") != "";
    }

    /**
     * Keeps the in-memory choice and the stored name in step. The name is what loadSelectedSport
     * matches on later.
     */
    public void setSelectedSport(Sport sport){

        selectedSport = sport;
        preferences.edit().putString("sport23423", selectedSport.getName()).apply();
        Log.i("Settings", selectedSport.toString());
    }
    /**
     * Matches the stored name exactly, case-sensitive, against each sport. A name that matches no
     * sport leaves the first sport selected.
     */
    public void loadSelectedSport(){
        String selectedSportName = preferences.getString("sport23423",
                context.getString(R.string.sportDefault));

        selectedSport = this.sports[0];
        //default to the first sport

        for(Sport sport : sports){
            if (selectedSportName.equals(sport.getName())){
                Log.i("Settings","Selecting sport : " + selectedSportName);
                selectedSport = sport;
                break;
            }
        }
        Log.i("Settings", this.toString());
        Log.i("Settings",selectedSport.toString());
    }
	/**
	 * Returns the internal array itself, so any change a caller makes is seen by the manager.
	 */
	public Sport[] getSports(){
		return this.sports;
	}

    /**
     * Reads preferences and resources on each call, through getTriggerLevel and the sport's own
     * toString.
     */
    @Override
    public String toString(){
        return "trigger level: "+ getTriggerLevel()+"Sport: "+getSelectedSport().toString();
    }

}
