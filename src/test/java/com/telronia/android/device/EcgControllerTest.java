/*
 * Exercises EcgController at two levels. The byte-level tests push frames through AddRecDatas and
 * read what reaches an ExchangeInterface listener. Each frame is 0x4f, a type byte (1 for SpO2 and
 * 2 for ECG in these tests), 0xa0 0xa1, a length, 0xa2 0xa3, the data, then an XOR checksum of
 * everything before it. Results arrive only once a frame with data 0xfe ends the session, except
 * for live SpO2 readings. The connection tests put the controller on a BluetoothIBridgeAdapter
 * with SppMeter devices and wait on the states the listener records.
 */
package com.telronia.android.device;

import static com.telronia.android.device.ExchangeInterface.BLUETOOTH_CONNECTINT_START;
import static com.telronia.android.device.ExchangeInterface.BLUETOOTH_SCANING;
import static com.telronia.android.device.ExchangeInterface.DEVICE_NOTFOUND;
import static com.telronia.android.device.ExchangeInterface.DEVICE_SEARCHING;
import static com.telronia.android.device.ExchangeInterface.USING_TYPE_FULL;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import com.telronia.android.bluetooth.BtEventHandler;
import com.telronia.android.devdata.BloodfatData;
import com.telronia.android.devdata.BodyData;
import com.telronia.android.devdata.EcgData;
import com.telronia.android.devdata.GluData;
import com.telronia.android.devdata.NibpData;
import com.telronia.android.devdata.Spo2Data;
import com.telronia.android.devdata.UrineData;
import com.telronia.android.ecghandle.EcgView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EcgControllerTest {
	static class Listener implements ExchangeInterface {
		/**
		 * Copy-on-write lists, so the connection tests can poll them from the test thread while
		 * callbacks add to them; ecg keeps only the latest EcgData.
		 */
		final List<Integer> states = new CopyOnWriteArrayList<Integer>();
		final List<Spo2Data> spo2 = new CopyOnWriteArrayList<Spo2Data>();
		EcgData ecg;

		public void onStateResponed(int state) { states.add(state); }
		public void onEcgChanged(EcgData data) { ecg = data; }
		public void onBodyChanged(BodyData data) {}
		public void onGluChanged(GluData data) {}
		public void onEcgWaveChanged(ArrayList<Integer> list, int waitNum) {}
		public void onBFChanged(BloodfatData data) {}
		public void onNibpChanged(NibpData data) {}
		public void onSpo2Changed(Spo2Data data) { spo2.add(data); }
		public void onUrineChanged(UrineData data) {}
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final Listener listener = new Listener();

	/** The bytes, then their XOR, fed to the controller one by one. */
	private static void feed(EcgController c, int... b) {
		int x = 0;
		for (int v : b) {
			c.AddRecDatas((byte) v);
			// XOR on the int keeps all its bits, but only the low eight survive the cast, so 0xa0
			// and (byte) 0xa0 give the same checksum byte.
			x ^= v;
		}
		c.AddRecDatas((byte) x);
	}

	@Test
	public void aFramePassesOnlyWithItsChecksum() {
		EcgController c = new EcgController(context, listener, null, USING_TYPE_FULL);
		// Every byte test first sends this bare frame; its length of 2 covers only 0xa2 0xa3.
		feed(c, 0x4f, 1, 0xa0, 0xa1, 2, 0xa2, 0xa3);
		// a live packet with a wrong checksum is dropped, the same packet with its own is taken,
		// also after a stray byte
		int[] live = {0x4f, 1, 0xa0, 0xa1, 7, 0xa2, 0xa3, 0x31, 1, 97, 72, 40};
		for (int v : live) {
			c.AddRecDatas(v);
		}
		c.AddRecDatas(0x00);
		assertEquals(0, listener.spo2.size());
		// A stray byte ahead of a fresh 0x4f must not keep the next frame from being taken.
		c.AddRecDatas(0x12);
		feed(c, live);
		assertEquals(1, listener.spo2.size());
		// A live reading (the byte after 0x31 is 1) is reported at once, with SpO2 and pulse as
		// sent.
		assertEquals(97, listener.spo2.get(0).getVspo2());
		assertEquals(72, listener.spo2.get(0).getPr());
	}

	@Test
	public void spo2SessionAveragesReadingsAbove85AndPulsesBetween30And250() {
		EcgController c = new EcgController(context, listener, null, USING_TYPE_FULL);
		feed(c, 0x4f, 1, 0xa0, 0xa1, 2, 0xa2, 0xa3);
		// With 0 after 0x31, readings are held until the session ends: 97 with pulse 20, 84 with
		// pulse 70, 99 with pulse 80.
		feed(c, 0x4f, 1, 0xa0, 0xa1, 7, 0xa2, 0xa3, 0x31, 0, 97, 20, 0);
		feed(c, 0x4f, 1, 0xa0, 0xa1, 7, 0xa2, 0xa3, 0x31, 0, 84, 70, 0);
		feed(c, 0x4f, 1, 0xa0, 0xa1, 7, 0xa2, 0xa3, 0x31, 0, 99, 80, 0);
		assertEquals(0, listener.spo2.size());
		// The ending frame averages SpO2 only over values above 85, giving (97 + 99) / 2 = 98, and
		// pulse only over values between 30 and 250, giving (70 + 80) / 2 = 75. Each value is
		// filtered on its own; isup comes out 2.
		feed(c, 0x4f, 1, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe);
		Spo2Data d = listener.spo2.get(0);
		assertEquals("98 75 2", d.getVspo2() + " " + d.getPr() + " " + d.getIsup());
		// with every reading left out the session still ends with a result, of 0
		c = new EcgController(context, listener, null, USING_TYPE_FULL);
		feed(c, 0x4f, 1, 0xa0, 0xa1, 2, 0xa2, 0xa3);
		feed(c, 0x4f, 1, 0xa0, 0xa1, 7, 0xa2, 0xa3, 0x31, 0, 84, 20, 0);
		feed(c, 0x4f, 1, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe);
		d = listener.spo2.get(1);
		assertEquals("0 0 2", d.getVspo2() + " " + d.getPr() + " " + d.getIsup());
	}

	@Test
	public void e150PacketsCarryFourTenBitSamplesPerFiveBytes() {
		EcgController c = new EcgController(context, listener, null, USING_TYPE_FULL);
		feed(c, 0x4f, 2, 0xa0, 0xa1, 2, 0xa2, 0xa3);
		feed(c, 0x4f, 2, 0xa0, 0xa1, 4, 0xa2, 0xa3, 0xfc, 0);
		// model byte 6, state at 15, heart rate at 16, then flag 10 01 00 11 and four low bytes
		feed(c, 0x4f, 2, 0xa0, 0xa1, 17, 0xa2, 0xa3, 0x31, 6, 0, 0, 0, 0, 0, 0, 0, 72, 0x93, 0x20, 0x40, 0x60, 0x80);
		// Nothing reaches the listener before the session's ending frame.
		assertNull(listener.ecg);
		feed(c, 0x4f, 2, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe);
		// (512 - sample) / 1.5 for 544, 320, 96 and 896
		assertEquals(Arrays.asList(-21, 128, 277, -256), listener.ecg.getEcg());
		assertEquals(72, listener.ecg.getHr());
	}

	@Test
	public void offlineOldModelAndE100SamplesAreRecordedThenTheHeartRate() {
		EcgController c = new EcgController(context, listener, null, USING_TYPE_FULL);
		c.setEcgView(new EcgView(context, null));
		feed(c, 0x4f, 2, 0xa0, 0xa1, 2, 0xa2, 0xa3);
		feed(c, 0x4f, 2, 0xa0, 0xa1, 4, 0xa2, 0xa3, 0xfc, 1);
		// old model (byte 8 is 0): heart rate at 9, samples from 10 less 128
		feed(c, 0x4f, 2, 0xa0, 0xa1, 7, 0xa2, 0xa3, 0x31, 0, 72, 130, 126);
		// E100 (byte 8 is 1): 220 less each sample from 11
		feed(c, 0x4f, 2, 0xa0, 0xa1, 12, 0xa2, 0xa3, 0x31, 1, 0, 72, 200, 201, 202, 203, 204, 205);
		feed(c, 0x4f, 2, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe);
		// 130 - 128 = 2 and 126 - 128 = -2, then 220 - 200 = 20 down to 15, with the heart rate 72
		// appended last.
		assertEquals(Arrays.asList(2, -2, 20, 19, 18, 17, 16, 15, 72), listener.ecg.getEcg());
	}

	@Test
	public void bondedScanSkipsUnnamedDevicesAStopEndsTheHandshakeAndTheNextConnectionRunsIt() throws Exception {
		// An unnamed meter that the bonded scan must pass over.
		new SppMeter(null, "00:11:22:33:45:04");
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:45:05");
		EcgController c = new EcgController(context, listener, new BluetoothIBridgeAdapter(context), 3);
		c.startScan();
		// The controller's first frame, 8 bytes, reaches the meter once the scan connects.
		assertEquals(8, meter.read(8, 5000).length);
		// an ECG meter answers an SpO2 session, while the handshake waits out its delay
		meter.send(SppMeter.frame("4F 02 12 34 02 56 78 47"));
		MainActivityTest.until(() -> listener.states.contains(DEVICE_NOTFOUND), 5000);
		int n = listener.states.size();
		// no further pass (state 9) after the stop; the next connection starts one
		MainActivityTest.until(() -> false, 1500);
		assertEquals(n, listener.states.size());
		// A new connection, even with a null device, starts a pass whose first state is
		// DEVICE_SEARCHING.
		c.onDeviceConnected(null);
		MainActivityTest.until(() -> listener.states.size() > n, 3000);
		assertEquals(DEVICE_SEARCHING, (int) listener.states.get(n));
		c.onDestroy();
	}

	@Test
	public void failedConnectsMoveThroughTheBondedMetersAndReportNotFoundOnlyForOne() throws Exception {
		// This meter's connect fails with the given message; per the events below, the second
		// meter's connect fails too.
		new SppMeter("telronia", "00:11:22:33:45:01").failConnect("read failed");
		new SppMeter("yicheng", "00:11:22:33:45:02");
		BluetoothIBridgeAdapter adapter = new BluetoothIBridgeAdapter(context);
		final List<Integer> events = new ArrayList<Integer>();
		// This BtEventHandler only records the adapter's events, 4100 once for each failed
		// connect.
		adapter.registerEventReceiver(new BtEventHandler(context, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				events.add(msg.what);
			}
		}));
		EcgController c = new EcgController(context, listener, adapter, USING_TYPE_FULL);
		c.startScan();
		// 9000 leaves room for two connect attempts made one after the other.
		MainActivityTest.until(() -> events.size() == 2, 9000);
		// both tried in turn, both failed; with two meters no "not found" (8) is reported
		assertEquals(Arrays.asList(4100, 4100), events);
		assertEquals(Arrays.asList(BLUETOOTH_CONNECTINT_START, BLUETOOTH_CONNECTINT_START), listener.states);
		c.onDestroy();
	}

	@Test
	public void bleScanConnectsToAnUnbondedMeterFoundByDiscovery() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:45:03");
		// No bonded devices and the meter unbonded, so only discovery can find it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		shadowOf(meter.device).setBondState(BluetoothDevice.BOND_NONE);
		EcgController c = new EcgController(context, listener, new BluetoothIBridgeAdapter(context), USING_TYPE_FULL);
		c.bleScan(false);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meter.device));
		context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Runs the main-looper work the broadcasts queued, so both states are recorded before the
		// check.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(BLUETOOTH_SCANING, BLUETOOTH_CONNECTINT_START), listener.states);
		// the connect waits for the bond the pairing makes
		shadowOf(meter.device).setBondState(BluetoothDevice.BOND_BONDED);
		// This bond-change broadcast is what lets the pending connect go ahead.
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, meter.device));
		assertTrue(meter.waitConnected(5000));
		// 0xff fillers with length 2; the checksum 0xb2 is 0x4f XOR five 0xff (giving 0xb0), then
		// XOR 2.
		byte[] broadcast = {0x4f, -1, -1, -1, 2, -1, -1, (byte) 0xb2};
		assertArrayEquals(broadcast, meter.read(8, 3000));
		c.onDestroy();
	}
}
