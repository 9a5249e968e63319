/*
 * Shows a centered custom success toast; setSuccessInfo sets its text and length and shows it, and
 * does nothing for an empty message.
 */
package com.velnetia.webapp.tips;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.StringUtil;

/** 
 * QgTipSuccess
 * 消息提醒 --- 成功(正面)
 */
public class QgTipSuccess extends Toast {

	private BaseActivity context;
	private View contentView;
	private TextView textView;

	public QgTipSuccess(BaseActivity context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		this.setGravity(Gravity.CENTER, 0, 0);
		contentView = context.getLayoutInflater().inflate(R.layout.success,
				null);
		// If no view is tagged "text", setSuccessInfo never shows anything.
		textView = (TextView) contentView.findViewWithTag("text");
		this.setDuration(Toast.LENGTH_SHORT);
		this.setView(contentView);

	}

	/**
	 * 设置提醒信息 
	 * @param msg
	 * @param duration
	 *   0-short 1-long
	 */
	public void setSuccessInfo(String msg, int duration) {
		if (textView != null && !StringUtil.isEmpty(msg)) {
			// A value of 0 gives LENGTH_SHORT; any other value, negative ones included, gives
			// LENGTH_LONG.
			switch (duration) {
			case 0:
				this.setDuration(Toast.LENGTH_SHORT);
				break;
			default:
				this.setDuration(Toast.LENGTH_LONG);
				break;
			}
			textView.setText(msg);
			this.show();
		}
	}
}
