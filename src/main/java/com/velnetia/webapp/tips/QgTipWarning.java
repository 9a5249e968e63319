/*
 * Shows a warning toast in one of two placements: type 0 is centered with its image, and any other
 * type sits 72 dp above the bottom with the image hidden. setWarningInfo sets the text and length
 * and shows it. For bottom toasts it also sets isShow to true and starts a 2-second Timer that
 * clears it again. Each new bottom toast replaces the previous timer, so isShow stays true until 2
 * seconds after the latest one.
 */
package com.velnetia.webapp.tips;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

/** 
 * QgTipWarning
 * 消息提醒 Toast --- 警报(负面)
 */
public class QgTipWarning extends Toast {

	private BaseActivity context;
	private View contentView;
	private TextView textView;
	/**
	 *  0 中间
	 *  1 底部
	 *  */
	private int type = 0;
	private Timer exitTimer = null;
	private boolean isShow = false;

	public QgTipWarning(BaseActivity context, int type) {
		super(context);
		this.context = context;
		this.type = type;
		init();
	}

	private void init() {
		contentView = context.getLayoutInflater().inflate(R.layout.warning,
				null);
		textView = (TextView) contentView.findViewWithTag("text");
		if (type == 0) {
			//---中间
			this.setGravity(Gravity.CENTER, 0, 0);
		} else {
			//---底部
			View imgdiv = contentView.findViewWithTag("img");
			imgdiv.setVisibility(View.GONE);
			// For example, at densityDpi 480 the offset is 72*480/160 = 216 px.
			this.setGravity(Gravity.BOTTOM, 0, dp2px(72));
		}

		this.setDuration(Toast.LENGTH_SHORT);
		this.setView(contentView);
	}

	/**
	 * 设置提醒信息 
	 * @param msg
	 * @param duration
	 *   0-short 1-long
	 */
	public void setWarningInfo(String msg, int duration) {
		if (textView != null && !StringUtil.isEmpty(msg)) {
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
			// Centered toasts never set isShow, so for type 0 it stays false.
			if (type == 1) {
				isShow = true;
				createExitAppTimer();
			}
		}
	}


	/** 
	 * dp -> px
	 * @param dp
	 */
	private int dp2px(int dp) {
		return dp * AppContext.densityDpi / 160;
	}

	/**
	 * 创建退出应用的定时器
	 */
	private void createExitAppTimer() {
		// The earlier timer is cancelled so its task cannot clear isShow before the new 2 seconds
		// end.
		if (exitTimer != null) {
			exitTimer.cancel();
			exitTimer.purge();
			exitTimer = null;
		}

		// The task captures its own timer, so the check below clears exitTimer only if no newer
		// timer has replaced it.
		final Timer timer = exitTimer = new Timer();
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's own thread, not the UI thread: it ends only its own timer.
				isShow = false;
				timer.cancel();
				timer.purge();
				if (exitTimer == timer)
					exitTimer = null;
			}
		};
		// The flag resets after 2000 ms, whether the toast uses the short or the long duration.
		exitTimer.schedule(tt, 2000);
	}

	/**
	 * @return the isShow
	 */
	public boolean isShow() {
		return isShow;
	}
}
