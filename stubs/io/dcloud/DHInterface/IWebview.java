/* Stand-in for the DCloud 5+ runtime's page: a web view with the title and URL it shows. */
package io.dcloud.DHInterface;

import android.webkit.WebView;

public interface IWebview {
	IApp obtainApp();

	WebView obtainWebview();

	String obtainPageTitle();

	String obtainFullUrl();

	void loadUrl(String url);
}
