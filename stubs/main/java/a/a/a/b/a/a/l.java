/*
 * Stand-in for the obfuscated BLE scanner-compat library (see a_2): a scan result.
 */
package a.a.a.b.a.a;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

public class l {
    private final ScanResult result;

    l(ScanResult result) {
        this.result = result;
    }

    public BluetoothDevice a() {
        return result.getDevice();
    }

    /** The scan record, or null when the result has none. */
    public k b() {
        return result.getScanRecord() == null ? null : new k(result.getScanRecord());
    }

    /** The RSSI in dBm. */
    public int c() {
        return result.getRssi();
    }
}
