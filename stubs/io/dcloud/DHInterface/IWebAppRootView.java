/* Stand-in for the DCloud 5+ runtime's app root view: the view that holds the app's pages. */
package io.dcloud.DHInterface;

import android.view.View;

public interface IWebAppRootView {
	View obtainMainView();
}
