/*
 * Gives every screen test the same start and the same shared steps. Each test begins with the
 * app's singletons cleared, Bluetooth on and coarse location granted. The helpers then launch a
 * screen, move looper time by whole seconds, read text views, bring a stub chronograph into range
 * and connect, and check the location prompt and the end of the refresh timer. Tests that want
 * Bluetooth off or location denied change that after the @Before method and before launching.
 */
package com.zalroto.drblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalroto.drblue.model.NumberSpeaker;
import com.zalroto.drblue.model.SettingsManager;
import com.zalroto.drblue.scanner.BluetoothScanner;
import com.zalroto.drblue.stub.Chronograph;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Runs the app's screens in Robolectric: Bluetooth on and location allowed unless a test says
 * otherwise, and the app's singletons new for each test. The scanner package is instrumented so
 * that its clock is the one the main looper's idling moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zalroto.drblue.scanner")
public abstract class Screens {

    @Before
    public void freshApp() throws Exception {
        // Each class must declare a static field named instance; setting it to null makes the next
        // getInstance build a fresh one, so no test sees state left by another.
        for (Class<?> singleton : new Class<?>[]{SettingsManager.class, BluetoothScanner.class, NumberSpeaker.class, BluetoothLeScannerCompat.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Per-test defaults; a test overrides them before launch.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static SharedPreferences prefs() {
        // The default shared preferences, where the app's settings live and which tests seed
        // before launching.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Setup posts work to the main looper, so that work is run before anything is checked.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view whose text is this, such as a button without an id. */
    static View withText(View view, String text) {
        // Searches depth-first and returns the first view whose text matches exactly, or null.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void idle(int seconds) {
        // Moves the looper clock and runs everything due in that time, including the scanner's
        // delayed work.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The chronograph comes in range, the screen lists it, and the user taps Connect. */
    static Chronograph connect(Activity screen, int battery) {
        // The name has the DRCHR form the screen lists, and true gives the stub the required
        // service.
        Chronograph chronograph = new Chronograph("00:11:22:33:44:55", "DRCHR15", -50, true);
        chronograph.setBattery(battery);
        chronograph.advertise();
        idle(1);
        // Fails early if the device was not listed after one second.
        assertEquals("Found Device(s): 1", text(screen, R.id.textViewStatus));
        screen.findViewById(R.id.buttonConnect).performClick();
        // Runs the connection, discovery and the request queue through to ready.
        ShadowLooper.idleMainLooper();
        return chronograph;
    }

    static int scans() {
        // Counts active scans on the shadow adapter's LE scanner.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * The user denies the screen's location request: it asks no more until it is left and opened
     * again, and then the user allows it, answered as the system answers.
     */
    static void denyThenAllowLocation(ActivityController<? extends Activity> screen) {
        Activity activity = screen.get();
        ShadowActivity.PermissionsRequest denied = shadowOf(activity).getLastRequestedPermission();
        assertEquals(34, denied.requestCode);
        // The denial is delivered as the system would, with request code 34.
        activity.onRequestPermissionsResult(34, denied.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        screen.pause().resume();
        // Pause and resume alone must not ask again.
        assertSame(denied, shadowOf(activity).getLastRequestedPermission());
        assertEquals(0, scans());

        // Only a full stop and restart asks again, as a new request object.
        screen.pause().stop().restart().start().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(denied, asked);
        // Granted before the result arrives so the screen's own permission check agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(34, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // With location allowed, exactly one scan starts.
        assertEquals(1, scans());
    }

    /** The screen is destroyed, and its once-a-second refresh of the found devices runs no more. */
    static void destroyEndsTheRefresh(ActivityController<? extends Activity> screen) {
        screen.pause().stop().destroy();
        // The refresh logs under the tag Handlers, so once it has stopped the count stays the same
        // for three seconds.
        int refreshes = ShadowLog.getLogsForTag("Handlers").size();
        idle(3);
        assertEquals(refreshes, ShadowLog.getLogsForTag("Handlers").size());
    }
}
