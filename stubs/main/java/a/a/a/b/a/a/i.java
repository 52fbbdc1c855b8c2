/*
 * Stand-in for the obfuscated BLE scanner-compat library (see a_2): the scan callback.
 */
package a.a.a.b.a.a;

import java.util.List;

public abstract class i {
    /** The scan failed with the platform's error code. */
    public abstract void a(int errorCode);

    /** One result, when the scan has no report delay. */
    public abstract void a(int callbackType, l result);

    /** The results seen during one report delay. */
    public abstract void a(List<l> results);
}
