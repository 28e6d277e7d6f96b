/*
 * Opens the explanation page in a MainActivity started from the intent MyActivity's Bt call
 * launches. It checks that the version, link and phone texts are each fully underlined, and that
 * the back button finishes the activity with the push-right transition. It also checks that
 * createPage rejects two other positions with an IllegalArgumentException.
 */
package com.telronia.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.fenvovo.sg.jk.Bt;
import com.fenvovo.sg.jk.MyActivity;
import com.fenvovo.sg.jk.R;
import com.telronia.android.Configs;
import com.telronia.android.MainActivity;
import com.telronia.android.control.MAnimation;
import com.telronia.android.model.PageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExplanationPageTest {
	private static String underlined(PageObject page, int id) {
		// Fails unless the text carries exactly one UnderlineSpan from its first to its last
		// character; returns the plain text for comparison.
		Spanned text = (Spanned) ((TextView) page.view.findViewById(id)).getText();
		UnderlineSpan[] u = text.getSpans(0, text.length(), UnderlineSpan.class);
		assertTrue(u.length == 1 && text.getSpanStart(u[0]) == 0 && text.getSpanEnd(u[0]) == text.length());
		return text.toString();
	}

	@Test
	public void page19ShowsVersionUrlsAndPhoneAndGoesBack() {
		MyActivity web = Robolectric.buildActivity(MyActivity.class).setup().get();
		new Bt(web).startService2(2, 0, 30, 170);
		// getNextStartedActivity returns the intent started by the Bt call above, so MainActivity
		// starts with whatever that intent carries.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();

		PageObject page = a.mPageManager.createPage(Configs.VIEW_POSITION_EXPLANATION);
		assertEquals("V1.0", underlined(page, R.id.tv_ver));
		assertEquals("http://www.healthportal.example", underlined(page, R.id.tv_yicheng_url));
		assertEquals("http://portal.example", underlined(page, R.id.tv_official_url));
		assertEquals("400-000-0000", underlined(page, R.id.tv_phone));

		page.view.findViewById(R.id.btn_back).performClick();
		assertTrue(a.isFinishing());
		// Finishing from the back button sets push_right_in and push_right_out as the pending
		// transition.
		assertEquals(MAnimation.push_right_in, shadowOf(a).getPendingTransitionEnterAnimationResourceId());
		assertEquals(MAnimation.push_right_out, shadowOf(a).getPendingTransitionExitAnimationResourceId());

		// Both positions make createPage throw, and the message is compared exactly.
		for (int id : new int[] {Configs.VIEW_POSITION_QUOTE_ONE, Configs.VIEW_POSITION_READ}) {
			try {
				a.mPageManager.createPage(id);
				fail("page " + id);
			} catch (IllegalArgumentException e) {
				assertEquals("the Page is null or the View is null.", e.getMessage());
			}
		}
	}
}
