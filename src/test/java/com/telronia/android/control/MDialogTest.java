/*
 * Checks MDialog, which shows its title, message and buttons inside a given container view. The
 * setters chain, show and a button click toggle isShow, and once a click listener is set it takes
 * over the positive button instead of dismissing the dialog.
 */
package com.telronia.android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenvovo.sg.jk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MDialogTest {
	@Test
	public void showsInItsContainerAndAButtonDismissesUnlessAListenerIsSet() {
		Context context = RuntimeEnvironment.getApplication();
		View container = LayoutInflater.from(context).inflate(R.layout.layout_read2, null);
		// Per the assertions, setTitle(-1) keeps the earlier T and setNegativeButton(-1) leaves
		// the cancel button gone.
		MDialog dialog = new MDialog(context, container).setTitle("T").setTitle(-1)
				.setMessage("a long message").setPositiveButton(R.string.label_ok).setNegativeButton(-1);
		dialog.show();
		assertTrue(dialog.isShow());
		TextView content = (TextView) container.findViewById(R.id.tv_content);
		assertEquals("T", ((TextView) container.findViewById(R.id.tv_title)).getText().toString());
		// The message is left-aligned while the dialog is shown and back to CENTER after it is
		// dismissed.
		assertEquals(Gravity.LEFT, content.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(View.GONE, container.findViewById(R.id.btn_cancel).getVisibility());

		// With no listener, a click both dismisses the dialog and hides the ok button.
		container.findViewById(R.id.btn_ok).performClick();
		assertFalse(dialog.isShow());
		assertEquals(Gravity.CENTER, content.getGravity());
		assertEquals(View.GONE, container.findViewById(R.id.btn_ok).getVisibility());

		final View[] clicked = new View[1];
		// The listener receives the clicked button view, and the dialog stays shown.
		dialog.setPositiveButton(R.string.label_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				clicked[0] = v;
			}
		}).show();
		container.findViewById(R.id.btn_ok).performClick();
		assertTrue(dialog.isShow());
		assertEquals(R.id.btn_ok, clicked[0].getId());
	}
}
