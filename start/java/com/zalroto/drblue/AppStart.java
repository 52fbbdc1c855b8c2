/*
 * Drives app screens under Robolectric and prints what they show, with its inputs taken from the
 * system properties sport, device, battery, hi, lo and level. Each test first builds its screen
 * with launch. Then shoot advertises a Chronograph, taps Connect if it is enabled and delivers one
 * shot. Last, print dumps the chosen views. In mainScreen the sport tap must come before
 * MainActivity is built, because MainActivity is started from the intent that the tap produced.
 */
package com.zalroto.drblue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalroto.drblue.stub.Chronograph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The app's start in Robolectric, its host here (not one of the tests): it runs a screen as a phone
 * would, with the chronograph stand-in from stubs/ in reach, and prints what the screen shows.
 * mainScreen taps the sport given by -Dsport (Paintball when unset) on SelectSportActivity; wearScreen
 * runs WearTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void mainScreen() {
        Activity select = launch(SelectSportActivity.class, null);
        click(select, System.getProperty("sport", "Paintball"));
        // This is the intent that the sport tap started, so MainActivity gets the same extras it
        // would receive on a phone.
        Intent next = shadowOf(select).getNextStartedActivity();
        Activity main = launch(MainActivity.class, next);
        shoot(main);
        print(main, R.id.textViewSport, R.id.textViewStatus, R.id.textViewResult, R.id.textViewUnit,
                R.id.textViewPrevResult, R.id.textViewSignalStrength, R.id.textViewSignalStrengthPeak,
                R.id.textViewRange, R.id.textViewTriggerLevel, R.id.textViewBattery, R.id.buttonConnect,
                R.id.textViewVersion);
    }

    @Test
    public void wearScreen() {
        // No sport is chosen here; WearTest is built with no intent.
        Activity wear = launch(WearTest.class, null);
        shoot(wear);
        print(wear, R.id.textViewStatus, R.id.textViewResult, R.id.textViewBattery, R.id.buttonConnect);
    }

    /**
     * The user allowed location before, and answers the screen's request to turn Bluetooth on
     * with yes.
     */
    private static Activity launch(Class<? extends Activity> screen, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permission is already held when the
        // screen's lifecycle runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Only a request whose action is ACTION_REQUEST_ENABLE is answered; any other result
        // request stays unanswered.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) {
            System.out.println("asked to turn Bluetooth on: yes");
            // The adapter is switched on before RESULT_OK is delivered, so the screen finds
            // Bluetooth enabled when it handles the answer.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        }
        // Runs the work posted to the main thread, so the returned activity has settled.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** A chronograph comes in range; where Connect is then enabled, the user taps it and one shot is fired. */
    private static void shoot(Activity screen) {
        Chronograph chronograph = new Chronograph("00:11:22:33:44:55", System.getProperty("device", "DRCHR15"), -50, true);
        chronograph.setBattery(Integer.parseInt(System.getProperty("battery", "202")));
        chronograph.advertise();
        // Advances the main looper clock by one second, running any task that falls due within it,
        // such as delayed work started by the advertisement.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("after the scan: " + ((TextView) screen.findViewById(R.id.textViewStatus)).getText());
        View connect = screen.findViewById(R.id.buttonConnect);
        // If Connect stays disabled after the scan, nothing connects and no shot is sent; the
        // printout then shows the screen as it stands.
        if (!connect.isEnabled()) {
            return;
        }
        connect.performClick();
        // Chronograph posts the connection notice to the main looper, so this idle delivers it,
        // and the app's reaction to it, before the shot arrives.
        ShadowLooper.idleMainLooper();
        // Integer.decode accepts the hex defaults: 0x01 and 0x2C become the pair 1,44, with level
        // 10.
        chronograph.shoot(Integer.decode(System.getProperty("hi", "0x01")), Integer.decode(System.getProperty("lo", "0x2C")),
                Integer.parseInt(System.getProperty("level", "10")));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Only the rows that the list currently holds as children are searched; an unmatched name
     * throws, which fails the test.
     */
    private static void click(Activity activity, String text) {
        ViewGroup list = activity.findViewById(R.id.listViewSports);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button button = list.getChildAt(i).findViewById(R.id.buttonSport);
            if (button.getText().toString().equals(text)) {
                System.out.println("tapped " + text);
                button.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no sport " + text);
    }

    private static void print(Activity activity, int... ids) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (int id : ids) {
            View view = activity.findViewById(id);
            // Each id is cast to TextView, which also covers buttonConnect because Button extends
            // TextView; each line is prefixed with the resource entry name.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + ((TextView) view).getText());
        }
    }
}
