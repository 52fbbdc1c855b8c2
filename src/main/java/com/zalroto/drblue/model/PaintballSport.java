/*
 * Paintball variant of Sport: it is sensor operated and always enabled. Its lower limit falls back
 * to 44 rather than the string resource default.
 */
package com.zalroto.drblue.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalroto.drblue.R;

public class PaintballSport extends Sport{

    PaintballSport(Context context, SharedPreferences prefs, String name) {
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
        return true;
    }

    @Override
    public boolean isEnabled(){
        return true;
    }

    @Override
    public int getLowerLimit(){
        // The default 44 becomes 22 in getLowerLimitByte. Limit add still uses the base class
        // default.
        int lowerLimit = Integer.parseInt(preferences.getString(prefixedKey("lowerlimit"),"44"));
        return  lowerLimit;
    }
}
