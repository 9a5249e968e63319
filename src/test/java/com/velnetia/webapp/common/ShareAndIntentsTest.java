/*
 * Calls MainActivity's page-facing methods for sharing, dialing, chat links, the soft keyboard and
 * address sync, and checks the intents they start or the toasts they show. next() takes the
 * started-activity intents from the application shadow one by one in start order, so each
 * assertion uses up one intent, and null means nothing was started.
 */
package com.velnetia.webapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareAndIntentsTest {
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		// host returns the last activity it built; the cast expects nothing to be launched after
		// MainActivity.
		main = (MainActivity) AppHost.host(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	private Intent next() {
		return shadowOf(main.getApplication()).getNextStartedActivity();
	}

	private String lastToast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("text")).getText().toString();
	}

	@Test
	public void wxToShareWarnsOrSendsToWeChat() {
		// While the com.tencent.mm package is not installed, only a warning toast appears and no
		// intent is sent.
		main.wxToShare("{\"title\":\"T\"}");
		assertEquals("您尚未安装微信，请先安装", lastToast());
		assertEquals(null, next());

		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		// Registering the package with the shadow package manager makes the app treat it as
		// installed.
		shadowOf(main.getPackageManager()).installPackage(wx);
		// The payload's title, summary and url come out as the extras title, description and
		// webpageUrl. appid is a fixed value, and some thumbnail bytes are attached.
		main.wxToShare("{\"title\":\"T\",\"summary\":\"S\",\"url\":\"http://www.shop.example/g/7\"}");
		Intent sent = next();
		assertEquals("com.tencent.mm", sent.getPackage());
		assertEquals("com.tencent.mm.action.SEND_MESSAGE", sent.getAction());
		assertEquals("YOUR_WX_APP_ID", sent.getStringExtra("appid"));
		// scene is 0 by default and 1 when the payload's target is "pengyouquan".
		assertEquals(0, sent.getIntExtra("scene", -1));
		assertEquals("T", sent.getStringExtra("title"));
		assertEquals("S", sent.getStringExtra("description"));
		assertEquals("http://www.shop.example/g/7", sent.getStringExtra("webpageUrl"));
		assertNotNull(sent.getByteArrayExtra("thumbData"));

		main.wxToShare("{\"title\":\"T\",\"target\":\"pengyouquan\"}");
		assertEquals(1, next().getIntExtra("scene", -1));
	}

	@Test
	public void smsToShareOpensMessagingWithBody() {
		main.smsToShare("看看这个 http://www.shop.example/g/7");
		Intent sms = next();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		// The messaging MIME type with an sms_body extra opens a compose screen with the text
		// filled in.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("看看这个 http://www.shop.example/g/7", sms.getStringExtra("sms_body"));
	}

	@Test
	public void callAndOpenQq() throws Exception {
		// Mode 0 gives ACTION_DIAL, which only opens the dialer with the number.
		main.call("10086", 0);
		Intent dial = next();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
		// Issue 13, find 6: a direct call waits for the user's OK.
		main.call("10086", 1);
		assertEquals(null, next());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("拨打电话 10086", shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect is run through the main looper before the ACTION_CALL intent is
		// checked.
		AppHost.idle();
		assertEquals(Intent.ACTION_CALL, next().getAction());

		String chat = "mqqwpa://im/chat?chat_type=wpa&uin=12345";
		main.openQq(chat);
		Intent qq = next();
		assertEquals(Intent.ACTION_VIEW, qq.getAction());
		assertEquals(Uri.parse(chat), qq.getData());

		// No app handles the link: the user is told to update QQ.
		shadowOf(main.getApplication()).checkActivities(true);
		main.openQq(chat);
		assertEquals("您的QQ版本过低，请检查更新", lastToast());
	}

	@Test
	public void softInputAndAddressSync() throws Exception {
		InputMethodManager imm = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
		main.showSoftInput();
		// The visibility check comes after an idle, so a request posted to the main looper also
		// counts. toggleSoftInput is checked right away.
		AppHost.idle();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		main.toggleSoftInput();
		assertFalse(shadowOf(imm).isSoftInputVisible());

		// Confirming the address tells the page to resync through syncPageContent(1).
		main.makesureAddress();
		AppHost.idle();
		assertEquals("javascript:syncPageContent(1)", shadowOf(main.getmWebView()).getLastLoadedUrl());
	}
}
