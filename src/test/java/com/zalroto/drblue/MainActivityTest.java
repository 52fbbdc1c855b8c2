/*
 * Runs the main screen against stub chronographs and checks what it shows. It covers the
 * placeholders before a link, the Bluetooth and then location prompts that come before any scan,
 * and how found devices are listed, dropped and chosen. It also covers the settings written and
 * read on connect, how shots and battery values become text, and the dialogs for taps and lost
 * links. Shots are given as two bytes read as one big-endian number plus a signal byte, and the
 * looper is idled after each event so the screen's callbacks run.
 */
package com.zalroto.drblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

import com.zalroto.drblue.stub.Chronograph;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

public class MainActivityTest extends Screens {

    /**
     * Title of the newest alert dialog; it fails if none was shown, so tests that expect no dialog
     * check for null instead.
     */
    private static String dialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void firstScreenShowsSportVersionAndPlaceholders() {
        Activity main = launch(MainActivity.class).get();
        assertEquals("Paintball", text(main, R.id.textViewSport));
        assertEquals("ft/s", text(main, R.id.textViewUnit));
        assertEquals("v1.0.1", text(main, R.id.textViewVersion));
        assertEquals("0", text(main, R.id.textViewResult));
        assertEquals("--", text(main, R.id.textViewTriggerLevel));
        assertEquals("--", text(main, R.id.textViewRange));
        assertEquals("Searching DR Chrono", text(main, R.id.textViewStatus));
        // Connect stays disabled until a device is listed.
        assertFalse(main.findViewById(R.id.buttonConnect).isEnabled());
    }

