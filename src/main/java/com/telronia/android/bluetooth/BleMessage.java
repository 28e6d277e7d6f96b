/*
 * Single-method interface: an implementer gets both references together in one call each time they
 * change.
 */
package com.telronia.android.bluetooth;

import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;

/**
 * Told which Bluetooth adapter and event handler are in use; null when the adapter is gone.
 */
public interface BleMessage {
	public void setBluetooth(BluetoothIBridgeAdapter adapter, BtEventHandler be);
}
