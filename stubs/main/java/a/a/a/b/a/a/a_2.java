/*
 * Stand-in for the obfuscated BLE scanner-compat library that BluetoothScanner calls (served by no
 * registry under these names): the scanner. It hands on to the platform's BluetoothLeScanner and,
 * without hardware batching, collects the results itself and delivers them every report delay.
 */
package a.a.a.b.a.a;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class a_2 {
    private static a_2 instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<i, Scan> scans = new HashMap<>();

    public static synchronized a_2 a() {
        if (instance == null)
            instance = new a_2();
        return instance;
    }

    private static BluetoothLeScanner platformScanner() {
        return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
    }

    public void a(List<j> filters, m settings, i callback) {
        List<ScanFilter> platformFilters = new ArrayList<>();
        for (j filter : filters)
            platformFilters.add(filter.filter);
        ScanSettings.Builder platformSettings = new ScanSettings.Builder().setScanMode(settings.scanMode);
        if (settings.useHardwareBatching)
            platformSettings.setReportDelay(settings.reportDelayMillis);

        Scan scan = new Scan(callback, settings.useHardwareBatching ? 0 : settings.reportDelayMillis);
        platformScanner().startScan(platformFilters, platformSettings.build(), scan);
        scans.put(callback, scan);
        if (scan.delay > 0)
            handler.postDelayed(scan, scan.delay);
    }

    public void a(i callback) {
        Scan scan = scans.remove(callback);
        if (scan == null)
            return;
        handler.removeCallbacks(scan);
        platformScanner().stopScan(scan);
    }

    private static List<l> wrap(List<ScanResult> results) {
        List<l> wrapped = new ArrayList<>();
        for (ScanResult result : results)
            wrapped.add(new l(result));
        return wrapped;
    }

    /** One running scan: the platform's callback, and the delivery of its batches. */
    private class Scan extends ScanCallback implements Runnable {
        final i callback;
        final long delay;
        private final List<ScanResult> seen = new ArrayList<>();

        Scan(i callback, long delay) {
            this.callback = callback;
            this.delay = delay;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (delay == 0) {
                callback.a(callbackType, new l(result));
                return;
            }
            synchronized (seen) {
                seen.add(result);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            callback.a(wrap(results));
        }

        @Override
        public void onScanFailed(int errorCode) {
            callback.a(errorCode);
        }

        @Override
        public void run() {
            List<ScanResult> batch;
            synchronized (seen) {
                batch = new ArrayList<>(seen);
                seen.clear();
            }
            if (!batch.isEmpty())
                callback.a(wrap(batch));
            handler.postDelayed(this, delay);
        }
    }
}