    @Test
    public void asksForBluetoothThenLocationAndScansOnOk() {
        // Bluetooth off and location denied, so both prompts must come before any scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<MainActivity> screen = launch(MainActivity.class);
        MainActivity main = screen.get();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        // Other activities may be started first, so the queue is searched for the enable request.
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.intent.getAction()))
            enable = shadowOf(main).getNextStartedActivityForResult();
        // 33 and 34 are the request codes the screen uses for enabling Bluetooth and for location.
        assertEquals(33, enable.requestCode);
        assertEquals(0, scans());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Only after Bluetooth is on does the location request follow, and still no scan runs
        // while it is unanswered.
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        assertEquals(34, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(0, scans());
        denyThenAllowLocation(screen);
    }

    @Test
    public void scanListsNewChronographsOnlyAndConnectPicksTheStrongest() {
        Activity main = launch(MainActivity.class).get();
        // Of the five advertisers only these two are counted as found; Connect then goes to the
        // stronger signal, -40 over -80.
        Chronograph weak = new Chronograph("00:00:00:00:00:15", "DRCHR15", -80, true);
        Chronograph strong = new Chronograph("00:00:00:00:00:16", "FXCHR16", -40, true);
        for (Chronograph device : new Chronograph[]{weak, strong,
                new Chronograph("00:00:00:00:00:12", "DRCHR12", -10, true),
                new Chronograph("00:00:00:00:1A:2B", "1A2B", -10, true),
                new Chronograph("00:00:00:00:00:01", "Phone", -10, true)})
            device.advertise();
        assertEquals("Searching DR Chrono", text(main, R.id.textViewStatus));

        // One second of looper time lets the once-a-second refresh take in the advertisements.
        idle(1);
        assertEquals("Found Device(s): 2", text(main, R.id.textViewStatus));
        main.findViewById(R.id.buttonConnect).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(strong.isConnected());
        assertFalse(weak.isConnected());
    }

    @Test
    public void deviceUnseenForThreeSecondsIsDroppedUntilTheScreenIsDestroyed() {
        ActivityController<MainActivity> screen = launch(MainActivity.class);
        Activity main = screen.get();
        new Chronograph("00:00:00:00:00:15", "DRCHR15", -50, true).advertise();
        idle(1);
        assertEquals("Found Device(s): 1", text(main, R.id.textViewStatus));
        // Last seen at one second, the device is gone after four more, past the three-second
        // limit, and Connect is disabled again.
        idle(4);
        assertEquals("Searching DR Chrono", text(main, R.id.textViewStatus));
        assertFalse(main.findViewById(R.id.buttonConnect).isEnabled());
        destroyEndsTheRefresh(screen);
    }

    @Test
    public void connectWritesTheSportsSettingsReadsThemBackAndShowsThem() {
        Activity main = launch(MainActivity.class).get();
        Chronograph chronograph = connect(main, 202);
        // Four writes, then five reads back, then notifications on, each once and in this order,
        // as the request queue runs them one by one; the value 202 read from 1627 matches the
        // battery given to connect.
        assertEquals(Arrays.asList("write 162A 100", "write 1628 22", "write 1625 6", "write 1626 40",
                "read 162A 100", "read 1628 22", "read 1627 202", "read 1626 40", "read 1625 6", "notify 1624"),
                chronograph.log);
        assertEquals("Connected", text(main, R.id.textViewStatus));
        assertEquals("Disconnect", text(main, R.id.buttonConnect));
        // The trigger level and range come from the settings read back; the battery volts in these
        // tests are the raw value times 0.02, so 202 gives 4.04.
        assertEquals("30%", text(main, R.id.textViewTriggerLevel));
        assertEquals("144ft/s - 472ft/s", text(main, R.id.textViewRange));
        assertEquals("49% 4.04V", text(main, R.id.textViewBattery));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageViewBattery).getVisibility());
    }

    @Test
    public void batteryPercentIsClampedToTheRange() {
        Activity main = launch(MainActivity.class).get();
        Chronograph chronograph = connect(main, 255);
        // 255 gives 5.10 V and shows 100%; after a reconnect, 150 gives 3.00 V and shows 0%.
        assertEquals("100% 5.10V", text(main, R.id.textViewBattery));
        // The first tap disconnects; the device must advertise again and be listed before the
        // second tap connects.
        main.findViewById(R.id.buttonConnect).performClick();
        chronograph.setBattery(150);
        chronograph.advertise();
        idle(1);
        main.findViewById(R.id.buttonConnect).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0% 3.00V", text(main, R.id.textViewBattery));
    }

    @Test
    public void shotsAtOrOverTheTriggerShowTheirVelocity() {
        Activity main = launch(MainActivity.class).get();
        Chronograph chronograph = connect(main, 202);
        // 0x012C is 300, which at 46.714 ft/s per 1000 gives 14.01, shown as 14; signal 10 shows
        // 50%, five per unit, over the 30% trigger.
        chronograph.shoot(0x01, 0x2C, 10);
        ShadowLooper.idleMainLooper();
        assertEquals("14", text(main, R.id.textViewResult));
        assertEquals("50%", text(main, R.id.textViewSignalStrength));
        assertEquals("[50%]", text(main, R.id.textViewSignalStrengthPeak));

        // Signal 2 is 10%, under the trigger, so the strength updates but the result stays.
        chronograph.shoot(0x02, 0x00, 2);
        ShadowLooper.idleMainLooper();
        assertEquals("14", text(main, R.id.textViewResult));
        assertEquals("10%", text(main, R.id.textViewSignalStrength));

        // Signal 6 is 30%, exactly the trigger, so it counts: 0x0200 is 512, about 23.9 ft/s shown
        // as 24, and 14 moves to the previous result.
        chronograph.shoot(0x02, 0x00, 6);
        ShadowLooper.idleMainLooper();
        assertEquals("24", text(main, R.id.textViewResult));
        assertEquals("14", text(main, R.id.textViewPrevResult));
    }

    @Test
    public void everyThirdTapWithoutConnectionShowsTheBluetoothHint() {
        Activity main = launch(MainActivity.class).get();
        new Chronograph("00:00:00:00:00:15", "DRCHR15", -50, true).advertise();
        idle(1);
        View connect = main.findViewById(R.id.buttonConnect);
        // The looper is not idled between taps, so no link comes up; only the third tap brings the
        // hint dialog.
        connect.performClick();
        connect.performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        connect.performClick();
        assertEquals("Bluetooth", dialogTitle());
    }

    @Test
    public void disconnectClearsDevicesAndALostLinkIsReported() {
        Activity main = launch(MainActivity.class).get();
        Chronograph chronograph = connect(main, 202);
        // A user disconnect clears the list and shows no dialog, matching GattManager's asked-for
        // branch.
        main.findViewById(R.id.buttonConnect).performClick();
        assertEquals("Connect", text(main, R.id.buttonConnect));
        assertEquals("Searching DR Chrono", text(main, R.id.textViewStatus));
        assertFalse(main.findViewById(R.id.buttonConnect).isEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        chronograph.advertise();
        idle(1);
        main.findViewById(R.id.buttonConnect).performClick();
        ShadowLooper.idleMainLooper();
        // A drop that was not asked for goes down the link-loss branch and shows the
        // lost-connection dialog.
        chronograph.dropLink();
        assertEquals("Connect", text(main, R.id.buttonConnect));
        assertEquals("Connection lost", dialogTitle());
    }

    @Test
    public void deviceWithoutTheServiceIsNotKept() {
        Activity main = launch(MainActivity.class).get();
        // false makes this stub lack the required service.
        Chronograph other = new Chronograph("00:00:00:00:00:15", "DRCHR15", -50, false);
        other.advertise();
        idle(1);
        main.findViewById(R.id.buttonConnect).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(other.isConnected());
        // The screen logs the not-supported callback, and the empty stub log shows no request was
        // queued before the disconnect.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals("onDeviceNotSupported")));
        assertEquals("Connect", text(main, R.id.buttonConnect));
        assertTrue(other.log.isEmpty());
    }

    @Test
    public void clearResetsTheReadings() {
        Activity main = launch(MainActivity.class).get();
        connect(main, 202).shoot(0x01, 0x2C, 10);
        ShadowLooper.idleMainLooper();
        // The Clear button has no id, so it is found by its text.
        withText(main.getWindow().getDecorView(), "Clear").performClick();
        assertEquals("0", text(main, R.id.textViewResult));
        assertEquals("0%", text(main, R.id.textViewSignalStrength));
        assertEquals("[0%]", text(main, R.id.textViewSignalStrengthPeak));
    }

    @Test
    public void buyOpensTheVendorsPage() {
        Activity main = launch(MainActivity.class).get();
        // Opens the vendor page through a VIEW intent with the page's address as data.
        main.findViewById(R.id.buttonBuy).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.vendor.example", page.getDataString());
    }
}
