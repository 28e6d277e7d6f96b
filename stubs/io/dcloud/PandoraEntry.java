/* Stand-in for the DCloud 5+ runtime's host activity (not served anywhere here): a plain
 * activity that tells the running web app when it pauses and stops. */
package io.dcloud;

import android.app.Activity;

import io.dcloud.sdk.SDK;

public class PandoraEntry extends Activity {
	@Override
	protected void onPause() {
		super.onPause();
		SDK.WebApp app = (SDK.WebApp) SDK.obtainCurrentApp();
		if (app != null) {
			app.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		SDK.WebApp app = (SDK.WebApp) SDK.obtainCurrentApp();
		if (app != null) {
			app.stop();
		}
	}
}
