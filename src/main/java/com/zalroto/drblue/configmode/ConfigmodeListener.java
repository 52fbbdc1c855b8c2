/*
 * Callbacks through which the configuration-mode GATT manager passes characteristic reads, write
 * completions and notified values, with their bytes, to its owner.
 */
package com.zalroto.drblue.configmode;

import android.bluetooth.BluetoothGattCharacteristic;

public interface ConfigmodeListener extends BleEventListener {
	void onCharacteristicRead(BluetoothGattCharacteristic characteristic);
	void onCharacteristicWrite(BluetoothGattCharacteristic characteristic);
	void onCharacteristicNotified(BluetoothGattCharacteristic characteristic, byte[] data);
}
