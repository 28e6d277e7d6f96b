package com.telronia.android.model;

/**
 * What a page asks of the activity that hosts it.
 */
public interface ActivityInterface {
	/** Leaves the current page; inAnim and outAnim are the animations of the two pages. */
	public void showPrevious(int fromFlag, int inAnim, int outAnim);

	/** Shows the text with this string id as an alert over the page. */
	public void showAlert(int resId);
}
