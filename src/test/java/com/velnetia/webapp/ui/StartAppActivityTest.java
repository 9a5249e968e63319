/*
 * Runs StartAppActivity under Robolectric from a launcher intent and from push intents, both cold
 * and with MainActivity already running. Each test then asserts on the activity that AppHost.host
 * returns for the started one. It also checks the static AppContext fields that the start filled
 * in and the URL last handed to that screen's WebView. setUp resets those statics and stores uid
 * 10001 in the "QugouUser" preferences before every test, so no test depends on what an earlier
 * one left behind.
 */
package com.velnetia.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.util.Share;
import com.velnetia.webapp.util.StringUtil;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the app's start from the launcher and from a push notification. */
@RunWith(RobolectricTestRunner.class)
public class StartAppActivityTest {

	private Application app;

	/**
	 * AppContext fields are static and the tests assert on them directly. For example, two tests
	 * expect obj_version to be null, so it has to start null here.
	 */
	@Before
	public void setUp() {
		// Started before any activity is built, so the requests made during the start have the
		// local ShopServer to answer them.
		ShopServer.start();
		AppContext.resetUserInfo();
		AppContext.is_start = false;
		AppContext.is_push = false;
		AppContext.push_intent = null;
		AppContext.obj_version = null;
		app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the uid is in the preferences before any test builds an
		// activity.
		app.getSharedPreferences("QugouUser", 0).edit().putString("uid", "10001").commit();
	}

	private Intent push(String url, int isServer) {
		return new Intent(app, StartAppActivity.class).putExtra("is_push", "1").putExtra("newUrl", url)
				.putExtra("param", "from=push").putExtra("isServer", isServer);
	}

	/**
	 * Works only for BaseActivity screens; gives the URL the shadow WebView was last told to load,
	 * not anything rendered.
	 */
	private String page(Activity a) {
		return shadowOf(((BaseActivity) a).getmWebView()).getLastLoadedUrl();
	}

	@Test
	public void launcherReadsDeviceAsksVersionAndOpensMain() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartAppActivity.class);
		Activity last = AppHost.host(Robolectric.buildActivity(StartAppActivity.class, launcher).setup().get());

		// The installed version v1.0 (code 1) and channel "1" are fixed values; width and SDK are
		// only checked to be positive.
		assertEquals("v1.0", AppContext.dev_vn);
		assertEquals(1, AppContext.dev_vncode);
		assertEquals("1", AppContext.channelCode);
		assertTrue(AppContext.devwidth > 0 && AppContext.devsdk > 0);
		// The server offers v1.1, newer than the installed v1.0, so the offer is kept for the
		// update prompt.
		assertEquals("v1.1", AppContext.obj_version.getString("rVersion"));
		assertEquals("http://www.shop-app.example/download/shopapp_v1.1.apk", AppContext.obj_version.getString("downloadurl"));
		assertEquals(3, AppContext.carts);
		// The expected notice total is written as a sum of three counts, matching how
		// updateUserNotice adds up its JSON fields in UserSessionTest.
		assertEquals(2 + 1 + 4, AppContext.notices);
		assertTrue(last instanceof MainActivity);
		assertEquals("file:///android_asset/qugou/home/index.html", page(last));
	}

	@Test
	public void versionPutOffTodayIsNotKept() throws Exception {
		// Marks v1.1 as put off with today's date, so the start drops the offer: obj_version stays
		// null while the cart count is still read.
		Share.saveUpdateRemindNumSet(app, "v1.1", StringUtil.format(new Date()));
		Activity last = AppHost.host(Robolectric.buildActivity(StartAppActivity.class).setup().get());

		assertNull(AppContext.obj_version);
		assertEquals(3, AppContext.carts);
		assertTrue(last instanceof MainActivity);
	}

	@Test
	public void coldPushOpensPageOverMain() throws Exception {
		Activity last = AppHost.host(Robolectric.buildActivity(StartAppActivity.class, push("goods/12", 1)).setup().get());

		assertTrue(last instanceof SecondActivity);
		// Only the prefix is compared because the query carries device values, starting with
		// dev_dpi, that vary.
		assertTrue(page(last).startsWith("http://www.shop.example/app/goods/12?dev_dpi="));
		// The push's "param" extra reaches the opened page as its getPageLocal().
		assertEquals("from=push", ((BaseActivity) last).getPageLocal());
		assertNull(AppContext.obj_version);
	}

	@Test
	public void pushWhileRunningOpensOnResume() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// A launch without a page only brings the running app forward.
		assertTrue(Robolectric.buildActivity(StartAppActivity.class).setup().get().isFinishing());
		// A launch without push extras leaves is_push false.
		assertFalse(AppContext.is_push);

		StartAppActivity start = Robolectric.buildActivity(StartAppActivity.class, push("gmall/list_coin", 0)).setup().get();
		// With MainActivity running, the push start finishes without starting anything itself; the
		// page waits for MainActivity's resume.
		assertTrue(start.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		main.pause().resume();
		Activity last = AppHost.host(main.get());
		assertTrue(last instanceof SecondActivity);
		assertEquals("file:///android_asset/qugou/gmall/list_coin.html", page(last));
		assertEquals("from=push", ((BaseActivity) last).getPageLocal());
		// push_intent is null once the page has opened from the resume.
		assertNull(AppContext.push_intent);
	}
}
