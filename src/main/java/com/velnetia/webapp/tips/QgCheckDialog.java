/*
 * Builds a two-button confirmation dialog the first time show is called and reuses it afterwards.
 * The type set by show decides what each button does. Type 0 closes the dialog and runs
 * confirmMyOrder(0) or confirmMyOrder(1) in the activity's web view. With type 2, the left button
 * starts the APK update unless the upgrade service is already running, and the right button
 * closes. For any other type, the left button closes and, in a SecondActivity, also calls
 * closeNowWindows. Every show first hides the activity's progress bar.
 */
package com.velnetia.webapp.tips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.service.AppUpgradeService;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.ui.SecondActivity;
import com.velnetia.webapp.widget.WebViewQG;

public class QgCheckDialog {
	private BaseActivity context;
	private Dialog dialog = null;
	private View contentView;
	private TextView title_view, content_view;
	private Button btn_left, btn_right;

	private int type = 0;
	/**
	 * Only the type 2 left button reads this, so the caller must set it before that button is
	 * pressed.
	 */
	public String downloadurl = "";

	public QgCheckDialog(BaseActivity context) {
		this.context = context;
	}

	/** 
	 * dp -> px
	 * @param dp
	 */
	private int dp2px(int dp) {
		// Integer math truncates: 236 dp at densityDpi 320 gives 236*320/160 = 472 px.
		return dp * AppContext.densityDpi / 160;
	}

	private void init() {

		dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.check_dialog)).create();
		// The dialog is shown here, before its window size and content are set; show() later fills
		// in the texts and shows it again.
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		contentView = context.getLayoutInflater().inflate(R.layout.check_dialog,
				null);
		//---宽、高
		Window win = dialog.getWindow();
		win.setLayout(dp2px(236), ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setContentView(contentView);

		title_view = (TextView) contentView.findViewWithTag("title");
		content_view = (TextView) contentView.findViewWithTag("content");
		View btns_view = contentView.findViewById(R.id.btns_dialog);
		btn_left = (Button) btns_view.findViewWithTag("btn_left");
		btn_right = (Button) btns_view.findViewWithTag("btn_right");

		//返回键监听
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					//返回键
					close();
				}
				// True is returned for every key, so no key reaches default handling; only the
				// back key acts, by closing the dialog.
				return true;
			}

		});

		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (type == 0) {
					final WebViewQG myView = QgCheckDialog.this.context
							.getmWebView();
					// If the activity has no web view, the dialog stays open and nothing is sent.
					if (myView != null) {
						close();
						// The JavaScript call is posted to the web view's queue, so it runs after
						// close() has returned.
						myView.post(new Runnable() {
							@Override
							public void run() {
								myView.loadUrl("javascript:confirmMyOrder(0)");
							}
						});
					}
				} else if (type == 2) {
					//检测更新
					if (!UIHelper.isServiceRunning(context,
							AppUpgradeService.class.getName())) {
						// The dialog is left open after the download starts.
						AppUpgradeService.actionUpdateApk(context, downloadurl);
					} else {
						UIHelper.ToastMessage(context, "正在后台下载中...");
					}

				} else {
					close();
					if (context instanceof SecondActivity) {
						SecondActivity sa = (SecondActivity) context;
						sa.closeNowWindows();
					}

				}
			}
		});
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 0) {
					final WebViewQG myView = QgCheckDialog.this.context
							.getmWebView();
					if (myView != null) {
						close();
						myView.post(new Runnable() {
							@Override
							public void run() {
								myView.loadUrl("javascript:confirmMyOrder(1)");
							}
						});
					}
				} else if (type == 2) {
					close();
				} else {
					close();
				}
			}
		});
	}

	/** 
	 *  默认类型 0
	 */
	public void show(String title, String content, String leftbtn, String rightbtn) {
		// The views exist only after init, so show must run before close or any button use; later
		// calls dismiss an open dialog before changing its texts.
		if (dialog == null) {
			init();
		} else {
			if (dialog.isShowing()) {
				close();
			}
		}
		// Resetting to 0 makes this overload always produce the order-confirm button behaviour.
		type = 0;
		this.context.closeProgressBar();
		title_view.setText(title);
		content_view.setText(content);
		btn_left.setText(leftbtn);
		btn_right.setText(rightbtn);
		dialog.show();
	}

	/** 
	 *  菜单,带按钮
	 */
	public void show(String title, String content, String leftbtn, String rightbtn,
			int type) {
		if (dialog == null) {
			init();
		} else {
			if (dialog.isShowing()) {
				close();
			}
		}
		this.type = type;
		this.context.closeProgressBar();
		title_view.setText(title);
		content_view.setText(content);
		btn_left.setText(leftbtn);
		btn_right.setText(rightbtn);
		dialog.show();
	}

	/**
	 * 关闭
	 */
	public void close() {
		// This needs dialog to be non-null, which holds only after show has run at least once.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
