/*
 * Checks the app's conversion and packing rules without a screen: frequency to speed units, how a
 * sport's settings become bytes, how sensor packets set level, trigger and readiness, and hex
 * formatting.
 */
package com.zalroto.drblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalroto.drblue.model.SettingsManager;
import com.zalroto.drblue.model.Sport;
import com.zalroto.drblue.model.VelocitySensor;
import com.zalroto.drblue.util.HexUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends Screens {

    private static SettingsManager settings() {
        return SettingsManager.getInstance(RuntimeEnvironment.getApplication(), prefs());
    }

    @Test
    public void dopplerUnitsConvertEachIndexAndFallBackToFeetPerSecond() {
        // Set before converting so every index below runs with the same mass.
        DopplerUnits.setProjectileMass(0.2);
        assertEquals(46.714, DopplerUnits.convertSpeed(1000, 0), 0.001);
        assertEquals(51.271, DopplerUnits.convertSpeed(1000, 1), 0.001);
        assertEquals(14.242, DopplerUnits.convertSpeed(1000, 2), 0.001);
        assertEquals(0.02028, DopplerUnits.convertSpeed(1000, 3), 0.00001);
        assertEquals(31.858, DopplerUnits.convertSpeed(1000, 4), 0.001);
        // An unknown index, 9, falls back to index 0, feet per second.
        assertEquals(46.714, DopplerUnits.convertSpeed(1000, 9), 0.001);
        // Converting 1000 to meters per second and back gives exactly 1000.
        assertEquals(1000, DopplerUnits.toFrequency(DopplerUnits.toMetersPerSecond(1000)));
    }

    @Test
    public void sportBytesHalveTheLowerLimitAndKeepTheLowByte() {
        // A lower limit of 600 is halved to 300 and keeps its low byte, 300 - 256 = 44; the limit
        // add of 300 is not halved and also gives 44.
        prefs().edit().putString("Paintball/lowerlimit", "600").putString("Paintball/limitadd", "300").putString("freq", "4").commit();
        Sport paintball = settings().getSports()[0];
        assertEquals(44, paintball.getLowerLimitByte());
        assertEquals(44, paintball.getLimitAddByte());
        assertEquals(100, paintball.getSamplingFrequencyByte());
        // The second sport, with no saved values, gives 3.
        assertEquals(3, settings().getSports()[1].getLowerLimitByte());
    }

    @Test
    public void velocitySensorReadsBigEndianPacketsAtOrOverTheTrigger() {
        VelocitySensor sensor = new VelocitySensor(settings());
        // 0x012C with signal 4 is 20%, five per unit, and the sensor is not ready.
        sensor.onSensorData(new byte[]{0x01, 0x2C, 4});
        assertFalse(sensor.isReady());
        assertEquals(20, sensor.getLevel());

        // A packet whose first byte is 0x80, with signal 25, gives level 100 and trigger 100 and
        // is still not ready.
        sensor.onSensorData(new byte[]{(byte) 0x80, 0x00, 25});
        assertFalse(sensor.isReady());
        assertEquals(100, sensor.getLevel());
        assertEquals(100, sensor.getTriggerLevel());

        // 0x01FF is 511; with signal 7 the sensor becomes ready, the trigger reads 35, and the
        // velocity is 511 converted to feet per second.
        sensor.onSensorData(new byte[]{0x01, (byte) 0xFF, 7});
        assertTrue(sensor.isReady());
        assertEquals(35, sensor.getTriggerLevel());
        assertEquals(DopplerUnits.toFeetPerSecond(511), sensor.getConvertedVelocity(), 1e-9);
    }

    @Test
    public void hexStringsDashBytesAndLeaveEmptyInputEmpty() {
        assertEquals("(0x) 0A-FF-10", HexUtils.toHexString(new byte[]{0x0A, (byte) 0xFF, 0x10}));
        // Empty and null input both give an empty string, with no prefix.
        assertEquals("", HexUtils.toHexString(new byte[0]));
        assertEquals("", HexUtils.toHexString((byte[]) null));
    }
}
