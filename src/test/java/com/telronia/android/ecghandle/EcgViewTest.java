/*
 * Checks how EcgView turns setEcgData calls into the polyline it draws. drawn lays the view out at
 * an exact size, draws it onto a bare Canvas and reads back the points of the first path recorded
 * by Robolectric's legacy canvas shadow.
 */
package com.telronia.android.ecghandle;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.view.View;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowPath;

@RunWith(RobolectricTestRunner.class)
public class EcgViewTest {
	/** The points of the polyline the view draws at the given size. */
	public static List<ShadowPath.Point> drawn(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
		Canvas canvas = new Canvas();
		v.draw(canvas);
		// These extractions are cast to the legacy shadows, so they hold only under Robolectric's
		// legacy graphics mode.
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		ShadowLegacyPath path = Shadow.extract(shadow.getDrawnPath(0));
		return path.getPoints();
	}

	@Test
	public void aStartBeginsANewSweepDrawnScaledToTheView() {
		EcgView v = new EcgView(RuntimeEnvironment.getApplication(), null);
		v.setEcgData(true, 0);
		v.setEcgData(false, 10);
		// A true flag starts a new sweep, so 0 and 10 are dropped and only 4, 8 and 6 are drawn.
		v.setEcgData(true, 4);
		v.setEcgData(false, 8);
		v.setEcgData(false, 6);

		List<ShadowPath.Point> p = drawn(v, 100, 20);
		assertEquals(3, p.size());
		// Points spread evenly over the width (x = 0, 50, 100), and y maps the range 4..8 onto
		// 20..0, so 6 lands at 20 - 2 * 20 / 4 = 10.
		assertEquals(new ShadowPath.Point(0, 20, ShadowPath.Point.Type.MOVE_TO), p.get(0));
		assertEquals(new ShadowPath.Point(50, 0, ShadowPath.Point.Type.LINE_TO), p.get(1));
		assertEquals(new ShadowPath.Point(100, 10, ShadowPath.Point.Type.LINE_TO), p.get(2));
	}
}
