/*
 * Keeps one BluetoothGatt and one write characteristic per device, and connect registers the
 * callback that drives everything else. On connection the callback discovers services, requests
 * notifications, picks the writer and posts message 1 to the adapter handler. On any other state
 * it closes the GATT and posts 2 if the device had been marked connected, else 4. Notified values
 * go to every registered receiver on the GATT callback thread. write does nothing when no GATT or
 * writer is known, and posts 3 only when the write could not be started.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The LE link, used only when MainPage.IS_ble: connects GATT, turns on notifications of the first
 * notifying characteristic, hands notified bytes to the data receivers and writes to the first
 * writable characteristic.
 */
final class BluetoothIBridgeGatt {
	/**
	 * Client Characteristic Configuration descriptor: writing ENABLE_NOTIFICATION_VALUE to it asks
	 * the remote to send notifications.
	 */
	private static final UUID CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final BluetoothIBridgeAdapter.MyHandler mHandler;
	private final HashMap<BluetoothIBridgeDevice, BluetoothGatt> mGatts = new HashMap<BluetoothIBridgeDevice, BluetoothGatt>();
	private final HashMap<BluetoothIBridgeDevice, BluetoothGattCharacteristic> mWriters = new HashMap<BluetoothIBridgeDevice, BluetoothGattCharacteristic>();
	private final List<BluetoothIBridgeAdapter.DataReceiver> mDataReceivers = new CopyOnWriteArrayList<BluetoothIBridgeAdapter.DataReceiver>();

	/**
	 * The context is not kept, because connect takes its own.
	 */
	BluetoothIBridgeGatt(Context context, BluetoothIBridgeAdapter.MyHandler handler) {
		mHandler = handler;
	}

	void connect(Context context, final BluetoothIBridgeDevice device) {
		// autoConnect false makes this a direct connection attempt. The map entry is stored as
		// soon as connectGatt returns, before the link is up, so disconnect can find it while the
		// connection is still being made.
		mGatts.put(device, device.getmDevice().connectGatt(context, false, new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					gatt.discoverServices();
				} else {
					// Closing frees the GATT client, but the mGatts entry stays until disconnect
					// or destory removes it.
					gatt.close();
					boolean wasConnected = device.isConnected();
					device.connected(false);
					// Example: a link that drops after onServicesDiscovered has set
					// connected(true) posts 2, while a first connect that fails posts 4.
					sendMessage(wasConnected ? 2 : 4, device);
				}
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				for (BluetoothGattService service : gatt.getServices()) {
					for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
						int p = c.getProperties();
						// Notifications are requested on every characteristic with
						// PROPERTY_NOTIFY, in service order. The result of writeDescriptor is not
						// checked.
						if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && gatt.setCharacteristicNotification(c, true)) {
							BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
							if (d != null) {
								d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								gatt.writeDescriptor(d);
							}
						}
						// The first writable characteristic found, in service and characteristic
						// order, becomes the writer; containsKey stops later ones from replacing
						// it.
						if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0
								&& !mWriters.containsKey(device)) {
							mWriters.put(device, c);
						}
					}
				}
				// Reported as connected whatever the discovery status, and even when no writer or
				// notifying characteristic was found.
				device.connected(true);
				sendMessage(1, device);
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
				// Each notification is passed on whole, with the length taken as value.length.
				byte[] value = c.getValue();
				for (BluetoothIBridgeAdapter.DataReceiver receiver : mDataReceivers) {
					receiver.onDataReceived(device, value, value.length);
				}
			}
		}));
	}

	void disconnect(BluetoothIBridgeDevice device) {
		// The map entries are removed before disconnecting, so write finds nothing for this device
		// from here on.
		BluetoothGatt gatt = mGatts.remove(device);
		mWriters.remove(device);
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	void destory() {
		// Keys are copied to an array first, because disconnect removes entries from mGatts during
		// the loop.
		for (BluetoothIBridgeDevice device : mGatts.keySet().toArray(new BluetoothIBridgeDevice[0])) {
			disconnect(device);
		}
	}

	void write(BluetoothIBridgeDevice device, byte[] buffer, int length) {
		BluetoothGatt gatt = mGatts.get(device);
		BluetoothGattCharacteristic c = mWriters.get(device);
		if (gatt != null && c != null) {
			// Only the first length bytes are sent. Because Arrays.copyOf is used, a length beyond
			// buffer.length is padded with zeros.
			c.setValue(Arrays.copyOf(buffer, length));
			// False means the write was not started; a write that starts and fails later is not
			// reported here.
			if (!gatt.writeCharacteristic(c)) {
				sendMessage(3, device);
			}
		}
	}

	void registerDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver) {
		// Duplicates are ignored, and the CopyOnWriteArrayList lets callbacks iterate while
		// receivers are added or removed.
		if (!mDataReceivers.contains(receiver)) {
			mDataReceivers.add(receiver);
		}
	}

	void unregisterDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver) {
		mDataReceivers.remove(receiver);
	}

	private void sendMessage(int what, BluetoothIBridgeDevice device) {
		// Sends an empty bundle, unlike Connections, which puts an "exception" string in its
		// bundle.
		Message msg = mHandler.obtainMessage(what);
		msg.obj = device;
		msg.setData(new Bundle());
		mHandler.sendMessage(msg);
	}
}
