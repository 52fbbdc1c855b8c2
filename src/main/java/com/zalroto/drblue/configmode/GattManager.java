/*
 * Drives one Bluetooth LE connection at a time. connect opens it, and once the link is up the
 * callback starts service discovery and checks the services through the subclass. It then sends
 * the subclass's queued requests strictly one after another, each answer starting the next. The
 * listener hears each step, and when the link goes down the callback uses the flag that disconnect
 * sets to tell an asked-for disconnection from a loss.
 */
package com.zalroto.drblue.configmode;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.Queue;

/**
 * Connects to one device, checks its services, runs the queue of requests that the subclass
 * builds one at a time, and tells the listener of each step.
 */
public abstract class GattManager<E extends BleEventListener> {
	/**
	 * The callbacks call it with no null check, so it must be set before connect.
	 */
	protected E listener;

	private final Context context;
	/**
	 * Cleared only when the closing callback belongs to this same connection.
	 */
	private BluetoothGatt gatt;
	/**
	 * Set by disconnect, so that the coming disconnection is not taken for a link loss.
	 */
	private boolean userDisconnected = false;

	public GattManager(Context context) {
		this.context = context;
	}

	public void setListener(E listener) {
		this.listener = listener;
	}

	public void connect(BluetoothDevice device) {
		Log.i("GattManager", "connect " + device.getAddress());
		// Cleared here so that a drop of the new link is reported as a loss unless disconnect is
		// called again.
		userDisconnected = false;
		// autoConnect false asks for a direct connection rather than waiting for the device in the
		// background.
		gatt = device.connectGatt(context, false, getGattCallback());
	}

	public void disconnect() {
		Log.i("GattManager", "disconnect");
		userDisconnected = true;
		// Before connect or after the link has closed there is nothing to drop, yet the flag is
		// still set.
		if (gatt != null)
			gatt.disconnect();
	}

	protected abstract GattCallback getGattCallback();

	protected abstract class GattCallback extends BluetoothGattCallback {
		/**
		 * Null until services are found and checked, and again once emptied or once the link goes
		 * down, which makes nextRequest ignore late answers.
		 */
		private Queue<GattOperation> requests;

		protected abstract boolean isRequiredServiceSupported(BluetoothGatt gatt);

		protected abstract Queue<GattOperation> initGatt(BluetoothGatt gatt);

		protected abstract void onDisconnected();

		protected abstract void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected abstract void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected abstract void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected abstract void onCharacteristicIndicated(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

		protected void onDeviceReady() {
			listener.onDeviceReady();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.i("GattManager", "onConnectionStateChange " + status + " " + newState);
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				listener.onLinkEstablished();
				gatt.discoverServices();
				return;
			}
			// Connecting and disconnecting states with a success status need no action; only a
			// completed disconnection or a failed status falls through.
			if (status == BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED)
				return;

			// Dropped first so no pending request runs on the closed link.
			requests = null;
			onDisconnected();
			// A failed status wins over the flag: a user disconnect that ends with an error status
			// is reported as an error.
			if (status != BluetoothGatt.GATT_SUCCESS)
				listener.onError("Connection state change failed", status);
			else if (userDisconnected)
				listener.onDisconnected();
			else
				listener.onLinkLoss();
			// Closed for every ending, so the client is released even when disconnect was never
			// called.
			gatt.close();
			// A newer connect may already have replaced the field, and that connection must not be
			// lost.
			if (GattManager.this.gatt == gatt)
				GattManager.this.gatt = null;
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				listener.onError("Service discovery failed", status);
				return;
			}
			if (isRequiredServiceSupported(gatt)) {
				requests = initGatt(gatt);
				// Starts the chain; each later step is started by the answer to the one before.
				nextRequest(gatt);
			} else {
				listener.onDeviceNotSupported();
				// Going through disconnect sets the flag, so the closing that follows gives
				// onDisconnected, not onLinkLoss.
				disconnect();
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				onCharacteristicRead(gatt, characteristic);
			else
				listener.onError("Reading " + characteristic.getUuid() + " failed", status);
			// Called on failure too, so one failed read does not stop the rest of the queue.
			nextRequest(gatt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS)
				onCharacteristicWrite(gatt, characteristic);
			else
				listener.onError("Writing " + characteristic.getUuid() + " failed", status);
			nextRequest(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS)
				listener.onError("Writing descriptor " + descriptor.getUuid() + " failed", status);
			nextRequest(gatt);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			BluetoothGattDescriptor config = characteristic.getDescriptor(GattOperation.CLIENT_CONFIG_UUID);
			// The indication handler is chosen only when the descriptor's local value equals the
			// indication value; a missing descriptor counts as a notification.
			if (config != null && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
				onCharacteristicIndicated(gatt, characteristic);
			else
				onCharacteristicNotified(gatt, characteristic);
		}

		/**
		 * Takes the next request from the head of the queue; a request that the stack refuses is
		 * passed over, and an empty queue makes the device ready.
		 */
		private void nextRequest(BluetoothGatt gatt) {
			if (requests == null)
				return;
			GattOperation request = requests.poll();
			if (request == null) {
				requests = null;
				// An empty queue, including one that initGatt returned empty, ends setup; requests
				// is cleared first so a stray answer cannot fire this twice.
				onDeviceReady();
			} else if (!request.execute(gatt)) {
				Log.i("GattManager", "request refused");
				// No answer will come for a refused request, so the next one must be started here;
				// each refusal in a row adds one level of recursion.
				nextRequest(gatt);
			}
		}
	}
}
