/*
 * Nerf variant of Sport: it is not sensor operated and is always enabled. Its limit values fall
 * back to 6 and 120 when the name-prefixed keys are unset.
 */
package com.zalroto.drblue.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalroto.drblue.R;

public class NerfSport extends Sport{

    NerfSport(Context context, SharedPreferences prefs, String name) {
        super(context, prefs, name);
    }

    @Override
    public String getUnits(){
        String[] unitOptionsArray = getResources().getStringArray(R.array.unitOptions);
        String selUnit = preferences.getString(prefixedKey("units"), unitOptionsArray[0]);

        return selUnit ;
    }
    @Override
    public boolean isSensorOperated(){
        return false;
    }

    @Override
    public boolean isEnabled(){
        return true;
    }

    @Override
    public int getLowerLimit(){
        // The value is stored as a string, and a non-numeric value throws NumberFormatException.
        // The default 6 halves to 3 in getLowerLimitByte.
        int lowerLimit = Integer.parseInt(preferences.getString(prefixedKey("lowerlimit"),"6"));
        return  lowerLimit;
    }

    @Override
    public int getLimitAdd(){
        // The default 120 passes through the 0-255 mask in getLimitAddByte unchanged.
        int limitAdd = Integer.parseInt(preferences.getString(prefixedKey("limitadd"),"120"));
        return  limitAdd;
    }
}
