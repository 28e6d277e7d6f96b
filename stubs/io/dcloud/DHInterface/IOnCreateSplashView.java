/* Stand-in for the DCloud 5+ runtime's splash hook: the runtime asks for a splash and closes it. */
package io.dcloud.DHInterface;

import android.content.Context;

public interface IOnCreateSplashView {
	Object onCreateSplash(Context pContextWrapper);

	void onCloseSplash();
}
