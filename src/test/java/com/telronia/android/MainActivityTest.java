/*
 * Runs MainActivity end to end as the web page opens it through Bt.startService2, with SppMeter as
 * the Bluetooth serial meter. Each test sends framed packets, whose last byte is the XOR of the
 * rest, and checks the screen, the uploaded done URL and the rows saved in the database. Reader
 * threads run in the background, so until polls while draining the main looper, and lastUrl waits
 * for a done URL before returning. The static until also serves the iBridge adapter tests.
 */
package com.telronia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import com.fenvovo.sg.jk.Bt;
import com.fenvovo.sg.jk.MyActivity;
import com.fenvovo.sg.jk.R;
import com.fenvovo.sg.jk.SppMeter;
import com.telronia.android.devdata.BodyData;
import com.telronia.android.devdata.Spo2Data;
import com.telronia.android.ecghandle.DatabaseHelper;
import com.telronia.android.ecghandle.EcgViewTest;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.sdk.SDK;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** A frame of the given bytes followed by their XOR. */
	static byte[] f(int... b) {
		// Example: f(0x4f, 1) gives 4f 01 4e, since 0x4f ^ 0x01 is 0x4e.
		byte[] out = new byte[b.length + 1];
		int x = 0;
		for (int i = 0; i < b.length; i++) {
			out[i] = (byte) b[i];
			x ^= b[i];
		}
		out[b.length] = (byte) x;
		return out;
	}

	private MyActivity web;

	/** Opens the measuring screen the way the web page does, and runs it as Android would. */
	private ActivityController<MainActivity> startService2(int bizCode, int old, int height) {
		// The launcher must be set up and its looper drained first, since startService2 starts
		// MainActivity from it. The started intent is then replayed into a fresh MainActivity.
		web = Robolectric.buildActivity(MyActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		new Bt(web).startService2(bizCode, 0, old, height);
		Intent intent = shadowOf(web).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** Runs the main looper until done holds or timeoutMs passes. */
	public static void until(BooleanSupplier done, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		// Draining the main looper each pass lets posted UI work run; the 10 ms sleep lets
		// background threads move on.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
	}

	private static String lastUrl() throws InterruptedException {
		// Waits up to three seconds for a URL containing a=done; the URL is returned even if none
		// came.
		until(() -> String.valueOf(url()).contains("a=done"), 3000);
		return url();
	}

	private static String url() {
		return shadowOf(SDK.obtainAllIWebview().get(0).obtainWebview()).getLastLoadedUrl();
	}

	@Test
	public void spo2MeterReadingIsShownUploadedAndClosesTheScreen() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:44:01");
		ActivityController<MainActivity> c = startService2(2, 30, 170);
		assertTrue(meter.waitConnected(3000));
		// Right after connecting, the app sends an 8-byte command with all-0xff fields. It answers
		// the meter's reply with a 9-byte command to the meter's address ending in 0xfe.
		assertArrayEquals(f(0x4f, 0xff, 0xff, 0xff, 2, 0xff, 0xff), meter.read(8, 3000));
		meter.send(f(0x4f, 1, 0xa0, 0xa1, 2, 0xa2, 0xa3));
		assertArrayEquals(f(0x4f, 0xff, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe), meter.read(9, 3000));
		meter.send(f(0x4f, 1, 0xa0, 0xa1, 8, 0xa2, 0xa3, 0x31, 1, 97, 72, 40, 50));

		assertEquals("http://portal.example?c=device&a=done&id=4&res=97n72", lastUrl());
		MainActivity a = c.get();
		assertEquals("97", ((TextView) a.findViewById(R.id.tv_ecg_spo2)).getText().toString());
		assertEquals("72", ((TextView) a.findViewById(R.id.tv_ecg_pr)).getText().toString());
		// Five seconds after the result, the screen must finish by itself.
		shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}

	@Test
	public void bodyScaleGetsTheUserAndItsReadingIsShownSavedAndUploaded() throws Exception {
		SppMeter meter = new SppMeter("YiCheng", "00:11:22:33:44:02");
		ActivityController<MainActivity> c = startService2(5, 30, 170);
		assertTrue(meter.waitConnected(3000));
		meter.read(8, 3000);
		meter.send(f(0x5f, 10, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfa));
		byte[] user = meter.read(73, 3000);
		assertEquals(73, user.length);
		// The user frame answers the 0xfa request and carries height 170 high byte first at bytes
		// 33 and 34, not scaled as in the BLE path, and age 30 at byte 37.
		assertEquals(0xfa, user[7] & 0xff);
		assertEquals(170, (user[33] & 0xff) << 8 | user[34] & 0xff);
		assertEquals(30, user[37]);
		// user info acknowledged, one data packet (weight 65, age 31, fat 18.05, muscle 40.50,
		// water 55.20, bone 3.10, visceral fat 7.00, bmr 1500), then the closing packet
		int[] data = new int[38];
		int[] head = {0x5f, 10, 0xa0, 0xa1, 33, 0xa2, 0xa3, 10};
		System.arraycopy(head, 0, data, 0, 8);
		int[] values = {0, 65, 31, 0, 0, 0, 0, 18, 5, 40, 50, 55, 20, 3, 10, 7, 0, 0, 0, 5, 0xdc};
		// Values start at byte 17, after the eight header bytes and nine zero bytes; fat is 18 and
		// 5, muscle 40 and 50, and bmr is 0x05dc, 1500.
		System.arraycopy(values, 0, data, 17, values.length);
		meter.send(f(0x5f, 10, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe), f(data), f(0x5f, 10, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe));

		// The third field is 65 / 1.7², weight over squared height in metres, printed at full
		// double precision.
		assertEquals("http://portal.example?c=device&a=done&id=3&res=18.05n65.0n22.491349480968857", lastUrl());
		MainActivity a = c.get();
		int[] ids = {R.id.tizhi, R.id.jirou, R.id.water, R.id.bone, R.id.neibuzhifang, R.id.bmr};
		String[] shown = {"18.05", "40.5", "55.2", "3.1", "65.0", "1500.0"};
		for (int i = 0; i < ids.length; i++) {
			assertEquals(shown[i], ((TextView) a.findViewById(ids[i])).getText().toString());
		}
		// A second helper opens the app's database to confirm that the reading, with height and
		// age from the launch, was stored.
		Cursor row = new DatabaseHelper(a, "telroniaW", 2).getReadableDatabase()
				.rawQuery("select weight, height, age, fat, bmr from bodyW", null);
		assertTrue(row.moveToFirst());
		assertEquals("65 170 31 18.05 1500", row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2) + " " + row.getDouble(3) + " " + row.getInt(4));
		c.pause().stop().destroy();
	}

	@Test
	public void readingsHandedToTheActivityItselfAreShown() {
		ActivityController<MainActivity> c = startService2(2, 30, 170);
		Spo2Data spo2 = new Spo2Data();
		spo2.setVspo2(97);
		spo2.setPr(72);
		c.get().onSpo2Changed(spo2);
		ShadowLooper.idleMainLooper();
		assertEquals("97 72", ((TextView) c.get().findViewById(R.id.tv_ecg_spo2)).getText() + " "
				+ ((TextView) c.get().findViewById(R.id.tv_ecg_pr)).getText());
		c.pause().stop().destroy();
		c = startService2(5, 30, 170);
		BodyData body = new BodyData();
		body.setBmr(1500);
		body.setWeight(65);
		c.get().onBodyChanged(body);
		ShadowLooper.idleMainLooper();
		assertEquals("1500.0 65.0", ((TextView) c.get().findViewById(R.id.bmr)).getText() + " "
				+ ((TextView) c.get().findViewById(R.id.neibuzhifang)).getText());
		c.pause().stop().destroy();
	}

	@Test
	public void ecgWavePacketsAreDrawnAndTheClosingPacketUploadsTheTrace() throws Exception {
		SppMeter meter = new SppMeter("Telronia", "00:11:22:33:44:03");
		ActivityController<MainActivity> c = startService2(6, 30, 170);
		assertTrue(meter.waitConnected(3000));
		meter.read(8, 3000);
		meter.send(f(0x4f, 2, 0xa0, 0xa1, 2, 0xa2, 0xa3));
		// For ECG the app answers the meter's reply with a 0xfc command instead of 0xfe.
		assertArrayEquals(f(0x4f, 2, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfc), meter.read(9, 3000));
		// working mode 0, then two E100 wave packets of 10 samples each and the closing packet
		meter.send(f(0x4f, 2, 0xa0, 0xa1, 4, 0xa2, 0xa3, 0xfc, 0),
				f(0x4f, 2, 0xa0, 0xa1, 16, 0xa2, 0xa3, 0x31, 1, 0, 75, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109),
				f(0x4f, 2, 0xa0, 0xa1, 16, 0xa2, 0xa3, 0x31, 1, 0, 75, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119),
				f(0x4f, 2, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe));

		String url = lastUrl();
		StringBuilder res = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			res.append(120 - i).append(',');
		}
		// The uploaded trace is twenty values counting down from 120, then 100.
		assertEquals("http://portal.example?c=device&a=done&id=5&res=" + res + "100", url);
		// the last packet's sweep: its first sample, then its ten samples
		assertEquals(11, EcgViewTest.drawn(c.get().findViewById(R.id.ecg_view), 100, 20).size());
		c.pause().stop().destroy();
	}

	@Test
	public void glucoseMeterReadingIsSaved() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:44:05");
		ActivityController<MainActivity> c = startService2(1, 30, 170);
		assertTrue(meter.waitConnected(3000));
		meter.read(8, 3000);
		// the database is made before the app's reader thread saves into it
		Cursor row = new DatabaseHelper(c.get(), "telroniaW", 2).getReadableDatabase()
				.rawQuery("select glu, deviceid, isup from gluW", null);
		// glucose reply from address 12 34 56 78, a reading of 300, the closing packet
		meter.send(f(0x4f, 6, 0x12, 0x34, 2, 0x56, 0x78),
				f(0x4f, 6, 0x12, 0x34, 12, 0x56, 0x78, 6, 0, 1, 0x2c, 0, 0, 0, 0, 0, 0),
				f(0x4f, 6, 0x12, 0x34, 3, 0x56, 0x78, 0xfe));
		// requery is repeated until the reader thread's row shows up, for up to three seconds.
		until(() -> row.requery() && row.moveToFirst(), 3000);
		// The device id is the address bytes read as one number: 0x12345678 is 305419896. The
		// glucose bytes 0x01 0x2c give 300, and isup is stored as -1.
		assertEquals("300 305419896 -1", row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2));
		c.pause().stop().destroy();
	}

	@Test
	public void aMeterThatFailsToConnectIsReportedNotFoundAndScannedForAgain() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:44:04");
		// Every connect attempt fails with this message, so the not-found dialog must appear
		// within six seconds.
		meter.failConnect("read failed, socket might closed");
		ActivityController<MainActivity> c = startService2(2, 30, 170);
		MainActivity a = c.get();
		View dialog = a.findViewById(R.id.layout_dialog);
		until(() -> dialog.getVisibility() == View.VISIBLE, 6000);
		assertEquals(View.VISIBLE, dialog.getVisibility());
		assertEquals(a.getString(R.string.label_device_notfind),
				((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
		// onCreate set one to 7, each scan of the bonded devices counts one
		assertEquals(9, MainActivity.one);
		c.pause().stop().destroy();
	}

	@Test
	public void aMapOf29SamplesIsDrawn() {
		web = Robolectric.buildActivity(MyActivity.class).setup().get();
		StringBuilder data = new StringBuilder("0");
		for (int i = 1; i < 29; i++) {
			data.append(',').append(i);
		}
		// Bt.map starts MainActivity with the 29 comma-separated samples; the back button must
		// finish it.
		new Bt(web).map(data.toString());
		MainActivity a = Robolectric.buildActivity(MainActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
		// the last pass: sample 28 flagged true, then the 29 samples
		assertEquals(30, EcgViewTest.drawn(a.findViewById(R.id.ecg_view), 100, 20).size());
		a.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
	}
}
