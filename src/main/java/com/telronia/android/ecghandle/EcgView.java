/*
 * Keeps the integer samples it is given and scales them to fill the view on every draw. x spreads
 * the samples evenly across the width, and y maps the trace's own min..max onto the height.
 * setEcgData may be called from any thread, because onDraw reads the list under the same lock.
 */
package com.telronia.android.ecghandle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the ECG trace it is given as a polyline scaled to the view. Samples may come from the
 * Bluetooth reader thread, so the trace is guarded and redrawn with postInvalidate.
 */
public class EcgView extends View {
	private final ArrayList<Integer> mTrace = new ArrayList<Integer>();
	private final Paint mPaint = new Paint();

	public EcgView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GREEN);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
	}

	/** start begins a new sweep with value; otherwise value is appended to the trace. */
	public void setEcgData(boolean start, int value) {
		synchronized (mTrace) {
			if (start) {
				mTrace.clear();
			}
			// The list keeps growing until the next start call, and the whole sweep is squeezed
			// into the width.
			mTrace.add(value);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		synchronized (mTrace) {
			int n = mTrace.size();
			// One sample cannot form a line, so nothing is drawn until two samples arrive.
			if (n < 2) {
				return;
			}
			int min = mTrace.get(0), max = min;
			for (int v : mTrace) {
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			float dx = (float) getWidth() / (n - 1);
			// Scale is recomputed on each draw, and a flat trace uses a range of 1 to avoid
			// dividing by zero. Example: samples spanning 0..200 in a 400 px tall view give dy =
			// 2, so 200 lands at y 0, the top.
			float dy = (float) getHeight() / Math.max(1, max - min);
			Path path = new Path();
			for (int i = 0; i < n; i++) {
				float y = getHeight() - (mTrace.get(i) - min) * dy;
				if (i == 0) {
					path.moveTo(0, y);
				} else {
					path.lineTo(i * dx, y);
				}
			}
			canvas.drawPath(path, mPaint);
		}
	}
}
