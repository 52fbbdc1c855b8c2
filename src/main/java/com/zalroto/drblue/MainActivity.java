/*
 * Drives one screen that finds Bluetooth LE chronograph devices, connects to the one with the
 * strongest signal and shows the velocities it reports. BluetoothScanner passes devices to
 * onDeviceFound, which adds them to the static devices list; the connect button and the
 * once-a-second refreshTask both read that list. ConfigmodeManager reports link events and
 * characteristic reads, writes and notifications. Notified frames go to the VelocitySensor in
 * signalTracker, and updateReadings then shows the level, the peak and any new result, which may
 * also be spoken. Order matters: onCreate builds settings, tracker, scanner and link, onStart
 * resets the display for the selected sport, onResume asks for location and starts scanning, and
 * onStop ends the scan and the link.
 */
package com.zalroto.drblue;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalroto.drblue.configmode.BleEventListener;
import com.zalroto.drblue.configmode.ConfigmodeListener;
import com.zalroto.drblue.configmode.ConfigmodeManager;
import com.zalroto.drblue.model.NumberSpeaker;
import com.zalroto.drblue.model.SettingsManager;
import com.zalroto.drblue.model.Sport;
import com.zalroto.drblue.model.VelocitySensor;
import com.zalroto.drblue.scanner.BluetoothScanner;
import com.zalroto.drblue.scanner.ScannedDevice;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class MainActivity extends Activity implements BleEventListener, ConfigmodeListener, BluetoothScanner.ScanListener {

    /**
     * Holds the devices accepted by onDeviceFound. It is static, so it outlives one activity
     * instance, and onCreate replaces it with an empty list. clearSensors and refreshTask are what
     * shrink it.
     */
    protected static ArrayList<ScannedDevice> devices;

    protected BluetoothScanner bleScanner;
    protected Handler handler;

    /**
     * Public and static; it is set only in onStart, from the unit index of the selected sport.
     */
    public static int unitCode;

    /**
     * Replaced by clearUIValues, so discarding readings means building a new VelocitySensor
     * rather than resetting the old one.
     */
    private static VelocitySensor signalTracker;

    /*
     * UI Elements
     */
    private TextView resultText;
    private TextView prevResultText;
    private TextView triggerLevelText;
    private TextView signalStrengthText;
    private TextView signalPeakText;
    private TextView sportText;
    private TextView unitText;
    private TextView rangeText;
    private RelativeLayout connectingLayout;
    private Button connectButton;
    private Button buyButton;
    private TextView statusText;
    private TextView batteryText;
    private ImageView signalImage;
    private ImageView batteryImage;
    private Animation flashAnimation;

    /*
     * Sport settings.
     */
    private SettingsManager settings = null;

    /*
     * Bluetooth link to the chronograph device
     */
    protected ConfigmodeManager bleLink = null;

    /*
     * Keep track of which characteristics have already been read and shown
     */
    private ArrayList<BluetoothGattCharacteristic> notifiedCharacteristics = new ArrayList<>();
    /**
     * Counts connect taps while not connected. onConnectTapped shows a Bluetooth hint on the third
     * tap and resets the count, and onConnect resets it as well.
     */
    private int connectTaps = 0;

    /**
     * True from onConnect until showDisconnected. It decides whether a scan may start, whether the
     * stale-device sweep runs and which action the connect button takes.
     */
    private boolean connected = false;
    /**
     * Set when startScan tries to start the scanner and cleared by stopScan; onResume and onStop
     * read it to decide whether to start or stop.
     */
    private boolean scanning = false;
    /**
     * Set when the user denies location, so onResume does not ask again at once; onStop clears it.
     */
    private boolean locationDenied = false;

    /**
     * The dialog's single OK button only dismisses it. It has to be built on the UI thread, which
     * is why the link callbacks post it through runOnUiThread.
     */
    private void showAlert(Context context, final String title, final String message) {

        new AlertDialog.Builder(context)
                .setTitle(title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /*
     * Pass sensor data into the signal tracker.
     * update the UI afterwards
     */
    private void processBytes(byte[] frame) {

        // The tracker is fed on whatever thread calls this, and only the view update is posted to
        // the UI thread.
        signalTracker.onSensorData(frame);

        runOnUiThread (new Runnable() {
            public void run() {
                updateReadings();
            }
        });
    }

    /**
     * Returns true only for the XHIGH, XXHIGH and XXXHIGH buckets. LOW, MEDIUM, TV, HIGH and any
     * dpi not listed here fall through to false. onStart uses the result to hide the
     * previous-result view on lower-density displays.
     */
    private static boolean isHighDensity(Context context) {
        boolean highDensity = false;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                highDensity = false;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                highDensity = false;
                break;
            case DisplayMetrics.DENSITY_TV:
                highDensity = false;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                highDensity = false;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                highDensity = true;
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                highDensity = true;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                highDensity = true;
                break;
            default:
                highDensity = false;
                break;
        }

        return highDensity;
    }

    private void updateBattery(int level) {
        Log.i("MainActivity", "onBatteryLevel" );

        // Divides level by 100 to get volts, so a level of 412 gives 4.12 V.
        double voltage = (double) level / 100;

        // Maps the voltage onto a straight line where 3.6 V is 0% and 4.5 V is 100%, at 100 / 0.9
        // per volt. For example, 4.12 V gives 0.52 × 111.11 ≈ 57.8%, which is shown as 58%.
        double percent = (voltage - 3.6);
        percent *= 111.11111111111113;
        // Clamps the percentage, so voltages below 3.6 V or above 4.5 V show 0% or 100%. The
        // voltage in the text is left unclamped.
        if (percent < 0) {
            percent = 0;
        }

        if (percent > 100) {
            percent = 100;
        }

        // Locale.US keeps the decimal point as a dot, giving text such as "58% 4.12V".
        final String batteryString = String.format(Locale.US, "%.0f%% %.2fV", percent, voltage);

        // Sets the text and makes the battery icon visible again, undoing hideBattery, which
        // clearSensors calls.
        runOnUiThread (new Runnable() {
            public void run() {
                batteryText.setText(batteryString);
                showBattery();
            }
        });

    }

    @SuppressLint("SetTextI18n")
    private void showFoundSensor() {
        Log.i("MainActivity", "onFoundSensor");

        // Acts only while not connected, so a device found during a session leaves the Connected
        // status and the Disconnect button as they are.
        if (!connected) {
            connectButton.startAnimation(flashAnimation);
            connectButton.setEnabled(true);
            connectButton.setAlpha(1.0f);
            statusText.setText("Found Device(s): " + devices.size());
        }

    }

    @SuppressLint("SetTextI18n")
    private void showDisconnected() {
        Log.i("MainActivity", "onDisconnect");
        // Clears the flag first so that scanning and refreshTask treat the app as idle again.
        // clearSensors then empties the device list and disables the button until a new device is
        // found.
        connected = false;

        connectButton.setText("Connect");
        connectingLayout.setVisibility(View.VISIBLE);

        clearSensors();

        signalImage.setImageResource(R.drawable.disconnectedicon);
    }

    private void clearUIValues() {
        Log.i("MainActivity", "clearUIValues()");
        // Called from onStart, onConnect and the clear button, so each of these starts a fresh
        // tracker with the settings current at that moment.
        signalTracker = new VelocitySensor(settings);

        resultText.setText("0");

        // The optional views are null-checked because the layout may not contain them, in which
        // case findViewById returns null.
        if (prevResultText != null) {
            prevResultText.setText("");
        }

        // Plays a single 100 ms fade-in (repeat 0) to mark the reset.
        animateView(resultText,0);

        if (signalStrengthText != null) {
            signalStrengthText.setText("0%");
        }

        if (signalPeakText != null) {
            signalPeakText.setText("[0%]");
        }

    }


    /*
     * Update UI with signal strength and resulting velocity
     */
    private void updateReadings() {

        // set signal strength
        String signalValue = signalTracker.getLevel() + "%";
        signalStrengthText.setText(signalValue);

        // set recent peak signal strength value
        String signalPeak = "[" + signalTracker.getTriggerLevel() + "%]";
        signalPeakText.setText(signalPeak);

        // when there's a new result, do stuff
        if (signalTracker.isReady()){

            // Copies the old result to the previous-result view before it is overwritten, which
            // keeps one step of history.
            if(prevResultText != null) {
                prevResultText.setText(resultText.getText());
            }

            boolean decimal = false;
            // Unit index 3 is shown with two decimals and spoken as a decimal; every other unit is
            // rounded to a whole number. For example, 12.346 becomes "12.35" under index 3, and
            // 12.6 becomes "13" under any other index.
            if (settings.getSelectedSport().getUnitIndex() == 3) {
                decimal = true;
                String filteredString = String.format(Locale.US, "%.2f", signalTracker.getConvertedVelocity());
                resultText.setText(filteredString);
            } else {
                String filteredString = "" + (int) Math.round(signalTracker.getConvertedVelocity());
                resultText.setText(filteredString);
            }

           // Any non-zero voice setting speaks the converted value. The decimal flag tells the
           // speaker which of the two formats was shown.
           if (settings.getVoice() != 0) {
               NumberSpeaker speaker = NumberSpeaker.getInstance(MainActivity.this);
               speaker.speak(signalTracker.getConvertedVelocity(), decimal);
           }

            animateView(resultText,0);
        }

        // Clearing the flag after every update means the next frame without a new result changes
        // only the level and the peak. It also stops the same velocity from being shown or spoken
        // twice.
        signalTracker.setReady(false);
    }

    private void hideBattery() {
        batteryImage.setVisibility(View.INVISIBLE);
        batteryText.setText("");
    }

    private void showBattery() {
        batteryImage.setVisibility(View.VISIBLE);
    }

    /*
     * this is called to start our scan for sensors
     */
    private void startScan() {
        // Checks run in a fixed order: Bluetooth is on, location permission is granted, and no
        // link is open. If the permission is missing, a request with code 34 is made and the
        // method returns. onRequestPermissionsResult later passes the answer to onActivityResult,
        // which calls startScan again if it was granted.
        Log.i("MainActivity", "startScan()");

        // make sure bluetooth is on
        if (!isBluetoothEnabled()) {
            // Returns without a message. The enable request made in onCreate is what asks the
            // user, and its result (code 33) restarts the scan.
            return;
        }

        // if we don't have permission to scan, launch dialog
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    34);
            return;
        }

        if (connected) {
            Toast.makeText(this, "Still connected", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Sets the flag before the scanner starts. If starting throws, the activity shows a
            // toast and finishes.
            scanning = true;
            bleScanner.addListener(this);
            bleScanner.startScan();
        } catch (Exception e) {
            e.printStackTrace();
            android.widget.Toast.makeText(MainActivity.this, "BLE scan failed to start", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Reverses startScan: it clears the flag and removes this activity as a listener before
     * stopping the scanner.
     */
    private void stopScan() {
        scanning = false;
        bleScanner.removeListener(this);
        bleScanner.stopScan();
    }

    /*
     * cleanup any sensors we may have discovered or connected to
     */
    @SuppressLint("SetTextI18n")
    void clearSensors() {
        Log.i("MainActivity", "clearSensors");
        // Empties both the local list and the scanner's own list, so a device has to be found
        // again before showFoundSensor re-enables the connect button.
        devices.clear();
        bleScanner.clearDevices();

        connectButton.setEnabled(false);
        connectButton.setAlpha(0.5f);
        connectButton.clearAnimation();

        statusText.setText("Searching DR Chrono");

        hideBattery();
    }


    /*
     * Bluetooth Events
     */

    @Override
    public void onBatteryValue(int sensorValue) {
        // Only logs the value; the battery display is fed by the battery characteristic in
        // CharacteristicUpdater.
        Log.i("MainActivity", "onBatteryValueReceived" );
    }

    /**
     * Runs on the UI thread for each characteristic read and turns its first byte into a display
     * value chosen by UUID. A characteristic object is handled only the first time, because it is
     * then kept in notifiedCharacteristics. Each branch returns once it matches, so at most one
     * applies.
     */
    private class CharacteristicUpdater implements Runnable {
        private BluetoothGattCharacteristic chr;

        CharacteristicUpdater(BluetoothGattCharacteristic characteristic) {
            this.chr = characteristic;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void run() {
            // don't re-show results from the same characteristic
            if (notifiedCharacteristics.contains(chr)) {
                return;
            }

            Log.i("MainActivity", "adding new uuid" );
            notifiedCharacteristics.add(chr);

            UUID uuid = chr.getUuid();
            // Only byte 0 is used, read as unsigned 8-bit, so the raw value lies between 0 and 255
            // before each branch converts it.
            int value = chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

            if (uuid.compareTo(ConfigmodeManager.SAMPLING_FREQUENCY_UUID) == 0) {
                // only logged, for diagnostics
                Log.i("MainActivity", "Frequency from ble: " + Sport.identityInt(value) );
                return;
            }

            if (uuid.compareTo(ConfigmodeManager.TRIGGER_LEVEL_UUID) == 0) {
                int triggerLevel = SettingsManager.toPercent(value);
                Log.i("MainActivity", "trigger level from ble: " + triggerLevel + "" );
                triggerLevelText.setText(triggerLevel + "%");
                return;
            }

            if (uuid.compareTo(ConfigmodeManager.LOWER_LIMIT_UUID) == 0) {
                String units = settings.getSelectedSport().getUnits();
                // The lower limit comes from the raw byte via Sport.twice. min is the speed at
                // that limit, and max is the speed at that limit plus the sport's stored limit
                // add. Both go through DopplerUnits.toFrequency and convertSpeed in the sport's
                // unit, and the int casts drop any fraction, so 41.9 shows as 41.
                int ts = Sport.twice(value);
                Log.i("MainActivity", "min velocity from ble: " + ts + "ms" );

                double fs = DopplerUnits.toFrequency(ts);

                int min = (int) DopplerUnits.convertSpeed(fs, settings.getSelectedSport().getUnitIndex());

                double deltaFs = DopplerUnits.toFrequency(ts + settings.getSelectedSport().getLimitAdd());
                int max = (int) DopplerUnits.convertSpeed(deltaFs, settings.getSelectedSport().getUnitIndex());

                rangeText.setText(min + units + " - " + max + units);
                return;
            }

            if (uuid.compareTo(ConfigmodeManager.LIMIT_ADD_UUID) == 0) {
                // shows velocity range
                String units = settings.getSelectedSport().getUnits();

                // Here the upper end comes from the received value alone, while the lower end uses
                // the lower limit stored in the selected sport rather than a value read from the
                // device.
                int addTs = Sport.passThrough(value);
                Log.i("MainActivity", "velocity add from ble: " + addTs );

                double fs = DopplerUnits.toFrequency(settings.getSelectedSport().getLowerLimit());
                int lower = (int) DopplerUnits.convertSpeed(fs, settings.getSelectedSport().getUnitIndex());

                double deltaFs = DopplerUnits.toFrequency(addTs);
                int upper = (int) DopplerUnits.convertSpeed(deltaFs, settings.getSelectedSport().getUnitIndex());

                rangeText.setText(lower + units + " - " + upper + units);

                return;
            }

            if (uuid.compareTo(ConfigmodeManager.BATTERY_UUID) == 0) {

                // handle battery voltage here
                Log.i("MainActivity", "battery from ble: " + SettingsManager.doubled(value));
                // Passes the raw byte through SettingsManager.doubled before updateBattery, which
                // then divides by 100 to get volts.
                updateBattery(SettingsManager.doubled(value));
            }


        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic chr) {
        // Logs the raw first byte, then hands the display work to CharacteristicUpdater on the UI
        // thread, since views may only be changed there.
        Log.i("MainActivity", "onRead: " + chr.getUuid() + " value: "
                + chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

        runOnUiThread(new CharacteristicUpdater(chr));
    }

    @Override
    public void onCharacteristicNotified(BluetoothGattCharacteristic chr, byte[] frame) {
        Log.i("MainActivity", "onNotified()");

        // Every notified frame is processed; unlike reads, frames are not checked for repeats.
        processBytes(frame);
    }

    /**
     * Fades the view in from transparent over 100 ms. repeat goes to setRepeatCount, so 0 plays
     * the fade once and each extra count plays it again.
     */
    public void animateView(View v, int repeat) {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(100); //You can manage the blinking time with this parameter
        anim.setRepeatCount(repeat);
        v.startAnimation(anim);
    }

    // see ScanListener
    @Override
    public void onDeviceFound(ScannedDevice found) {
        Log.i("MainActivity", "onDeviceScanned()");

        // Drops devices that report firmware below 15 before they reach devices, so they never
        // enable the connect button.
        if (found.firmwareVersion < 15) {
            Log.i("MainActivity", "too old firmwate");
            return;
        }

        // Changes the list here and posts the button update to the UI thread.
        devices.add(found);
        runOnUiThread (new Runnable() {
            public void run() {
                showFoundSensor();
            }
        });
    }

    @Override
    public void onError(String msg, int code) {
        // Treats any scanner error like a lost link: the connection state is reset and the user is
        // told to reconnect.
        Log.i("MainActivity", "onError: " + msg + " " + code );
        runOnUiThread (new Runnable() {
            public void run() {
                showDisconnected();
                showAlert(MainActivity.this, "Connection lost", "Try to reconnect");
            }
        });
    }

    @Override
    public void onStatusChanged(boolean connected) {
    }

    @SuppressLint("SetTextI18n")
    void onConnect() {
        // Runs on the UI thread via onLinkEstablished. It resets the readings and the tap counter,
        // switches the button to Disconnect and hides the connecting overlay.
        Log.i("MainActivity", "onConnect" );
        connected = true;
        connectTaps = 0;
        clearUIValues();
        connectButton.setText("Disconnect");
        connectingLayout.setVisibility(View.INVISIBLE);

        // stop animations
        connectButton.clearAnimation();

        statusText.setText("Connected");

        connectButton.setAlpha(1.0f);
        connectButton.setEnabled(true);

        signalImage.setImageResource(R.drawable.connectedicon);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGattCharacteristic chr) {
        Log.i("MainActivity", "onWrite: " + chr.getUuid() + " value: "
                + chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));

        // Only logs each known characteristic, in the same conversions the read path uses; nothing
        // on screen changes.
        UUID uuid = chr.getUuid();
        int value = chr.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);

        if (uuid.compareTo(ConfigmodeManager.SAMPLING_FREQUENCY_UUID) == 0) {
            Log.i("MainActivity", "Frequency to ble: " + Sport.identityInt(value) );
            return;
        }

        if (uuid.compareTo(ConfigmodeManager.TRIGGER_LEVEL_UUID) == 0) {
            int triggerLevel = SettingsManager.toPercent(value);
            Log.i("MainActivity", "trigger level to ble: " + triggerLevel + "" );
            return;
        }

        if (uuid.compareTo(ConfigmodeManager.LOWER_LIMIT_UUID) == 0) {
            int ts = Sport.twice(value);
            Log.i("MainActivity", "min velocity to ble: " + ts );
            return;
        }

        if (uuid.compareTo(ConfigmodeManager.LIMIT_ADD_UUID) == 0) {
            int addTs = Sport.passThrough(value);
            Log.i("MainActivity", "velocity add to ble: " + addTs );
            return;
        }

        if (uuid.compareTo(ConfigmodeManager.BATTERY_UUID) == 0) {

            // handle battery voltage here
            Log.i("MainActivity", "battery to ble: " + SettingsManager.doubled(value));
        }

    }


    /*
     * ConfigmodeManager Communication Events
     */

    @Override
    public void onLinkEstablished() {
        // onConnect changes views, so it is posted to the UI thread rather than called directly.
        runOnUiThread (new Runnable() {
            public void run() {
                onConnect();
            }
        });
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onDisconnected() {
        runOnUiThread (new Runnable() {
            public void run() {
                showDisconnected();
            }
        });
    }

    @Override
    public void onLinkLoss() {
        Log.i("MainActivity", "onLinklossOccur()");
        // Does the same reset as onDisconnected, plus an alert telling the user to reconnect.
        runOnUiThread (new Runnable() {
            public void run() {
                showDisconnected();
                showAlert(MainActivity.this, "Connection lost", "Try to reconnect");
            }
        });
    }

    @Override
    public void onDeviceReady() {
        Log.i("MainActivity", "onDeviceReady" );
    }

    @Override
    public void onDataStale() {
    }

    @Override
    public void onBonded() {
        Log.i("MainActivity", "onBonded" );
    }

    @Override
    public void onDeviceNotSupported() {
        Log.i("MainActivity", "onDeviceNotSupported" );
    }

    /**
     * Returns false when the Bluetooth service or adapter is missing as well as when the adapter
     * is off, so callers need no null checks.
     */
    protected boolean isBluetoothEnabled() {
        BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        if (bm == null) {
            return false;
        }

        BluetoothAdapter adapter = bm.getAdapter();

        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the system to turn Bluetooth on; the answer comes back to onActivityResult with request
     * code 33.
     */
    protected void requestBluetoothEnable() {
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, 33);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 33 is the Bluetooth enable request and 34 the location permission, which reaches
        // here from onRequestPermissionsResult with null data. Either one restarts the scan only
        // on RESULT_OK.
        Log.i("MainActivity", "onActivityResult() " + requestCode + " " + resultCode);
        // Check which request we're responding to
        if (requestCode == 33) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                startScan();
            }
        }

        if (requestCode == 34) {
            // Make sure the request was successful
            if (resultCode == RESULT_OK) {
                startScan();
            }
        }
    }

    /**
     * The answer to the location request (34) comes here and is handed to onActivityResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Treats an empty grantResults array as a denial. Only the first entry is checked, because
        // each request in this class asks for a single permission.
        locationDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
        onActivityResult(requestCode, locationDenied ? RESULT_CANCELED : RESULT_OK, null);
    }

    public void onBuyTapped(View view) {
        Log.i("MainActivity", "onBuyTapped()");
        // Opens a fixed web address in whatever app handles ACTION_VIEW for it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example"));
        startActivity(browserIntent);
    }

    public void onClearTapped(View view) {
        Log.i("MainActivity", "onClearTapped()");
        // Discards the current reading even while connected; the link and the device list are left
        // untouched.
        clearUIValues();
    }

    public void onConnectTapped(View view) {
        Log.i("MainActivity", "onConnectTapped()");
        if (!connected) {
            // Tap counting applies only while disconnected. For example, taps one and two just
            // connect, and tap three also shows the hint and sets the count back to 0.
            connectTaps++;
            if (connectTaps >= 3) {
                showAlert(this, "Bluetooth", "If bluetooth fails to connect, try to turn your Android device bluetooth off and then back on.");
                connectTaps = 0;
            }
            Log.i("MainActivity", "connecting" );
            // Expects at least one device. The button is enabled by showFoundSensor after a device
            // is added, and disabled by clearSensors when the list is emptied.
            ScannedDevice best = devices.get(0);

            // pick the device with the strongest signal
            for (ScannedDevice d : devices) {
                // The strict comparison keeps the earlier device when rssi values are equal. For
                // example, -60 replaces -72, but a second -60 does not replace the first.
                if (d.rssi > best.rssi) {
                    best = d;
                }
            }

            // The screen switches to its connected state only later, in onConnect via
            // onLinkEstablished, not here.
            bleLink.connect(best.device);
        } else {
            Log.i("MainActivity", "disconnecting" );
            bleLink.disconnect();
        }
    }

    /*
     * Begin of boilerplate Android lifecycle methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w("MainActivity", "onCreate");
        setContentView(R.layout.activity_radar_black_relative);
        resultText = (TextView) findViewById(R.id.textViewResult);
        prevResultText = (TextView) findViewById(R.id.textViewPrevResult);
        signalStrengthText = (TextView) findViewById(R.id.textViewSignalStrength);

        // signalPeakText is null when this lookup fails. clearUIValues checks for that case.
        try {
            signalPeakText = (TextView) findViewById(R.id.textViewSignalStrengthPeak);
        } catch (Exception ex) {
            signalPeakText = null;
        }

        triggerLevelText = (TextView) findViewById(R.id.textViewTriggerLevel);
        sportText = (TextView) findViewById(R.id.textViewSport);
        connectingLayout = (RelativeLayout) findViewById(R.id.layoutConnecting);

        connectButton  = (Button) findViewById(R.id.buttonConnect);
        unitText = (TextView) findViewById(R.id.textViewUnit);

        statusText = (TextView) findViewById(R.id.textViewStatus);

        rangeText = (TextView) findViewById(R.id.textViewRange);

        buyButton = (Button) findViewById(R.id.buttonBuy);

        signalImage = (ImageView) findViewById(R.id.imageViewSignal);
        batteryImage = (ImageView) findViewById(R.id.imageViewBattery);
        batteryText = (TextView) findViewById(R.id.textViewBattery);

        TextView version = (TextView) findViewById(R.id.textViewVersion);

        // A blank placeholder stays if the package lookup fails. Otherwise the text reads like
        // "v2.1.7" for version name 2.1 and version code 7.
        version.setText("   ");

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;

            version.setText(String.format(Locale.US, "v%s.%d", versionName, versionCode));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // load settings
        // perform migration first
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // settings is null on every new instance, since it is only assigned just below. Migration
        // therefore always runs before getInstance reads the stored preferences.
        if (settings == null) {
            SettingsManager.performMigration(prefs);
        }

        settings = SettingsManager.getInstance(getApplicationContext(), prefs);

        // Created after the settings, because the tracker is built from them.
        signalTracker = new VelocitySensor(settings);
        flashAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.flash);

        //setup Bluetooth
        devices = new ArrayList<>();
        // Unpauses the scanner here. Scanning itself starts only from onResume, once Bluetooth and
        // location allow it.
        bleScanner = BluetoothScanner.getInstance(this);
        bleScanner.setPaused(false);

        if (!isBluetoothEnabled()) {
            requestBluetoothEnable();
        }

        // Enables notifications before setting the listener. Measurement frames reach this
        // activity through onCharacteristicNotified.
        bleLink = new ConfigmodeManager(this.getApplicationContext(), settings);
        bleLink.setNotificationsEnabled(true);
        bleLink.setListener(this);

        // Created in onCreate, this Handler posts to the main thread, so refreshTask runs there.
        // It reschedules itself until onDestroy removes it.
        handler = new Handler();
        handler.post(refreshTask);
    }


    // invalidate stale devices every second
    private Runnable refreshTask = new Runnable() {
       // While disconnected, removes at most one stale device per tick. The loop breaks right
       // after remove, because continuing a for-each over a list it has just changed would throw
       // ConcurrentModificationException. Any removal then clears every found device through
       // clearSensors, so a scan has to find them again.
       public void run() {
            Log.d("Handlers", "Called on main thread");

            if (!connected) {
                boolean invalidated = false;
                for (ScannedDevice device : devices) {
                    if (device.isStale()) {
                        Log.i("MainActivity", "device outdated");
                        devices.remove(device);
                        invalidated = true;
                        break;
                    }
                }

                if (invalidated) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            clearSensors();
                        }
                    });

                }
            }

            // Reposts every 1000 ms whether or not a link is open, so the sweep resumes as soon as
            // connected turns false.
            handler.postDelayed(this, 1 * 1000);
        }
    };


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_radar, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops refreshTask, which otherwise reposts itself after the activity is destroyed.
        handler.removeCallbacks(refreshTask);

        Log.w("MainActivity", "onDestroy");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens SettingsActivity; onStart applies any changed sport when this screen is shown
        // again.
        if (id == R.id.menu_settings) {
            Intent i = new Intent();

            i.setComponent(new ComponentName(this, SettingsActivity.class));
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w("MainActivity", "onPause");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.w("MainActivity", "Resume");

        // Starts no scan without location access. The answer to the request continues at
        // onRequestPermissionsResult, which starts the scan if it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!locationDenied) {
                Log.i("MainActivity", "request permission from onResume");
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        34);
            }
            return;
        }

        // try scanning on resume
        if (!scanning &&  !connected) {
            // Checks both flags, so resuming during a scan or while a link is open leaves it
            // alone.
            startScan();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.w("MainActivity", "onStart");
        // Applies the selected sport each time the screen becomes visible, so a choice made in
        // another activity shows on return. DopplerUnits receives the sport's weight before any
        // range conversion, and unitCode is refreshed.
        Sport s = settings.getSelectedSport();

        DopplerUnits.setProjectileMass(settings.getSelectedSport().getWeight());

        String units = s.getUnits();
        unitCode = s.getUnitIndex();

        Log.i("Prefs", "Units: " + units);

        unitText.setText(units);

        if (sportText != null) {
            sportText.setText(settings.getSelectedSport().getName());
        }

        // Resets the readings and found devices on every start. The trigger level and range then
        // show -- until CharacteristicUpdater sets them from device reads.
        clearUIValues();
        clearSensors();

        triggerLevelText.setText("--");
        rangeText.setText("--");

        if (prevResultText != null)
        {
            // Shows the previous result only when the sport is enabled and isHighDensity is true.
            // Otherwise the view is INVISIBLE, which still keeps its space in the layout.
            prevResultText.setVisibility(s.isEnabled() && isHighDensity(MainActivity.this) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.w("MainActivity", "onStop");

        // Scanning and the link end when the screen is hidden, and found devices are cleared.
        // onResume restarts the scan, and asks for a denied location again.
        locationDenied = false;
        if (scanning) {
            Log.i("MainActivity", "stop scanning");
            stopScan();
        }

        if (connected) {
            Log.i("MainActivity", "disconnect");
            bleLink.disconnect();
        }

        // Posted to the UI thread; it empties the device list and disables the connect button, as
        // in showDisconnected.
        runOnUiThread(new Runnable() {
            public void run() {
                clearSensors();
            }
        });
    }
}
