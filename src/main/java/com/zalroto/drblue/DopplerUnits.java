package com.zalroto.drblue;

/**
 * Converts Doppler shift to speed as v = f·c / (2·10.525 GHz). For example, 1000 Hz gives about
 * 14.24 m/s or 46.7 ft/s.
 */
public class DopplerUnits {
	 /**
	  * Grams; kineticEnergy divides by 1000, so 0.2 g at 1000 Hz gives about 0.020 J.
	  */
	 private static double projectileMass = .2;
	
	/**
	 * Index 3 returns joules, not a speed; unknown indexes fall back to ft/s.
	 */
	public static double convertSpeed(double frequency, int units){
		switch(units){
		case 0:return toFeetPerSecond(frequency);
		case 1:return toKilometersPerHour(frequency);
		case 2:return toMetersPerSecond(frequency);
		case 3:return kineticEnergy(frequency);
		case 4:return toMilesPerHour(frequency);
		default:return toFeetPerSecond(frequency);
		}
		
	}
	
	public static void setProjectileMass(double grams) {
		projectileMass = grams;
	}
	
	 
		
	//speed in ft/s, frequency in hz
    public static double toFeetPerSecond(double frequency) {
	    	return frequency*2.99792458E8/ (1.0525E10) /2d*3.28;
	    }

	    //speed in m/s, frequency in hz
	    public static double toMetersPerSecond(double frequency) {
	    	return frequency*2.99792458E8 / (1.0525E10) /2d;
	    }
	    
	    //speed in km/h, frequency in hz
	    public static double toKilometersPerHour(double frequency) {
	    	return frequency*2.99792458E8 / (1.0525E10) / 2d * 3.6;
	    }
	    
	    //speed in mph, frequency in hz
	    public static double toMilesPerHour(double frequency) {
	    	return frequency*2.99792458E8 / (1.0525E10) / 2d * 3.6 / 1.609344;
	    }
	    
	    //power in joules, frequency in hz
	    public static double kineticEnergy(double frequency) {
	    	double speed = toMetersPerSecond(frequency);
	    	return .5*speed*speed*(projectileMass/1000d);
	    }
	    
	    public static int toFrequency(double velocity){
	    	// Inverse of toMetersPerSecond, so 14.24 m/s gives 1000 Hz. Adding .5 before the cast
	    	// rounds to nearest only for non-negative input.
	    	int freq=(int) ((velocity/2.99792458E8) * 1.0525E10 * 2 +.5);
	    	return freq;
	    }
	 
}
