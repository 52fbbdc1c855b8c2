/*
 * Scans for BLE sensor devices, connects to the one with the strongest signal, and shows each
 * velocity reading that arrives by notification, plus the battery level read from a
 * characteristic. onCreate builds the settings, sensor model, scanner and connection manager, then
 * starts a self-repeating task that drops the found devices when one goes stale. Scanner callbacks
 * add devices to the shared static list and enable the connect button. Connection callbacks hop to
 * the UI thread to switch between connected and disconnected views. onStart resets values and the
 * list, onResume starts scanning, and onStop stops scanning and disconnects.
 */
package com.zalroto.drblue;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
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

/**
 * Main activity of the app.
 * @see BleEventListener
 * @see ConfigmodeListener
 * @see BluetoothScanner.ScanListener
 */
public class WearTest extends Activity implements BleEventListener, ConfigmodeListener, BluetoothScanner.ScanListener{
	
	/** UI controls */
	private Button connectButton;
	private ImageView batteryIcon;
	private TextView statusText, resultText, batteryText;
	private RelativeLayout connectingLayout;
	/**
	 * Loaded in onCreate and started on the connect button when a device is found; showConnected
	 * and clearSensors clear it.
	 */
	private Animation flashAnimation;

	/**
	 * Set in onStart from the selected sport's unit index; updateResult reads the index again from
	 * settings into a local of the same name instead of using this field.
	 */
	public static int units;
	/** Application settings */
	private SettingsManager settings = null;
	/**
	 * Static and replaced with a fresh VelocitySensor in onCreate and in every clearValues call,
	 * so any half-built reading is dropped on connect and on start.
	 */
	private static VelocitySensor measurements;
	
	/** BLE controller class to initiate and handle connection events */
	protected ConfigmodeManager bleConnection = null;
	/** Array to hold BLE characteristics */
	private ArrayList<BluetoothGattCharacteristic> discoveredCharacteristics=new ArrayList<BluetoothGattCharacteristic>();

	/**
	 * Counts taps on the connect button while disconnected; the third tap shows a hint and resets
	 * it, and showConnected also sets it back to zero.
	 */
	private int tapCount=0;
	
	/**
	 * connected changes only in showConnected and showDisconnected, and scanning only in startScan
	 * and stopScan, since onStatusChanged is empty.
	 */
	private boolean connected=false, scanning=false;
	/** Set when the user denies location, so onResume does not ask again at once; onStop clears it. */
	private boolean locationDenied=false;
	
	/** BLE scanning class to find ble devices */
	protected BluetoothScanner scanner;

	/** script hdandler */
	protected Handler handler;
	/** List of found ble devices */
	protected static ArrayList<ScannedDevice> devices;
	/** script that checks for devices that have "expired" */
	private Runnable refreshTask= new Runnable(){ 
		@Override 
		public void run() {
			// Runs on the thread of the handler created in onCreate, and does its work only while
			// disconnected, so a list the user is choosing from can shrink but a connection is
			// never disturbed.
			Log.i("Handlers", "Called on main thread");
			boolean reset=false;
            if(connected==false){
            	for(ScannedDevice device:devices){
                	if(device.isStale()){
                		Log.i("MainActivity", "device outdated");
                		// The break is needed because removing from the list inside a for-each
                		// loop and then continuing would throw ConcurrentModificationException; at
                		// most one device is removed per tick.
                		devices.remove(device);
                		reset=true;
                		break;
                	}
                }

				// One stale device clears the whole list, the scanner's list and the connect
				// button, so every device must be found again by the scan.
				if(reset){
					clearSensors();
					scanner.clearDevices();
				}
            }
			// Reposts itself every 1000 ms whatever happened above; the chain ends only when
			// onDestroy removes the callback.
			handler.postDelayed(this, 1000);
		}
	};
	


	//Messages

