/*
 * Stand-in for the obfuscated BLE scanner-compat library (see a_2): a scan record.
 */
package a.a.a.b.a.a;

import android.bluetooth.le.ScanRecord;

public class k {
    private final ScanRecord record;

    k(ScanRecord record) {
        this.record = record;
    }

    /** The advertised name, or null. */
    public String b() {
        return record.getDeviceName();
    }
}
