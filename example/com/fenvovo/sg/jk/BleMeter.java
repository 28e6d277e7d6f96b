package com.fenvovo.sg.jk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.fenvovo.sg.jk.bluetooth.lib.IBleCommThread;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Plays a Bluetooth LE meter (a device) over Robolectric's Bluetooth shadows, for the tests and
 * the start example: the phone gets Bluetooth LE switched on, the meter "BLE-Meter"
 * (00:11:22:33:44:55) shows up in the app's LE scan, answers the GATT connect and the service
 * discovery with service 0000fff0 (fff1 notify, fff2 write), sends frames as notifications and
 * keeps the bytes the app writes to it.
 * Use: new BleMeter(app) before the page starts a measurement, appear() once Bt has bound its
 * service (idle the main looper first), send(frame) per notification, written(n) for the commands.
 */
public class BleMeter {
	public static final String NAME = "BLE-Meter";
	public static final String ADDRESS = "00:11:22:33:44:55";
	private static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final long WAIT_MS = 3000;

	private final BluetoothAdapter adapter;
	private final BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
	private final BluetoothGattService service = new BluetoothGattService(IBleCommThread.SERVICE_UUID,
			BluetoothGattService.SERVICE_TYPE_PRIMARY);
	private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(IBleCommThread.NOTIFY_UUID,
			BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
	private final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	public BleMeter(Application app) {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(device).setName(NAME);
		notify.addDescriptor(new BluetoothGattDescriptor(CCC_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(notify);
		service.addCharacteristic(new BluetoothGattCharacteristic(IBleCommThread.WRITE_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
	}

	/**
	 * Waits (bounded) for the app's LE scan, shows the meter to it, then accepts the connection
	 * and offers the service. The app then discovers it and turns notifications on.
	 */
	public void appear() throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (shadowOf(adapter).getLeScanCallbacks().isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// Advertising data: the complete list of 16-bit service UUIDs, 0xfff0.
		byte[] record = { 3, 3, (byte) 0xf0, (byte) 0xff };
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, record);
		gatt = shadowOf(device).getBluetoothGatts().get(0);
		ShadowBluetoothGatt shadow = shadowOf(gatt);
		app = shadow.getGattCallback();
		// Sits between the meter and the app's callback to keep what reaches the meter.
		shadow.setGattCallback(new BluetoothGattCallback() {
			public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
				app.onConnectionStateChange(g, status, state);
			}

			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written.add(c.getValue().clone());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(notify);
		shadow.notifyConnection(ADDRESS);
	}

	/** Sends one frame as a notification of the notify characteristic. */
	public void send(byte[] frame) {
		notify.setValue(frame);
		app.onCharacteristicChanged(gatt, notify, frame);
	}

	/** Whether the app's GATT link to the meter is up (false once the app disconnects). */
	public boolean isConnected() {
		return shadowOf(gatt).isConnected();
	}

	/**
	 * The frames the app has written so far, waiting (bounded) until there are at least atLeast:
	 * the app writes from threads of its own.
	 */
	public List<byte[]> written(int atLeast) throws InterruptedException {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (written.size() < atLeast && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		synchronized (written) {
			return new ArrayList<byte[]>(written);
		}
	}
}
