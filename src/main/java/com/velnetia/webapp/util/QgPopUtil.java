/*
 * Shows one of three popups over a BaseActivity and turns each button tap into a JavaScript call
 * on the activity's WebViewQG. showPopwindow picks a builder by type. Each builder inflates a
 * layout and shows it full screen as a focusable PopupWindow. It then wires buttons that dismiss
 * the popup and post a syncPageContent call to the web view. Last, it installs a touch interceptor
 * that dismisses the popup on touches outside a region derived from the AppContext screen size
 * through dp2px. No state is kept between calls; every call builds a fresh popup.
 */
package com.velnetia.webapp.util;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.widget.WebViewQG;

public class QgPopUtil {

	/**
	 * Hides the soft keyboard before any popup shows. type 1 builds the picture popup, 2 the
	 * gender popup and 3 the share popup; any other type only hides the keyboard. In the gender
	 * popup, sign marks the current choice.
	 */
	public void showPopwindow(final BaseActivity context, int type, int sign) {
		context.hideSoftInput();

		switch (type) {
		case 1:
			buildPicPop(context, sign);
			break;
		case 2:
			buildGenderPop(context, sign);
			break;
		case 3:
			buildSharePop(context, sign);
			break;
		}
	}

	private void buildPicPop(final BaseActivity context, int sign) {
		View popcontent = context.getLayoutInflater().inflate(R.layout.popwindow_pic, null);
		// The popup covers the whole window and is anchored at the bottom; being focusable, it
		// takes key and touch focus while shown.
		final PopupWindow pop = new PopupWindow(popcontent, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		pop.setFocusable(true);
		Drawable bgd = context.getResources().getDrawable(R.drawable.pop_bg_x);
		pop.setBackgroundDrawable(bgd);
		pop.showAtLocation(popcontent, Gravity.BOTTOM, 0, 0);

		View pop_pic_1 = popcontent.findViewById(R.id.pop_pic_1);
		pop_pic_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				// The web view is fetched at tap time and may be null, in which case the tap only
				// closes the popup.
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					// post queues loadUrl on the view's message queue, so the JavaScript runs on
					// the UI thread after the click handling returns; the second option does the
					// same with code 12.
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(11)");
						}
					});
				}
			}
		});
		View pop_pic_2 = popcontent.findViewById(R.id.pop_pic_2);
		pop_pic_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(12)");
						}
					});
				}
			}
		});
		View pop_pic_cancel = popcontent.findViewById(R.id.pop_pic_cancel);
		pop_pic_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
			}
		});

		context.getWindow();
		// Boundary in pixels is the screen height minus 228 dp. With devheight 1920 and densityDpi
		// 480 it is 1920 - 684 = 1236, so a touch at y 1000 dismisses and one at y 1300 passes
		// through.
		int content_y = AppContext.devheight - dp2px(228);
		// Touches above the bottom panel close the popup
		pop.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getY() < content_y) {
					pop.dismiss();
					// Returning true consumes the touch so it never reaches the popup's views;
					// false lets normal handling, including the button clicks, go on.
					return true;
				}
				return false;
			}
		});

	}

	private void buildGenderPop(final BaseActivity context, int sign) {
		View popcontent = context.getLayoutInflater().inflate(R.layout.popwindow_gender, null);
		final PopupWindow popwindow = new PopupWindow(popcontent, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		popwindow.setFocusable(true);
		Drawable bgd = context.getResources().getDrawable(R.drawable.pop_bg_x);
		popwindow.setBackgroundDrawable(bgd);
		popwindow.showAtLocation(popcontent, Gravity.CENTER, 0, 0);

		View pop_gender_1 = popcontent.findViewById(R.id.pop_gender_1);
		pop_gender_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(21)");
						}
					});
				}
			}
		});
		View pop_gender_2 = popcontent.findViewById(R.id.pop_gender_2);
		pop_gender_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popwindow.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(22)");
						}
					});
				}
			}
		});

		// sign 1 or 2 reveals the child tagged "btn" inside the matching option; any other sign
		// leaves both as the layout defines them.
		if (sign == 1) {
			pop_gender_1.findViewWithTag("btn").setVisibility(View.VISIBLE);
		} else if (sign == 2) {
			pop_gender_2.findViewWithTag("btn").setVisibility(View.VISIBLE);
		}

		context.getWindow();
		int w = dp2px(236);
		int h = dp2px(89);
		// The kept box is 236 by 89 dp centered on screen. On a 1080x1920 screen at densityDpi
		// 480: w 708, h 267, y_0 (1920-267)/2 = 826, y_1 1093, x_0 (1080-708)/2 = 186, x_1 894.
		int y_0 = (AppContext.devheight - h) / 2;
		int y_1 = y_0 + h;
		int x_0 = (AppContext.devwidth - w) / 2;
		int x_1 = x_0 + w;
		// Touches outside the centered dialog box close the popup
		popwindow.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				float ex = event.getX();
				float ey = event.getY();
				// A touch survives only inside both ranges, edges included; a touch at (100, 1000)
				// falls left of 186 and closes the popup.
				if (ex < x_0 || ex > x_1 || ey < y_0 || ey > y_1) {
					popwindow.dismiss();

					return true;
				}
				return false;
			}
		});
	}

	private void buildSharePop(final BaseActivity context, int sign) {
		View popcontent = context.getLayoutInflater().inflate(R.layout.popwindow_share, null);

		View pop_share_select = popcontent.findViewById(R.id.pop_share_select);
		// The share panel's width is two thirds of the screen width with integer division, e.g.
		// 720 px on a 1080 px screen.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(AppContext.devwidth * 2 / 3,
				LayoutParams.WRAP_CONTENT);
		pop_share_select.setLayoutParams(lp);

		final PopupWindow pop = new PopupWindow(popcontent, LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);
		pop.setFocusable(true);
		Drawable bgd = context.getResources().getDrawable(R.drawable.pop_bg_x);
		pop.setBackgroundDrawable(bgd);
		pop.showAtLocation(popcontent, Gravity.BOTTOM, 0, 0);

		View pop_share_pengyou = popcontent.findViewById(R.id.pop_share_pengyou);
		pop_share_pengyou.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							// Every share target sends code 202 with its own name as the second
							// argument; the other four buttons repeat this pattern.
							myView.loadUrl("javascript:syncPageContent(202,'pengyouquan')");
						}
					});
				}
			}
		});
		View pop_share_weixin = popcontent.findViewById(R.id.pop_share_weixin);
		pop_share_weixin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(202,'weixin')");
						}
					});
				}
			}
		});
		View pop_share_xiaoxi = popcontent.findViewById(R.id.pop_share_xiaoxi);
		pop_share_xiaoxi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(202,'xiaoxi')");
						}
					});
				}
			}
		});
		View pop_share_qq = popcontent.findViewById(R.id.pop_share_qq);
		pop_share_qq.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(202,'qq')");
						}
					});
				}
			}
		});
		View pop_share_qzone = popcontent.findViewById(R.id.pop_share_qzone);
		pop_share_qzone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pop.dismiss();
				final WebViewQG myView = context.getmWebView();
				if (myView != null) {
					myView.post(new Runnable() {
						@Override
						public void run() {
							myView.loadUrl("javascript:syncPageContent(202,'qzone')");
						}
					});
				}
			}
		});

		context.getWindow();
		// Same centered-box test as the gender popup, with the box 236 by 224 dp, i.e. 708 by 672
		// px at densityDpi 480.
		int w = dp2px(236);
		int h = dp2px(224);
		int y_0 = (AppContext.devheight - h) / 2;
		int y_1 = y_0 + h;
		int x_0 = (AppContext.devwidth - w) / 2;
		int x_1 = x_0 + w;
		pop.setTouchInterceptor(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				float ex = event.getX();
				float ey = event.getY();
				if (ex < x_0 || ex > x_1 || ey < y_0 || ey > y_1) {
					pop.dismiss();

					return true;
				}
				return false;
			}
		});
	}

	private int dp2px(int dp) {
		// Integer math, multiplying before dividing to keep precision: densityDpi 240 and 89 dp
		// give 240*89/160 = 133 (133.5 truncated).
		return AppContext.densityDpi * dp / 160;
	}

}
