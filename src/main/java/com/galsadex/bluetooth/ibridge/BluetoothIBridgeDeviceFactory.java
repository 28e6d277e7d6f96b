package com.galsadex.bluetooth.ibridge;
// SKELETON: to be written for real
import android.bluetooth.BluetoothDevice;
class BluetoothIBridgeDeviceFactory {
	static BluetoothIBridgeDeviceFactory getDefaultFactory() { return new BluetoothIBridgeDeviceFactory(); }
	BluetoothIBridgeDevice createDevice(BluetoothDevice d) { return null; }
}
