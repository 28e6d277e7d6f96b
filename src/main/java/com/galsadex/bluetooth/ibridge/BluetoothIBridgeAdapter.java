package com.galsadex.bluetooth.ibridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telronia.android.view.MainPage;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The library's entry point: wraps Android's Bluetooth adapter, builds and starts the connection
 * manager, follows discovery, bonding and pairing broadcasts, and tells the event receivers what
 * happens. Handler messages: 1 connected, 2 disconnected, 3 write failed, 4 connect failed, 5 LE
 * device found; "exception" in the data carries the reason.
 */
public class BluetoothIBridgeAdapter {
	private static final String TAG = "BluetoothIBridgeAdapter";

	public interface DataReceiver {
		void onDataReceived(BluetoothIBridgeDevice device, byte[] buffer, int len);
	}

	public interface EventReceiver {
		void onDeviceFound(BluetoothIBridgeDevice device);

		void onDiscoveryFinished();

		void onDeviceConnected(BluetoothIBridgeDevice device);

		void onDeviceDisconnected(BluetoothIBridgeDevice device, String exceptionMsg);

		void onDeviceConnectFailed(BluetoothIBridgeDevice device, String exceptionMsg);

		void onWriteFailed(BluetoothIBridgeDevice device, String exceptionMsg);
	}

	private final Context mContext;
	private final BluetoothAdapter mAdapter;
	private final MyHandler mHandler;
	private final BluetoothIBridgeConnManager mConnManager;
	private final ArrayList<EventReceiver> mEventReceivers = new ArrayList<EventReceiver>();
	private boolean mAutoWritePincode = false;

	public BluetoothIBridgeAdapter(Context context) {
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mHandler = new MyHandler(this);
		mConnManager = new BluetoothIBridgeConnManager(context, mHandler);
		mConnManager.start();

		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		mContext.registerReceiver(mReceiver, filter);
	}

	static class MyHandler extends Handler {
		private final BluetoothIBridgeAdapter mAdapter;

		MyHandler(BluetoothIBridgeAdapter adapter) {
			super(Looper.getMainLooper());
			mAdapter = adapter;
		}

		@Override
		public void handleMessage(Message msg) {
			BluetoothIBridgeDevice device = (BluetoothIBridgeDevice) msg.obj;
			String exception = msg.getData().getString("exception");
			for (EventReceiver receiver : mAdapter.mEventReceivers) {
				switch (msg.what) {
				case 1:
					receiver.onDeviceConnected(device);
					break;
				case 2:
					receiver.onDeviceDisconnected(device, exception);
					break;
				case 3:
					receiver.onWriteFailed(device, exception);
					break;
				case 4:
					receiver.onDeviceConnectFailed(device, exception);
					break;
				case 5:
					receiver.onDeviceFound(device);
					break;
				}
			}
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				for (EventReceiver receiver : mEventReceivers) {
					receiver.onDiscoveryFinished();
				}
				return;
			}
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			BluetoothIBridgeDevice d = BluetoothIBridgeDeviceFactory.getDefaultFactory().createDevice(device);
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				for (EventReceiver receiver : mEventReceivers) {
					receiver.onDeviceFound(d);
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				d.setBondStatus();
			} else if (mAutoWritePincode) {
				mConnManager.onPairingRequested(d,
						intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, 0),
						intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 0));
			}
		}
	};

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			mHandler.obtainMessage(5, BluetoothIBridgeDeviceFactory.getDefaultFactory().createDevice(device)).sendToTarget();
		}
	};

	public static boolean isSdkContainLE() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	static void log(String s) {
		Log.i(TAG, s);
	}

	public boolean isEnabled() {
		return mAdapter.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		if (enabled) {
			mAdapter.enable();
		} else {
			mAdapter.disable();
		}
	}

	public void registerDataReceiver(DataReceiver receiver) {
		mConnManager.registerDataReceiver(receiver);
	}

	public void unregisterDataReceiver(DataReceiver receiver) {
		mConnManager.unregisterDataReceiver(receiver);
	}

	public void registerEventReceiver(EventReceiver receiver) {
		if (!mEventReceivers.contains(receiver)) {
			mEventReceivers.add(receiver);
		}
	}

	public void unregisterEventReceiver(EventReceiver receiver) {
		mEventReceivers.remove(receiver);
	}

	public void setPincode(String pincode) {
		mConnManager.setPincode(pincode);
	}

	// When set, pairing requests are answered by the connection manager.
	public void setAutoWritePincode(boolean auto) {
		mAutoWritePincode = auto;
	}

	public Set<BluetoothIBridgeDevice> getBondedDevices() {
		Set<BluetoothIBridgeDevice> devices = new LinkedHashSet<BluetoothIBridgeDevice>();
		for (BluetoothDevice device : mAdapter.getBondedDevices()) {
			devices.add(BluetoothIBridgeDeviceFactory.getDefaultFactory().createDevice(device));
		}
		return devices;
	}

	public void startDisoveryClassic() {
		mAdapter.startDiscovery();
	}

	public void startLeScan() {
		mAdapter.startLeScan(mLeScanCallback);
	}

	public void stopDiscovery() {
		mAdapter.cancelDiscovery();
		mAdapter.stopLeScan(mLeScanCallback);
	}

	public void connectDevice(BluetoothIBridgeDevice device, int bondTimeout) {
		mConnManager.connect(device, MainPage.IS_ble, bondTimeout);
	}

	public void disconnectDevice(BluetoothIBridgeDevice device) {
		mConnManager.disconnect(device, MainPage.IS_Spp);
	}

	public void send(BluetoothIBridgeDevice device, byte[] buffer, int length) {
		mConnManager.write(device, buffer, length, MainPage.IS_Spp);
	}

	public void destroy() {
		mContext.unregisterReceiver(mReceiver);
		mConnManager.stop();
	}
}
