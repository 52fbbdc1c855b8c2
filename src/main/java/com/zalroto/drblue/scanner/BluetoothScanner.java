/*
 * Keeps one process-wide BLE scanner that collects batched results, classifies new devices by
 * their advertised name and reports bootloader and clone-type devices to registered listeners.
 * Results arrive in batches about once a second. Devices already on the list only get their name,
 * signal strength and last-seen time refreshed, with no listener call. The list lasts until
 * clearDevices, so each device is reported at most once between clears.
 */
package com.zalroto.drblue.scanner;

import android.app.Activity;
import android.util.Log;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import java.util.ArrayList;
import java.util.List;

public class BluetoothScanner {
    private static BluetoothScanner instance;

    private boolean paused = false;
    private ArrayList<ScanListener> listeners = new ArrayList<>();

    /**
     * The first call creates the instance; the activity is passed on but the constructor does not
     * use it.
     */
    public static BluetoothScanner getInstance(Activity activity) {
        if (instance == null)
            instance = new BluetoothScanner(activity);
        return instance;
    }

    /**
     * Holds only reported devices, so unknown-type devices are classified again in every batch.
     */
    private final ArrayList<ScannedDevice> devices = new ArrayList<>();

    private ScannedDevice findDevice(ScanResult result) {
        for (ScannedDevice device : devices) {
            // Matching is by hardware address, so repeated sightings update one entry.
            if (device.matchesDevice(result)) {
                return device;
            }
        }
        return null;
    }

    private void notifyDeviceFound(ScannedDevice device) {
        Log.i("BluetoothScanner", "onDeviceScan");
        for (ScanListener listener : listeners)
            listener.onDeviceFound(device);
    }

    public void clearDevices() {
        devices.clear();
    }

    private ScanCallback scanCallback = new ScanCallback() {

        public void onScanFailed(int errorCode) {

        }

        public void onScanResult(int callbackType, ScanResult scanResult) {

        }

        // Each result either refreshes a known entry or is classified, and possibly reported and
        // added, as a new device.
        public void onBatchScanResults(List<ScanResult> list) {
            for (ScanResult scanResult : list) {
                ScannedDevice scannedDevice = findDevice(scanResult);

                if (scannedDevice != null) {
                    // Device already found, update parameters
                    scannedDevice.name = scanResult.getScanRecord() != null ? scanResult.getScanRecord().getDeviceName() : null;
                    scannedDevice.rssi = scanResult.getRssi();

                    scannedDevice.updateLastSeen();
                } else {
                    // New device found
                    scannedDevice = new ScannedDevice(scanResult);

                    // A device without an advertised name is classified using "N/A", which is
                    // neither a hex number nor a known prefix, so it ends up unknown.
                    String name = scannedDevice.name != null ? scannedDevice.name : "N/A";

                    scannedDevice.updateLastSeen();

                    try {
                        // A name made only of hex digits, such as "1A2B", parses and marks a
                        // bootloader; names that are too long to fit a long also fail here and
                        // fall through to the prefix check.
                        Long.parseLong(name, 16);
                        scannedDevice.deviceType = ScannedDevice.TYPE_BOOTLOADER;
                    } catch (NumberFormatException e) {
                        String versionText = null;
                        int fwVersion = 0;

                        // The comparison ignores case, so "drchr12" counts as a clone as well.
                        if (name.toUpperCase().startsWith("DRCHR") || name.toUpperCase().startsWith("FXCHR")) {
                            scannedDevice.deviceType = ScannedDevice.TYPE_CLONE;

                            // The two characters after the prefix hold the firmware version
                            if (name.length() > 6)
                                versionText = Character.toString(name.charAt(5)) + Character.toString(name.charAt(6));
                            // This changes only the local name used in the log line below; the
                            // device keeps its advertised name.
                            name = name + " (Firmware version " + versionText + ")";

                            // For "DRCHR12" the version is 12; a name of six characters or fewer
                            // leaves versionText null, so parsing fails and the version stays 0.
                            try {
                                fwVersion = Integer.parseInt(versionText);
                            } catch (Exception ex) {
                                fwVersion = 0;
                            }

                            scannedDevice.firmwareVersion = fwVersion;

                            Log.i("BluetoothScanner", "device: " + name);

                            // While paused, a clone is neither reported nor added, so it is
                            // reported on a later batch after unpausing; bootloader devices ignore
                            // pause.
                            if (paused)
                                continue;
                        } else {
                            scannedDevice.deviceType = ScannedDevice.TYPE_UNKNOWN;
                        }
                    }

                    // Listeners hear of the device before it joins the list.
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
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();

        // A non-zero report delay with hardware batching off delivers results through
        // onBatchScanResults, so onScanResult receives nothing here.
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000L).setUseHardwareBatchingIfSupported(false).build();

        List<ScanFilter> filters = new ArrayList<ScanFilter>();

        // A filter with no criteria set, so it does not limit which devices are reported.
        filters.add(new ScanFilter.Builder().setServiceUuid(null).build());

        scanner.startScan(filters, scanSettings, scanCallback);
    }

    public void removeListener(ScanListener listener) {
        listeners.remove(listener);
    }

    /**
     * Stops using the same callback that startScan registered.
     */
    public void stopScan() {
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
    }

    public interface ScanListener {
        void onDeviceFound(ScannedDevice dev);
    }
}
