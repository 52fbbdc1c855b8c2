package com.zalroto.drblue;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalroto.drblue.model.NumberSpeaker;
import com.zalroto.drblue.model.SettingsManager;
import com.zalroto.drblue.scanner.BluetoothScanner;
import com.zalroto.drblue.stub.Chronograph;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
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
        for (Class<?> singleton : new Class<?>[]{SettingsManager.class, BluetoothScanner.class, NumberSpeaker.class, a.a.a.b.a.a.a_2.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The view whose text is this, such as a button without an id. */
    static View withText(View view, String text) {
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
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** The chronograph comes in range, the screen lists it, and the user taps Connect. */
    static Chronograph connect(Activity screen, int battery) {
        Chronograph chronograph = new Chronograph("00:11:22:33:44:55", "DRCHR15", -50, true);
        chronograph.setBattery(battery);
        chronograph.advertise();
        idle(1);
        assertEquals("Found Device(s): 1", text(screen, R.id.textViewStatus));
        screen.findViewById(R.id.buttonConnect).performClick();
        ShadowLooper.idleMainLooper();
        return chronograph;
    }
}
