package com.telronia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.fenvovo.sg.jk.Bt;
import com.fenvovo.sg.jk.MyActivity;
import com.fenvovo.sg.jk.R;
import com.fenvovo.sg.jk.SppMeter;

import java.time.Duration;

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
		web = Robolectric.buildActivity(MyActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		new Bt(web).startService2(bizCode, 0, old, height);
		Intent intent = shadowOf(web).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	private String lastUrl(long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		String url;
		do {
			ShadowLooper.idleMainLooper();
			url = shadowOf(SDK.obtainAllIWebview().get(0).obtainWebview()).getLastLoadedUrl();
			Thread.sleep(10);
		} while ((url == null || !url.contains("a=done")) && System.currentTimeMillis() < end);
		return url;
	}

	@Test
	public void spo2MeterReadingIsShownUploadedAndClosesTheScreen() throws Exception {
		SppMeter meter = new SppMeter("telronia", "00:11:22:33:44:01");
		ActivityController<MainActivity> c = startService2(2, 30, 170);
		assertTrue(meter.waitConnected(3000));
		assertArrayEquals(f(0x4f, 0xff, 0xff, 0xff, 2, 0xff, 0xff), meter.read(8, 3000));
		meter.send(f(0x4f, 1, 0xa0, 0xa1, 2, 0xa2, 0xa3));
		assertArrayEquals(f(0x4f, 0xff, 0xa0, 0xa1, 3, 0xa2, 0xa3, 0xfe), meter.read(9, 3000));
		meter.send(f(0x4f, 1, 0xa0, 0xa1, 8, 0xa2, 0xa3, 0x31, 1, 97, 72, 40, 50));

		assertEquals("http://portal.example?c=device&a=done&id=4&res=98n72", lastUrl(3000));
		MainActivity a = c.get();
		assertEquals("98", ((TextView) a.findViewById(R.id.tv_ecg_spo2)).getText().toString());
		assertEquals("72", ((TextView) a.findViewById(R.id.tv_ecg_pr)).getText().toString());
		shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(a.isFinishing());
		c.pause().stop().destroy();
	}
}
