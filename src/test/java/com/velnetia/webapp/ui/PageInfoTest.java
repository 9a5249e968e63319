/*
 * Robolectric tests of the values MainActivity and SecondActivity give a page: JSON strings for
 * base params, app info and version, the network state code, page param and page sign, and the
 * page-close report. startApp clears the user, stores uid 10001 and that user's JSON from
 * ShopServer in the "QugouUser" preferences, and starts the app through AppHost, so each test
 * begins with a logged-in main screen.
 */
package com.velnetia.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.entity.QgPageTag;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Job 13: what a page learns from javatojs and the page marks it sets. */
@RunWith(RobolectricTestRunner.class)
public class PageInfoTest {
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		AppContext.resetUserInfo();
		RuntimeEnvironment.getApplication().getSharedPreferences("QugouUser", 0).edit().putString("uid", "10001")
				.putString("user", ShopServer.userJson("10001")).commit();
		main = AppHost.startApp();
	}

	@Test
	public void pageReadsAppDeviceAndVersionInfo() throws Exception {
		// getBaseParam returns a JSON string. It carries the running version, channel, base URL
		// and uid, and is_new_page defaults to 1.
		JSONObject base = new JSONObject(main.getBaseParam());
		assertEquals("v1.0", base.getString("dev_vn"));
		assertEquals(AppContext.channelCode, base.getString("dev_channel"));
		assertEquals("http://www.shop-host.example/shop/", base.getString("qugou_base_url"));
		assertEquals("10001", base.getString("uid"));
		assertEquals(1, base.getInt("is_new_page"));
		JSONObject info = new JSONObject(main.getAppInfo());
		assertEquals(Build.MODEL, info.getString("model"));
		assertEquals(AppContext.channelCode, info.getString("channelCode"));
		JSONObject version = new JSONObject(main.getVersionNow());
		assertEquals("1.0", version.getString("versionName"));
		assertEquals(AppContext.channelCode, version.getString("channelCode"));

		// setUpdateVersion keeps the uid that getOldVersion then puts into its query string.
		main.setUpdateVersion("10001");
		assertEquals("oldvn=1.0&olduid=10001", main.getOldVersion());

		// The first pageClose sends id 88 and uses it up, so the server sees exactly one
		// page_close request with that id. The request is sent in the background, which is why the
		// test polls.
		main.setCurrentPageId("88");
		main.pageClose();
		main.pageClose(); // the id is sent once
		AppHost.host(main);
		assertTrue(AppHost.waitFor(() -> ShopServer.requests("/shop/pvuv/page_close").stream()
				.filter(r -> "88".equals(r.get("id"))).count() == 1));
	}

	@Test
	public void indexTypeAndNetState() throws Exception {
		// (0,0) gives 0 and (0,1) gives 1. With (1,1) the kept type 1 is flipped to 0, so the flip
		// depends on both arguments.
		main.setIndexPageType(0, 0);
		assertEquals(0, new JSONObject(main.getBaseParam()).getInt("is_new_page"));
		main.setIndexPageType(0, 1); // is_change flips the kept type
		assertEquals(1, new JSONObject(main.getBaseParam()).getInt("is_new_page"));
		main.setIndexPageType(1, 1);
		assertEquals(0, new JSONObject(main.getBaseParam()).getInt("is_new_page"));

		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Each row holds network type, subtype and the expected getNetState: Wi-Fi 4, EDGE 2, LTE
		// 3.
		int[][] nets = { { ConnectivityManager.TYPE_WIFI, 0, 4 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, 2 },
				{ ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, 3 } };
		for (int[] n : nets) {
			cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, n[0], n[1], true,
					NetworkInfo.State.CONNECTED));
			assertEquals(n[2], main.getNetState());
		}
		// With no active network the state is 0.
		cm.setActiveNetworkInfo(null);
		assertEquals(0, main.getNetState());
	}

	@Test
	public void secondPageTakesItsParamOnceAndKeepsItsSign() throws Exception {
		// The page's JSON gives a path and a param. AppHost.host returns the SecondActivity that
		// was opened.
		main.openNewActivity("{\"url\":\"gmall/list_coin\",\"param\":\"goods=7\"}");
		SecondActivity second = (SecondActivity) AppHost.host(main);
		assertEquals("goods=7", second.getPageParam());
		// The param is handed out once; a second read gives "".
		assertEquals("", second.getPageParam());

		// The sign goes into a QgPageTag on the web view together with the page path, and an empty
		// sign is kept as null.
		second.setQgPageSign("coin");
		assertEquals(new QgPageTag("gmall/list_coin", "coin"), second.getmWebView().getTag());
		second.setQgPageSign("");
		assertEquals(new QgPageTag("gmall/list_coin", null), second.getmWebView().getTag());
	}
}
