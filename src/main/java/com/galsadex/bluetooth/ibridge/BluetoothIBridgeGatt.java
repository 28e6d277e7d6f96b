package com.galsadex.bluetooth.ibridge;
// SKELETON: to be written for real
import android.content.Context;
class BluetoothIBridgeGatt {
	BluetoothIBridgeGatt(Context c, BluetoothIBridgeAdapter.MyHandler h) {}
	void connect(Context c, BluetoothIBridgeDevice d) {}
	void disconnect(BluetoothIBridgeDevice d) {}
	void destory() {}
	void write(BluetoothIBridgeDevice d, byte[] b, int n) {}
	void registerDataReceiver(BluetoothIBridgeAdapter.DataReceiver r) {}
	void unregisterDataReceiver(BluetoothIBridgeAdapter.DataReceiver r) {}
}
