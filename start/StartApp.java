/*
 * The start: launches the app under Robolectric against the shop server stand-in and prints what
 * the main screen then shows. It does the host's part and no more. Run it with
 *   mvn -B -q test -Dtest=StartApp
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.velnetia.shopserver.ShopServer;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.ui.StartAppActivity;
import com.velnetia.webapp.util.MainPageUtil;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * A single JUnit test gives the app a Robolectric Android runtime. It asserts nothing and only
 * prints the resulting screen and the requests the server recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/**
	 * Kept in a field so badge() reads views on the screen that is in front.
	 */
	private Activity last;

	@Test
	public void start() throws Exception {
		ShopServer.start();
		// The uid and its user JSON are stored before the start, so it runs as for a device that
		// is already logged in.
		Application app = RuntimeEnvironment.getApplication();
		// The device kept user 10001 from an earlier login, as qq_login answered it then.
		app.getSharedPreferences("QugouUser", 0).edit().putString("uid", "10001")
				.putString("user", ShopServer.userJson("10001")).commit();

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartAppActivity.class);
		last = AppHost.host(Robolectric.buildActivity(StartAppActivity.class, launcher).setup().get());
		// The URL is taken before closePageLoading, from the screen the start ended on.
		String page = shadowOf(((BaseActivity) last).getmWebView()).getLastLoadedUrl();
		// The loaded page calls javatojs.closePageLoading(); its script does not run here.
		((BaseActivity) last).closePageLoading();
		// Replaced by what AppHost.host returns after the loading closes, so the printout
		// describes that screen.
		last = AppHost.host(last);

		System.out.println("screen:      " + last.getClass().getSimpleName());
		View title = last.findViewById(R.id.top_main_title);
		System.out.println("header:      title \"" + ((TextView) title.findViewWithTag("text")).getText() + "\" "
				+ (title.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", logo "
				+ (last.findViewById(R.id.top_main_logo).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// MainPageUtil.menu_old is read as the current tab's view; its "text" child holds the tab
		// name.
		System.out.println("tab:         " + ((TextView) MainPageUtil.menu_old.findViewWithTag("text")).getText());
		System.out.println("page:        " + page);
		System.out.println("cart badge:  " + badge(R.id.menu_cart) + " (carts " + AppContext.carts + ")");
		System.out.println("me badge:    " + badge(R.id.menu_me) + " (notices " + AppContext.notices + ")");
		// getLatestDialog is null when no dialog was made; a dialog is printed only while still
		// showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			System.out.println("dialog:      " + ((TextView) d.findViewWithTag("title")).getText() + ": "
					+ ((TextView) d.findViewWithTag("content")).getText());
		}
		System.out.println("server got:");
		// Each request is a map of its fields. method, host and path are removed from it to build
		// the line, so only the remaining fields print after it, or nothing when none remain.
		for (Map<String, String> r : ShopServer.requests("/")) {
			String line = "  " + r.remove("method") + " " + r.remove("host") + r.remove("path");
			System.out.println(r.isEmpty() ? line : line + " " + r);
		}
	}

	/**
	 * Gives the same "num" visibility check as the tests, as the words shown or hidden.
	 */
	private String badge(int menuId) {
		View num = last.findViewById(menuId).findViewWithTag("btn_l").findViewWithTag("num");
		return num.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
