/*
 * Shows a non-cancelable loading dialog with one text label for a BaseActivity. startLoading sets
 * the text and shows it. endLoading hides it only while the activity is not finishing. The back
 * key hides it and calls the activity's stopQgLoading.
 */
package com.velnetia.webapp.tips;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;

/** 
 * MyProgressDialog
 * 主页面专用进度条
 */
public class MyProgressDialog extends Dialog {
	private View contentView = null;
	private TextView textView = null;
	private BaseActivity context = null;

	public MyProgressDialog(BaseActivity context) {
		this(context, R.style.loading_small);
	}

	public MyProgressDialog(BaseActivity context, int theme) {
		super(context, theme);
		this.context = context;
		// Because the dialog is not cancelable, the back key has no default effect and is handled
		// only by the onKeyDown override below.
		setCancelable(false);
		contentView = context.getLayoutInflater().inflate(R.layout.progressbar,
				null);
		// If the layout has no view tagged "text", textView stays null and startLoading never
		// shows the dialog.
		textView = (TextView) contentView.findViewWithTag("text");
		setContentView(contentView);
	}

	/** 
	 *  开启进度条
	 * @param msg
	 */
	public void startLoading(String msg) {
		if (isShowing()) {
			// A dialog that is already open is dismissed first, so the new message appears in a
			// freshly shown dialog.
			dismiss();
		}
		if (textView != null) {
			textView.setText(msg);
			show();
		}
	}


	/** 
	 *  停止进度条
	 */
	public void endLoading() {
		try {
			// Dismissing is skipped once the activity is finishing, and any exception from dismiss
			// is caught and printed.
			if (isShowing() && context != null && !context.isFinishing()) {
				dismiss();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *按下键在监听
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try {
				// 返回键
				dismiss();
				context.stopQgLoading();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The back key is reported as consumed even when stopQgLoading throws.
			res = true;

		} else {
			res = super.onKeyDown(keyCode, event);
		}
		return res;
	}

}
