/*
 * Checks BLE measurements started through Bt, with BleMeter acting as the device. Bt.startService
 * binds the measuring service, the service scans and connects, and the meter's notifications are
 * parsed by device type. The result is loaded into the first IWebview as a done URL with an id and
 * res. Helpers build raw bytes, or framed packets whose last byte is the XOR of the rest, send
 * them and drain the looper, so each assertion sees the parsed outcome.
 */
package com.fenvovo.sg.jk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.dcloud.sdk.SDK;

/** BLE measurements through Bt as the page starts them, with BleMeter playing the meter. */
@RunWith(RobolectricTestRunner.class)
public class BtMeasureTest {
	/**
	 * Prefix of every result URL. In these tests the id after it is 1 for blood pressure, 2 for
	 * glucose, 3 for the scales, 4 for SpO2 and 5 for ECG.
	 */
	private static final String DONE = "http://portal.example?c=device&a=done&id=";
	// the meter's address bytes in the framed protocol; none has a 4x/5x high nibble
	private static final int A0 = 0x11, A1 = 0x22, A2 = 0x33, A3 = 0x66;
	private MyActivity activity;
	private BleMeter meter;
	private Bt bt;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		meter = new BleMeter(activity.getApplication());
		bt = new Bt(activity);
	}

	/** The service binds, the thread scans and the meter connects. */
	private void connect() throws InterruptedException {
		// The looper is drained before the meter appears so scanning has started, and again after
		// so the connection has been handled.
		ShadowLooper.idleMainLooper();
		meter.appear();
		ShadowLooper.idleMainLooper();
	}

	private static byte[] bytes(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	private void send(int... v) {
		meter.send(bytes(v));
		ShadowLooper.idleMainLooper();
	}

	/** A frame of the framed protocol: v, then the XOR of v as check byte. */
	private static int[] framed(int... v) {
		// The last slot starts at 0 and collects the XOR of every value. For 0x4f, ff, ff, ff, 2,
		// ff, ff it ends at 0xb2, the check byte the SpO2 test expects on the first command.
		int[] f = new int[v.length + 1];
		for (int i = 0; i < v.length; i++) {
			f[i] = v[i];
			f[v.length] ^= v[i];
		}
		return f;
	}

	/** A reply or data frame from the meter of type dev: header, address, length byte, body. */
	private static int[] packet(int dev, int len, int... body) {
		// len is written exactly as given, not computed; the tests always pass two more than the
		// body length, e.g. 6 for a four-byte reading and 3 for the one-byte 0xfe packet.
		int[] v = new int[7 + body.length];
		int[] head = { 0x4f, dev, A0, A1, len, A2, A3 };
		System.arraycopy(head, 0, v, 0, 7);
		System.arraycopy(body, 0, v, 7, body.length);
		return framed(v);
	}

	private String lastUrl() {
		return shadowOf(SDK.obtainAllIWebview().get(0).obtainWebview()).getLastLoadedUrl();
	}

	@Test
	public void bloodPressureLoadsResultClosesAndStops() throws Exception {
		bt.startService(3, 1);
		assertEquals(2, bt.iss());
		connect();
		// A wake lock is held while measuring and must be released once the result is in.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Reading 120/80 with pulse 70 at these offsets loads res 120n80n70. The first write to
		// the meter must be ff fd 02 03, and afterwards the meter is disconnected and the service
		// unbound.
		send(255, 0, 120, 0, 80, 0, 0, 0, 70, 0);
		assertEquals(DONE + "1&res=120n80n70", lastUrl());
		assertArrayEquals(bytes(0xff, 0xfd, 2, 3), meter.written(1).get(0));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(meter.isConnected());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		bt.startService(3, 1); // the next measurement binds again
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
	}

	@Test
	public void bloodPressureErrorTokenLoadsNothing() throws Exception {
		bt.startService(3, 1);
		connect();
		// A second byte of 254 marks an error reading: nothing is loaded and the connection stays
		// open.
		send(255, 254, 120, 0, 80, 0, 0, 0, 70, 0);
		assertFalse(String.valueOf(lastUrl()).contains("c=device"));
		assertTrue(meter.isConnected());
	}

	@Test
	public void glucoseLoadsResult() throws Exception {
		bt.startService(1, 1);
		connect();
		send(0x53, 0x4e, 0, 0, 0, 0x04, 0, 0, 0, 0, 0, 0x00, 0x5a, 0);
		assertEquals(DONE + "2&res=9.0", lastUrl());
	}

	@Test
	public void spo2AveragesGoodReadingsOnly() throws Exception {
		bt.startService(2, 1);
		connect();
		meter.written(1);
		// The meter's reply carries its address, and the app must answer with a framed command to
		// A0 to A3 ending in 0xfe.
		send(packet(1, 2));
		List<byte[]> w = meter.written(2);
		assertArrayEquals(bytes(0x4f, 0xff, 0xff, 0xff, 2, 0xff, 0xff, 0xb2), w.get(0));
		assertArrayEquals(bytes(framed(0x4f, 1, A0, A1, 3, A2, A3, 0xfe)), w.get(1));
		send(packet(1, 6, 0, 0, 97, 72));
		send(packet(1, 6, 0, 0, 98, 74));
		send(packet(1, 6, 0, 0, 85, 250)); // SpO2 must be over 85, pulse under 250
		// The third reading fails the limits, so only 97/72 and 98/74 count: SpO2 averages to 97
		// (97.5 cut to an integer) and pulse to 73.
		send(packet(1, 3, 0xfe));
		assertEquals(DONE + "4&res=97n73", lastUrl());
	}

	@Test
	public void spo2WithNoGoodReadingStillLoadsResult() throws Exception {
		bt.startService(2, 1);
		connect();
		send(packet(1, 2));
		// SpO2 80 fails the limit, so no reading counts; SpO2 is reported as 0 while pulse still
		// shows 72.
		send(packet(1, 6, 0, 0, 80, 72));
		send(packet(1, 3, 0xfe));
		assertEquals(DONE + "4&res=0n72", lastUrl());
	}

	@Test
	public void framingDropsBadHeaderAndBadCheckAndJoinsSplitFrame() throws Exception {
		bt.startService(2, 1);
		connect();
		send(packet(1, 2));
		// Only the header is wrong in this frame, so it must be rejected for its header alone.
		int[] bad = packet(1, 6, 0, 0, 99, 99);
		bad[0] = 0x0f; // check byte kept right for it
		bad[bad.length - 1] ^= 0x0f ^ 0x4f;
		send(bad);
		bad = packet(1, 6, 0, 0, 99, 99);
		// Here only the check byte is off by one bit, so this frame is dropped too.
		bad[bad.length - 1] ^= 1;
		send(bad);
		send(0x01); // noise between frames
		int[] good = packet(1, 6, 0, 0, 95, 70);
		// The good frame arrives as two writes split after five bytes and must be joined. The
		// 95n70 result shows that neither 99/99 frame was taken.
		send(java.util.Arrays.copyOfRange(good, 0, 5));
		send(java.util.Arrays.copyOfRange(good, 5, good.length));
		send(packet(1, 3, 0xfe));
		assertEquals(DONE + "4&res=95n70", lastUrl());
	}

	@Test
	public void ecgAnalysesSamplesAndFallsBackToHeartRate() throws Exception {
		bt.startService(6, 1);
		connect();
		send(packet(2, 2));
		send(packet(2, 4, 0xfc, 1)); // working mode
		String res = "";
		for (int p = 0; p < 3; p++) {
			// layout 1: state, heart rate 50, ten raw samples of 100 (stored as 28)
			send(packet(2, 16, 0, 1, 0, 50, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100));
			res += "28,28,28,28,28,28,28,28,28,28,";
		}
		send(packet(2, 3, 0xfe));
		// a flat trace gives no finding, so heart rate 50 names sinus bradycardia
		assertEquals(DONE + "5&res=" + res + "&warninglevel=&series=&type=SBn&arrcnt=0&qt=0&qrs=0&st=0",
				lastUrl());
	}

	@Test
	public void bodyFatScaleGetsUserInfoThenLoadsResult() throws Exception {
		// startService3 also passes age 30 and height 170, which the scale's user-info frame must
		// carry.
		bt.startService3(5, 1, 30, 170);
		connect();
		meter.written(1);
		// The 0xfa request makes the app send a 73-byte user-info frame as its second write.
		// Height sits low byte first at bytes 33 and 34 as 17000, that is 170 times 100, and age
		// sits at byte 37.
		send(packet(10, 3, 0xfa));
		byte[] info = meter.written(2).get(1);
		assertEquals(73, info.length);
		assertEquals(17000, (info[33] & 0xff) | (info[34] & 0xff) << 8);
		assertEquals(30, info[37]);
		send(packet(10, 3, 0xfe));
		// Bytes 10 and 11 carry 650 high byte first, and bytes 17 and 18 give 23.45 as whole and
		// fraction; res lists both, then the height.
		int[] body = new int[31];
		body[0] = 10;
		body[10] = 650 >> 8;
		body[11] = 650 & 0xff;
		body[17] = 23;
		body[18] = 45;
		send(packet(10, 33, body));
		send(packet(10, 3, 0xfe));
		assertEquals(DONE + "3&res=23.45n650n170", lastUrl());
	}

	@Test
	public void beitaiScaleGetsItsFrameThenLoadsRawResult() throws Exception {
		bt.startService3(7, 1, 30, 170);
		connect();
		// On connect, the first write carries age 30 and height 170 in its last two bytes.
		assertArrayEquals(bytes(0xfd, 0x53, 0, 0, 0x40, 30, 170), meter.written(1).get(0));
		send(0xff, 0x01, 0x2c, 0, 0, 0, 0, 0, 0, 0, 0, 0xc8, 0x00, 0, 0, 0, 0, 0);
		assertEquals(DONE + "3&res=20.0n3000n170", lastUrl());
		// Repeating the result frame still leaves exactly one unbound service connection.
		send(0xff, 0x01, 0x2c, 0, 0, 0, 0, 0, 0, 0, 0, 0xc8, 0x00, 0, 0, 0, 0, 0);
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void commandIsResentEveryTwoSecondsAtMostTenTimes() throws Exception {
		bt.startService(2, 1);
		connect();
		// Twelve two-second steps give twelve chances to resend, yet only ten writes are expected.
		for (int i = 0; i < 12; i++) {
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		}
		assertEquals(10, meter.written(11).size());
	}

	@Test
	public void noBluetoothLeMeansNoScan() throws Exception {
		// Without the BLE feature, no scan callback may be registered, a failure toast must show
		// and no wake lock may stay held. The sleep gives the scanning thread time to have acted.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		bt.startService(3, 1);
		ShadowLooper.idleMainLooper();
		Thread.sleep(100);
		BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		assertTrue(shadowOf(manager.getAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals("蓝牙连接失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
