package com.velnetia.webapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.util.MainPageUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SecondActivityTest {

	@Before
	public void reset() {
		AppContext.is_click = false;
		AppContext.carts = 0;
	}

	/** The intent the opener sent: creates the activity it names, as the host does. */
	private static SecondActivity open(ShadowActivity opener) throws Exception {
		Intent it = opener.getNextStartedActivity();
		SecondActivity a = Robolectric.buildActivity(SecondActivity.class, it).setup().get();
		AppHost.idle();
		return a;
	}

	private static SecondActivity open(String url) throws Exception {
		Intent it = new Intent().putExtra("newUrl", url);
		return Robolectric.buildActivity(SecondActivity.class, it).setup().get();
	}

	private static String loaded(BaseActivity a) {
		return shadowOf(a.getmWebView()).getLastLoadedUrl();
	}

	private static String title(BaseActivity a) {
		return ((TextView) a.findViewById(R.id.top_second_title).findViewWithTag("text")).getText().toString();
	}

	private static boolean shown(BaseActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void secondPageOpensAndHandsResultToOpener() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openNewActivity("{\"url\":\"user/login\"}");
		Intent sent = shadowOf(main).peekNextStartedActivityForResult().intent;
		SecondActivity second = open(shadowOf(main));
		assertEquals("file:///android_asset/qugou/user/login.html", loaded(second));
		assertEquals(second.getString(R.string.head_title_login), title(second));
		assertTrue(shown(second, R.id.btn_second_right_txt));

		second.closeNowWindows(60, "{\"n\":\"it's\"}");
		assertTrue(second.isFinishing());
		shadowOf(main).receiveResult(sent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		AppHost.idle();
		assertEquals("javascript:syncPageContent(60,'{\"n\":\"it\\'s\"}')", loaded(main));
	}
}
