/*
 * Tests MainActivity's QQ login, bind and share. Each action sends an intent for a result to the
 * QQ package; qqAnswers plays QQ by taking that request, checking its package and request code and
 * feeding back a chosen result. The tests then wait for the app to call ShopServer and check the
 * recorded request fields, AppContext's user state, stored preferences, toasts and the last url
 * loaded into the main WebView. setUp resets the user info, so every test starts logged out.
 */
package com.velnetia.webapp.tencent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.ui.MainActivity;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QqTest {
	/**
	 * ShopServer maps this open id to uid 10001, as qqLoginStoresUserAndCarts checks.
	 */
	private static final String OPENID_10001 = "3F2A9C0D4E5B6A7F8091A2B3C4D5E6F7";
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		ShopServer.start();
		AppContext.resetUserInfo();
		main = (MainActivity) AppHost.host(Robolectric.buildActivity(MainActivity.class).setup().get());
	}

	/** Takes the request the app sent to the QQ app and answers it as QQ would; returns the request. */
	private Intent qqAnswers(int requestCode, int resultCode, Intent data) throws Exception {
		IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		// Clears the started activities, so the next action's request is the next one read.
		shadowOf(main.getApplication()).clearNextStartedActivities();
		assertEquals("com.tencent.mobileqq", req.intent.getPackage());
		assertEquals(requestCode, req.requestCode);
		// Delivers the result to the activity as QQ's answer.
		shadowOf(main).receiveResult(req.intent, resultCode, data);
		AppHost.host(main);
		return req.intent;
	}

	private Intent token(String openid, String token) {
		// expires_in is passed as a string.
		return new Intent().putExtra("openid", openid).putExtra("access_token", token).putExtra("expires_in", "7776000");
	}

	private Map<String, String> last(String path) {
		List<Map<String, String>> r = ShopServer.requests(path);
		return r.get(r.size() - 1);
	}

	private String lastPage() {
		return shadowOf(main.getmWebView()).getLastLoadedUrl();
	}

	private String lastToast() {
		Toast t = ShadowToast.getLatestToast();
		return ((TextView) t.getView().findViewWithTag("text")).getText().toString();
	}

	@Test
	public void qqLoginStoresUserAndCarts() throws Exception {
		// Login goes to QQ with request code 11101.
		main.qqLogin("", 0);
		Intent req = qqAnswers(11101, Activity.RESULT_OK, token(OPENID_10001, "tok-login"));
		assertEquals("com.tencent.mobileqq.action.LOGIN", req.getAction());
		assertTrue(AppHost.waitFor(() -> "10001".equals(AppContext.uid)));

		Map<String, String> sent = last("/app/user/qq_login");
		// The four fields are joined with "|", so one assertion checks all of them; the empty uid
		// shows as "||".
		assertEquals(OPENID_10001 + "|tok-login||0", sent.get("open_id") + "|" + sent.get("access_token") + "|"
				+ sent.get("uid") + "|" + sent.get("is_move"));
		// The cart count comes from the server's login answer.
		assertEquals(3, AppContext.carts);
		assertEquals("10001", main.getSharedPreferences("QugouUser", 0).getString("uid", ""));
		assertEquals(OPENID_10001, new JSONObject(AppContext.user).getString("open_id"));
		assertTrue(MainActivity.ready());
		// After login the page is told to sync through syncPageContent(60).
		assertEquals("javascript:syncPageContent(60)", lastPage());
	}

	@Test
	public void qqLoginCancelSendsNothingAndRefusedLoginWarns() throws Exception {
		int before = ShopServer.requests("/app/user/qq_login").size();
		main.qqLogin("", 0);
		// A cancelled login and a login answer with an error_code send no request to the server.
		qqAnswers(11101, Activity.RESULT_CANCELED, null);
		main.qqLogin("", 0);
		qqAnswers(11101, Activity.RESULT_OK, new Intent().putExtra("error_code", 100044));
		assertEquals(before, ShopServer.requests("/app/user/qq_login").size());

		// QQ answers without a token: the server refuses and the page is told nothing.
		main.qqLogin("", 0);
		// An empty token still goes to the server, which refuses it.
		qqAnswers(11101, Activity.RESULT_OK, token(OPENID_10001, ""));
		// Waits for exactly one new login request.
		assertTrue(AppHost.waitFor(() -> ShopServer.requests("/app/user/qq_login").size() == before + 1));
		AppHost.idle();
		assertEquals("登录失败", lastToast());
		// After the failed login, uid stays empty.
		assertEquals("", AppContext.uid);
	}

	@Test
	public void qqBindAddsOpenIdOrShowsServerMessage() throws Exception {
		// Logs in as 10002 first, so the bind request has a uid and a password to send.
		main.qgLogin("10002", ShopServer.userJson("10002"));
		main.qqBind("");
		qqAnswers(11101, Activity.RESULT_OK, token("T6B1ND00000000000000000000000001", "tok-bind"));
		assertTrue(AppHost.waitFor(() -> AppContext.user.contains("T6B1ND")));

		Map<String, String> sent = last("/app/user/change_bind");
		assertEquals("T6B1ND00000000000000000000000001|tok-bind|10002|pw10002|1", sent.get("to_open_id") + "|"
				+ sent.get("access_token") + "|" + sent.get("uid") + "|" + sent.get("password") + "|" + sent.get("sign"));
		assertTrue(main.getSharedPreferences("QugouUser", 0).getString("user", "").contains("T6B1ND"));
		assertEquals("绑定成功", lastToast());
		assertEquals("javascript:syncPageContent(60)", lastPage());

		// An open id that another user holds: the server's message is shown, the user kept.
		main.getmWebView().loadUrl("about:blank");
		main.qqBind("");
		// This open id belongs to user 10001, so the server refuses the bind.
		qqAnswers(11101, Activity.RESULT_OK, token(OPENID_10001, "tok-bind2"));
		assertTrue(AppHost.waitFor(() -> "该QQ已绑定其他账号".equals(lastToast())));
		// The user keeps the open id from the first bind.
		assertEquals("T6B1ND00000000000000000000000001", new JSONObject(AppContext.user).getString("open_id"));
		assertEquals("about:blank", lastPage());
	}

	@Test
	public void qqShareSendsBundleAndReportsShare() throws Exception {
		main.qgLogin("10001", ShopServer.userJson("10001"));
		main.qqShare("{\"shareType\":2,\"title\":\"T\",\"summary\":\"S\",\"url\":\"http://www.shop.example/g/7\","
				+ "\"img\":\"/sdcard/a.png\",\"share_id\":7,\"share_type\":3}");
		IntentForResult req = shadowOf(main).peekNextStartedActivityForResult();
		Bundle b = req.intent.getExtras();
		// With a local image the bundle carries imageLocalUrl and no imageUrl.
		assertEquals(5, b.getInt("req_type"));
		assertEquals("/sdcard/a.png", b.getString("imageLocalUrl"));
		assertFalse(b.containsKey("imageUrl"));
		assertEquals("T|S|http://www.shop.example/g/7", b.getString("title") + "|" + b.getString("summary") + "|" + b.getString("targetUrl"));
		assertEquals(main.getString(com.velnetia.webapp.R.string.app_name), b.getString("appName"));
		// Share answers come back with request code 10103.
		qqAnswers(10103, Activity.RESULT_OK, new Intent());
		assertTrue(AppHost.waitFor(() -> ShopServer.requests("/app/user/share").size() > 0));

		Map<String, String> sent = last("/app/user/share");
		// The whole recorded request is compared as text, so a changed, missing or extra field
		// fails.
		assertEquals("{method=GET, host=www.shop.example, path=/app/user/share, uid=10001, password=pw10001, open_id="
				+ OPENID_10001 + ", share_type=3, id=7, share_method=1}", sent.toString());
	}

	@Test
	public void qzoneShareBundleAndFailure() throws Exception {
		main.qzoneShare("{\"shareType\":1,\"title\":\"T\",\"url\":\"http://www.shop.example/g/7\",\"img\":\"http://i/1.png\"}");
		// A Qzone answer carrying error_code 1 counts as a failure and shows the fail toast.
		Bundle b = qqAnswers(10104, Activity.RESULT_OK, new Intent().putExtra("error_code", 1)).getExtras();
		assertEquals(1, b.getInt("req_type"));
		assertEquals("http://www.shop.example/g/7", b.getString("targetUrl"));
		assertEquals("[http://i/1.png]", String.valueOf(b.getStringArrayList("imageUrl")));
		assertEquals("分享失败", lastToast());

		// Type 6 (shareType 2) carries no target url.
		main.qzoneShare("{\"shareType\":2,\"title\":\"T\",\"url\":\"http://www.shop.example/g/7\"}");
		b = shadowOf(main).getNextStartedActivityForResult().intent.getExtras();
		assertEquals(6, b.getInt("req_type"));
		assertFalse(b.containsKey("targetUrl"));
		assertTrue(b.getStringArrayList("imageUrl").isEmpty());
	}
}
