/*
 * Stand-in for the obfuscated BLE scanner-compat library (see a_2): the scan settings.
 */
package a.a.a.b.a.a;

public class m {
    final int scanMode;
    final long reportDelayMillis;
    final boolean useHardwareBatching;

    private m(int scanMode, long reportDelayMillis, boolean useHardwareBatching) {
        this.scanMode = scanMode;
        this.reportDelayMillis = reportDelayMillis;
        this.useHardwareBatching = useHardwareBatching;
    }

    public static class a_2 {
        private int scanMode = 0;
        private long reportDelayMillis = 0;
        private boolean useHardwareBatching = true;

        /** One of the platform's ScanSettings.SCAN_MODE_ values. */
        public a_2 a(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public a_2 a(long reportDelayMillis) {
            this.reportDelayMillis = reportDelayMillis;
            return this;
        }

        public a_2 a(boolean useHardwareBatching) {
            this.useHardwareBatching = useHardwareBatching;
            return this;
        }

        public m a() {
            return new m(scanMode, reportDelayMillis, useHardwareBatching);
        }
    }
}
