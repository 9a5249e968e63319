/*
 * Drives MainActivity's page-loading overlay, its timeout timer, the WebViewClient's error
 * handling and its URL allow-list, on a main screen reached through AppHost.startApp. Assertions
 * read the overlay and its children tagged "bar" (progress) and "txt" (message), the WebView
 * shadow's last loaded URL, and the text of the latest toast.
 */
package com.velnetia.webapp.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.ui.MainActivity;
import com.velnetia.webapp.widget.WebViewQG;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the page-loading overlay and its timer, WebView errors and the url allow-list. */
@RunWith(RobolectricTestRunner.class)
public class PageLoadingTest {
	private MainActivity main;
	private WebViewQG web;
	private View overlay;

	@Before
	public void startApp() throws Exception {
		// Runs before every test, so each test starts from a freshly launched main screen.
		main = AppHost.startApp();
		web = main.getmWebView();
		overlay = main.findViewById(R.id.qg_page_loading);
	}

	@Test
	public void overlayShowsUntilPageClosesItAndTimerTimesOut() throws Exception {
		// Closing the overlay also shows home_view, sends syncPageContent(50) to the page and
		// marks the page finished.
		main.closePageLoading();
		AppHost.idle();
		assertEquals(View.GONE, overlay.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.home_view).getVisibility());
		assertEquals("javascript:syncPageContent(50)", shadowOf(web).getLastLoadedUrl());
		assertTrue(main.is_page_finished());

		// The page never calls closePageLoading; the timer (shortened from 120 s) reports the timeout.
		Field timeout = BaseActivity.class.getDeclaredField("PAGE_TIME_OUT");
		timeout.setAccessible(true);
		// AppHost.waitFor polls for about five seconds, so the shortened timeout must fire well
		// inside that window.
		timeout.setLong(main, 300);
		// Issue 16, find 21: the page calls it on the bridge's thread; the views change on the UI thread.
		Thread page = new Thread(main::showPageLoading);
		page.start();
		page.join();
		// Still GONE right after join: the overlay change was posted to the main looper, not
		// applied on the calling thread. The idle on the next line runs it.
		assertEquals(View.GONE, overlay.getVisibility());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.home_view).getVisibility());
		assertEquals(View.VISIBLE, overlay.findViewWithTag("bar").getVisibility());
		assertFalse(main.is_page_finished());
		// The timeout shows up as the "txt" view appearing while "bar" goes away.
		assertTrue(AppHost.waitFor(() -> overlay.findViewWithTag("txt").getVisibility() == View.VISIBLE));
		assertEquals(View.GONE, overlay.findViewWithTag("bar").getVisibility());
		assertEquals(main.getString(R.string.http_slow_status), tip());
	}

	@Test
	public void noNetworkWarnsAndErrorLoads404Page() throws Exception {
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Calls the four-argument error callback directly with a connection error. The app answers
		// by loading the bundled 404 page and marking the page finished.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://www.shop.example/app/home");
		AppHost.idle();
		assertEquals("file:///android_asset/www/404.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(main.is_page_finished());

		// A null active network makes the app see no connection. showPageLoading then shows the
		// message and hides the bar at once, with no idle and no timer.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		main.showPageLoading();
		assertEquals(View.VISIBLE, overlay.findViewWithTag("txt").getVisibility());
		assertEquals(View.GONE, overlay.findViewWithTag("bar").getVisibility());
		assertEquals(main.getString(R.string.net_exception_slow), tip());
		// true means the app handles the load itself. With no network it shows the timeout toast,
		// and the WebView stays on the 404 page.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.shop.example/app/goods/1"));
		assertEquals("网络链接超时，请稍后再试", tip());
		assertEquals("file:///android_asset/www/404.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void onlyOwnHostsAndAssetPagesLoad() {
		// Issue 13, find 3: local pages' scripts may not read files across origins.
		assertFalse(web.getSettings().getAllowUniversalAccessFromFileURLs());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Hosts match without regard to case, over both http and https, plus the bundled asset
		// pages. Each allowed URL is loaded and also recorded as getLoadIngUrl.
		String[] allowed = { "http://www.shop.example/app/goods/1", "https://www.shop-host.example/shop/",
				"http://WWW.SHOPAPP.EXAMPLE/app/club", "http://www.shop-app.example/qugou/",
				"file:///android_asset/qugou/home/like.html" };
		for (String url : allowed) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertEquals(url, shadowOf(web).getLastLoadedUrl());
			assertEquals(url, main.getLoadIngUrl());
		}
		// Refused: another host, a host that only begins with an allowed name, an allowed name in
		// the path only, a non-http scheme, a file outside the assets, and javascript:. Each still
		// returns true, so the WebView does not load it itself. The last loaded URL stays
		// allowed[4]; the first argument of assertEquals is just the failure message.
		String[] kept = { "http://www.evil.example/", "http://www.shop.example.evil.example/",
				"http://evil.example/www.shop.example", "ftp://www.shop.example/a", "file:///sdcard/page.html",
				"javascript:alert(1)" };
		for (String url : kept) {
			assertTrue(client.shouldOverrideUrlLoading(web, url));
			assertEquals(url, allowed[4], shadowOf(web).getLastLoadedUrl());
		}
	}

	/**
	 * The app's toasts carry a custom view whose TextView is tagged "text"; this reads that text
	 * from the latest toast.
	 */
	private static String tip() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewWithTag("text")).getText().toString();
	}
}
