/* Stand-in for the DCloud 5+ runtime's running web app. */
package io.dcloud.DHInterface;

public interface IApp {
	IWebAppRootView obtainWebAppRootView();

	void setIAppStatusListener(IAppStatusListener listener);

	/** What the app's host hears when the app starts, stops or is paused. */
	interface IAppStatusListener {
		void onStart();

		boolean onStop();

		void onPause(IApp oldApp, IApp newApp);
	}
}
