/*
 * Abstract base that stores the page's view and optional parent. Subclasses implement start,
 * resume and key handling, while animation end, detach and destroy are empty hooks to override
 * when needed. The context and ActivityInterface given to the constructors are not stored here, so
 * a subclass that needs them has to keep its own reference.
 */
package com.telronia.android.model;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;

import com.telronia.android.devdata.EcgData;

/**
 * Base of the pages: the view a page drives, the activity that hosts it, and the calls the host
 * makes as the page is shown, animated, keyed and destroyed.
 */
public abstract class BasePage {
	private View mView;
	private BasePage mParent;

	public BasePage(Context context, View view, ActivityInterface aif) {
		this(context, view, aif, null);
	}

	public BasePage(Context context, View view, ActivityInterface aif, BasePage parent) {
		mView = view;
		mParent = parent;
	}

	/** The position this page stands at. */
	public abstract int getMyViewPosition();

	public abstract void onStart();

	public abstract void onResume();

	public abstract boolean onKeyDown(int keyCode, KeyEvent event);

	/** Called when the page's entry animation ends; fromFlag says where it came from. */
	public void onAnimationEnd(Animation animation, int fromFlag) {
	}

	public void onDetachedFromWindow(int flag) {
	}

	public void onDestroy() {
	}

	/** A page inside another takes its title bar from its parent; a page alone is its own. */
	public View getTitleView(int position) {
		// Climbs parents recursively until it reaches a page without one and returns that page's
		// view. position is passed up unchanged and is not used here. Example: a child of a
		// top-level page gets the top page's view.
		return mParent == null ? mView : mParent.getTitleView(position);
	}

	/** The ECG record the user picked on this page; none by default. */
	public EcgData GetClickedEcgData() {
		return null;
	}
}
