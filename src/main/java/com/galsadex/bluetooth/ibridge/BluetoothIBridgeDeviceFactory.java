/*
 * Lazily created singleton that caches one wrapper per Bluetooth address, so the same remote
 * device always maps to the same object and the same state. getDefaultFactory synchronizes on the
 * class and createDevice on the instance.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;

import java.util.HashMap;

/**
 * Hands out one BluetoothIBridgeDevice per address, so discovery, bonding and connections all
 * update the same object.
 */
final class BluetoothIBridgeDeviceFactory {
	private static BluetoothIBridgeDeviceFactory sFactory;

	private final HashMap<String, BluetoothIBridgeDevice> mDevices = new HashMap<String, BluetoothIBridgeDevice>();

	static synchronized BluetoothIBridgeDeviceFactory getDefaultFactory() {
		if (sFactory == null) {
			sFactory = new BluetoothIBridgeDeviceFactory();
		}
		return sFactory;
	}

	synchronized BluetoothIBridgeDevice createDevice(BluetoothDevice device) {
		// Keyed by address rather than by BluetoothDevice instance: a second BluetoothDevice with
		// the same address gets the first wrapper, which still holds the first device.
		BluetoothIBridgeDevice d = mDevices.get(device.getAddress());
		if (d == null) {
			d = new BluetoothIBridgeDevice(device);
			mDevices.put(device.getAddress(), d);
		}
		return d;
	}
}
