/*
 * Robolectric tests drive MainActivity against the ShopServer test backend. They check the first
 * screen, tab and header switching, the version dialog that appears once a page has loaded, and
 * the login record sent in the background. setUp resets the static AppContext, MainPageUtil and
 * AppUpgradeService fields before each test, because the activity reads and writes them and they
 * would otherwise carry over between tests. The helpers read state through Robolectric shadows:
 * the web view's last loaded URL, tab views found by tag, and a faked Wi-Fi connection.
 * versionDialog plants a pending version and calls closePageLoading so that its dialog shows, and
 * three tests then work that dialog.
 */
package com.velnetia.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.action.CheckVersionForServer;
import com.velnetia.webapp.service.AppUpgradeService;
import com.velnetia.webapp.util.MainPageUtil;
import com.velnetia.webapp.util.Share;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 3, 4 and 5: the main screen, its tabs and header, the update prompt and login record. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/** MainActivity whose exit (finishActivity, which ends in System.exit) is only recorded. */
	public static class NoExitMain extends MainActivity {
		/**
		 * Set by the override below, so a test can check the exit path without the JVM ending.
		 */
		boolean exited = false;

		/**
		 * The left button of a forced-update dialog reaches this override (see
		 * forcedUpdateBlocksBackAndExitsOnLeft).
		 */
		@Override
		public void finishActivity() {
			exited = true;
		}
	}

	/**
	 * Robolectric application, used for shared preferences, system services and the queues of
	 * started activities and services.
	 */
	private Application app;

	@Before
	public void setUp() {
		// The background calls made in these tests (login record, version check) need the test
		// server to answer.
		ShopServer.start();
		// Static state survives between tests. login_record_id "" is the value the login test
		// waits to see change, and obj_version null means no dialog appears unless versionDialog
		// sets one.
		AppContext.resetUserInfo();
		AppContext.is_start = false;
		AppContext.is_push = false;
		// True so that the first page load runs the version step.
		AppContext.is_check_version = true;
		AppContext.is_check_notify = false;
		AppContext.obj_version = null;
		AppContext.login_record_id = "";
		// A null menu_old and the home icon as the reset image match a fresh start; the
		// recreated-screen step of tabsAndHeaderFollowThePage depends on this.
		MainPageUtil.menu_old = null;
		MainPageUtil.img_id_reset = R.drawable.menu_home_0;
		AppUpgradeService.isUpdateApk = false;
		app = RuntimeEnvironment.getApplication();
	}

	private static void idle() {
		// Runs the work queued on the main looper, so page switches and dialogs done there happen
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(BaseActivity a) {
		// Gives the last URL handed to the web view, so it shows both page loads and "javascript:"
		// calls.
		return shadowOf(a.getmWebView()).getLastLoadedUrl();
	}

	private static View tab(BaseActivity a, int id, String tag) {
		// Each menu item holds a container tagged "btn_l" whose children are tagged, e.g. "num"
		// for the badge and "btn" for the icon.
		return a.findViewById(id).findViewWithTag("btn_l").findViewWithTag(tag);
	}

	private static int textColor(BaseActivity a, int id) {
		// Colour of the tab label tagged "text"; tests compare it with menu_text_select and
		// menu_text_unselect.
		return ((TextView) a.findViewById(id).findViewWithTag("text")).getCurrentTextColor();
	}

	private void setWifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected Wi-Fi as the active network; the tests that expect AppUpgradeService to start
		// set this first.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A version kept by the start (as StartAppActivity keeps it), shown when the page has loaded. */
	private Dialog versionDialog(MainActivity main, String updateType) throws Exception {
		// The dialog shows info as its content text. updateType "1" can be put off and "2" is
		// forced, as the tests below show.
		AppContext.obj_version = new JSONObject().put("info", "新版本说明").put("rVersion", "v1.1")
				.put("downloadurl", "http://www.shop-app.example/download/shopapp_v1.1.apk").put("updateType", updateType);
		// closePageLoading is the hook that shows a pending version, and idle lets the dialog
		// appear.
		main.closePageLoading();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	@Test
	public void mainScreenShowsHomeAndBadges() {
		// A cart count of 3 and a notice count of 0 let one test see both cases: the badge shows
		// for a nonzero count and stays gone for zero.
		AppContext.carts = 3;
		AppContext.notices = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(View.VISIBLE, main.findViewById(R.id.top_main).getVisibility());
		// The web view is the first child of the home_view flipper.
		assertSame(main.getmWebView(), ((ViewFlipper) main.findViewById(R.id.home_view)).getChildAt(0));
		assertEquals("file:///android_asset/qugou/home/index.html", page(main));
		// At start the home menu item is kept as the current menu.
		assertSame(main.findViewById(R.id.menu_home), MainPageUtil.menu_old);
		assertEquals(View.VISIBLE, tab(main, R.id.menu_cart, "num").getVisibility());
		assertEquals(View.GONE, tab(main, R.id.menu_me, "num").getVisibility());
	}

	@Test
	public void tabsAndHeaderFollowThePage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int select = main.getResources().getColor(R.color.menu_text_select);
		int unselect = main.getResources().getColor(R.color.menu_text_unselect);

		// null stands in for the clicked view.
		main.to_home_club(null);
		idle();
		assertEquals("file:///android_asset/qugou/home/club.html", page(main));
		View title = main.findViewById(R.id.top_main_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(main.getString(R.string.head_title_club), ((TextView) title.findViewWithTag("text")).getText().toString());
		assertSame(main.findViewById(R.id.menu_club), MainPageUtil.menu_old);
		assertEquals(select, textColor(main, R.id.menu_club));
		assertEquals(unselect, textColor(main, R.id.menu_home));

		// The like page's icon toggles and asks the page to switch its view; the club tab gets its own icon back.
		main.to_home_like(null);
		idle();
		// Leaving club for like puts club's unselected icon back.
		assertEquals(R.drawable.menu_club_0, shadowOf(tab(main, R.id.menu_club, "btn").getBackground()).getCreatedFromResId());
		View right = main.findViewById(R.id.btn_home_right);
		// On the like page the right header button calls the page's syncPageContent(1) and
		// switches its inner icon to icon2_big.
		right.performClick();
		assertEquals("javascript:syncPageContent(1)", page(main));
		assertEquals(R.drawable.icon2_big,
				shadowOf(right.findViewById(R.id.btn_home_right_b).getBackground()).getCreatedFromResId());

		// A recreated main screen starts on home, so leaving it gives home its own icon back.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.to_home_club(null);
		idle();
		// Works only because img_id_reset still holds home's icon after the recreation.
		assertEquals(R.drawable.menu_home_0, shadowOf(tab(main, R.id.menu_home, "btn").getBackground()).getCreatedFromResId());

		// Home header: left opens home/me without a top bar, right opens search in SecondActivity.
		main.to_home_index(null);
		idle();
		// The home header's left button opens the me page and hides the top bar.
		main.findViewById(R.id.btn_home_left).performClick();
		idle();
		assertEquals("file:///android_asset/qugou/home/me.html", page(main));
		assertEquals(View.GONE, main.findViewById(R.id.top_main).getVisibility());

		main.to_home_index(null);
		idle();
		main.findViewById(R.id.btn_home_right).performClick();
		// getNextStartedActivity takes the intent off the queue; newUrl carries the page path with
		// no asset prefix or ".html".
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(SecondActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("search/list_goods", next.getStringExtra("newUrl"));
	}

	@Test
	public void pendingVersionPromptsAndLoginIsRecorded() throws Exception {
		// The uid kept in the "QugouUser" preferences is what getOldVersion reports as olduid.
		app.getSharedPreferences("QugouUser", 0).edit().putString("uid", "10001").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog d = versionDialog(main, "1");
		View v = d.getWindow().getDecorView();
		assertEquals(main.getString(R.string.version_update), ((TextView) v.findViewWithTag("title")).getText().toString());
		assertEquals("新版本说明", ((TextView) v.findViewWithTag("content")).getText().toString());
		// Showing the dialog uses up the pending version, so it is not shown twice.
		assertNull(AppContext.obj_version);

		// The login record is sent in the background, so waitFor polls until the server's id
		// arrives.
		assertTrue(AppHost.waitFor(() -> !AppContext.login_record_id.equals("")));
		assertEquals("oldvn=1.0&olduid=10001", main.getOldVersion());

		// Only the first loaded page checks.
		int shown = ShadowDialog.getShownDialogs().size();
		// Wi-Fi is set now, so a second check would start the upgrade service; no new dialog and
		// no service shows that the second load skipped it.
		setWifi();
		main.closePageLoading();
		idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void onWifiWithoutVersionUpgradeServiceChecks() throws Exception {
		setWifi();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.closePageLoading();
		// Peek leaves the intent in the queue.
		Intent check = shadowOf(app).peekNextStartedService();
		assertEquals(AppUpgradeService.class.getName(), check.getComponent().getClassName());
		// The check URL carries the running version v1.0 and dev_vncode=1.
		assertEquals("http://www.shop-app.example/qugou/home/checkVersion//1/v1.0?dev_vncode=1", check.getStringExtra("url"));

		AppHost.host(main);
		// The server's answer becomes the pending version; it reports v1.1.
		assertTrue(AppHost.waitFor(() -> AppContext.obj_version != null));
		assertEquals("v1.1", AppContext.obj_version.getString("rVersion"));
	}

	@Test
	public void forcedUpdateBlocksBackAndExitsOnLeft() throws Exception {
		NoExitMain main = Robolectric.buildActivity(NoExitMain.class).setup().get();
		Dialog d = versionDialog(main, "2");
		// The forced dialog ignores back and stays up.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(d.isShowing());

		// Left dismisses it and calls finishActivity, recorded here instead of exiting.
		d.getWindow().getDecorView().findViewWithTag("btn_left").performClick();
		assertFalse(d.isShowing());
		assertTrue(main.exited);
	}

	@Test
	public void putOffUpdateIsRememberedAndChecksOnWifi() throws Exception {
		setWifi();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog d = versionDialog(main, "1");
		// On a put-off dialog, the left button puts the update off.
		d.getWindow().getDecorView().findViewWithTag("btn_left").performClick();

		assertFalse(d.isShowing());
		// Put off for remind days, as the start reads it back.
		assertEquals("v1.1", Share.getUpdateRemindNumSet(app).get("versionCode"));
		// Once put off, the same version is not reported as a new update.
		assertFalse(CheckVersionForServer.isUpdateNewVersion(app, "v1.1", 3));
		// On Wi-Fi, putting off still starts a service, with the QUGOU.DOWNAPK action.
		Intent check = shadowOf(app).getNextStartedService();
		assertEquals("QUGOU.DOWNAPK", check.getAction());
	}
}
