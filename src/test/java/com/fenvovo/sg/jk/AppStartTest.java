package com.fenvovo.sg.jk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import io.dcloud.sdk.SDK;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@Test
	public void launchShowsThePage() {
		MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("血压测量", SDK.obtainAllIWebview().get(0).obtainPageTitle());
	}
}
