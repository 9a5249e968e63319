/*
 * Tests MainActivity's toast tips, its progress dialog, the dialog notice a page opens, the exit
 * dialog, backNotice and the back key. Each test starts from AppHost.startApp, and AppHost.idle
 * runs the posted UI work between a call and its check. The text helper reads a TextView found by
 * id when given an Integer, or by tag otherwise.
 */
package com.velnetia.webapp.tips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnetia.webapp.AppHost;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 11: tips, the progress dialog, the page's dialogs, exit and the back key on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		main = AppHost.startApp();
	}

	@Test
	public void tipsProgressAndOrderDialog() throws Exception {
		// Type 1 gives a long toast.
		main.showWarningInfo("库存不足", 1);
		assertEquals("库存不足", text(ShadowToast.getLatestToast().getView(), "text"));
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		main.showSuccessInfo("已保存", 0);
		assertEquals("已保存", text(ShadowToast.getLatestToast().getView(), "text"));

		// The dialog shows only after the posted work runs, hence the idle.
		main.showProgressBar("提交中...");
		AppHost.idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals("提交中...", text(progress.getWindow().getDecorView(), "text"));
		main.closeProgressBar();
		AppHost.idle();
		assertFalse(progress.isShowing());

		String notice = "{\"title\":\"确认收货\",\"message\":\"已收到商品？\",\"okMess\":\"确定\",\"cancleMess\":\"取消\",\"type\":0}";
		// Pass 0 taps btn_right and expects confirmMyOrder(1); pass 1 taps btn_left and expects
		// confirmMyOrder(0).
		String[] buttons = { "btn_right", "btn_left" };
		for (int i = 0; i < 2; i++) {
			// A new dialog is opened for each pass, since a tap closes the previous one.
			main.openDialogNotice(notice);
			AppHost.idle();
			Dialog check = ShadowDialog.getLatestDialog();
			View d = check.getWindow().getDecorView();
			assertEquals("确认收货", text(d, "title"));
			assertEquals("已收到商品？", text(d, "content"));
			d.findViewWithTag(buttons[i]).performClick();
			AppHost.idle();
			assertFalse(check.isShowing());
			assertEquals("javascript:confirmMyOrder(" + (1 - i) + ")", shadowOf(main.getmWebView()).getLastLoadedUrl());
		}
	}

	@Test
	public void coinTipFallsBackToItsStrings() throws Exception {
		// Counts are taken from here, so toasts from setup do not count.
		int shown = ShadowToast.shownToastCount();
		main.showSuccessCoinInfo("{\"coin_1\":\"获赠\",\"coin_num\":\"11\",\"coin_2\":\"个积分\",\"coin_msg\":\"签到奖励\"}", 0);
		View v = ShadowToast.getLatestToast().getView();
		// The three coin fields are read from the toast view and joined with spaces.
		assertEquals("获赠 11 个积分", text(v, R.id.tip_coin_1) + " " + text(v, R.id.tip_coin_num) + " " + text(v, R.id.tip_coin_2));
		assertEquals(View.VISIBLE, v.findViewById(R.id.tip_coin_msg).getVisibility());
		// Empty coin_1/coin_2 take R.string.tip_coin_1/2 (issue 7, mend 2); no coin_msg hides its line.
		main.showSuccessCoinInfo("{\"coin_1\":\"\",\"coin_num\":\"5\"}", 1);
		// The view taken from the first toast shows the second call's texts, so both calls fill
		// the same view.
		assertEquals(main.getString(R.string.tip_coin_1), text(v, R.id.tip_coin_1));
		assertEquals(main.getString(R.string.tip_coin_2), text(v, R.id.tip_coin_2));
		assertEquals(View.GONE, v.findViewById(R.id.tip_coin_msg).getVisibility());
		// Exactly the two calls above showed toasts.
		assertEquals(shown + 2, ShadowToast.shownToastCount());
		// No coin_num, no message, or a notice without its buttons' texts: nothing shows.
		main.showSuccessCoinInfo("{\"coin_1\":\"获赠\"}", 0);
		main.showWarningInfo("", 0);
		main.showSuccessInfo(null, 0);
		// A coin tip without coin_num, an empty message and a null message each show nothing.
		assertEquals(shown + 2, ShadowToast.shownToastCount());
		// A notice with no cancleMess opens no dialog.
		main.openDialogNotice("{\"message\":\"已收到商品？\",\"okMess\":\"确定\"}");
		AppHost.idle();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void exitDialogBackNoticeAndBackKey() throws Exception {
		main.exitApp();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.exitapp), shadowOf(exit).getMessage());
		// Its OK button ends in System.exit(0) (finishActivity); cancel only closes the dialog.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(exit.isShowing());
		assertFalse(main.isFinishing());

		// The main WebView went from one page to another; OK on the notice goes back.
		shadowOf(main.getmWebView()).pushEntryToHistory("file:///android_asset/qugou/home/like.html");
		shadowOf(main.getmWebView()).pushEntryToHistory("file:///android_asset/qugou/home/cart.html");
		main.backNotice("订单已提交");
		AlertDialog back = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("订单已提交", shadowOf(back).getMessage());
		back.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// OK on the back notice called goBack exactly once.
		assertEquals(1, shadowOf(main.getmWebView()).getGoBackInvocations());

		// The back key runs the page's back function first, then warns; a second press within 2 s exits.
		KeyEvent backKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.setBackUrlAndJsFunction("closeMenu()");
		// The first press runs the page's back function and reports the key as handled.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, backKey));
		assertEquals("javascript:closeMenu()", shadowOf(main.getmWebView()).getLastLoadedUrl());
		// The second press shows the exit warning and does not finish the activity.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, backKey);
		assertEquals(main.getString(R.string.exitapp), text(ShadowToast.getLatestToast().getView(), "text"));
		assertFalse(main.isFinishing());
	}

	/**
	 * An Integer is taken as a view id; any other value is taken as a tag.
	 */
	private static String text(View root, Object tagOrId) {
		View v = tagOrId instanceof Integer ? root.findViewById((Integer) tagOrId) : root.findViewWithTag(tagOrId);
		return ((TextView) v).getText().toString();
	}
}
