/*
 * Drives MainActivity's session methods as the page calls them: login, user updates, logout and
 * the cart and notice counts. These are kept both in static AppContext fields and in the
 * "QugouUser" preferences. setUp blanks the strings and sets both counts to -1, which the getters
 * treat as not yet read, so they fall back to the preferences. Badge checks read the "num" view
 * under each menu's "btn_l" after running the main looper.
 */
package com.velnetia.webapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 14 and 15: the user session and the cart and notice counts, as the page drives them. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionTest {
	/**
	 * The id "10001" matches the uid given to qgLogin, so updateUserInfo accepts data with this
	 * id.
	 */
	private static final String USER = "{\"id\":\"10001\",\"nick\":\"小明\"}";
	private MainActivity main;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		ShopServer.start();
		AppContext.uid = AppContext.user = AppContext.devuid = AppContext.olddevuid = "";
		AppContext.gt_cid = AppContext.userNotice = AppContext.login_record_id = "";
		AppContext.carts = AppContext.notices = -1;
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		prefs = main.getSharedPreferences("QugouUser", 0);
	}

	@Test
	public void loginIsKeptAndLogoutClearsItButKeepsTheDevice() throws Exception {
		// A device id set this way does not make a user: getUid stays "", and the value later
		// shows up as devuid in the preferences.
		main.setUid("dev-7");
		assertEquals("", main.getUid());
		main.qgLogin("10001", USER);
		main.updateUserInfo("{\"id\":\"10001\",\"nick\":\"新名\"}");
		main.updateUserInfo("{\"id\":\"10002\",\"nick\":\"别人\"}"); // not the user logged in
		main.updateUserCarts(3);
		// Blanking the statics forces both getters back to the preferences. This shows that the
		// first update was saved and the 10002 one was not.
		AppContext.uid = AppContext.user = ""; // as after a restart: read back from the preferences
		assertEquals("10001", main.getUid());
		assertEquals("{\"id\":\"10001\",\"nick\":\"新名\"}", main.getUser_2());

		// This id is what the logout request carries as "id".
		AppContext.login_record_id = "t4-77";
		main.logoutQg();
		AppHost.host(main);
		assertEquals("", main.getUid());
		assertEquals("", main.getUser_2());
		// Logout resets the cart count to 0 though it was 3.
		assertEquals(0, main.getUserCarts());
		assertEquals("dev-7", prefs.getString("devuid", null));
		// Logout tells the page with syncPageContent(1).
		assertEquals("javascript:syncPageContent(1)", shadowOf(main.getmWebView()).getLastLoadedUrl());
		// The logout request is checked by polling the server's recorded requests with waitFor
		// rather than right after logoutQg.
		assertTrue(AppHost.waitFor(() -> ShopServer.requests("/shop/pvuv/logout").stream()
				.anyMatch(r -> "t4-77".equals(r.get("id")))));
	}

	@Test
	public void setUserKeepsTheFirstLoginOnlyQgLoginReplacesIt() {
		// With empty user data the id goes to devuid, not uid.
		main.setUser("dev-9", ""); // no user data: the id is the device's
		assertEquals("", main.getUid());
		assertEquals("dev-9", prefs.getString("devuid", null));
		main.setUser("10001", USER);
		// A second setUser leaves the first uid in place; only qgLogin replaces it. A qgLogin
		// whose data is not JSON clears the stored uid to "".
		main.setUser("10002", "{\"id\":\"10002\"}");
		assertEquals("10001", prefs.getString("uid", null));
		main.qgLogin("10002", "{\"id\":\"10002\"}");
		assertEquals("10002", main.getUid());
		main.qgLogin("10003", "not json");
		assertEquals("", prefs.getString("uid", null));
	}

	@Test
	public void cartAndNoticeCountsDriveTheBadges() throws Exception {
		main.updateUserCarts(3);
		// 3 - 1 = 2 carts. Deleting 5 more would give -3 but is clamped to 0. Reading back through
		// the preferences with carts at -1 gives that 0.
		main.deleteUserCart(1);
		assertEquals(2, main.getUserCarts());
		assertTrue(badge(R.id.menu_cart));
		main.deleteUserCart(5); // never below zero
		AppContext.carts = -1; // not yet read: from the preferences
		assertEquals(0, main.getUserCarts());
		assertFalse(badge(R.id.menu_cart));
		// Issue 13, find 14 and issue 16, find 18: the page's own refresh calls come on the bridge's thread; the badges change on the UI thread.
		AppContext.carts = 4;
		// Notices at 0, refreshed on the UI thread, make the me badge start hidden before the
		// other thread runs.
		AppContext.notices = 0;
		main.refreshNoticeNums();
		AppContext.notices = 4;
		// The refresh calls run on a separate thread. After join both "num" views are still GONE,
		// because the change waits on the main looper; badge() runs it and they show.
		Thread page = new Thread(() -> { main.refreshCartNums(); main.refreshNoticeNums(); });
		page.start();
		page.join();
		assertEquals(View.GONE, main.findViewById(R.id.menu_cart).findViewWithTag("btn_l").findViewWithTag("num").getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.menu_me).findViewWithTag("btn_l").findViewWithTag("num").getVisibility());
		assertTrue(badge(R.id.menu_cart));
		assertTrue(badge(R.id.menu_me));

		// Without stored notice text, (3, 2) does nothing.
		main.updateUserNotice(3, 2); // no notice text yet: nothing to update
		assertEquals("", main.getUserNotice());
		// fans 1 + comments 2 gives notices 3; the all-zero object gives 0 and hides the badge.
		main.updateUserNotice("{\"fans\":1,\"comments\":2}");
		assertEquals(3, AppContext.notices);
		main.updateUserNotice("{\"fans\":0,\"comments\":0,\"letters\":0}");
		assertFalse(badge(R.id.menu_me));
		// Once text is stored, (3, 2) sets letters to 2 in it and the badge shows. An empty string
		// then resets notices to 0.
		main.updateUserNotice(3, 2);
		assertEquals(2, new JSONObject(main.getUserNotice()).getInt("letters"));
		assertTrue(badge(R.id.menu_me));
		main.updateUserNotice("");
		assertEquals(0, AppContext.notices);
		assertFalse(badge(R.id.menu_me));
	}

	private boolean badge(int menu) {
		// Runs the main looper first, so badge changes posted from other threads are applied
		// before the visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		View num = main.findViewById(menu).findViewWithTag("btn_l").findViewWithTag("num");
		return num.getVisibility() == View.VISIBLE;
	}
}
