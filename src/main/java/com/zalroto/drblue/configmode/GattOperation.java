/*
 * Wraps one read, write or notification switch for a characteristic, built by the static
 * factories, so GattManager's queue can start it later with execute. The boolean result tells the
 * queue whether to wait for an answer.
 */
package com.zalroto.drblue.configmode;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

/**
 * One request of the queue that GattManager runs once the services are found.
 */
public class GattOperation {
	/**
	 * The standard Client Characteristic Configuration descriptor, written to turn notifications
	 * on; GattManager also reads it to tell notifications from indications.
	 */
	static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int READ = 0, WRITE = 1, ENABLE_NOTIFICATIONS = 2;

	private final int type;
	private final BluetoothGattCharacteristic characteristic;
	private final byte[] data;

	private GattOperation(int type, BluetoothGattCharacteristic characteristic, byte[] data) {
		this.type = type;
		this.characteristic = characteristic;
		this.data = data;
	}

	public static GattOperation read(BluetoothGattCharacteristic characteristic) {
		return new GattOperation(READ, characteristic, null);
	}

	public static GattOperation write(BluetoothGattCharacteristic characteristic, byte[] data) {
		return new GattOperation(WRITE, characteristic, data);
	}

	public static GattOperation enableNotifications(BluetoothGattCharacteristic characteristic) {
		return new GattOperation(ENABLE_NOTIFICATIONS, characteristic, null);
	}

	/**
	 * Starts the request; false when the stack refused it, so that no answer will come.
	 */
	boolean execute(BluetoothGatt gatt) {
		switch (type) {
		case READ:
			return gatt.readCharacteristic(characteristic);
		case WRITE:
			// The value is set on the characteristic object just before the write, so a queued
			// write carries its own bytes.
			characteristic.setValue(data);
			return gatt.writeCharacteristic(characteristic);
		default:
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
			// Local notification is switched on first; if that fails or the device lacks the
			// descriptor, nothing is written and the queue moves on.
			if (!gatt.setCharacteristicNotification(characteristic, true) || descriptor == null)
				return false;
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			return gatt.writeDescriptor(descriptor);
		}
	}
}
