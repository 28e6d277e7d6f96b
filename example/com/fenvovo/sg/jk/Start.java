/* The README's start example. It launches the manifest's launcher activity under Robolectric (the
 * Android host here) and plays only the parts that nothing in the app plays: the page's Native.js
 * call into Bt (-Dcall="method arg …"), a meter's replies (-Dmeter=file of hex frames, one per
 * line) and a push message (-Dpush="10001 text" or "10002 clientid"). It prints every URL handed
 * to a page, each activity started (and runs it), each notification posted, and the screen's texts. */
package com.fenvovo.sg.jk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telronia.android.bluetooth.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.dcloud.DHInterface.IWebview;
import io.dcloud.sdk.SDK;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private Activity top;
	private int urlsShown;
	private int notificationsShown;
	private BleMeter ble;
	private SppMeter spp;
	private int writesShown;

	@Test
	public void run() throws Exception {
		top = Robolectric.buildActivity(MyActivity.class).setup().get();
		step("launched " + top.getClass().getSimpleName());
		String push = System.getProperty("push", "");
		if (!push.isEmpty()) {
			String[] p = push.split(" ", 2);
			Intent intent = new Intent("com.igexin.sdk.action.YOUR_GETUI_APP_ID").putExtra("action", Integer.parseInt(p[0]));
			if (p.length > 1 && p[0].equals("10001")) {
				intent.putExtra("payload", p[1].getBytes("UTF-8"));
			} else if (p.length > 1) {
				intent.putExtra("clientid", p[1]);
			}
			top.sendBroadcast(intent);
			ShadowLooper.idleMainLooper();
			step("push " + push + " (client id now " + MyActivity.clientid + ")");
		}
		String call = System.getProperty("call", "");
		if (call.isEmpty()) {
			return;
		}
		String[] words = call.trim().split("\\s+");
		List<byte[]> frames = frames(System.getProperty("meter", ""));
		if (words[0].equals("startService") || words[0].equals("startService3")) {
			ble = new BleMeter(top.getApplication());
		} else if (words[0].equals("startService2")) {
			spp = new SppMeter("telronia", "20:16:01:01:00:01");
		}
		Bt bt = new Bt(top);
		Object result = invoke(bt, words);
		step("Bt." + call + (result == null ? "" : " returned " + result));
		if (ble != null) {
			ble.appear();
			step("meter " + BleMeter.NAME + " " + BleMeter.ADDRESS + " found and connected");
			for (byte[] frame : frames) {
				ble.send(frame);
				step("meter sent " + Utils.stringToHex(frame, frame.length));
			}
		} else if (spp != null && spp.waitConnected(10000)) {
			step("meter telronia connected");
			for (byte[] frame : frames) {
				spp.send(frame);
				step("meter sent " + Utils.stringToHex(frame, frame.length));
			}
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		System.out.println("== 5 s later " + top.getClass().getSimpleName() + (top.isFinishing() ? " has closed" : " is open"));
	}

	/** The page's Native.js call: the Bt method of that name and number of arguments. */
	private static Object invoke(Bt bt, String[] words) throws Exception {
		for (Method m : Bt.class.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(words[0]) && types.length == words.length - 1) {
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = types[i] == int.class ? (Object) Integer.parseInt(words[i + 1]) : words[i + 1];
				}
				return m.invoke(bt, args);
			}
		}
		throw new IllegalArgumentException("Bt has no method " + words[0] + " with " + (words.length - 1) + " arguments");
	}

	/** The meter's frames: one a line, in hex; blank lines and lines starting # are skipped. */
	private static List<byte[]> frames(String file) throws Exception {
		List<byte[]> frames = new ArrayList<byte[]>();
		if (file.isEmpty()) {
			return frames;
		}
		for (String line : Files.readAllLines(new File(file).toPath())) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				frames.add(SppMeter.frame(line.trim()));
			}
		}
		return frames;
	}

	/** Lets the app run a while, then prints what it did since the last step. */
	private void step(String what) {
		System.out.println("== " + what);
		for (int i = 0; i < 4; i++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
		try {
			if (ble != null) {
				List<byte[]> written = ble.written(0);
				for (; writesShown < written.size(); writesShown++) {
					byte[] frame = written.get(writesShown);
					System.out.println("meter got " + Utils.stringToHex(frame, frame.length));
				}
			} else if (spp != null) {
				byte[] written = spp.read(4096, 1000);
				if (written.length > 0) {
					System.out.println("meter got " + Utils.stringToHex(written, written.length));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		List<ShadowLog.LogItem> urls = ShadowLog.getLogsForTag("url");
		for (; urlsShown < urls.size(); urlsShown++) {
			System.out.println("url      " + urls.get(urlsShown).msg);
		}
		NotificationManager nm = (NotificationManager) top.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		for (; notificationsShown < posted.size(); notificationsShown++) {
			Notification n = posted.get(notificationsShown);
			System.out.println("notified " + n.tickerText + " -> " + shadowOf(n.contentIntent).getSavedIntent().toUri(0));
		}
		Intent started;
		while ((started = shadowOf(top).getNextStartedActivity()) != null) {
			System.out.println("started  " + started.toUri(0));
			if (started.getComponent() != null) {
				try {
					top = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				step("running " + top.getClass().getSimpleName());
				return;
			}
		}
		screen(top.getWindow().getDecorView());
	}

	private static void screen(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			for (IWebview page : SDK.obtainAllIWebview()) {
				if (page.obtainWebview() == view) {
					System.out.println("page     " + page.obtainPageTitle() + " " + shadowOf((WebView) view).getLastLoadedUrl());
				}
			}
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("text     " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				screen(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
