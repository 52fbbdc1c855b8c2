/*
 * GattManager calls these as a connection runs: link up, device ready or not supported, errors
 * with their status code, and asked-for versus lost disconnections.
 */
package com.zalroto.drblue.configmode;

/**
 * Link events of a GattManager, told to its listener.
 */
public interface BleEventListener {
	void onBatteryValue(int value);
	void onError(String message, int errorCode);
	void onStatusChanged(boolean connected);
	void onLinkEstablished();
	void onIdle();
	void onDisconnected();
	void onLinkLoss();
	void onDeviceReady();
	void onDataStale();
	void onBonded();
	void onDeviceNotSupported();
}