	/**
	 * Shows an alert with Title and Message
     */
	private void showMessage(Context context, String title, String message){
		new AlertDialog.Builder(context).setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * Updates values from the data received from the ble.
     */
	private void handleData(byte[] data){
		// The sensor model parses the payload on the calling thread; only the view update is
		// posted to the UI thread.
		measurements.onSensorData(data);
    	
    	runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	updateResult();
            } });
	}



	
	/**
	 * Updates the battery level to UI
     */
	private void showBatteryLevel(int centivolts){
		Log.i("MainActivity","onBatteryLevel");
		// Example: 400 centivolts gives 4.00 V and (4.00 - 3.6) * 111.11 = 44.4, shown as "44%
		// 4.00V"; 350 centivolts would give a negative percent and is clamped to 0.
		double volts=centivolts/100d;
		double percent=(volts-3.6)*111.11111111111113;// maps 3.6V..4.5V to 0..100%
		if(percent<0)
			percent=0;
		if(percent>100)
			percent=100;
		// Locale.US keeps a dot as the decimal separator on every device locale.
		String text=String.format(Locale.US, "%.0f%% %.2fV", percent, volts);
		this.batteryText.setText(text);
		showBatteryIcon();
	}
    

	
	
	
	/**
	 * Called when a sensor device has been found and is ready for connection.
	 */
	@SuppressLint("SetTextI18n")
	private void onSensorFound(){
		Log.i("MainActivity","onFoundSensor");
		// While connected, a newly found device must not restart the flashing button or overwrite
		// the "Connected" status.
		if(!connected){
			connectButton.startAnimation(flashAnimation);
			connectButton.setEnabled(true);
			connectButton.setAlpha(1.0f);
			statusText.setText("Found Device(s): "+devices.size());
		}

	}

	/**
	 * Called when the connection fails or is lost
	 */
	@SuppressLint("SetTextI18n")
	private void showDisconnected(){
		Log.i("MainActivity","onDisconnect");
		// Only the flag and views change here; the scanning flag is left as it was, and the
		// connect button stays disabled by clearSensors until a scan reports a device again.
		connected=false;
		connectButton.setText("Connect");
		connectingLayout.setVisibility(View.VISIBLE);
		clearSensors();

	}
	
	/**
	 * Sets the UI values to default
	 */
	private void clearValues(){
		Log.i("MainActivity","clearUIValues()");
		
    	// Built from the current settings, so a sport changed since the last reset takes effect
    	// here.
    	measurements=new VelocitySensor(settings);

        resultText.setText("0");
        blinkView(resultText, 0);

	}

	/**
	 * Called when results have been updated
	 */
	private void updateResult(){
		// Unit index 3 is the case that DopplerUnits.convertSpeed maps to kineticEnergy; it is
		// shown with two decimals, and every other index is rounded to a whole number, for example
		// 87.5 becomes 88.
		if(measurements.isReady()){
			boolean decimal = true;
			int units = settings.getSelectedSport().getUnitIndex();
			if(units==3){
				String text = String.format(Locale.US, "%.2f", measurements.getConvertedVelocity());
				this.resultText.setText(text);
			}else{
				decimal = false;
				String text = ""+(int)Math.round(measurements.getConvertedVelocity());
				this.resultText.setText(text);
			}

			// A non-zero voice setting speaks the same value, and decimal tells the speaker
			// whether it has a fractional part.
			if(settings.getVoice() != 0){
				NumberSpeaker.getInstance(this).speak(measurements.getConvertedVelocity(),decimal);
			}
			blinkView(resultText, 0);
		}
    	// The ready flag is cleared even when no result was shown, so each ready state produces at
    	// most one display.
    	measurements.setReady(false);
    	
	}
	
	/**
	 * Hides the battery level, until known
	 */
	private void hideBatteryText(){
		this.batteryIcon.setVisibility(View.INVISIBLE);
		this.batteryText.setText("");
	}
	
	/**
	 * Shows the battery level
	 */
	private void showBatteryIcon(){
		this.batteryIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * Starts a BLE scan only when Bluetooth is on, coarse location is granted and nothing is
	 * connected. A missing permission sends a request and returns. The scan is retried when the
	 * request is granted, and on a later resume, since onResume calls this while neither scanning
	 * nor connected.
	 */
	private void startScan(){
		Log.i("MainActivity","startScan()");


		// Returns quietly when Bluetooth is off; the enable prompt sent from onCreate comes back
		// as request 33 and calls startScan again when approved.
		if(!isBluetoothEnabled())
			return;
		
		int permissionCheck = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION);
		if(permissionCheck!= PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					34);
			return;
		}
		
		if(connected){
			Toast.makeText(this, "Still connected", Toast.LENGTH_SHORT).show();
			return;
		}
    	try{
			// The listener is registered before the scan starts, so no onDeviceFound callback is
			// missed; any exception ends the activity after a toast.
			this.scanning=true;
			scanner.addListener(this);
      		scanner.startScan();
    	}catch(Exception ex){
    		ex.printStackTrace();
    		Toast.makeText(this, "BLE scan failed to start", Toast.LENGTH_LONG).show();
    		this.finish();
    		return;
    	}
		
	}
	
	private void stopScan(){
		this.scanning=false;
		// The listener is removed before stopping, so no further devices are added to the list.
		scanner.removeListener(this);
    	scanner.stopScan();
    	
	}
	
	/**
	 * Clears all BLE Sensor devices found
	 */
	@SuppressLint("SetTextI18n")
	void clearSensors(){
		Log.i("MainActivity","clearSensors");
		// Emptying the list goes with disabling the button, because onConnectTapped reads
		// devices.get(0) and would throw on an empty list.
		this.devices.clear();
		scanner.clearDevices();
		this.connectButton.setEnabled(false);
		this.connectButton.setAlpha(0.5f);
		this.connectButton.clearAnimation();
		this.statusText.setText("Searching DR Chrono");
		this.hideBatteryText();
		
	}
	
	
	/*****************************************
	 * Start ble event handlers
	 ****************************************/
	
	@Override
	public void onBatteryValue(int value) {
		// Only logged; the shown battery level comes from the battery characteristic in
		// onCharacteristicRead.
		Log.i("MainActivity","onBatteryValueReceived");

	}


	@Override
	public void onCharacteristicRead(final BluetoothGattCharacteristic characteristic) {
		Log.i("MainActivity","onRead: "+characteristic.getUuid()+" value: "+characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, 0));

		
		// Carries the characteristic to the UI thread so the branches below can update views
		// directly.
		class CharacteristicUpdate implements Runnable {
		    private BluetoothGattCharacteristic characteristic;
	
		    CharacteristicUpdate(BluetoothGattCharacteristic characteristic) {
		    	this.characteristic=characteristic;
		    }
	
		    @SuppressLint("SetTextI18n")
            @Override
		    public void run() {

		    	// Only the first read of a given characteristic object is handled; later reads of
		    	// the same object return here.
		    	if(!discoveredCharacteristics.contains(characteristic)){
		    		Log.i("MainActivity",  "adding new uuid");
		    		discoveredCharacteristics.add(characteristic);
		    	}else{
		    		return;
		    	}
		    	
		    	UUID uuid = characteristic.getUuid();
		    	// The first byte is read as an unsigned 8-bit value, so it lies in 0..255.
		    	int value = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		    	int level;
		    	int velocityAdd;
		    	int minVelocity;

		    	// compareTo returning 0 means the UUIDs are equal; each branch converts the raw
		    	// byte with its own helper before logging.
		    	if(uuid.compareTo(ConfigmodeManager.SAMPLING_FREQUENCY_UUID)==0){
					int freq=Sport.identityInt(value);
		    		Log.i("MainActivity", "Frequency from ble: "+freq);
		    	}else if(uuid.compareTo(ConfigmodeManager.TRIGGER_LEVEL_UUID)==0){
		    		level=SettingsManager.toPercent(value);
		    		Log.i("MainActivity", "trigger level from ble: "+level);

		    	}else if(uuid.compareTo(ConfigmodeManager.LOWER_LIMIT_UUID)==0){
					settings.getSelectedSport().getUnits();
					minVelocity=Sport.twice(value);
					Log.i("MainActivity", "min velocity from ble: "+minVelocity+"ms");
		    		double freq=DopplerUnits.toFrequency(minVelocity);
		    		//freq to velocity double
					double vel = DopplerUnits.convertSpeed(freq,settings.getSelectedSport().getUnitIndex());
		    		//test limit stuff
					vel= minVelocity + settings.getSelectedSport().getLimitAdd();
					//gets freq from velocity
					vel = DopplerUnits.toFrequency(vel);
					//freq to velocity double
					vel = DopplerUnits.convertSpeed(vel,settings.getSelectedSport().getUnitIndex());
		    	}else if(uuid.compareTo(ConfigmodeManager.LIMIT_ADD_UUID)==0){
					settings.getSelectedSport().getUnits();
					velocityAdd=Sport.passThrough(value);
					Log.i("MainActivity", "velocity add from ble: "+velocityAdd);
					//gets freq for limitMin
					double vel = DopplerUnits.toFrequency(settings.getSelectedSport().getLowerLimit());
					//freq to velocity double
					vel = DopplerUnits.convertSpeed(vel,settings.getSelectedSport().getUnitIndex());
					//gets frequency of velocity add
					vel = DopplerUnits.toFrequency(velocityAdd);
					//freq to velocity double
					vel = DopplerUnits.convertSpeed(vel,settings.getSelectedSport().getUnitIndex());
		    	}else if(uuid.compareTo(ConfigmodeManager.BATTERY_UUID)==0){
		    		// The converted value is taken as centivolts by showBatteryLevel, which sets
		    		// both the text and the icon.
		    		int centivolts=SettingsManager.doubled(value);
		    		Log.i("MainActivity", "battery from ble: "+centivolts);
		    		showBatteryLevel(centivolts);
		    	}
		    	
		    }
		}
		/* Function that reads ble values*/
		runOnUiThread(new CharacteristicUpdate(characteristic));
	}


	@Override
	public void onCharacteristicNotified(final BluetoothGattCharacteristic characteristic,
			byte[] value) {
		Log.i("MainActivity", "onNotified()");
		// Notification payloads are the velocity data; they go unparsed to handleData.
		handleData(value);
	}
	
	/*****************************************
	 * End ble event handlers
	 ****************************************/
	
	/*****************************************
	 * Start Animations
	 ****************************************/
	
	/**
	 * Animates a viewing blinking, with Alpha change
	 */
	public void blinkView(View v, int count){
		// Fades the view from invisible to fully opaque in 100 ms; count adds repeats, and every
		// caller here passes 0 for a single fade-in.
		Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(100); //You can manage the time of the blink with this parameter
        anim.setRepeatCount(count);
        v.startAnimation(anim);
	}

	/*****************************************
	 * End Animations
	 ****************************************/

	/*****************************************
	 * Start Blescan event handlers and UI events
	 ****************************************/

	@Override
	public void onStatusChanged(boolean scanning) {

	}

	@Override
	public void onDeviceFound(ScannedDevice sd) {
		Log.i("MainActivity", "onDeviceScanned()");
        // Devices reporting firmware below 15 are dropped here, so they never enter the list or
        // enable the connect button.
        if(sd.firmwareVersion<15){
        	 Log.i("MainActivity", "too old firmwate");
        	 return;
        }
        
        // Added before onSensorFound is posted, so the count shown includes this device.
        devices.add(sd);
        
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	onSensorFound();
            }
        });

	}

	@Override
	public void onError(String description, int errorCode) {
		// Any scanner or connection error is shown the same way as a lost link.
		Log.i("MainActivity", "onError: "+description+" "+errorCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showDisconnected();
            }
        });

	}
	
	@SuppressLint("SetTextI18n")
	void showConnected(){
		Log.i("MainActivity","onConnect");
		connected=true;
		tapCount=0;
		clearValues();
		connectButton.setText("Disconnect");
		connectingLayout.setVisibility(View.INVISIBLE);
		connectButton.clearAnimation();
		statusText.setText("Connected");
		connectButton.setAlpha(1.0f);
		connectButton.setEnabled(true);
	}
	
	@Override
	public void onCharacteristicWrite(final BluetoothGattCharacteristic characteristic) {
		Log.i("MainActivity","onWrite: "+characteristic.getUuid()+" value: "+characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, 0));
		// Only logs what was written, using the same byte conversions as onCharacteristicRead.
		UUID uuid = characteristic.getUuid();
    	int value = characteristic.getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, 0);
    	
    	if(uuid.compareTo(ConfigmodeManager.SAMPLING_FREQUENCY_UUID)==0){
    		Log.i("MainActivity", "Frequency to ble: "+Sport.identityInt(value));
    	}else if(uuid.compareTo(ConfigmodeManager.TRIGGER_LEVEL_UUID)==0){
    		Log.i("MainActivity", "trigger level to ble: "+SettingsManager.toPercent(value));
    	}else if(uuid.compareTo(ConfigmodeManager.LOWER_LIMIT_UUID)==0){
    		Log.i("MainActivity", "min velocity to ble: "+Sport.twice(value));
    	}else if(uuid.compareTo(ConfigmodeManager.LIMIT_ADD_UUID)==0){
    		Log.i("MainActivity", "velocity add to ble: "+Sport.passThrough(value));
    	}else if(uuid.compareTo(ConfigmodeManager.BATTERY_UUID)==0){
    		Log.i("MainActivity", "battery to ble: "+SettingsManager.doubled(value));
    	}
	}
	
	@Override
	public void onLinkEstablished() {
		// Connection callbacks move to the UI thread before touching views; onDisconnected and
		// onLinkLoss do the same.
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showConnected();
            }
        });

	}

	
	@Override
	public void onIdle() {
	}
	
	@Override
	public void onDisconnected(){
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showDisconnected();
            }
        });
	}
	
	@Override
	public void onLinkLoss() {
		Log.i("MainActivity","onLinklossOccur()");
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showDisconnected();
            }
        });
		
		
	}
	
	@Override
	public void onDeviceReady() {
		Log.i("MainActivity","onDeviceReady");

	}

	@Override
	public void onDataStale() {

	}

	@Override
	public void onBonded() {
		Log.i("MainActivity","onBonded");

	}

	@Override
	public void onDeviceNotSupported() {
		Log.i("MainActivity","onDeviceNotSupported");

	}

	/*****************************************
	 * End Blescan event handlers and UI events
	 ****************************************/

	/*****************************************
	 * Start Activity events
	 ****************************************/

	protected void checkBleSupport() {
		// Check for BLE hardware availability on the Android device.
		if (!this.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, "Device doesn't have BLE support!",
					Toast.LENGTH_LONG).show();
			this.finish();
		}
	}

	/**
	 * False when there is no Bluetooth service, no adapter, or the adapter is turned off.
	 */
	protected boolean isBluetoothEnabled() {

		BluetoothManager btManager = (BluetoothManager) this
				.getSystemService(Context.BLUETOOTH_SERVICE);
		if (btManager == null)
			return false;
		BluetoothAdapter btAdapter = btManager.getAdapter();

		return (btAdapter != null && btAdapter.isEnabled());
	}

	protected void requestBluetoothEnable() {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 33 is matched in onActivityResult.
		startActivityForResult(enableBtIntent, 33);
	}

	/**
	 * This is from where you handle the request code
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("MainActivity","onActivityResult() "+requestCode+" "+resultCode);

		// Both 33 (Bluetooth enable) and 34 (location permission) restart the scan only on
		// RESULT_OK; 34 arrives with a result built by onRequestPermissionsResult.
		if (requestCode == 33) {
			if (resultCode == RESULT_OK) {
				this.startScan();
			}
		}
		if (requestCode == 34) {
			if (resultCode == RESULT_OK) {
				this.startScan();
			}
		}
	}

	/**
	 * The answer to the location request (34) comes here and is handed to onActivityResult.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the prompt is interrupted, counts as a denial, and
		// onResume then skips scanning until onStop resets the flag.
		locationDenied = grantResults.length==0 || grantResults[0]!=PackageManager.PERMISSION_GRANTED;
		onActivityResult(requestCode, locationDenied ? RESULT_CANCELED : RESULT_OK, null);
	}
	/*****************************************
	 * End Activity events
	 ****************************************/

	public void onConnectTapped(View v){
		Log.i("MainActivity","onConnectTapped()");
		if(connected==false){
			// Taps count only while disconnected; after three the hint dialog appears and the
			// counter starts again.
			tapCount++;
			if(tapCount>=3){
				showMessage(this, "Bluetooth", "If bluetooth fails to connect, try to turn your Android device bluetooth off and then back on.");
				tapCount=0;
			}
			Log.i("MainActivity","connecting");
			// The button is disabled whenever the list is empty, so get(0) has an element; later
			// devices replace best only when their rssi is strictly higher, so ties keep the
			// earlier one.
			ScannedDevice best=devices.get(0);
			for(ScannedDevice device:devices){
				if(device.rssi>best.rssi){
					best=device;
				}
			}
			bleConnection.connect(best.device);
		}else{
			Log.i("MainActivity","disconnecting");
			// The UI is not changed here; it switches only when a disconnection callback runs
			// showDisconnected.
			bleConnection.disconnect();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wear);

		
		statusText=(TextView)findViewById(R.id.textViewStatus);
		resultText=(TextView)findViewById(R.id.textViewResult);
		connectingLayout=(RelativeLayout)findViewById(R.id.layoutConnecting);
		connectButton=(Button)findViewById(R.id.buttonConnect);
		batteryIcon=(ImageView)findViewById(R.id.imageViewBattery);
		batteryText=(TextView)findViewById(R.id.textViewBattery);
		
		SharedPreferences settingsPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Settings must exist before the VelocitySensor and ConfigmodeManager below, which both
        // take them.
        settings=SettingsManager.getInstance(this.getApplicationContext(), settingsPrefs);
        measurements=new VelocitySensor(settings);
        flashAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.flash);

        // The list must exist before refreshTask first runs and before onStart calls clearSensors.
        this.devices=new ArrayList<ScannedDevice>();
        this.scanner = BluetoothScanner.getInstance(this);
        scanner.setPaused(false);
		
		
		this.checkBleSupport();
		// When Bluetooth is off, the user is asked to turn it on, and approval starts the scan
		// through onActivityResult.
		if(!isBluetoothEnabled()){
			this.requestBluetoothEnable();
		}
        
        this.bleConnection=new ConfigmodeManager(this.getApplicationContext(), settings);
    	// Notifications are enabled so velocity data arrives through onCharacteristicNotified.
    	bleConnection.setNotificationsEnabled(true);
    	bleConnection.setListener(this);
    
    	this.handler = new Handler();
    	// The Handler is created on the main thread, so refreshTask and its reposts run there.
    	handler.post(refreshTask);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the once-a-second refresh chain started in onCreate.
		handler.removeCallbacks(refreshTask);
        Log.w("MainActivity", "onDestroy");
       
    }
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	/*****************************************
	 * End Activity Base Methods
	 ****************************************/

	@Override
	public void onResume(){
		super.onResume();

    	  Log.w("MainActivity", "Resume");
    	  
    	  // Scanning starts only when neither scanning nor connected, which also retries after the
    	  // Bluetooth or permission prompts; a denied location is not asked again until onStop.
    	  if(!scanning && !locationDenied){
    		  if(!connected){
    			  this.startScan();
    		  }
      	  }
	}
	
	/*****************************************
	 * Start Activity methods
	 ****************************************/
	@Override
	public void onStart() {
		super.onStart();  // Always call the superclass method first
        Log.w("MainActivity", "onStart");

        Sport sport=settings.getSelectedSport();
		// kineticEnergy divides the stored mass by 1000, so the sport's weight is taken in grams.
		DopplerUnits.setProjectileMass(settings.getSelectedSport().getWeight());
		String units=sport.getUnits();
		this.units = sport.getUnitIndex();

        Log.i("Prefs","Units: "+ units);

		
		// Each start shows 0 and an empty, disabled device list, so devices must be found again by
		// the scan begun in onResume.
		this.clearValues();
       	this.clearSensors();
        
    }
	
	@Override
    public void onStop() {
		super.onStop();  // Always call the superclass method first
		Log.w("MainActivity", "onStop");
		// Clearing this lets the next onResume ask for location again.
		locationDenied=false;
		
		//Stop scanning
	     	 Log.w("MainActivity", "onPause");

	     	 // Scanning stops when the activity is hidden, which lets onResume start a fresh scan
	     	 // later.
	     	 if(scanning){
	     		 Log.i("MainActivity", "stop scanning");
	     		this.stopScan();
	     	 }
	     	 
	     	// A connection is not kept while hidden; after returning the user must tap connect
	     	// again once devices are found.
	     	if(connected){
	     		Log.i("MainActivity", "disconnect");
	     		bleConnection.disconnect();
	     	}
	}
	
}
