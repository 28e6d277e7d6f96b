package com.galsadex.bluetooth.ibridge;
// SKELETON: to be written for real
import android.bluetooth.BluetoothSocket;
class ConnectionListener {
	interface ConnectionReceiver { void onConnectionEstablished(BluetoothSocket socket); }
	ConnectionListener(ConnectionReceiver r, boolean auth) {}
	void stop() {}
	void setLinkKeyNeedAuthenticated(boolean b) {}
}
