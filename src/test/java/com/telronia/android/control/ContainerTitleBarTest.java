/*
 * Checks that ContainerTitleBar keeps exactly one of three title bars in a FrameLayout visible for
 * a page position, and that a change of position slides the new bar in and hides the old one when
 * the old one's slide-out ends. Robolectric does not advance view animations by itself, so the
 * test drives the outgoing animation by hand through getTransformation. It also covers a slide
 * that the next one interrupts.
 */
package com.telronia.android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import com.fenvovo.sg.jk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContainerTitleBarTest {
	@Test
	public void showsOneBarAndSlidesToAnotherHidingTheOldWhenItsSlideEnds() {
		Context context = RuntimeEnvironment.getApplication();
		FrameLayout container = new FrameLayout(context);
		View[] bars = new View[3];
		// Per the assertions below, position 7 maps to bars[0], 9 to bars[1], 10 to bars[2], and 8
		// to no bar.
		int[] ids = {R.id.titlebar_read, R.id.titlebar_select, R.id.titlebar_contrast};
		for (int i = 0; i < 3; i++) {
			bars[i] = new View(context);
			bars[i].setId(ids[i]);
			// All bars start hidden, so any visible bar was made so by titleBar.
			bars[i].setVisibility(View.GONE);
			container.addView(bars[i]);
		}
		ContainerTitleBar titleBar = new ContainerTitleBar(context, container, null, null);
		titleBar.setCurrentPos(7);
		// Only the latest position's bar is shown; bars[0], shown for position 7, ends hidden.
		titleBar.setCurrentPos(9);
		assertEquals(View.GONE, bars[0].getVisibility());
		assertEquals(View.VISIBLE, bars[1].getVisibility());

		// Position 8 has no bar, so bars[1] stays current and the slide that follows goes from
		// bars[1] to bars[2].
		titleBar.onChanged(8, true);
		titleBar.onChanged(10, true);
		assertEquals(View.VISIBLE, bars[2].getVisibility());
		Animation out = bars[1].getAnimation();
		// The first call fixes the start time at 0. The second is past the duration, which ends
		// the animation and runs its end step, the one that hides bars[1].
		out.getTransformation(0, new Transformation());
		out.getTransformation(out.getDuration() + 1, new Transformation());
		assertEquals(View.GONE, bars[1].getVisibility());
		assertEquals(bars[2], titleBar.getTitleView(10));
		assertNull(titleBar.getTitleView(8));
		// a slide begun while another runs: the stopped one still hides the bar it slid out
		titleBar.onChanged(7, true);
		// Starts bars[2]'s slide-out without ending it, so the next change interrupts a running
		// slide.
		bars[2].getAnimation().getTransformation(0, new Transformation());
		titleBar.onChanged(9, true);
		assertEquals(View.GONE, bars[2].getVisibility());
		assertEquals(View.VISIBLE, bars[0].getVisibility());
	}
}
