/* Stand-in for the DCloud 5+ runtime's host activity (not served anywhere here): a plain
 * activity that tells its running web app, pause then stop, when the web app stops running, that
 * is when this activity is destroyed; an activity that only covers it changes nothing. */
package io.dcloud;

import android.app.Activity;

import io.dcloud.sdk.SDK;

public class PandoraEntry extends Activity {
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SDK.WebApp app = (SDK.WebApp) SDK.obtainCurrentApp();
		if (app != null && app.obtainMainView().getContext() == this) {
			app.pause();
			app.stop();
		}
	}
}
