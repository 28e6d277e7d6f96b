/*
 * Keeps one ConnectedThread per connected socket in a list that the caller's thread and the reader
 * threads share, guarded by synchronizing on the list. connected adds the thread, marks the device
 * and starts reading. A link always ends through closed, which removes the thread once and posts
 * 2, whether disconnect, disconnectAll or the reader ending gets there first. Receivers are called
 * on each reader thread with that thread's reused buffer, so they must use or copy the bytes
 * before returning.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The connected classic links: a reader thread per socket hands what arrives to the data
 * receivers, and writes go to the socket's output stream. Connected (1), disconnected (2) and
 * write failed (3) are posted to the adapter's handler.
 */
final class Connections {
	private static final String TAG = "Connections";

	private final BluetoothIBridgeAdapter.MyHandler mHandler;
	private final ArrayList<ConnectedThread> mConnectedThreads = new ArrayList<ConnectedThread>();
	private final List<BluetoothIBridgeAdapter.DataReceiver> mDataReceivers = new CopyOnWriteArrayList<BluetoothIBridgeAdapter.DataReceiver>();

	Connections(BluetoothIBridgeAdapter.MyHandler handler) {
		mHandler = handler;
	}

	void connected(BluetoothSocket socket, BluetoothIBridgeDevice device) {
		// Added before the thread starts: if the reader ended first, closed would find nothing to
		// remove and no disconnect would be posted.
		ConnectedThread thread = new ConnectedThread(socket, device);
		synchronized (mConnectedThreads) {
			mConnectedThreads.add(thread);
		}
		device.connected(true);
		thread.start();
		// Connected (1) is posted after start, so data can reach receivers before the handler sees
		// the connection.
		sendMessage(1, device, null);
	}

	void disconnect(BluetoothIBridgeDevice device) {
		// find returns the first thread for the device, so a device with two links loses only one
		// of them.
		ConnectedThread thread = find(device);
		if (thread != null) {
			// closed runs before cancel. The reader thread also calls closed when its read fails
			// after the socket closes, and the list removal ensures only one of the two posts 2.
			closed(thread, null);
			thread.cancel();
		}
	}

	void disconnectAll() {
		ArrayList<ConnectedThread> threads;
		synchronized (mConnectedThreads) {
			// A snapshot, so closed can remove threads from the real list while this loop runs.
			threads = new ArrayList<ConnectedThread>(mConnectedThreads);
		}
		for (ConnectedThread thread : threads) {
			closed(thread, null);
			thread.cancel();
		}
	}

	List<BluetoothIBridgeDevice> getCurrentConnectedDevice() {
		ArrayList<BluetoothIBridgeDevice> devices = new ArrayList<BluetoothIBridgeDevice>();
		synchronized (mConnectedThreads) {
			for (ConnectedThread thread : mConnectedThreads) {
				devices.add(thread.mmDevice);
			}
		}
		return devices;
	}

	void registerDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver) {
		if (!mDataReceivers.contains(receiver)) {
			mDataReceivers.add(receiver);
		}
	}

	void unregisterDataReceiver(BluetoothIBridgeAdapter.DataReceiver receiver) {
		mDataReceivers.remove(receiver);
	}

	void write(BluetoothIBridgeDevice device, byte[] buffer, int length) {
		ConnectedThread thread = find(device);
		if (thread != null) {
			thread.write(buffer, length);
		}
	}

	private ConnectedThread find(BluetoothIBridgeDevice device) {
		synchronized (mConnectedThreads) {
			for (ConnectedThread thread : mConnectedThreads) {
				// Identity comparison, which works because the factory hands out one object per
				// address.
				if (thread.mmDevice == device) {
					return thread;
				}
			}
		}
		return null;
	}

	// Reports the end of a link once, whether the remote side or this side ended it.
	private void closed(ConnectedThread thread, String exception) {
		synchronized (mConnectedThreads) {
			// remove returns false when another caller already removed the thread, which silences
			// the second report.
			if (!mConnectedThreads.remove(thread)) {
				return;
			}
		}
		thread.mmDevice.connected(false);
		sendMessage(2, thread.mmDevice, exception);
	}

	private void sendMessage(int what, BluetoothIBridgeDevice device, String exception) {
		Message msg = mHandler.obtainMessage(what);
		msg.obj = device;
		Bundle b = new Bundle();
		// The string is null for a local disconnect and for a normal end of stream; otherwise it
		// is the IOException message.
		b.putString("exception", exception);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothIBridgeDevice mmDevice;

		ConnectedThread(BluetoothSocket socket, BluetoothIBridgeDevice device) {
			mmSocket = socket;
			mmDevice = device;
			setName("ConnectedThread" + device.getDeviceAddress());
		}

		public void run() {
			byte[] buffer = new byte[1024];
			String exception = null;
			try {
				InputStream in = mmSocket.getInputStream();
				int len;
				// read returns -1 at end of stream, which ends the loop, and the same buffer is
				// filled again on every read.
				while ((len = in.read(buffer)) > 0) {
					for (BluetoothIBridgeAdapter.DataReceiver receiver : mDataReceivers) {
						receiver.onDataReceived(mmDevice, buffer, len);
					}
				}
			} catch (IOException e) {
				exception = e.getMessage();
			}
			// Closes the socket whatever ended the loop, then reports the end through closed.
			cancel();
			closed(this, exception);
		}

		/**
		 * Runs on the caller's thread, not the reader thread. A failure posts 3 with the exception
		 * message and leaves the link in the list.
		 */
		void write(byte[] buffer, int length) {
			try {
				OutputStream out = mmSocket.getOutputStream();
				out.write(buffer, 0, length);
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "write failed", e);
				sendMessage(3, mmDevice, e.getMessage());
			}
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connected socket failed", e);
			}
		}
	}
}
