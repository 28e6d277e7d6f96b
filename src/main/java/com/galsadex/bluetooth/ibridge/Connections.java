package com.galsadex.bluetooth.ibridge;
// SKELETON: to be written for real
import android.bluetooth.BluetoothSocket;
import java.util.ArrayList;
import java.util.List;
class Connections {
	Connections(BluetoothIBridgeAdapter.MyHandler h) {}
	void connected(BluetoothSocket s, BluetoothIBridgeDevice d) {}
	void disconnect(BluetoothIBridgeDevice d) {}
	void disconnectAll() {}
	List<BluetoothIBridgeDevice> getCurrentConnectedDevice() { return new ArrayList<BluetoothIBridgeDevice>(); }
	void registerDataReceiver(BluetoothIBridgeAdapter.DataReceiver r) {}
	void unregisterDataReceiver(BluetoothIBridgeAdapter.DataReceiver r) {}
	void write(BluetoothIBridgeDevice d, byte[] b, int n) {}
}
