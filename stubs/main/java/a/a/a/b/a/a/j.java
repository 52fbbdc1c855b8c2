/*
 * Stand-in for the obfuscated BLE scanner-compat library (see a_2): a scan filter.
 */
package a.a.a.b.a.a;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;

public class j {
    final ScanFilter filter;

    private j(ScanFilter filter) {
        this.filter = filter;
    }

    public static class a_2 {
        private final ScanFilter.Builder builder = new ScanFilter.Builder();

        /** Only devices advertising this service; null matches any device. */
        public a_2 a(ParcelUuid serviceUuid) {
            builder.setServiceUuid(serviceUuid);
            return this;
        }

        public j a() {
            return new j(builder.build());
        }
    }
}
