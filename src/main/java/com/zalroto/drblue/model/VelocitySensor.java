/*
 * Turns three-byte packets into a velocity reading and a signal level. Each packet's level becomes
 * a percentage and is compared with the threshold from SettingsManager. Only a positive velocity
 * at or above that threshold is kept, timestamped, and marks the sensor ready. The stored velocity
 * stays raw until getConvertedVelocity applies the selected sport's unit index.
 */
package com.zalroto.drblue.model;

import android.util.Log;

import com.zalroto.drblue.DopplerUnits;

public class VelocitySensor 
{
	private static String tag = "Measurement";
	
	private double velocity = 0;
	private int level = 0;
	private int triggerLevel = 0;
	private long lastReadingTime = 0;
	private long interval = 0;
	private boolean firstReading = true;
	private boolean ready = false;
	
	private SettingsManager settings;
	
	public VelocitySensor(SettingsManager settings) 
	{
         this.settings = settings;
	}
	
	/**
	 * Rounds half up and clamps to 0-100. For example, level 7 gives 35 (35.5 truncated), and
	 * level 21 gives 105, clamped to 100.
	 */
	private static int toPercent(int level)
	{
		// level range 0-20, convert to 0-100%
		int percent = (int) (level / 20.0 * 100.0 + 0.5);
		if (percent > 100)
			percent = 100;
		if (percent < 0)
			percent = 0;
		
		return percent;
	}
	
	
	public double getConvertedVelocity()
	{
		double convertedSpeed = DopplerUnits.convertSpeed(velocity, settings.getSelectedSport().getUnitIndex());
		return convertedSpeed;
	}

    public void setTriggerLevel(int level) {
        this.triggerLevel = level;
    }

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}
	
	public void onSensorData(byte[] packet)
	{
		// The first byte is the signed high byte, and the second is masked as unsigned. For
		// example, bytes 0x01 and 0x2C give 256 + 44 = 300. A negative first byte gives a negative
		// velocity, which is ignored below.
		int rawVelocity = packet[0];
		rawVelocity = rawVelocity << 8;
		rawVelocity += (packet[1] & 0xff); 
		Log.i(tag,"velocity: " + rawVelocity);	
		
		// The level byte is signed, so bytes above 127 become negative and clamp to 0%.
		int level = packet[2];
		
		firstReading = false;
		
		level = toPercent(level);
		// This local trigger level only rises with stronger packets. A kept reading below then
		// resets it to that reading's level.
		if (level > getTriggerLevel())
		{
			// set the trigger level
			setTriggerLevel(level);
		}
		
		this.level = level; 
		
		if (rawVelocity <= 0)
		{
			// do nothing
		}
		else
		{
			// The comparison uses the configured threshold from settings, not the local trigger
			// level.
			if (level >= settings.getTriggerLevel())
			{
				velocity = rawVelocity;
				long now = System.currentTimeMillis();
				// The first kept reading measures from lastReadingTime 0, so its interval is the
				// full current time in milliseconds.
				this.interval = now - this.lastReadingTime;
				this.lastReadingTime = now;
				Log.i(tag,"### sensor input time " + this.lastReadingTime);
				// set the trigger level to the level that triggered the reading
				setTriggerLevel(level);
				setReady(true);
			}
		}
	}

	public boolean isReady() 
	{
		return ready;
	}

	public int getTriggerLevel() {
		return triggerLevel;
	}

	public int getLevel() {
		return level;
	}
}
