package com.zalroto.drblue.scanner;

import a.a.a.b.a.a.a_2;
import a.a.a.b.a.a.i;
import a.a.a.b.a.a.j;
import a.a.a.b.a.a.l;
import a.a.a.b.a.a.m;

import android.app.Activity;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanner {
    private static BluetoothScanner instance;

    private boolean paused = false;
    private ArrayList<ScanListener> listeners = new ArrayList<>();

    /**
     * The activity matters only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    public static BluetoothScanner getInstance(Activity activity) {
        if (instance == null)
            instance = new BluetoothScanner(activity);
        return instance;
    }

    private final ArrayList<ScannedDevice> devices = new ArrayList<>();

    private ScannedDevice findDevice(l result) {
        for (ScannedDevice device1 : devices) {
            if (device1.matchesDevice(result)) {
                return device1;
            }
        }
        return null;
    }

    private void notifyDeviceFound(ScannedDevice device) {
        Log.i("BluetoothScanner", "onDeviceScan");
        for (ScanListener listener : listeners)
            listener.onDeviceFound(device);
    }

    /**
     * Cleared devices are treated as new and reported to listeners again when next seen.
     */
    public void clearDevices() {
        devices.clear();
    }

    private i scanCallback = new i() {

        public void a(int i) {

        }

        public void a(int i, l scanResult) {

        }

        // Entries are matched to known devices by address; known ones get a fresh name, RSSI and
        // last-seen time without another listener call.
        public void a(List<l> list) {
            for (l scanResult : list) {
                ScannedDevice scannedDevice = findDevice(scanResult);

                if (scannedDevice != null) {
                    // Device already found, update parameters
                    scannedDevice.name = scanResult.b() != null ? scanResult.b().b() : null;
                    scannedDevice.rssi = scanResult.c();

                    scannedDevice.updateLastSeen();
                } else {
                    // New device found
                    scannedDevice = new ScannedDevice(scanResult);

                    String name = scannedDevice.name != null ? scannedDevice.name : "N/A";

                    scannedDevice.updateLastSeen();

                    // A name that parses as a hexadecimal number, such as "1A2B", marks a
                    // bootloader; "N/A" does not parse.
                    try {
                        Long.parseLong(name, 16);
                        scannedDevice.deviceType = ScannedDevice.TYPE_BOOTLOADER;
                        String deviceName = "DR BOOTLOADER (" + name + ")";
                    } catch (NumberFormatException e) {
                        String clone = null;
                        int fwVersion = 0;

                        if (name.toUpperCase().startsWith("DRCHR") || name.toUpperCase().startsWith("FXCHR")) {
                            scannedDevice.deviceType = ScannedDevice.TYPE_CLONE;

                            // The two characters after the prefix hold the firmware version
                            if (name.length() > 6)
                                clone = Character.toString(name.charAt(5)) + Character.toString(name.charAt(6));
                            name = name + " (Firmware version " + clone + ")";

                            // For "DRCHR12" the version is 12; a name of six characters or fewer
                            // leaves clone null, so parsing fails and the version stays 0.
                            try {
                                fwVersion = Integer.parseInt(clone);
                            } catch (Exception ex) {
                                fwVersion = 0;
                            }

                            scannedDevice.firmwareVersion = fwVersion;

                            Log.i("BluetoothScanner", "device: " + name);

                            // While paused, clone devices are neither stored nor reported, so they
                            // count as new once scanning resumes.
                            if (paused)
                                continue;
                        } else {
                            scannedDevice.deviceType = ScannedDevice.TYPE_UNKNOWN;
                        }
                    }

                    // Unknown devices are never stored, so they are re-evaluated every time they
                    // are seen; listeners hear of a device before it is added.
                    if (scannedDevice.deviceType != ScannedDevice.TYPE_UNKNOWN) {
                        notifyDeviceFound(scannedDevice);
                        devices.add(scannedDevice);
                    }
                }
            }
        }
    };

    private BluetoothScanner(Activity activity) {

    }

    public void addListener(ScanListener listener) {
        listeners.add(listener);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void startScan() {
        a_2 scanner = a_2.a();

        m scanSettings = new m.a_2().a(2).a(1000L).a(false).a();

        List<j> filters = new ArrayList<j>();

        filters.add(new j.a_2().a((ParcelUuid) null).a());

        scanner.a(filters, scanSettings, scanCallback);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    /**
     * Passes the same callback instance that startScan registered.
     */
    public void stopScan() {
        a_2.a().a(scanCallback);
    }

    public interface ScanListener {
        void onDeviceFound(ScannedDevice dev);
    }
}
