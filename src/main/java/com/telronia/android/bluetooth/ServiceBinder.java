/*
 * Holds only the nested listener interface. Its destroyed event carries no adapter, so a listener
 * can only rely on the adapter it got when created.
 */
package com.telronia.android.bluetooth;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;

/**
 * Hands the Bluetooth adapter to whoever listens for it.
 */
public class ServiceBinder {
	public interface BluetoothAdapterListener {
		public void onBluetoothAdapterCreated(BluetoothIBridgeAdapter adapter);

		public void onBluetoothAdapterDestroyed();
	}
}
