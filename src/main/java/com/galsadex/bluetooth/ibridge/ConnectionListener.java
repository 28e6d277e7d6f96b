/*
 * Opens an RFCOMM server socket for SPP when constructed and runs an accept thread. That thread
 * passes every incoming socket to the receiver until accept throws. Closing the server socket in
 * stop is what makes accept throw and ends the thread. Changing the auth flag restarts listening
 * with the other kind of socket.
 */
package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;

/**
 * Listens for incoming SPP connections (secure when auth is set, insecure otherwise) and hands
 * each accepted socket to the receiver.
 */
final class ConnectionListener {
	private static final String TAG = "ConnectionListener";
	private static final String NAME = "BluetoothIBridge";

	interface ConnectionReceiver {
		void onConnectionEstablished(BluetoothSocket socket);
	}

	private final ConnectionReceiver mReceiver;
	private boolean mAuth;
	private BluetoothServerSocket mServerSocket;

	ConnectionListener(ConnectionReceiver receiver, boolean auth) {
		mReceiver = receiver;
		mAuth = auth;
		// Listening starts in the constructor. If it fails, the listener keeps a null server
		// socket and stop does nothing.
		start();
	}

	private void start() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		try {
			if (mAuth) {
				mServerSocket = adapter.listenUsingRfcommWithServiceRecord(NAME,
						BluetoothIBridgeDevice.SPP_UUID);
			} else {
				mServerSocket = adapter.listenUsingInsecureRfcommWithServiceRecord(
						NAME, BluetoothIBridgeDevice.SPP_UUID);
			}
		} catch (IOException e) {
			Log.e(TAG, "listen failed", e);
			return;
		}
		// Local copy: the thread keeps the socket it was started with, even after a restart sets
		// mServerSocket to a new one.
		final BluetoothServerSocket serverSocket = mServerSocket;
		Thread acceptThread = new Thread("AcceptThread") {
			public void run() {
				try {
					while (true) {
						// Each accepted socket is handed over on this thread, so the next accept
						// waits until the receiver returns.
						mReceiver.onConnectionEstablished(serverSocket.accept());
					}
				} catch (IOException e) {
					Log.i(TAG, "accept ended: " + e.getMessage());
				}
			}
		};
		acceptThread.start();
	}

	void stop() {
		if (mServerSocket != null) {
			try {
				mServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of server socket failed", e);
			}
			mServerSocket = null;
		}
	}

	void setLinkKeyNeedAuthenticated(boolean need) {
		// Passing the current value does nothing. A change closes the old server socket, which
		// ends its accept thread, and then opens a new one.
		if (mAuth != need) {
			mAuth = need;
			stop();
			start();
		}
	}
}
