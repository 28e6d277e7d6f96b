/*
 * Runs the launcher activity under Robolectric and checks what its web runtime does. It covers the
 * first page shown after the splash and progress dialog, push broadcasts handed to the page as
 * JavaScript, URL loads guarded by the page title, Bluetooth and root-view handling across the
 * lifecycle, the custom WebView's client, and Bt's small calls. Every test starts from the
 * activity and first IWebview that launch sets up. Helpers read that page's last loaded URL or
 * fire a push broadcast and drain the main looper, so effects can be asserted at once.
 */
package com.fenvovo.sg.jk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import io.dcloud.DHInterface.IWebview;
import io.dcloud.sdk.SDK;

/** The web side from the launcher: the 5+ runtime start, push, MySdk and Bt's small calls. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private ActivityController<MyActivity> controller;
	private MyActivity activity;
	private IWebview page;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MyActivity.class).setup();
		activity = controller.get();
		// Work posted during startup must have run before the first IWebview is fetched, otherwise
		// the runtime's page may not exist yet.
		ShadowLooper.idleMainLooper();
		page = SDK.obtainAllIWebview().get(0);
	}

	private String lastUrl() {
		return shadowOf(page.obtainWebview()).getLastLoadedUrl();
	}

	/**
	 * The action code goes in as an int extra. A byte[] value is put as bytes and a String as
	 * text, while null adds no extra, which is how a payload action is sent without a payload.
	 * Draining the looper lets the receiver act before this returns.
	 */
	private void push(int action, String key, Object value) {
		Intent intent = new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID").putExtra("action", action);
		if (value instanceof byte[]) {
			intent.putExtra(key, (byte[]) value);
		} else if (value != null) {
			intent.putExtra(key, (String) value);
		}
		activity.sendBroadcast(intent);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launchShowsThePageAfterSplashAndProgress() {
		// Launch must have filled the static client id, and the page's main view must be the only
		// visible child of the content root, so the splash is gone.
		assertNotNull(MyActivity.clientid);
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup rootView = (ViewGroup) root.getChildAt(0);
		View main = page.obtainApp().obtainWebAppRootView().obtainMainView();
		assertEquals(1, rootView.getChildCount());
		assertEquals(main, rootView.getChildAt(0));
		assertEquals(View.VISIBLE, main.getVisibility());
		// The latest dialog is the progress dialog; it must read 100/100 and already be dismissed.
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("100/100", shadowOf(pd).getMessage().toString());
		assertFalse(pd.isShowing());
		assertEquals("血压测量", page.obtainPageTitle());
		assertEquals("file:///android_asset/apps/HelloH5/www/index.html", MySdk.obtainFullUrl());
		assertEquals(page.obtainWebview(), activity.mWebView);
	}

	@Test
	public void pushPayloadReachesThePageQuotedAndClientIdIsReplaced() {
		// The payload bytes a"b are quoted as a JavaScript string, so the embedded quote arrives
		// escaped inside the Receiver call.
		push(10001, "payload", "a\"b".getBytes());
		assertEquals("javascript:Receiver(\"a\\\"b\");", lastUrl());
		// A payload action with no payload extra loads nothing, so the last URL is unchanged.
		push(10001, "payload", null);
		assertEquals("javascript:Receiver(\"a\\\"b\");", lastUrl());
		push(10002, "clientid", "cid-2");
		assertEquals("cid-2", new Bt(activity).get_client_id());
	}

	@Test
	public void loadUrlGoesOnlyToPagesTitledForMeasuring() {
		new Bt(activity).aa("list.html");
		assertEquals("file:///android_asset/apps/HelloH5/www/list.html", lastUrl());
		// Once the page shows the error page, MySdk.loadUrl must not load, so the last URL stays
		// the error page.
		page.loadUrl("file:///android_asset/error.html");
		MySdk.loadUrl("http://portal.example?x=1", activity);
		assertEquals("file:///android_asset/error.html", lastUrl());
	}

	@Test
	public void coveringKeepsThePageAndLeavingTurnsBluetoothOffAndRemovesIt() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Bluetooth is switched on first so that switching it off on destroy can be seen.
		new Bt(activity).openBluetooth();
		assertTrue(adapter.isEnabled());
		View main = page.obtainApp().obtainWebAppRootView().obtainMainView();
		ViewGroup rootView = (ViewGroup) main.getParent();
		// Going to the background and back must leave Bluetooth on and the main view attached and
		// visible.
		controller.pause().stop().restart().resume();
		assertTrue(adapter.isEnabled());
		assertEquals(rootView, main.getParent());
		assertEquals(View.VISIBLE, main.getVisibility());
		// Only a finishing destroy turns Bluetooth off and detaches the main view.
		activity.finish();
		controller.pause().stop().destroy();
		assertFalse(adapter.isEnabled());
		assertNull(main.getParent());
	}

	@Test
	public void webViewSendsFailuresAndOfflineLinksToTheErrorPage() {
		Context context = activity;
		MyWebView view = new MyWebView(context);
		WebSettings settings = view.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertFalse(view.isVerticalScrollBarEnabled());
		MyWebClient client = (MyWebClient) shadowOf(view).getWebViewClient();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With connected Wi-Fi the client loads the link into the same view and reports it
		// handled; with no active network it loads the error page instead.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, true));
		assertTrue(client.shouldOverrideUrlLoading(view, "http://portal.example/a"));
		assertEquals("http://portal.example/a", shadowOf(view).getLastLoadedUrl());
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(client.shouldOverrideUrlLoading(view, "http://portal.example/b"));
		assertEquals("file:///android_asset/error.html", shadowOf(view).getLastLoadedUrl());
		WebView other = new WebView(context);
		// A load error sends whichever WebView reported it to the error page, not only the one the
		// client was built for.
		client.onReceivedError(other, -2, "offline", "http://portal.example/c");
		assertEquals("file:///android_asset/error.html", shadowOf(other).getLastLoadedUrl());
		// A download is handed to the system as an ACTION_VIEW intent for the same URL.
		shadowOf(view).getDownloadListener().onDownloadStart("http://portal.example/f.apk", "", "", "", 1);
		Intent download = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://portal.example/f.apk", download.getDataString());
	}

	@Test
	public void btSmallCalls() {
		Bt bt = new Bt(activity);
		bt.hengping();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		bt.shuping();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		bt.install("/sdcard/app.apk");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("file:///sdcard/app.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// Both notifications use id 1, so the second replaces the first and its ticker is the one
		// read back.
		bt.addNotificaction("旧消息", "http://portal.example?c=old");
		bt.addNotificaction("新消息", "http://portal.example?c=msg");
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("新消息", n.tickerText.toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// Launching with the notification's intent must load that notification's URL into the
		// first IWebview.
		Robolectric.buildActivity(MyActivity.class, open).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("http://portal.example?c=msg",
				shadowOf(SDK.obtainAllIWebview().get(0).obtainWebview()).getLastLoadedUrl());
	}
}
