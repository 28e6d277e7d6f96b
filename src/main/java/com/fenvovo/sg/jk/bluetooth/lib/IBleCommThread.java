package com.fenvovo.sg.jk.bluetooth.lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.telronia.android.bluetooth.Utils;

import java.util.UUID;

/**
 * Talks to one Bluetooth LE meter: scans for a device offering the meter service, connects GATT
 * to the first one found, turns on notifications and hands what the meter sends to the callback
 * (BizCode 3 as decimal tokens, BizCode 1 as hex tokens, others as raw bytes). The link's state
 * goes to OnMessage as com.example.bluetooth.le.ACTION_GATT_* strings.
 * Meter service 0000fff0, notify characteristic 0000fff1, write characteristic 0000fff2.
 */
public class IBleCommThread extends Thread {
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final String ACTION = "com.example.bluetooth.le.";
	private static final long SCAN_PERIOD = 10000;

	private Context mContext;
	private int BizCode, Models;
	private IBthMsgCallback mCallback;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private boolean mScanning = false;
	// 扫描超时和数据回调都放到主线程
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public IBleCommThread(Context context, int BizCode, int Models) {
		this.mContext = context;
		this.BizCode = BizCode;
		this.Models = Models;
	}

	public void setBthCallBack(IBthMsgCallback cb) {
		mCallback = cb;
	}

	/**
	 * 0 when Bluetooth LE is there, 1 when the device has no Bluetooth LE, 2 when it has no adapter.
	 */
	public int init() {
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			return 1;
		}
		mBluetoothAdapter = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (mBluetoothAdapter == null) {
			return 2;
		}
		return 0;
	}

	/**
	 * The thread starts the scan; the rest runs on Bluetooth's callbacks.
	 */
	@Override
	public void run() {
		scanLeDevice();
	}

	/**
	 * Scans for SCAN_PERIOD for devices advertising the meter service; the first one found is
	 * connected.
	 */
	public void scanLeDevice() {
		mScanning = true;
		mHandler.postDelayed(mStopScan, SCAN_PERIOD);
		mBluetoothAdapter.startLeScan(new UUID[] { SERVICE_UUID }, mLeScanCallback);
	}

	private void stopScan() {
		mScanning = false;
		mHandler.removeCallbacks(mStopScan);
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		mCallback.OnMessage(ACTION + "ACTION_GATT_FINISH_SEARCH");
	}

	private Runnable mStopScan = new Runnable() {
		@Override
		public void run() {
			if (mScanning) {
				stopScan();
			}
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Results arriving after the scan stopped are dropped, so only the first meter is taken.
			if (!mScanning) {
				return;
			}
			stopScan();
			mCallback.OnMessage(ACTION + "ACTION_GATT_BEGIN_CONNECT");
			mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
		}
	};

	private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mCallback.OnMessage(ACTION + "ACTION_GATT_CONNECTED");
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mCallback.OnMessage(ACTION + "ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			mWriteCharacteristic = service.getCharacteristic(WRITE_UUID);
			BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
			gatt.setCharacteristicNotification(notify, true);
			BluetoothGattDescriptor ccc = notify.getDescriptor(CCC_UUID);
			ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			gatt.writeDescriptor(ccc);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// Notifications are on: the meter can be talked to now.
			mCallback.OnMessage(ACTION + "ACTION_GATT_SERVICES_DISCOVERED");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] data = characteristic.getValue();
			mCallback.OnMessage(ACTION + "ACTION_DATA_AVAILABLE");
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (BizCode == 3) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < data.length; i++) {
							if (i > 0) {
								sb.append(' ');
							}
							sb.append(data[i] & 0xff);
						}
						mCallback.OnReceive(sb.toString(), BizCode, Models);
					} else if (BizCode == 1) {
						mCallback.OnReceive(Utils.stringToHex(data, data.length), BizCode, Models);
					} else {
						mCallback.onDataReceived(data, data.length);
					}
				}
			});
		}
	};

	/**
	 * Writes bytes to the meter's write characteristic. n is the write type: 2 (WRITE_TYPE_DEFAULT)
	 * waits for the meter's write response, as the framed meters give one; 3 (blood-pressure and
	 * Beitai meters) writes without response. Synchronized because Bt writes from several threads
	 * and the value and the write go together.
	 */
	public synchronized void writeLlsAlertLevel(int n, byte[] bytes) {
		mWriteCharacteristic.setWriteType(n == 2 ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
				: BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
		mWriteCharacteristic.setValue(bytes);
		mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
	}

	/**
	 * Stops the scan and closes the link.
	 */
	public void unInit() {
		if (mScanning) {
			stopScan();
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
		}
	}
}
