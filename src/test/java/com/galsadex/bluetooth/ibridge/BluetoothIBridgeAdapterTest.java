/*
 * Exercises BluetoothIBridgeAdapter against SppMeter and Robolectric's Bluetooth shadows: an
 * outgoing connection to a bonded device, pairing requests, and an incoming connection on its
 * server socket. Rec is registered as both event and data receiver and records what arrives on the
 * adapter's threads. Tests then wait on it with short polls instead of fixed sleeps, and each test
 * destroys its adapter at the end.
 */
package com.galsadex.bluetooth.ibridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import com.fenvovo.sg.jk.SppMeter;
import com.telronia.android.MainActivityTest;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BluetoothIBridgeAdapterTest {
	/**
	 * Callbacks arrive off the test thread, so events goes into a copy-on-write list and data is
	 * written only under Rec's monitor.
	 */
	static class Rec implements BluetoothIBridgeAdapter.EventReceiver, BluetoothIBridgeAdapter.DataReceiver {
		final List<String> events = new CopyOnWriteArrayList<String>();
		final ByteArrayOutputStream data = new ByteArrayOutputStream();

		public void onDeviceFound(BluetoothIBridgeDevice d) { events.add("found"); }
		public void onDiscoveryFinished() { events.add("finished"); }
		public void onDeviceConnected(BluetoothIBridgeDevice d) { events.add("connected " + d.getDeviceName()); }
		public void onDeviceDisconnected(BluetoothIBridgeDevice d, String e) { events.add("disconnected"); }
		public void onDeviceConnectFailed(BluetoothIBridgeDevice d, String e) { events.add("failed"); }
		public void onWriteFailed(BluetoothIBridgeDevice d, String e) { events.add("write failed"); }
		public synchronized void onDataReceived(BluetoothIBridgeDevice d, byte[] b, int len) { data.write(b, 0, len); }

		/**
		 * Waits through MainActivityTest.until, which also drains the main looper, for up to three
		 * seconds; the list is returned even if fewer events came.
		 */
		List<String> events(int count) throws InterruptedException {
			MainActivityTest.until(() -> events.size() >= count, 3000);
			return events;
		}

		/**
		 * onDataReceived does not notify, so this polls every 10 ms for up to three seconds. wait
		 * releases the monitor in between so incoming data can be appended.
		 */
		synchronized byte[] await(int count) throws InterruptedException {
			long end = System.currentTimeMillis() + 3000;
			while (data.size() < count && System.currentTimeMillis() < end) {
				wait(10);
			}
			return data.toByteArray();
		}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final Rec rec = new Rec();

	private BluetoothIBridgeAdapter adapter() {
		BluetoothIBridgeAdapter adapter = new BluetoothIBridgeAdapter(context);
		adapter.registerEventReceiver(rec);
		adapter.registerDataReceiver(rec);
		return adapter;
	}

	@Test
	public void aBondedMeterConnectsTakesAndGivesBytesAndDisconnects() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:46:01");
		BluetoothIBridgeAdapter adapter = adapter();
		// The only bonded device here is the one SppMeter made, so it is taken as the first.
		BluetoothIBridgeDevice d = adapter.getBondedDevices().iterator().next();
		assertEquals("telronia", d.getDeviceName());
		adapter.connectDevice(d, 30);
		assertTrue(meter.waitConnected(3000));
		assertEquals(Arrays.asList("connected telronia"), rec.events(1));
		assertTrue(d.isConnected());

		// Only the first two of the three bytes are sent, because length 2 is passed.
		adapter.send(d, new byte[] {1, 2, 3}, 2);
		assertArrayEquals(new byte[] {1, 2}, meter.read(2, 3000));
		meter.send(new byte[] {9, 8, 7});
		assertArrayEquals(new byte[] {9, 8, 7}, rec.await(3));

		// Disconnecting must report a second event and clear the device's connected state.
		adapter.disconnectDevice(d);
		assertEquals("disconnected", rec.events(2).get(1));
		assertFalse(d.isConnected());
		adapter.destroy();
	}

	@Test
	public void pairingRequestsAreAnsweredByVariantOnlyWhenAutoWriteIsOn() {
		BluetoothIBridgeAdapter adapter = adapter();
		adapter.setPincode("1234");
		BluetoothDevice[] devices = new BluetoothDevice[6];
		// Variant 1, passkey entry, comes last with auto write off, so no pin may be set for it.
		for (int variant : new int[] {0, 2, 3, 4, 5, 1}) {
			// variant 1 (passkey entry) arrives after auto write was turned off
			adapter.setAutoWritePincode(variant != 1);
			devices[variant] = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:47:0" + variant);
			context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, devices[variant])
					.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, variant)
					.putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 7));
			ShadowLooper.idleMainLooper();
		}
		// Variant 0 gets the set pincode; variants 2, 3 and 4 are confirmed; variant 5 gets the
		// pairing key 7 written as four digits, 0007.
		assertArrayEquals("1234".getBytes(), shadowOf(devices[0]).getPin());
		assertTrue(shadowOf(devices[2]).getPairingConfirmation());
		assertTrue(shadowOf(devices[3]).getPairingConfirmation());
		assertTrue(shadowOf(devices[4]).getPairingConfirmation());
		assertArrayEquals("0007".getBytes(), shadowOf(devices[5]).getPin());
		assertNull(shadowOf(devices[1]).getPin());
		adapter.destroy();
	}

	@Test
	public void anIncomingConnectionIsAConnectedDevice() throws Exception {
		BluetoothIBridgeAdapter adapter = adapter();
		BluetoothDevice remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:46:02");
		shadowOf(remote).setName("yicheng");
		// The adapter's listener server socket is reached by field name so an incoming connection
		// can be simulated on it.
		Object listener = ReflectionHelpers.getField(ReflectionHelpers.getField(adapter, "mConnManager"), "mListener");
		BluetoothServerSocket server = ReflectionHelpers.getField(listener, "mServerSocket");
		BluetoothSocket socket = shadowOf(server).deviceConnected(remote);
		assertEquals(Arrays.asList("connected yicheng"), rec.events(1));
		// Bytes fed into the accepted socket's input must reach the data receiver.
		shadowOf(socket).getInputStreamFeeder().write(new byte[] {5, 6});
		assertArrayEquals(new byte[] {5, 6}, rec.await(2));
		adapter.destroy();
	}
}
