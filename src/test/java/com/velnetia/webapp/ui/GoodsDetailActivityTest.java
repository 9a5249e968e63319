/*
 * Tests GoodsDetailActivity, which is opened through the intent extras newUrl and param. The open
 * helper builds it through setup and idles the looper, so the first page load and the loading
 * dialog have already happened when a test looks. The tests check which url is loaded, the order
 * in which the back key uses the page's back function, the back url and the WebView history, and
 * how the dialog notice answers the page through confirmMyOrder.
 */
package com.velnetia.webapp.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import com.velnetia.webapp.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoodsDetailActivityTest {

	private static GoodsDetailActivity open(String url, String param) throws Exception {
		// newUrl is the page; param goes alongside it.
		Intent it = new Intent().putExtra("newUrl", url).putExtra("param", param);
		GoodsDetailActivity a = Robolectric.buildActivity(GoodsDetailActivity.class, it).setup().get();
		AppHost.idle();
		return a;
	}

	private static String loaded(BaseActivity a) {
		return shadowOf(a.getmWebView()).getLastLoadedUrl();
	}

	private static void back(GoodsDetailActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void opensServerOrLocalPageInTheWholeWindow() throws Exception {
		GoodsDetailActivity a = open("http://www.shop.example/app/shopping/index?id=7", "");
		assertEquals("http://www.shop.example/app/shopping/index?id=7", loaded(a));
		// The WebView is itself the activity's content view.
		assertSame(a.getmWebView(), shadowOf(a).getContentView());
		assertTrue(ShadowDialog.getLatestDialog().isShowing()); // the loading dialog
		assertEquals("file:///android_asset/qugou/user/lottery.html", loaded(open("user/lottery", "7")));
	}

	@Test
	public void backKeyRunsFunctionThenBackUrlThenCloses() throws Exception {
		// the page reaches these through javatojs only when they carry the annotation
		for (String m : new String[] { "setBackUrlAndJsFunction", "setBackUrlString", "closeNowWindowByValue", "openDialogNotice" })
			assertNotNull(m, GoodsDetailActivity.class.getMethod(m, String.class).getAnnotation(JavascriptInterface.class));
		GoodsDetailActivity a = open("http://www.shop.example/app/shopping/index", "");
		a.setBackUrlAndJsFunction("leave()");
		a.setBackUrlString("http://www.shop.example/app/shopping/cart");
		// The first press runs the JS function and leaves the back url for the next press.
		back(a);
		assertEquals("javascript:leave()", loaded(a));
		back(a); // the function runs once, then the back url loads
		assertEquals("http://www.shop.example/app/shopping/cart", loaded(a));
		// A back url of "0" makes the next press close the window.
		a.setBackUrlString("0");
		back(a);
		assertTrue(a.isFinishing());

		a = open("http://www.shop.example/app/shopping/index", "");
		a.setBackUrlString("http://www.shop.example/app/shopping/cart");
		// "1" here makes back close the window even though a back url is set.
		a.closeNowWindowByValue("1");
		back(a);
		assertTrue(a.isFinishing());

		a = open("http://www.shop.example/app/shopping/index", "");
		// With history, back goes back in the WebView; without it, back closes the window.
		shadowOf(a.getmWebView()).setCanGoBack(true);
		back(a);
		assertEquals(1, shadowOf(a.getmWebView()).getGoBackInvocations());
		assertFalse(a.isFinishing());
		shadowOf(a.getmWebView()).setCanGoBack(false);
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void dialogNoticeAnswersConfirmMyOrder() throws Exception {
		GoodsDetailActivity a = open("http://www.shop.example/app/shopping/buy", "");
		String notice = "{\"message\":\"Pay now?\",\"okMess\":\"Pay\",\"cancleMess\":\"Later\"}";
		a.openDialogNotice(notice);
		button(a, "Pay").performClick();
		AppHost.idle();
		assertEquals("javascript:confirmMyOrder(1)", loaded(a));
		a.openDialogNotice(notice);
		button(a, "Later").performClick();
		AppHost.idle();
		assertEquals("javascript:confirmMyOrder(0)", loaded(a));
		a.openDialogNotice(notice);
		// A blank page makes the back key's answer show up as a new load.
		a.getmWebView().loadUrl("about:blank");
		// Back on the dialog cancels it, which answers confirmMyOrder(0) and closes the dialog.
		a.exitDialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("javascript:confirmMyOrder(0)", loaded(a));
		assertFalse(a.exitDialog.isShowing());

		AlertDialog shown = a.exitDialog;
		// A notice without cancleMess opens no new dialog, so exitDialog remains the earlier one.
		a.openDialogNotice("{\"message\":\"Pay now?\",\"okMess\":\"Pay\"}");
		assertSame(shown, a.exitDialog); // no dialog without both answers
	}

	/**
	 * Finds the positive or negative button with the given label and fails when the dialog is not
	 * showing or neither label matches.
	 */
	private static Button button(BaseActivity a, String label) {
		assertTrue(a.exitDialog.isShowing());
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
			Button b = a.exitDialog.getButton(which);
			if (label.equals(b.getText().toString()))
				return b;
		}
		throw new AssertionError("no button " + label);
	}
}
