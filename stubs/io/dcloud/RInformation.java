/* Stand-in for the DCloud 5+ runtime's resource table: the app's own splash picture. */
package io.dcloud;

import com.fenvovo.sg.jk.R;

/**
 * Gives the app's splash drawable.
 */
public class RInformation {
	public static int DRAWABLE_SPLASH = R.drawable.splash;
}
