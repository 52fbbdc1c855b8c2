/*
 * Configures a device over GATT in configuration mode. Service discovery caches the vendor
 * service's characteristics, then initGatt builds a queue that writes one-byte settings taken from
 * the SettingsManager and reads them back. The queue uses the cached characteristics, so discovery
 * must succeed first; onDisconnected clears the cache again. Read, write and notification results
 * go to the listener inherited from the base class. setNotificationsEnabled only takes effect if
 * it is called before initGatt builds the queue.
 */
package com.zalroto.drblue.configmode;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.zalroto.drblue.model.SettingsManager;

import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class ConfigmodeManager extends GattManager<ConfigmodeListener> {
	public static final UUID
		SERVICE_UUID = UUID.fromString("00001623-88EC-688C-644B-3FA706C0BB75"),
		NOTIFY_UUID = UUID.fromString("00001624-88EC-688C-644B-3FA706C0BB75"),
		TRIGGER_LEVEL_UUID = UUID.fromString("00001625-88EC-688C-644B-3FA706C0BB75"),
		SAMPLING_FREQUENCY_UUID = UUID.fromString("00001626-88EC-688C-644B-3FA706C0BB75"),
		BATTERY_UUID = UUID.fromString("00001627-88EC-688C-644B-3FA706C0BB75"),
		LOWER_LIMIT_UUID = UUID.fromString("00001628-88EC-688C-644B-3FA706C0BB75"),
		OPTIONAL_UUID = UUID.fromString("00001629-88EC-688C-644B-3FA706C0BB75"),
		LIMIT_ADD_UUID = UUID.fromString("0000162A-88EC-688C-644B-3FA706C0BB75");

	/**
	 * Source of the sport and trigger values that initGatt writes to the device.
	 */
	SettingsManager deviceConfig;
	BluetoothGattCharacteristic notifyCharacteristic;
	BluetoothGattCharacteristic triggerLevelCharacteristic;
	BluetoothGattCharacteristic samplingFrequencyCharacteristic;
	BluetoothGattCharacteristic batteryCharacteristic;
	BluetoothGattCharacteristic lowerLimitCharacteristic;
	BluetoothGattCharacteristic limitAddCharacteristic;
	BluetoothGattCharacteristic optionalCharacteristic;
	/**
	 * Starts false, so the notify subscription is queued only after setNotificationsEnabled(true).
	 */
	boolean notificationsEnabled = false;

	public ConfigmodeManager(Context context, SettingsManager deviceConfig) {
		super(context);
		this.deviceConfig = deviceConfig;
	}

	@Override
	protected GattCallback getGattCallback() {
		Log.i("ConfigmodeManager", "getGattCallback");
		return gattCallback;
	}

	private final GattCallback gattCallback = new GattCallback() {
		@Override
		protected void onDeviceReady() {
			super.onDeviceReady();
			Log.i("ConfigmodeManager", "onDeviceReady");
		}

		@Override
		protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i("ConfigmodeManager", "onCharacteristicRead");
			// Forwards each completed read to the listener; battery and the four written settings
			// all arrive here.
			listener.onCharacteristicRead(characteristic);
		}

		// Only trigger level, sampling frequency, battery, lower limit and limit add are required; a
		// device lacking the notify or optional characteristic is still accepted.
		@Override
		protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
			Log.i("ConfigmodeManager", "isRequiredServiceSupported");
			// When the service is absent the fields keep their values, which after onDisconnected
			// are null, so the check below fails.
			final BluetoothGattService service = gatt.getService(SERVICE_UUID);
			if (service != null) {
				notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
				triggerLevelCharacteristic = service.getCharacteristic(TRIGGER_LEVEL_UUID);
				samplingFrequencyCharacteristic = service.getCharacteristic(SAMPLING_FREQUENCY_UUID);
				batteryCharacteristic = service.getCharacteristic(BATTERY_UUID);
				lowerLimitCharacteristic = service.getCharacteristic(LOWER_LIMIT_UUID);
				limitAddCharacteristic = service.getCharacteristic(LIMIT_ADD_UUID);
				
				// Get optional characteristic
				try {
					optionalCharacteristic = service.getCharacteristic(OPTIONAL_UUID);	
				} catch (Exception ex) {
					
				}
			}

			return triggerLevelCharacteristic != null && samplingFrequencyCharacteristic != null && batteryCharacteristic != null && lowerLimitCharacteristic != null && limitAddCharacteristic != null;
		}

		@Override
		protected void onDisconnected() {
			// Clearing these keeps a later connection from passing isRequiredServiceSupported with
			// characteristics from an earlier session.
			notifyCharacteristic = null;
			triggerLevelCharacteristic = null;
			samplingFrequencyCharacteristic = null;
			batteryCharacteristic = null;
			lowerLimitCharacteristic = null;
			limitAddCharacteristic = null;
			optionalCharacteristic = null;
		}

		@Override
		protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i("ConfigmodeManager", "onCharacteristicWrite");
			listener.onCharacteristicWrite(characteristic);
		}

		@Override
		protected Queue<GattOperation> initGatt(BluetoothGatt gatt) {
			Log.i("ConfigmodeManager", "initGatt");
			// LinkedList.push inserts at the head, so the returned queue runs in reverse order of
			// the calls below: the limit add write is taken first, all reads follow the writes, and
			// enabling notifications comes last.
			final LinkedList<GattOperation> requests = new LinkedList<>();

			// Also skipped when the device lacks the notify characteristic, which discovery
			// allows.
			if (notifyCharacteristic != null && notificationsEnabled) {
				Log.i("ConfigmodeManager", "Enable notifications: " + notifyCharacteristic.getUuid());
				requests.push(GattOperation.enableNotifications(notifyCharacteristic));
			}
			
			// Perform individual read operations
			requests.push(GattOperation.read(triggerLevelCharacteristic));
			// Taken from the head in reverse, the reads run limit add, lower limit, battery,
			// sampling frequency, then trigger level, all after the four writes, so they report
			// the device's values after configuration.
			requests.push(GattOperation.read(samplingFrequencyCharacteristic));
			requests.push(GattOperation.read(batteryCharacteristic));
			requests.push(GattOperation.read(lowerLimitCharacteristic));
			requests.push(GattOperation.read(limitAddCharacteristic));
			
			// push data to gun
			byte[] samplingFrequency = {deviceConfig.getSelectedSport().getSamplingFrequencyByte()};
			// Each setting goes out as a single byte; of the four writes this one is taken last,
			// just before the reads.
			requests.push(GattOperation.write(samplingFrequencyCharacteristic, samplingFrequency));	// set sampling frequency

			byte[] triggerLevel = {deviceConfig.getTriggerLevelByte()};
			requests.push(GattOperation.write(triggerLevelCharacteristic, triggerLevel));		// set trigger level

			byte[] lowerLimit = {deviceConfig.getSelectedSport().getLowerLimitByte()};
			requests.push(GattOperation.write(lowerLimitCharacteristic, lowerLimit));		// set lower limit

			byte[] limitAdd = {deviceConfig.getSelectedSport().getLimitAddByte()};
			requests.push(GattOperation.write(limitAddCharacteristic, limitAdd));		// set limit add
			
			return requests;
		}

		@Override
		protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i("ConfigmodeManager", "onCharacteristicNotified");
			// The characteristic's current value is passed as the notified data.
			listener.onCharacteristicNotified(characteristic, characteristic.getValue());
		}

		@Override
		protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Indications are only logged and never reach the listener.
			Log.i("ConfigmodeManager", "onCharacteristicIndicated");
		}
	};

	public void setNotificationsEnabled(boolean enabled) {
		this.notificationsEnabled = enabled;
	}
}
