/* Stand-in for the DCloud 5+ runtime's entry (not served anywhere here): boots the core for an
 * activity that integrates the runtime, telling its listener when the core is ready. */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import io.dcloud.DHInterface.ICore;
import io.dcloud.DHInterface.IOnCreateSplashView;
import io.dcloud.sdk.SDK;

public class EntryProxy {
	private final ICore.ICoreStatusListener listener;

	private EntryProxy(ICore.ICoreStatusListener listener) {
		this.listener = listener;
	}

	public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
		return new EntryProxy(listener);
	}

	public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode,
			IOnCreateSplashView splashView) {
		ICore core = new ICore() {
		};
		listener.onCoreReady(core);
		listener.onCoreInitEnd(core);
	}
}
