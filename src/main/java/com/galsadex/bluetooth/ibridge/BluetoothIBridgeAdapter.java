package com.galsadex.bluetooth.ibridge;
// SKELETON: to be written for real
import android.content.Context;
import android.os.Handler;
import java.util.HashSet;
import java.util.Set;
public class BluetoothIBridgeAdapter {
	public BluetoothIBridgeAdapter(Context context) {}
	public interface DataReceiver { void onDataReceived(BluetoothIBridgeDevice device, byte[] buffer, int len); }
	public interface EventReceiver {
		void onDeviceFound(BluetoothIBridgeDevice device);
		void onDiscoveryFinished();
		void onDeviceConnected(BluetoothIBridgeDevice device);
		void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg);
		void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg);
		void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg);
	}
	static class MyHandler extends Handler {}
	public static boolean isSdkContainLE() { return true; }
	static void log(String s) {}
	public boolean isEnabled() { return false; }
	public void setEnabled(boolean e) {}
	public void registerDataReceiver(DataReceiver r) {}
	public void unregisterDataReceiver(DataReceiver r) {}
	public void registerEventReceiver(EventReceiver r) {}
	public void unregisterEventReceiver(EventReceiver r) {}
	public void setPincode(String s) {}
	public void setAutoWritePincode(boolean b) {}
	public void send(BluetoothIBridgeDevice d, byte[] b, int n) {}
	public Set<BluetoothIBridgeDevice> getBondedDevices() { return new HashSet<BluetoothIBridgeDevice>(); }
	public void stopDiscovery() {}
	public void destroy() {}
	public void disconnectDevice(BluetoothIBridgeDevice d) {}
	public void connectDevice(BluetoothIBridgeDevice d, int t) {}
	public void startLeScan() {}
	public void startDisoveryClassic() {}
	public boolean isDiscovering() { return false; }
	public void cancelDiscovery() {}
	public BluetoothIBridgeDevice getRemoteDevice(String a) { return null; }
}
