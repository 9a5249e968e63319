package com.velnetia.webapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** Job 8: the outside page that a page opens with javatojs.openExternalDetailUrl. */
@RunWith(RobolectricTestRunner.class)
public class ExternalDetailActivityTest {
	private static final String URL = "http://www.shop.example/app/goods/1";
	private MainActivity main;
	private ExternalDetailActivity ext;
	private WebView web;

	@Before
	public void openOutsidePage() throws Exception {
		main = AppHost.startApp();
		main.openExternalDetailUrl("{\"newUrl\":\"" + URL + "\",\"seller\":\"小店\"}");
		ext = (ExternalDetailActivity) AppHost.host(main);
		web = (WebView) ((ViewGroup) ext.findViewById(R.id.goodsvf)).getChildAt(0);
	}

	@Test
	public void loadsPageWithTitleButtonsAndErrorPage() throws Exception {
		ShadowWebView sw = shadowOf(web);
		WebViewClient client = sw.getWebViewClient();
		assertEquals(URL, sw.getLastLoadedUrl());
		assertEquals("正在进入小店...", text(R.id.tips_qg_title));
		// From here Robolectric's WebView runs the client callbacks; it gives the url as the page title.
		sw.performSuccessfulPageLoadClientCallbacks();
		ext.findViewById(R.id.btn_refresh).performClick();
		AppHost.idle();
		assertEquals("http://www.shop.ex...", text(R.id.main_head_title));
		assertEquals(View.GONE, ext.findViewById(R.id.tips_qg).getVisibility());
		assertEquals(View.GONE, ext.findViewById(R.id.progressBar2).getVisibility());

		// A link in the page; the WebView keeps both pages in its history.
		String next = "http://www.shop.example/app/goods/2";
		sw.pushEntryToHistory(URL);
		assertTrue(client.shouldOverrideUrlLoading(web, next));
		sw.pushEntryToHistory(next);
		AppHost.idle();
		assertEquals(next, sw.getLastLoadedUrl());
		ext.findViewById(R.id.btn_left).performClick();
		ext.findViewById(R.id.btn_right).performClick();
		assertEquals(1, sw.getGoBackInvocations());
		assertEquals(1, sw.getGoForwardInvocations());
		assertFalse(ext.isFinishing());
		// Not a web page: not loaded.
		assertTrue(client.shouldOverrideUrlLoading(web, "taobao://item/1"));
		assertEquals(next, sw.getLastLoadedUrl());

		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net", next);
		assertEquals("file:///android_asset/www/404.html", sw.getLastLoadedUrl());
		// Back on the first page, the back button closes the window.
		client.onPageFinished(web, URL);
		ext.findViewById(R.id.btn_left).performClick();
		assertTrue(ext.isFinishing());
	}

	@Test
	public void pageAlertAndConfirmAreDialogsAndBackKeyCloses() throws Exception {
		final List<JsResult> confirmed = new ArrayList<JsResult>();
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				confirmed.add(result);
			}
		};
		// The outside page's own chrome client, and the app's (common.MyWebChromeClient) on the main page.
		for (WebView w : new WebView[] { web, main.getmWebView() }) {
			WebChromeClient chrome = shadowOf(w).getWebChromeClient();
			JsResult alertResult = new JsResult(receiver);
			assertTrue(chrome.onJsAlert(w, URL, "已加入购物车", alertResult));
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("提示", shadowOf(alert).getTitle());
			assertEquals("已加入购物车", shadowOf(alert).getMessage());
			alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			JsResult confirmResult = new JsResult(receiver);
			assertTrue(chrome.onJsConfirm(w, URL, "删除这件商品？", confirmResult));
			// Issue 13, find 11: back or a tap outside would leave the page's script waiting.
			assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppHost.idle();
			assertEquals(alertResult, confirmed.remove(0));
			assertTrue(shadowOf(confirmResult).wasCancelled());
		}

		ext.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ext.isFinishing());
		// Issue 16, find 22: the closed window's page, still shown, is destroyed when its window goes.
		ext.getWindowManager().removeViewImmediate(ext.getWindow().getDecorView());
		assertTrue(shadowOf(web).wasDestroyCalled());
	}

	private String text(int id) {
		return ((TextView) ext.findViewById(id)).getText().toString();
	}
}
