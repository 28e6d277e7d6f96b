/*
 * Manages Bluetooth links to devices, routing each request either to a classic RFCOMM path run on
 * a background ConnectThread or to an LE path handled by BluetoothIBridgeGatt, depending on static
 * MainPage flags. An outgoing classic connect optionally bonds, waits for bonding, opens a socket
 * with a retry and an optional fixed-channel fallback, then hands the socket to Connections.
 * Incoming sockets accepted by ConnectionListener arrive through onConnectionEstablished and go to
 * the same Connections. Failures are posted to the adapter's handler. start, stop, connect,
 * disconnect and cancelBond all synchronize on this manager, so mConnectThread is replaced and
 * cleared under that lock.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.telronia.android.view.MainPage;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice.BondStatus;

import java.io.IOException;
import java.util.List;

final class BluetoothIBridgeConnManager implements ConnectionListener.ConnectionReceiver {
	private static final String TAG = "BluetoothIBridge";

	private static final boolean D = true;

	private final BluetoothAdapter mAdapter;
	private ConnectionListener mListener;
	private final BluetoothIBridgeAdapter.MyHandler mHandler;
	private final Context mContext;
	/**
	 * Only one outgoing classic connect runs at a time: connect and start cancel the previous
	 * thread before replacing it, and the thread clears this field itself, under the manager's
	 * lock, when it finishes.
	 */
	private ConnectThread mConnectThread;
	private Connections mConnections;
	/**
	 * Read in ConnectThread.run to decide whether a failed connect to a bonded device is retried
	 * on a fixed RFCOMM channel.
	 */
	private String connectType = "ivt.device.default";
	/**
	 * Null unless the platform supports LE and MainPage.IS_ble was set at construction, and null
	 * again after stop; every LE call checks for null first.
	 */
	private BluetoothIBridgeGatt mBluetoothIBridgeGatt;
	private String mPincode = "0000";
	/**
	 * Passed to the ConnectionListener when start creates it.
	 */
	private boolean auth = false;
	/**
	 * When true, connect marks an unbonded device as bonding, and ConnectThread runs doBondProcess
	 * before opening the socket.
	 */
	private boolean autoPair = false;

	public BluetoothIBridgeConnManager(Context context, BluetoothIBridgeAdapter.MyHandler handler) {
		mContext = context;
		final BluetoothManager bluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = bluetoothManager.getAdapter();
		mHandler = handler;
		mConnections = new Connections(handler);
		if (BluetoothIBridgeAdapter.isSdkContainLE() && MainPage.IS_ble) {
			mBluetoothIBridgeGatt = new BluetoothIBridgeGatt(mContext, mHandler);
		}
	}

	/**
	 * Creates the incoming listener only once; calling start again keeps that listener but still
	 * cancels any outgoing connect in progress.
	 */
	public synchronized void start() {
		if (D)
			Log.d(TAG, "start");
		if (mListener == null) {
			mListener = new ConnectionListener(this, auth);
		}
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
	}

	/**
	 * Teardown order: stop accepting, abort any outgoing connect by closing its socket, drop
	 * established links, then release the GATT helper. After this, LE calls do nothing because
	 * only the constructor creates the helper.
	 */
	public synchronized void stop() {
		if (D)
			Log.d(TAG, "stop");
		if (mListener != null) {
			mListener.stop();
			mListener = null;
		}

		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}

		if (mConnections != null)
			mConnections.disconnectAll();

		if (BluetoothIBridgeAdapter.isSdkContainLE()) {
			if (mBluetoothIBridgeGatt != null) {
				mBluetoothIBridgeGatt.destory();
				mBluetoothIBridgeGatt = null;
			}
		}
	}

	void setConnectType(String str) {
		connectType = str;
	}

	List<BluetoothIBridgeDevice> getCurrentConnectedDevice() {
		return mConnections.getCurrentConnectedDevice();
	}

	/**
	 * The MainPage.IS_Spp flag, not the ble argument, picks the path. When the flag is set, a new
	 * ConnectThread does the classic connect. Otherwise the device goes to the GATT helper only if
	 * LE is available and the device reports itself as LE.
	 */
	synchronized void connect(BluetoothIBridgeDevice device, boolean ble,
			int bondTimeout) {
		if (D)
			Log.d(TAG, "connect to: " + device);

		boolean ssp=MainPage.IS_Spp;
		
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		device.setBondStatus();
		if (autoPair
				&& device.getBondStatus().equals(
						BluetoothIBridgeDevice.BondStatus.STATE_BONDNONE)) {
			device.setBondStatus(BluetoothIBridgeDevice.BondStatus.STATE_BONDING);
		}
		if (device != null && !device.isConnected()) {
			device.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTTING);
		}

		if (ssp) {
			mConnectThread = new ConnectThread(device, bondTimeout);
			Log.e("ssp", "ssp");
			mConnectThread.start();
		}

		if (!ssp) {
			if (BluetoothIBridgeAdapter.isSdkContainLE()) {
				if (mBluetoothIBridgeGatt != null) {
					if (device.isLeDevice()) {
						mBluetoothIBridgeGatt.connect(mContext, device);
					}
				}
			}
		}
	}

	/**
	 * classic selects Connections; otherwise only an LE device, on an LE-capable platform with a
	 * live GATT helper, is disconnected, and every other case does nothing.
	 */
	synchronized void disconnect(BluetoothIBridgeDevice device, boolean classic) {
		if (classic) {
			mConnections.disconnect(device);
		}

		if (!classic) {
			if (BluetoothIBridgeAdapter.isSdkContainLE()) {
				if (mBluetoothIBridgeGatt != null) {
					if (device.isLeDevice()) {
						mBluetoothIBridgeGatt.disconnect(device);
					}
				}
			}
		}
	}

	/**
	 * Only sets a flag; doBondProcess sees it at its next loop check and records the bond as
	 * cancelled.
	 */
	synchronized void cancelBond() {
		if (mConnectThread != null) {
			mConnectThread.cancleBondProcess();
		}
	}

	/**
	 * Unlike connect and disconnect, write is not synchronized, so it can run while a connect is
	 * in progress.
	 */
	void write(BluetoothIBridgeDevice device, byte[] data, int length,
			boolean classic) {
		if (classic) {
			mConnections.write(device, data, length);
		}

		if (!classic) {
			if (BluetoothIBridgeAdapter.isSdkContainLE()) {
				if (mBluetoothIBridgeGatt != null) {
					if (device.isLeDevice())
						mBluetoothIBridgeGatt.write(device, data, length);
				}
			}
		}
	}

	/**
	 * Called from ConnectThread on its own thread. It posts handler message code 4 with the device
	 * as obj and the exception text under "exception". It clears mConnectThread only if that field
	 * still refers to the calling thread, so a newer thread started by connect is kept.
	 */
	private void connectionFailed(BluetoothIBridgeDevice device,
			String exception) {

		if (device != null) {
			device.connected(false);
			device.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTFAILED);
		}
		// Send a failure message to the handler
		Message msg = mHandler.obtainMessage(4);
		msg.obj = device;
		Bundle b = new Bundle();
		b.putString("exception", exception);
		msg.setData(b);
		mHandler.sendMessage(msg);

		synchronized (this) {
			if (mConnectThread == Thread.currentThread())
				mConnectThread = null;
		}
	}

	/**
	 * variant selects the reply; variant 1 and any value not listed get no answer here. Example:
	 * variant 5 with pairingKey 42 formats "0042" and sends those four bytes as the PIN.
	 */
	void onPairingRequested(BluetoothIBridgeDevice device, int variant,
			int pairingKey) {
		String mPairingKey;
		switch (variant) {
		// PIN entry: answer with the configured pin code
		case 0:
			device.setPin(mPincode.getBytes());
			break;
		// passkey confirmation and consent
		case 2:
		case 3:
			device.setPairingConfirmation(true);
			break;
		// displayed passkey
		case 4:
			mPairingKey = String.format("%06d", pairingKey);
			device.setPairingConfirmation(true);
			break;
		// displayed pin: answer with the given key
		case 5:
			mPairingKey = String.format("%04d", pairingKey);
			device.setPin(mPairingKey.getBytes());
			break;

		}
	}

	public void setPincode(String code) {
		mPincode = code;
	}

	public void setAutoBond(boolean auto) {
		autoPair = auto;
	}

	public void registerDataReceiver(
			BluetoothIBridgeAdapter.DataReceiver receiver) {
		mConnections.registerDataReceiver(receiver);
		if (BluetoothIBridgeAdapter.isSdkContainLE()) {
			if (mBluetoothIBridgeGatt != null) {
				mBluetoothIBridgeGatt.registerDataReceiver(receiver);
			}
		}
	}

	public void unregisterDataReceiver(
			BluetoothIBridgeAdapter.DataReceiver receiver) {
		mConnections.unregisterDataReceiver(receiver);
		if (BluetoothIBridgeAdapter.isSdkContainLE()) {
			if (mBluetoothIBridgeGatt != null) {
				mBluetoothIBridgeGatt.unregisterDataReceiver(receiver);
			}
		}
	}

	/**
	 * Handles incoming connections from ConnectionListener. The device is marked
	 * DIRECTION_BACKWARD, where ConnectThread uses DIRECTION_FORWARD, and the socket is passed to
	 * Connections even when the factory returns null.
	 */
	@Override
	public void onConnectionEstablished(BluetoothSocket socket) {
		BluetoothIBridgeAdapter.log("onConnectionEstablished,socket:" + socket);
		BluetoothDevice device = socket.getRemoteDevice();
		BluetoothIBridgeDevice d = BluetoothIBridgeDeviceFactory
				.getDefaultFactory().createDevice(device);
		if (d != null) {
			d.setConnectionDirection(BluetoothIBridgeDevice.Direction.DIRECTION_BACKWARD);
			d.setBondStatus();
		}
		mConnections.connected(socket, d);
	}

	/**
	 * Stored so that a listener created later by start gets the same setting.
	 */
	void setLinkKeyNeedAuthenticated(boolean need) {
		auth = need;
		if (mListener != null) {
			mListener.setLinkKeyNeedAuthenticated(need);
		}
	}
	
	/**
	 * One-shot outgoing classic connect: optional bonding, a bounded wait for bonding, an RFCOMM
	 * connect with one retry, an optional fixed-channel fallback, and then either connectionFailed
	 * or a handoff to Connections.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothIBridgeDevice mmDevice;
		private BluetoothSocket mmSocket;

		/**
		 * Set from another thread by cancleBondProcess and read in doBondProcess's loop.
		 */
		private boolean cancleBond = false;

		private boolean retry = false;

		/**
		 * Starts true, so the attempt counts as failed until a connect succeeds.
		 */
		private boolean failed = true;

		private int count = 2;

		private String exceptionMsg = null;

		private final int mmBondTime;

		private final String name;

		public ConnectThread(BluetoothIBridgeDevice device, int bondtime) {
			mmDevice = device;
			name = device.getDeviceName();
			mmBondTime = bondtime;

		}

		public void run() {
			setName("ConnectThread" + name);

			if (mAdapter.isDiscovering()) {
				mAdapter.cancelDiscovery();
			}
			if (mmDevice != null) {
				mmDevice.setConnectStatus(BluetoothIBridgeDevice.ConnectStatus.STATUS_CONNECTTING);
			}
			if (autoPair) {
				doBondProcess();
			}
			// Polls up to five times, three seconds apart (about 15 s in total), for the device to
			// report bonded. The socket is attempted whether or not bonding finished.
			int conut = 0;
			while (true) {
				if (!(mmDevice.getBondStatus()
						.equals(BondStatus.STATE_BONDED)) && conut < 5) {
					try {
						mmDevice.setBondStatus();
						sleep(3000);
						conut++;
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			connectRfcommSocket();

			// Fallback: for a bonded device with connectType "ivt.device.i482e", wait 5 s, close
			// the failed socket and try channel 55 once. If that also fails, or the fallback does
			// not apply, close the socket, wait 3 s and report the failure.
			if (failed) {
				if (mmDevice.getBondStatus().equals(BondStatus.STATE_BONDED)) {
					if (connectType.equals("ivt.device.i482e")) {
						try {
							try {
								sleep(5000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (mmSocket != null)
								mmSocket.close();
						} catch (IOException e) {
							Log.e(TAG, "unable to close() " + name
									+ " socket during connection failure", e);
						}
						connectWithChannel(55);
					}
				}
				if (failed) {
					try {
						try {
							if (mmSocket != null)
								mmSocket.close();
							sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (IOException e) {
						Log.e(TAG, "unable to close() " + name
								+ " socket during connection failure", e);
					}

					connectionFailed(mmDevice, exceptionMsg);
					return;
				}
			}
			// Success path: clear mConnectThread only if it still points to this thread, then give
			// the open socket to Connections.
			synchronized (BluetoothIBridgeConnManager.this) {
				if (mConnectThread == this)
					mConnectThread = null;
			}
			if (mmDevice != null) {
				mmDevice.setConnectionDirection(BluetoothIBridgeDevice.Direction.DIRECTION_FORWARD);
				mmDevice.setBondStatus();
			}
			mConnections.connected(mmSocket, mmDevice);
		}

		/**
		 * Retries only when the exception message is exactly "Service discovery failed". Example:
		 * the first attempt throws that message, so retry is true, --count gives 1 and the loop
		 * repeats. A second failure gives 0 and the loop stops with failed true. Any other
		 * exception, or a null socket, ends after one attempt.
		 */
		private void connectRfcommSocket() {
			if (mmDevice.getBondStatus() != BondStatus.STATE_BONDED) {
				sleepWait(1);
			}
			mmSocket = mmDevice.createSocket();
			do {
				try {
					if (mmSocket != null)
						mmSocket.connect();
					else
						Log.i(TAG, "Socket == null");
					failed = mmSocket == null;
					retry = false;
				} catch (IOException e) {
					failed = true;

					exceptionMsg = e.getMessage();

					retry = isServiceDiscoveryFailed(e.getMessage());

					if (!retry || count == 1) {
						Log.e(TAG, "unable to connect() " + name, e);
					}
					if (retry && count == 2) {

					}

				}
			} while (retry && --count > 0);
		}

		/**
		 * Replaces mmSocket with a socket on the given channel; failed and exceptionMsg then
		 * reflect only this attempt.
		 */
		private void connectWithChannel(int channel) {
			Log.i(TAG, "connect with channel");
			mmSocket = mmDevice.createSocketWithChannel(channel);
			try {
				mmSocket.connect();
				failed = false;
			} catch (IOException e) {
				failed = true;
				e.printStackTrace();
				exceptionMsg = e.getMessage();
			}
		}

		private void sleepWait(int second) {
			try {
				Log.i(TAG, "sleep 3s");
				sleep(second * 1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

		}

		/**
		 * Polls the platform bond state up to 20 times. On the first BOND_NONE it calls createBond
		 * and waits 500 ms. BOND_NONE seen again after that means the bond failed, so it records
		 * BONDFAILED and stops. BOND_BONDING just waits 500 ms. Afterwards a cancel takes
		 * priority; otherwise an unpaired device is marked overtime once the poll count reached
		 * mmBondTime.
		 */
		private void doBondProcess() {
			boolean isPaired = false;
			boolean bonding = false;
			int during = 0;
			while (!cancleBond && !isPaired && during < 20) {
				BluetoothDevice device = mAdapter.getRemoteDevice(mmDevice
						.getDeviceAddress());
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					isPaired = true;
					bonding = false;
					mmDevice.setBondStatus(BondStatus.STATE_BONDED);
					Log.i(TAG, "device bonded.");
				} else if (device.getBondState() == BluetoothDevice.BOND_BONDING) {
					mmDevice.setBondStatus(BondStatus.STATE_BONDING);
					try {
						Log.i(TAG, "bonding ...");
						sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else if (device.getBondState() == BluetoothDevice.BOND_NONE) {
					try {
						if (bonding) {
							Log.i(TAG, "bond failed");
							mmDevice.setBondStatus(BondStatus.STATE_BONDFAILED);
							break;
						}
						Log.i(TAG, "start bond device");
						mmDevice.createBond();
						bonding = true;
						mmDevice.setBondStatus(BondStatus.STATE_BONDING);
						try {
							sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				during++;
			}
			if (cancleBond) {
				mmDevice.setBondStatus(BondStatus.STATE_BOND_CANCLED);
			} else if (!isPaired && during >= mmBondTime) {
				mmDevice.setBondStatus(BondStatus.STATE_BOND_OVERTIME);
			}
		}

		/**
		 * Closing the socket aborts a blocking connect() in run; the bond waits are not
		 * interrupted by this.
		 */
		public void cancel() {
			try {
				if (mmSocket != null)
					mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect " + name + " socket failed", e);
			}
		}

		public void cancleBondProcess() {
			cancleBond = true;
		}

		/**
		 * Exact, case-sensitive match; a null message never triggers a retry.
		 */
		private boolean isServiceDiscoveryFailed(String str) {
			if (str == null)
				return false;

			return str.equals("Service discovery failed");
		}
	}
}
