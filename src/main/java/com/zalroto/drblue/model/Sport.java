/*
 * Base sport whose settings live in shared preferences under keys prefixed with its name. Each
 * sport keeps its own units, weight and limits, while the sampling frequency is shared under one
 * unprefixed key. Values are stored as strings and parsed on every read, with defaults taken from
 * string resources. The Byte getters pack each value into a single byte. Subclasses override
 * units, sensor use and limit defaults.
 */
package com.zalroto.drblue.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import com.zalroto.drblue.R;

public class Sport{
    protected String name;
    protected Context context;
    SharedPreferences preferences;

    public static int identityInt(int input){return input;}
    public static int twice(int input){return input*2;}
    public static int passThrough(int input){return input;}


    Sport(Context context, SharedPreferences preferences, String name){
        this.name = name;
        this.context = context;
        this.preferences = preferences;
    }

    public String getName(){
        return this.name;
    }

    /**
     * For example, name "Paintball" and setting "units" give "Paintball/units", the key
     * performMigration writes.
     */
    String prefixedKey(String settingName){
        return this.name+"/"+settingName;
    }

    public void setWeight(float weightValue)
    {
        preferences.edit().putString(prefixedKey("weight"), ""+weightValue).apply();
    }

    Resources getResources(){
        return this.context.getResources();
    }

    /**
     * units is an index into unitOptions. The stored value is the option text, not the index.
     */
    public void setUnits(int units){
        String[] unitOptionsArray = getResources().getStringArray(R.array.unitOptions);
        preferences.edit().putString(prefixedKey("units"), unitOptionsArray[units]).apply();
    }

    public String getUnits()
    {
        String[] unitOptionsArray = getResources().getStringArray(R.array.unitOptions);
        String selUnit = preferences.getString(prefixedKey("units"), unitOptionsArray[0]);
        return selUnit;
    }

    /**
     * Compares case-insensitively against the unit options in order and returns the first matching
     * index. An unmatched value falls back to 0. Reaching that fallback reads five options, so the
     * array needs at least five entries.
     */
    public int getUnitIndex() {
        String[] unitOptionsArray = getResources().getStringArray(R.array.unitOptions);

        String unit = getUnits();
        if (unit.toLowerCase().equals(unitOptionsArray[0].toLowerCase()))
        {
            Log.i("Prefs","set to fps");
            return 0;
        }
        if (unit.toLowerCase().equals(unitOptionsArray[1].toLowerCase()))
        {
            Log.i("Prefs","set to kmh");
            return 1;
        }
        if (unit.toLowerCase().equals(unitOptionsArray[2].toLowerCase()))
        {
            Log.i("Prefs","set to ms");
            return 2;
        }
        if (unit.toLowerCase().equals(unitOptionsArray[3].toLowerCase()))
        {
            Log.i("Prefs","set to joules");
            return 3;
        }
        if (unit.toLowerCase().equals(unitOptionsArray[4].toLowerCase()))
        {
            Log.i("Prefs","set to mph");
            return 4;
        }
        Log.i("Prefs","set to default");
        return 0;
    }

    public float getWeight()
    {
        String weightstr =
                preferences.getString(prefixedKey("weight"),
                        this.context.getString(R.string.weightDefault));
        float weight = Float.parseFloat(weightstr);
        return weight;
    }
    /**
     * The freq preference holds an index into samplingFrequencyOptions, not the frequency itself.
     */
    public int getSamplingFrequency()
    {
        int result = 0;
        String intval = preferences.getString("freq", this.context.getString(R.string.frequencyDefault));
        int freqIndex = Integer.parseInt(intval);
        int[] freqsArray = getResources().getIntArray(R.array.samplingFrequencyOptions);

        result = freqsArray[freqIndex];
        return result;
    }

    public byte getSamplingFrequencyByte()
    {
        // Keeps the low 8 bits, so 300 gives 44. Values from 128 to 255 become negative once cast
        // to byte.
        int byteVal = getSamplingFrequency()  & 0xff;
        return (byte)byteVal;
    }

    public int getLowerLimit()
    {
        int lowerLimit = Integer.parseInt(preferences.getString(
                prefixedKey("lowerlimit"),
                this.context.getString(R.string.minVelocityDefault)));
        return lowerLimit;
    }

    public byte getLowerLimitByte()
    {
        // Halves before masking, so limits up to 511 fit. For example, 44 gives 22, and 300 gives
        // 150, which reads as -106 as a signed byte.
        int byteVal = (getLowerLimit() / 2) & 0xff;
        return (byte)byteVal;
    }

    public int getLimitAdd()
    {
        return Integer.parseInt(preferences.getString(
                prefixedKey("limitadd"),
                this.context.getString(R.string.velocityAddDefault)));
    }

    public byte getLimitAddByte()
    {
        // No halving here: 120 stays 120, and values above 255 wrap.
        int byteVal = getLimitAdd() & 0xff;
        return (byte)byteVal;
    }

    public boolean isSensorOperated(){
        return false;
    }

    public boolean isEnabled(){
        return true;
    }

    /**
     * Reads preferences and resources for every field, so it throws if any stored number fails to
     * parse.
     */
    @Override
    public String toString(){
        return "name: "+name
                + " units: "+getUnits()
                + " weight: "+getWeight()
                + " frequency: "+getSamplingFrequency()
                + " min velocity " +getLowerLimit()
                + " velocity add " +getLimitAdd()
                ;
    }
}
