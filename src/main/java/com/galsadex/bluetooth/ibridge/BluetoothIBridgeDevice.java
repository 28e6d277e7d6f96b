package com.galsadex.bluetooth.ibridge;
// SKELETON: to be written for real
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
public class BluetoothIBridgeDevice {
	public enum BondStatus { STATE_BONDED, STATE_BONDING, STATE_BONDNONE, STATE_BONDFAILED, STATE_BOND_CANCLED, STATE_BOND_OVERTIME }
	public enum ConnectStatus { STATUS_CONNECTTING, STATUS_CONNECTFAILED }
	public enum Direction { DIRECTION_FORWARD, DIRECTION_BACKWARD }
	public String getDeviceName() { return null; }
	public String getDeviceAddress() { return null; }
	public BluetoothDevice getmDevice() { return null; }
	public boolean isConnected() { return false; }
	public boolean isLeDevice() { return false; }
	void connected(boolean c) {}
	void setConnectStatus(ConnectStatus s) {}
	void setBondStatus() {}
	void setBondStatus(BondStatus s) {}
	public BondStatus getBondStatus() { return BondStatus.STATE_BONDNONE; }
	public int getBondState() { return 0; }
	void setPin(byte[] p) {}
	void setPairingConfirmation(boolean b) {}
	void setConnectionDirection(Direction d) {}
	BluetoothSocket createSocket() { return null; }
	BluetoothSocket createSocketWithChannel(int c) { return null; }
	void createBond() {}
}
