/*
 * Drives BtEventHandler through one discovery and connection cycle against an SppMeter and a
 * BluetoothIBridgeAdapter, with the handler registered as the adapter's event receiver. Every
 * message the handler posts to the main looper lands as its what code in posted. Each step waits
 * for that list to reach the next size before going on, so the final assertion checks both which
 * codes came and in what order.
 */
package com.telronia.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvovo.sg.jk.SppMeter;
import com.telronia.android.MainActivityTest;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeAdapter;
import com.galsadex.bluetooth.ibridge.BluetoothIBridgeDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BtEventHandlerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Written on the main looper by the Handler below and polled by awaitPosted; each test
	 * instance gets its own list.
	 */
	private final List<Integer> posted = new ArrayList<Integer>();

	private void found(BluetoothDevice device) {
		// Sends the same action and extra the system uses when discovery finds a device.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private void awaitPosted(int count) throws InterruptedException {
		// Waits for equality rather than at least, so each call pins the count reached by the step
		// just before it; 6000 is the timeout handed to until.
		MainActivityTest.until(() -> posted.size() == count, 6000);
	}

	@Test
	public void listsFoundDevicesOnceAndPostsDiscoveryAndConnectionStates() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:48:01");
		BluetoothIBridgeAdapter adapter = new BluetoothIBridgeAdapter(context);
		BtEventHandler handler = new BtEventHandler(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				posted.add(msg.what);
			}
		});
		handler.setBluetoothAdapter(adapter);
		// Registers the handler for the adapter's events, which the connect and disconnect calls
		// below produce.
		adapter.registerEventReceiver(handler);

		handler.scan(true);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		// The same device twice plus one other; the count of 2 asserted below shows that a repeat
		// is listed once.
		found(meter.device);
		found(meter.device);
		found(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:48:02"));
		// Ending discovery is the step that yields the first posted message, awaited next.
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		awaitPosted(1);
		assertEquals(2, handler.getDeviceCnt());

		BluetoothIBridgeDevice d = (BluetoothIBridgeDevice) handler.getItem(0);
		adapter.connectDevice(d, 30);
		awaitPosted(2);
		adapter.disconnectDevice(d);
		awaitPosted(3);
		// The list empties, yet d stays usable for the connect below.
		handler.clearDevices();
		assertEquals(0, handler.getDeviceCnt());
		// the meter's link was closed, so connecting again fails
		adapter.connectDevice(d, 30);
		awaitPosted(4);
		// Codes in step order: discovery finished, connected, disconnected, connect failed.
		assertEquals(Arrays.asList(4097, 4101, 4102, 4100), posted);
		handler.onDestroy();
		adapter.destroy();
	}
}
