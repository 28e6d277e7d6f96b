/*
 * Constants only, taken from the app's R class, so a page can pass them straight to
 * ActivityInterface.showPrevious as its two animations.
 */
package com.telronia.android.control;

import com.fenvovo.sg.jk.R;

/**
 * Page animations: going back pushes the previous page in from the left and this one out right.
 */
public class MAnimation {
	public static final int push_right_in = R.anim.slide_in_left;
	public static final int push_right_out = R.anim.slide_out_right;
}
