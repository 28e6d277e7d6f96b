/* Stand-in for the Getui push SDK's manager (not served anywhere here): gives this install a
 * client id, made once and kept in the app's preferences. Messages arrive as broadcasts. */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
	private static final PushManager INSTANCE = new PushManager();

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = prefs(context);
		if (!prefs.contains("clientid")) {
			prefs.edit().putString("clientid", UUID.randomUUID().toString().replace("-", "")).commit();
		}
	}

	/** Null until initialize has made the id. */
	public String getClientid(Context context) {
		return prefs(context).getString("clientid", null);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("getui", Context.MODE_PRIVATE);
	}
}
