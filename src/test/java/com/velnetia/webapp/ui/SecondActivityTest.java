/*
 * Robolectric tests of SecondActivity: opening it from main or from another second page, handing
 * results back, the back key, and the header built for each page path. One open helper builds the
 * activity from the intent an opener started, the other from a bare newUrl extra. The small
 * helpers read the loaded URL, title text and view visibility by id or tag. reset clears the
 * static click hold and cart count before each test.
 */
package com.velnetia.webapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;

import java.time.Duration;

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
		// A click hold left over from another test would stop openNewActivity from starting
		// anything.
		AppContext.is_click = false;
		AppContext.carts = 0;
	}

	/** The intent the opener sent: creates the activity it names, as the host does. */
	private static SecondActivity open(ShadowActivity opener) throws Exception {
		// Takes the intent the opener started and builds the activity from it, then idles.
		Intent it = opener.getNextStartedActivity();
		SecondActivity a = Robolectric.buildActivity(SecondActivity.class, it).setup().get();
		AppHost.idle();
		return a;
	}

	private static SecondActivity open(String url) throws Exception {
		// newUrl is the page path, e.g. "user/login", with no asset prefix.
		Intent it = new Intent().putExtra("newUrl", url);
		return Robolectric.buildActivity(SecondActivity.class, it).setup().get();
	}

	private static String loaded(BaseActivity a) {
		return shadowOf(a.getmWebView()).getLastLoadedUrl();
	}

	private static String title(BaseActivity a) {
		return text(a.findViewById(R.id.top_second_title), "text");
	}

	private static String text(View v, String tag) {
		return ((TextView) v.findViewWithTag(tag)).getText().toString();
	}

	private static boolean shown(BaseActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean shown(View v, int id, String tag) {
		// The view with the given id must hold a child tagged with the given tag.
		return v.findViewById(id).findViewWithTag(tag).getVisibility() == View.VISIBLE;
	}

	/** Issue 16, find 24: a click holds off the next page for a second without holding up the UI thread. */
	@Test
	public void clickHoldsOffPagesForASecond() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// checkClick sets the hold, so the next openNewActivity starts nothing until a second of
		// looper time clears is_click.
		main.checkClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.openNewActivity("{\"url\":\"user/login\"}");
		assertNull(shadowOf(main).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(AppContext.is_click);
	}

	@Test
	public void secondPageOpensAndHandsResultToOpener() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openNewActivity("{\"url\":\"user/login\"}");
		// Peek keeps the intent queued for open() to take.
		Intent sent = shadowOf(main).peekNextStartedActivityForResult().intent;
		SecondActivity second = open(shadowOf(main));
		assertEquals("file:///android_asset/qugou/user/login.html", loaded(second));
		assertEquals(second.getString(R.string.head_title_login), title(second));
		assertTrue(shown(second, R.id.btn_second_right_txt));

		// The second page finishes with code 60 and the JSON text. Main passes both to
		// syncPageContent, escaping the apostrophe as \'.
		second.closeNowWindows(60, "{\"n\":\"it's\"}");
		assertTrue(second.isFinishing());
		shadowOf(main).receiveResult(sent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		AppHost.idle();
		assertEquals("javascript:syncPageContent(60,'{\"n\":\"it\\'s\"}')", loaded(main));
	}

	@Test
	public void secondPageOpensServerAndOutsidePagesAndRedirectsMain() throws Exception {
		SecondActivity first = open("user/login");
		// the page sends isOutter, the name the intent uses too
		first.openNewActivity("{\"url\":\"http://www.shop-app.example/x\",\"is_server\":1,\"isOutter\":1}");
		// An outside URL is loaded as given.
		assertEquals("http://www.shop-app.example/x", loaded(open(shadowOf(first))));
		// With is_server and is_result the page loads from the server URL with device params and
		// is started for a result.
		first.openNewWindow("{\"url\":\"shopping/index\",\"is_server\":1,\"is_result\":1}");
		Intent sent = shadowOf(first).peekNextStartedActivityForResult().intent;
		SecondActivity server = open(shadowOf(first));
		assertTrue(loaded(server).startsWith("http://www.shop.example/app/shopping/index?dev_dpi="));

		// a page handed back for the main screen passes through a second page on its way
		Intent data = new Intent().putExtra("data", "home/cart");
		// When a result arrives carrying a page for main, the first page finishes and passes
		// result code 40 on.
		shadowOf(first).receiveResult(sent, 40, data);
		assertTrue(first.isFinishing());
		assertEquals(40, shadowOf(first).getResultCode());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.openNewActivity("{\"url\":\"user/login\"}");
		sent = shadowOf(main).peekNextStartedActivityForResult().intent;
		SecondActivity second = open(shadowOf(main));
		// The redirect finishes the second page; main then loads the cart page and sets its title.
		second.redirectNewActivity("{\"url\":\"home/cart\"}");
		assertTrue(second.isFinishing());
		shadowOf(main).receiveResult(sent, shadowOf(second).getResultCode(), shadowOf(second).getResultIntent());
		AppHost.idle();
		assertEquals("file:///android_asset/qugou/home/cart.html", loaded(main));
		assertEquals(main.getString(R.string.head_title_cart), text(main.findViewById(R.id.top_main_title), "text"));
	}

	@Test
	public void backKeyRunsPageFunctionGoesBackThenCloses() throws Exception {
		SecondActivity a = open("user/login");
		a.openLocalPage("{\"url\":\"user/register\"}");
		AppHost.idle();
		assertEquals(a.getString(R.string.head_title_register), title(a));
		// Back order: a set page function runs first; then web history if the web view can go
		// back, which brings back the earlier page's title; the page closes only after both.
		a.setBackUrlAndJsFunction("back()");
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("javascript:back()", loaded(a));
		a.setBackUrlAndJsFunction("");
		shadowOf(a.getmWebView()).setCanGoBack(true);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("file:///android_asset/qugou/user/login.html", loaded(a));
		assertEquals(a.getString(R.string.head_title_login), title(a));
		assertFalse(a.isFinishing());
		shadowOf(a.getmWebView()).setCanGoBack(false);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void shopHeaderFollowsPageAndCallsItsCodes() throws Exception {
		AppContext.carts = 150;
		SecondActivity a = open("shopping/index");
		// A cart count of 150 shows as "99".
		assertEquals("99", text(a.findViewById(R.id.btn_second_right3), "txt"));
		// favid 1 shows the collected text and tel shows the call entry; no "qq" key leaves the qq
		// entry hidden.
		a.updateHeaderInfo("{\"key\":\"shopping/index\",\"title\":\"Tea\",\"favid\":1,\"tel\":\"1\"}");
		AppHost.idle();
		assertEquals("Tea", title(a));
		View pop = a.pageUtil.popcontent_r;
		assertEquals(a.getString(R.string.menus_g_collect_c), text(pop.findViewById(R.id.pop2_collect), "dpname"));
		assertEquals(View.VISIBLE, pop.findViewById(R.id.pop2_call).getVisibility()); // no "qq": pop2_qq stays GONE
		assertEquals(View.GONE, pop.findViewById(R.id.pop2_qq).getVisibility());
		a.addToCart(2);
		// Running one task shows the "+2" animation; the later idle runs the rest and hides it.
		shadowOf(Looper.getMainLooper()).runOneTask();
		View anim = a.findViewById(R.id.cart_anim_icon);
		assertEquals("+2", ((TextView) anim).getText().toString());
		assertTrue(anim.isShown() && anim.getAnimation() != null);
		AppHost.idle();
		assertFalse(anim.isShown());

		a.findViewById(R.id.btn_second_right2).performClick();
		assertTrue(a.pageUtil.pop_r.isShowing());
		// The buy entry closes the popup and sends code 204.
		pop.findViewById(R.id.pop2_buy).performClick();
		assertFalse(a.pageUtil.pop_r.isShowing());
		assertEquals("javascript:syncPageContent(204)", loaded(a));

		a = open("shopping/order_comment");
		// On order_comment, sign 1 shows the text button, and updateHeaderTitle replaces the
		// title.
		a.updateHeaderInfo("{\"key\":\"shopping/order_comment\",\"sign\":1}");
		a.updateHeaderTitle("Mine");
		AppHost.idle();
		assertTrue(shown(a, R.id.btn_second_right_txt));
		assertEquals("Mine", title(a));
	}

	@Test
	public void clubAndLetterHeadersCallTheirCodes() throws Exception {
		SecondActivity a = open("club/plate");
		// The plate title is the name plus the filter label, and the message badge shows while any
		// count is above 0.
		a.updatePlateTitle("Tea");
		a.updateClubMsg("{\"fans\":2,\"comments\":0,\"letters\":0}");
		AppHost.idle();
		View top = a.findViewById(R.id.top_second), plate = top.findViewById(R.id.top_plate_title);
		assertEquals("Tea" + a.getString(R.string.filter_club_all), text(plate, "text"));
		assertTrue(shown(top, R.id.top_plate_title, "btn") && shown(top, R.id.btn_plate_msg, "num"));
		View msgs = a.pageUtil.popcontent_r;
		// Only the counts above 0 show their marks: fans here, not comments.
		assertTrue(shown(msgs, R.id.pop3_myfans, "msg") && !shown(msgs, R.id.pop3_mypostme, "msg"));
		msgs.findViewById(R.id.pop3_myletter).performClick();
		assertEquals("javascript:syncPageContent(305)", loaded(a));
		View filters = a.pageUtil.popcontent_m;
		// A filter sends its code (504 for best), renames the title and moves the selection mark.
		filters.findViewById(R.id.pop5_best).performClick();
		assertEquals("javascript:syncPageContent(504)", loaded(a));
		assertEquals("Tea" + a.getString(R.string.filter_club_best), text(plate, "text"));
		assertTrue(shown(filters, R.id.pop5_best, "sel") && !shown(filters, R.id.pop5_all, "sel"));
		a.updateClubMsg("{\"fans\":0,\"comments\":0,\"letters\":0}");
		AppHost.idle();
		assertFalse(shown(top, R.id.btn_plate_msg, "num"));

		a = open("club/tdetail");
		// The floorer button toggles, sending 1 and then 0.
		a.findViewById(R.id.btn_second_floorer).performClick();
		assertEquals("javascript:syncPageContent(1)", loaded(a));
		a.findViewById(R.id.btn_second_floorer).performClick();
		assertEquals("javascript:syncPageContent(0)", loaded(a));

		a = open("user/my_letter_mm");
		EditText input = (EditText) a.findViewById(R.id.comment_input);
		// sendLetter trims the text and escapes its double quotes with backslashes for the page
		// call, then clears the input.
		input.setText(" hi \"you\" ");
		a.sendLetter(null);
		assertEquals("javascript:syncPageContent(1,\"hi \\\"you\\\"\")", loaded(a));
		assertEquals("", input.getText().toString());
	}

	/** Issue 12, finds 13 and 16: the page built after the board and new-thread pages gets its title, back text and back key again. */
	@Test
	public void headerIsRestoredForTheNextPage() throws Exception {
		SecondActivity a = open("club/add_thread");
		a.openLocalPage("{\"url\":\"club/plate\"}");
		AppHost.idle();
		// The board page hides the title; the letter page built after it must show the title and
		// back text again.
		assertFalse(shown(a, R.id.top_second_title));
		a.openLocalPage("{\"url\":\"user/letter\"}");
		AppHost.idle();
		assertTrue(shown(a, R.id.top_second_title) && shown(a.findViewById(R.id.top_second), R.id.btn_second_left, "txt"));
		assertEquals(a.getString(R.string.head_title_letter), title(a));
		a.findViewById(R.id.btn_second_left).performClick();
		assertTrue(a.isFinishing());
	}

	/** Issue 5: SecondActivity opens for a page of each kind MainPageUtil builds a header for. */
	@Test
	public void headerFollowsEachKindOfPage() throws Exception {
		// Each row gives a path, then its title (a string id, literal text, or null when the title
		// is hidden), then the ids that must be visible. Each other id in optional must be hidden,
		// and an unknown path gets an empty title and back only.
		Object[][] kinds = { { "shopping/buy", R.string.head_title_buy },
				{ "user/login", R.string.head_title_login, R.id.btn_second_right_txt },
				{ "home/subject", "", R.id.btn_second_right1 },
				{ "shopping/index", "", R.id.btn_second_right2, R.id.btn_second_right3 },
				{ "user/my_fans", R.string.head_title_myfans },
				{ "user/my_letter_mm", "", R.id.footer_input },
				{ "club/plate", null, R.id.top_plate_title, R.id.btn_plate_thread, R.id.btn_plate_msg },
				{ "club/tdetail", R.string.head_title_tdetail, R.id.btn_second_right1, R.id.btn_second_floorer },
				{ "user/my_coupon", R.string.head_title_mycoupon, R.id.btn_second_right_txt, R.id.head_coupon },
				{ "no/such/page", "" } };
		int[] optional = { R.id.btn_second_right1, R.id.btn_second_right2, R.id.btn_second_right3,
				R.id.btn_second_right_txt, R.id.btn_second_floorer, R.id.btn_plate_thread, R.id.btn_plate_msg,
				R.id.top_plate_title, R.id.head_coupon, R.id.footer_input };
		for (Object[] k : kinds) {
			SecondActivity a = open((String) k[0]);
			assertTrue(k[0] + " back", shown(a, R.id.top_second) && shown(a, R.id.btn_second_left));
			assertEquals(k[0] + " title", k[1] != null, shown(a, R.id.top_second_title));
			if (k[1] != null)
				assertEquals(k[0] + " title", k[1] instanceof Integer ? a.getString((Integer) k[1]) : k[1], title(a));
			// The ids from index 2 on are the views this page shows.
			java.util.List<Object> on = java.util.Arrays.asList(k).subList(2, k.length);
			for (int id : optional)
				assertEquals(k[0] + " " + a.getResources().getResourceEntryName(id), on.contains(id), shown(a, id));
		}
	}
}
