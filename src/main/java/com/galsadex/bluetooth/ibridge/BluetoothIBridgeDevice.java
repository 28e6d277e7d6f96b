/*
 * Wraps an Android BluetoothDevice and keeps the library's own view of it: the connected flag,
 * bond status, connect status and direction, which the rest of the package sets through
 * package-private setters. The constructor seeds the bond status from the system, and after that
 * it changes only when setBondStatus is called again. Bonding and PIN calls go straight to the
 * wrapped device. Both socket factories return null on failure instead of throwing, so callers
 * must check for null before connecting.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * A remote device as the iBridge library sees it: the Android device and its bond, connect and
 * direction state. One object per address comes from BluetoothIBridgeDeviceFactory.
 */
public class BluetoothIBridgeDevice {
	private static final String TAG = "BluetoothIBridgeDevice";

	// Serial Port Profile: the service the meters offer and ConnectionListener listens on.
	static final UUID SPP_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	public enum BondStatus {
		STATE_BONDED, STATE_BONDING, STATE_BONDNONE, STATE_BONDFAILED, STATE_BOND_CANCLED, STATE_BOND_OVERTIME
	}

	public enum ConnectStatus {
		STATUS_CONNECTTING, STATUS_CONNECTFAILED
	}

	public enum Direction {
		DIRECTION_FORWARD, DIRECTION_BACKWARD
	}

	private final BluetoothDevice mDevice;
	private boolean mIsConnected = false;
	/**
	 * Starts as STATE_BONDNONE, but the constructor overwrites it at once from the system bond
	 * state.
	 */
	private BondStatus mBondStatus = BondStatus.STATE_BONDNONE;
	/**
	 * Null until setConnectStatus is called, and mDirection stays null until
	 * setConnectionDirection is called.
	 */
	private ConnectStatus mConnectStatus;
	private Direction mDirection;

	BluetoothIBridgeDevice(BluetoothDevice device) {
		mDevice = device;
		setBondStatus();
	}

	public String getDeviceName() {
		return mDevice.getName();
	}

	public String getDeviceAddress() {
		return mDevice.getAddress();
	}

	public BluetoothDevice getmDevice() {
		return mDevice;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * Only DEVICE_TYPE_LE counts, so a dual-mode device (DEVICE_TYPE_DUAL) returns false here.
	 */
	boolean isLeDevice() {
		return mDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE;
	}

	void connected(boolean connected) {
		mIsConnected = connected;
	}

	void setConnectStatus(ConnectStatus status) {
		mConnectStatus = status;
	}

	void setConnectionDirection(Direction direction) {
		mDirection = direction;
	}

	// Takes the bond state from the system.
	void setBondStatus() {
		// Every state other than bonded or bonding, including BOND_NONE, maps to STATE_BONDNONE.
		// The failed, cancelled and overtime statuses can only come from
		// setBondStatus(BondStatus).
		switch (mDevice.getBondState()) {
		case BluetoothDevice.BOND_BONDED:
			mBondStatus = BondStatus.STATE_BONDED;
			break;
		case BluetoothDevice.BOND_BONDING:
			mBondStatus = BondStatus.STATE_BONDING;
			break;
		default:
			mBondStatus = BondStatus.STATE_BONDNONE;
			break;
		}
	}

	void setBondStatus(BondStatus status) {
		mBondStatus = status;
	}

	public BondStatus getBondStatus() {
		return mBondStatus;
	}

	void setPin(byte[] pin) {
		mDevice.setPin(pin);
	}

	void setPairingConfirmation(boolean confirm) {
		mDevice.setPairingConfirmation(confirm);
	}

	void createBond() {
		mDevice.createBond();
	}

	BluetoothSocket createSocket() {
		try {
			// Secure RFCOMM socket whose channel is found by an SDP lookup of SPP_UUID. The socket
			// is returned unconnected, so the caller still has to call connect().
			return mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		} catch (IOException e) {
			Log.e(TAG, "create socket failed", e);
			return null;
		}
	}

	// RFCOMM on a fixed channel goes through the hidden createRfcommSocket(int).
	BluetoothSocket createSocketWithChannel(int channel) {
		try {
			// The method is found by name through reflection. Any failure in the lookup, access or
			// invocation lands in the catch below and yields null.
			return (BluetoothSocket) mDevice.getClass()
					.getMethod("createRfcommSocket", int.class)
					.invoke(mDevice, channel);
		} catch (Exception e) {
			Log.e(TAG, "create socket with channel failed", e);
			return null;
		}
	}
}
