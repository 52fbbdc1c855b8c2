package com.zalroto.drblue.scanner;

import a.a.a.b.a.a.l;

import android.bluetooth.BluetoothDevice;

public class ScannedDevice {
    public final BluetoothDevice device;
    public String name;
    public int rssi = -1000;						// Received Signal Strength Indication
    public int firmwareVersion = 0;
    public boolean connecting = false;
    public int deviceType = TYPE_UNKNOWN;
    public long lastSeen = 0;

    public static final int TYPE_BOOTLOADER = 1;
    public static final int TYPE_CLONE = 2;
    public static final int TYPE_UNKNOWN = 3;

    public ScannedDevice(final l result)
    {
        this.device = result.a();
        this.name = result.b() != null ? result.b().b() : null;
        this.rssi = result.c();
        this.connecting = false;
        updateLastSeen();
    }

    public void updateLastSeen()
    {
        this.lastSeen = System.currentTimeMillis();
    }

    /**
     * Identity is the device address only; a change of name or RSSI does not make it a different
     * device.
     */
    public boolean matchesDevice(final l result) {
        return device.getAddress().equals(result.a().getAddress());
    }

    /**
     * Stale once more than 3000 ms pass without updateLastSeen, e.g. last seen at 10000 and
     * checked at 13001.
     */
    public boolean isStale() {
        return System.currentTimeMillis() - lastSeen > 3000;
    }
}
