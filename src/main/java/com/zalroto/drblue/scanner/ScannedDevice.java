/*
 * Holds what scanning has learned about one BLE device: its handle, advertised name, signal
 * strength, type, firmware version and when it was last seen.
 */
package com.zalroto.drblue.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class ScannedDevice {
    public final BluetoothDevice device;
    public String name;
    /**
     * Starts far below any real reading until a scan result sets it.
     */
    public int rssi = -1000;						// Received Signal Strength Indication
    public int firmwareVersion = 0;
    public boolean connecting = false;
    public int deviceType = TYPE_UNKNOWN;
    public long lastSeen = 0;

    public static final int TYPE_BOOTLOADER = 1;
    public static final int TYPE_CLONE = 2;
    public static final int TYPE_UNKNOWN = 3;

    public ScannedDevice(final ScanResult result)
    {
        this.device = result.getDevice();
        this.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        this.rssi = result.getRssi();
        this.connecting = false;
        updateLastSeen();
    }

    public void updateLastSeen()
    {
        this.lastSeen = System.currentTimeMillis();
    }

    public boolean matchesDevice(final ScanResult result) {
        return device.getAddress().equals(result.getDevice().getAddress());
    }

    public boolean isStale() {
        // Stale after more than 3000 ms without an update; with lastSeen 10000 and a current time
        // of 13001, this returns true.
        return System.currentTimeMillis() - lastSeen > 3000;
    }
}
