/*
 * Tests MainActivity.openQgPopwindow: a click on any choice closes the popup and reports to the
 * page by loading "javascript:syncPageContent(code)" into the WebView. The second argument marks
 * the current choice, and a cancel reports nothing.
 */
package com.velnetia.webapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.PopupWindow;

import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 12: the picture, gender and share popups a page opens with javatojs.openQgPopwindow. */
@RunWith(RobolectricTestRunner.class)
public class PopupsTest {
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		main = AppHost.startApp();
	}

	@Test
	public void eachChoiceTellsThePage() throws Exception {
		// Each row holds the popup kind, the button to click and the expected argument. Picture
		// and gender codes are the kind digit followed by the choice, e.g. {2, pop_gender_2, "22"}
		// gives "javascript:syncPageContent(22)". Every share gives 202 plus the channel as a
		// quoted JS string.
		Object[][] choices = { { 1, R.id.pop_pic_1, "11" }, { 1, R.id.pop_pic_2, "12" },
				{ 2, R.id.pop_gender_1, "21" }, { 2, R.id.pop_gender_2, "22" },
				{ 3, R.id.pop_share_pengyou, "202,'pengyouquan'" }, { 3, R.id.pop_share_weixin, "202,'weixin'" },
				{ 3, R.id.pop_share_xiaoxi, "202,'xiaoxi'" }, { 3, R.id.pop_share_qq, "202,'qq'" },
				{ 3, R.id.pop_share_qzone, "202,'qzone'" } };
		for (Object[] c : choices) {
			main.openQgPopwindow((Integer) c[0]);
			// getLatestPopupWindow returns the most recently shown popup, so each round checks the
			// one it just opened.
			PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			assertTrue(pop.isShowing());
			pop.getContentView().findViewById((Integer) c[1]).performClick();
			AppHost.idle();
			assertFalse(pop.isShowing());
			// The popup must close and the URL must change on each click; a stale URL from the
			// previous row would fail the equality check.
			assertEquals("javascript:syncPageContent(" + c[2] + ")", shadowOf(main.getmWebView()).getLastLoadedUrl());
		}
	}

	@Test
	public void genderMarksTheCurrentOneAndCancelTellsNothing() throws Exception {
		// Second argument 2 marks gender 2 as current: its "btn" view is visible while gender 1's
		// is gone.
		main.openQgPopwindow(2, 2);
		View gender = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(View.GONE, gender.findViewById(R.id.pop_gender_1).findViewWithTag("btn").getVisibility());
		assertEquals(View.VISIBLE, gender.findViewById(R.id.pop_gender_2).findViewWithTag("btn").getVisibility());

		// The URL is saved first, so the cancel can be shown to load nothing new.
		String before = shadowOf(main.getmWebView()).getLastLoadedUrl();
		main.openQgPopwindow(1);
		PopupWindow pic = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pic.getContentView().findViewById(R.id.pop_pic_cancel).performClick();
		AppHost.idle();
		assertFalse(pic.isShowing());
		assertEquals(before, shadowOf(main.getmWebView()).getLastLoadedUrl());
	}
}
