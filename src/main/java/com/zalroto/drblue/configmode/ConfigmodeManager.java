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
	/**
	 * All UUIDs share one 128-bit base and differ only in the 0x1623 to 0x162A field; the service
	 * itself is 0x1623.
	 */
	public static final UUID
		SERVICE_UUID = UUID.fromString("00001623-88EC-688C-644B-3FA706C0BB75"),
		NOTIFY_UUID = UUID.fromString("00001624-88EC-688C-644B-3FA706C0BB75"),
		MODE_UUID = UUID.fromString("00001625-88EC-688C-644B-3FA706C0BB75"),
		SPEED_UUID = UUID.fromString("00001626-88EC-688C-644B-3FA706C0BB75"),
		SENSOR_UUID = UUID.fromString("00001627-88EC-688C-644B-3FA706C0BB75"),
		COLOR_UUID = UUID.fromString("00001628-88EC-688C-644B-3FA706C0BB75"),
		OPTIONAL_UUID = UUID.fromString("00001629-88EC-688C-644B-3FA706C0BB75"),
		POWER_UUID = UUID.fromString("0000162A-88EC-688C-644B-3FA706C0BB75");

	SettingsManager deviceConfig;
	BluetoothGattCharacteristic notifyCharacteristic;
	BluetoothGattCharacteristic modeCharacteristic;
	BluetoothGattCharacteristic speedCharacteristic;
	BluetoothGattCharacteristic sensorCharacteristic;
	BluetoothGattCharacteristic colorCharacteristic;
	BluetoothGattCharacteristic powerCharacteristic;
	BluetoothGattCharacteristic optionalCharacteristic;
	/**
	 * Read only in initGatt, so it must be set before the connection is set up to take effect.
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
			listener.onCharacteristicRead(characteristic);
		}

		// Only mode, speed, sensor, color and power are required; a device lacking the notify or
		// optional characteristic is still accepted.
		@Override
		protected boolean isRequiredServiceSupported(BluetoothGatt gatt) {
			Log.i("ConfigmodeManager", "isRequiredServiceSupported");
			final BluetoothGattService service = gatt.getService(SERVICE_UUID);
			if (service != null) {
				notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
				modeCharacteristic = service.getCharacteristic(MODE_UUID);
				speedCharacteristic = service.getCharacteristic(SPEED_UUID);
				sensorCharacteristic = service.getCharacteristic(SENSOR_UUID);
				colorCharacteristic = service.getCharacteristic(COLOR_UUID);
				powerCharacteristic = service.getCharacteristic(POWER_UUID);
				
				// Get optional characteristic
				try {
					optionalCharacteristic = service.getCharacteristic(OPTIONAL_UUID);	
				} catch (Exception ex) {
					
				}
			}

			return modeCharacteristic != null && speedCharacteristic != null && sensorCharacteristic != null && colorCharacteristic != null && powerCharacteristic != null;
		}

		// Drops all references so a later connection cannot reuse characteristics from the
		// previous GATT session.
		@Override
		protected void onDisconnected() {
			notifyCharacteristic = null;
			modeCharacteristic = null;
			speedCharacteristic = null;
			sensorCharacteristic = null;
			colorCharacteristic = null;
			powerCharacteristic = null;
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
			// the calls below: the power write is taken first, all reads follow the writes, and
			// enabling notifications comes last.
			final LinkedList<GattOperation> requests = new LinkedList<>();

			if (notifyCharacteristic != null && notificationsEnabled) {
				Log.i("ConfigmodeManager", "Enable notifications: " + notifyCharacteristic.getUuid());
				requests.push(GattOperation.enableNotifications(notifyCharacteristic));
			}
			
			// Perform individual read operations
			requests.push(GattOperation.read(modeCharacteristic));
			requests.push(GattOperation.read(speedCharacteristic));
			requests.push(GattOperation.read(sensorCharacteristic));
			requests.push(GattOperation.read(colorCharacteristic));
			requests.push(GattOperation.read(powerCharacteristic));
			
			// push data to gun
			byte[] d1 = {deviceConfig.getSelectedSport().getSamplingFrequencyByte()};
			requests.push(GattOperation.write(speedCharacteristic, d1));	// set speed

			byte[] d2 = {deviceConfig.getTriggerLevelByte()};
			requests.push(GattOperation.write(modeCharacteristic, d2));		// set trigger level

			byte[] d3 = {deviceConfig.getSelectedSport().getLowerLimitByte()};
			requests.push(GattOperation.write(colorCharacteristic, d3));		// set lower limit

			byte[] d4 = {deviceConfig.getSelectedSport().getLimitAddByte()};
			requests.push(GattOperation.write(powerCharacteristic, d4));		// set limit add
			
			return requests;
		}

		@Override
		protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i("ConfigmodeManager", "onCharacteristicNotified");
			listener.onCharacteristicNotified(characteristic, characteristic.getValue());
		}

		// Indications are only logged, never passed to the listener.
		@Override
		protected void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Log.i("ConfigmodeManager", "onCharacteristicIndicated");
		}
	};

	/**
	 * Has no effect on a connection whose initGatt has already run.
	 */
	public void setNotificationsEnabled(boolean enabled) {
		this.notificationsEnabled = enabled;
	}
}
