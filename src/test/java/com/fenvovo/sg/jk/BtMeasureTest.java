package com.fenvovo.sg.jk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.List;

import io.dcloud.sdk.SDK;

/** BLE measurements through Bt as the page starts them, with BleMeter playing the meter. */
@RunWith(RobolectricTestRunner.class)
public class BtMeasureTest {
	private MyActivity activity;
	private BleMeter meter;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		meter = new BleMeter(activity.getApplication());
	}

	/** The service binds, the thread scans and the meter connects. */
	private void connect() throws InterruptedException {
		ShadowLooper.idleMainLooper();
		meter.appear();
		ShadowLooper.idleMainLooper();
	}

	private void send(int... v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		meter.send(b);
		ShadowLooper.idleMainLooper();
	}

	private String lastUrl() {
		return shadowOf(SDK.obtainAllIWebview().get(0).obtainWebview()).getLastLoadedUrl();
	}

	@Test
	public void bloodPressureLoadsResultAndCloses() throws Exception {
		Bt bt = new Bt(activity);
		bt.startService(3, 1);
		connect();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		send(255, 0, 120, 0, 80, 0, 0, 0, 70, 0);
		assertEquals("http://portal.example?c=device&a=done&id=1&res=120n80n70", lastUrl());
		List<byte[]> w = meter.written(1);
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xfd, 2, 3 }, w.get(w.size() - 1));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
