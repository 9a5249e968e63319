/*
 * Shows one external web page, taken from the "newUrl" intent extra, in a single web view with
 * toolbar buttons for back, forward, refresh and close, plus an entry tip overlay. Page events
 * arrive in MyWebViewClient. Each page start arms a 30-second timer whose task posts
 * MSG_PAGE_TIMEOUT to mHandler, which may offer a slow-load dialog. A finished page cancels that
 * timer, records loadIngUrl, and on the first titled page sets firstUrl and hides the tip. Load
 * errors show a local 404 page, and MyWebChromeClient turns script alerts and confirms into native
 * dialogs.
 */
package com.velnetia.webapp.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.velnetia.webapp.R;
import com.velnetia.webapp.util.CheckError;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UtilTools;
import com.velnetia.webapp.widget.WebViewQG;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ExternalDetailActivity extends BaseActivity {
	private static final String LOG_TAG = "ExternalDetailActivity"; //$NON-NLS-1$
	private Timer mTimer;
	private Timer tipsTimer;
	private TextView main_head_title;
	private WebViewQG goodsdetail;
	private ViewFlipper flipper;
	private TextView tips_qg_title;
	/**
	 * Holds runTask results keyed by task id; notifyTaskFinish reads them back, so an id not
	 * stored here yields null there.
	 */
	private Map<Integer, String> responseMap = new HashMap<Integer, String>();
	private UtilTools tools = new UtilTools();
	/**
	 * Updated both when a link is accepted and when a page finishes; refresh and refreshQG reload
	 * whatever it holds at that moment.
	 */
	private String loadIngUrl = "";// 当前加载的页面地址
	private String jsFunction = "";
	/**
	 * Stays "" until the first page that finishes with a non-empty title, so pages without titles
	 * never become the close point for the back button.
	 */
	private String firstUrl = "";// 第一次加载页面的地址，返回时若在此页则直接关闭窗口
	private String url404 = "file:///android_asset/www/404.html";
	private View pb;
	private String qg_title = "正在进入...";
	private final int MSG_PAGE_TIMEOUT = 0;
	private final int MSG_PAGE_ERROR = 1;
	/**
	 * 1000 * 30 = 30000 ms, used as the delay of each page's timeout task.
	 */
	private long TIME_OUT = 1000 * 30;// 若30秒页面仍未加载完，则弹出提示
	/**
	 * Set by tipsTimer 2000 ms after initView; while still false, onPageFinished waits one extra
	 * second before hiding the tip.
	 */
	private boolean is_tip = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodsdetail);
		activities.add(this);
		Intent intent = this.getIntent();
		// The extra is both the first URL loaded and the starting value of loadIngUrl, which
		// refresh reloads.
		loadIngUrl = intent.getStringExtra("newUrl");
		String seller = intent.getStringExtra("seller");
		// The seller extra only changes the text of the entry tip.
		if (!StringUtil.isEmpty(seller))
			qg_title = "正在进入" + seller + "...";

		initView();
	}

	private void initView() {
		flipper = (ViewFlipper) findViewById(R.id.goodsvf);
		findViewById(R.id.leftButton).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						closeNowWindows();
					}
				});
		main_head_title = (TextView) findViewById(R.id.main_head_title);
		tips_qg_title = (TextView) findViewById(R.id.tips_qg_title);
		tips_qg_title.setText(qg_title);

		pb = findViewById(R.id.progressBar2);
		findViewById(R.id.btn_left).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On the first titled page the window closes; elsewhere it steps back
						// through history, or closes when there is none.
						if (firstUrl.equals(loadIngUrl)) {
							closeNowWindows();
						} else {
							if (goodsdetail.canGoBack()) {
								goodsdetail.goBack();
								// Made visible again here; onProgressChanged hides it once
								// progress reaches 100.
								pb.setVisibility(View.VISIBLE);
							} else
								closeNowWindows();
						}
					}
				});
		findViewById(R.id.btn_right).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (goodsdetail.canGoForward()) {
							goodsdetail.goForward();
							pb.setVisibility(View.VISIBLE);
						}
					}
				});
		findViewById(R.id.btn_refresh).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goodsdetail.loadUrl(loadIngUrl);
						pb.setVisibility(View.VISIBLE);
					}
				});
		// The flipper is emptied so the one web view created by addWebView is its only child, at
		// index 0.
		flipper.removeAllViews();
		flipper.addView(addWebView(loadIngUrl), 0);
		// 显示进入提示框的时间
		tipsTimer = new Timer();
		// One-shot task that sets is_tip and then cancels its own timer, so the tip counts as
		// shown long enough after two seconds.
		TimerTask tt = new TimerTask() {
			@Override
			public void run() {
				is_tip = true;
				tipsTimer.cancel();
				tipsTimer.purge();
			}
		};
		tipsTimer.schedule(tt, 2000);
	}

	protected View addWebView(String url) {
		// Every other method works on this one instance through the goodsdetail field.
		goodsdetail = new WebViewQG(this, true);
		goodsdetail.setWebChromeClient(new MyWebChromeClient());
		goodsdetail.setWebViewClient(new MyWebViewClient());
		// 页面加载完成前先不加载网络图片
		goodsdetail.getSettings().setBlockNetworkImage(true);
		goodsdetail.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		goodsdetail.loadUrl(url);
		return goodsdetail;
	}

	@JavascriptInterface
	public void setBackUrlAndJsFunction(String jscontent) {
		jsFunction = jscontent;
	}

	@Override
	@JavascriptInterface
	public void closeNowWindows() {
		// mTimer is still null if no page has started yet.
		if (mTimer != null)
			mTimer.cancel();
		// The view is flagged as destroyed before it is cleared and the activity finishes.
		goodsdetail.setIs_destroy(true);
		goodsdetail.clearView();
		finish();
	}

	@JavascriptInterface
	public void refreshQG() {
		goodsdetail.loadUrl(loadIngUrl);
	}

	@JavascriptInterface
	public void exitApp() {
		// The first listener is null; only the second one acts, calling finishActivity.
		dialog(
				getString(R.string.title),
				getString(R.string.exitapp),
				getString(R.string.cancle),
				getString(R.string.ok),
				null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishActivity();
					}
				});
	}

	@Override
	protected int runTask(int taskId) {
		try {
			// Id 0 stores the result of isLinkNet and id 2 stores an empty string; other ids go to
			// the base class and store nothing here. The id is returned on success and -1 when an
			// exception is thrown.
			switch (taskId) {
			case 0:
				responseMap.put(taskId, UtilTools.isLinkNet(ExternalDetailActivity.this));
				break;
			case 2:
				responseMap.put(taskId, "");
				break;
			default:
				super.runTask(taskId);
				break;
			}
			return taskId;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

	}

	@Override
	protected void notifyTaskFinish(int taskId) {
		super.notifyTaskFinish(taskId);
		// For ids handled only by the base class this is null when passed to CheckError.check.
		String returnObj = responseMap.get(taskId);
		try {
			CheckError.check(returnObj, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Every key press waits 100 ms before it is handled.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		boolean result = false;
		switch (keyCode) {
		// Unlike btn_left, the hardware back key always closes the window and never walks the page
		// history.
		case KeyEvent.KEYCODE_BACK:
			closeNowWindows();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case MSG_PAGE_TIMEOUT:
					if 	(goodsdetail != null){
						// The dialog appears only while loading is unfinished and something has
						// rendered: progress 60 with content height 800 shows it, while content
						// height 0 shows nothing.
						if ((goodsdetail.getProgress() < 100)&& goodsdetail.getContentHeight()>0) {
							dialog("提示",
									getResources().getString(R.string.http_slow_notice),
									"继续等待", "返回上级页面",
									new DialogInterface.OnClickListener() {
				
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}, new DialogInterface.OnClickListener() {
				
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// The second button hides the progress bar and leaves
											// the activity.
											closeProgressBar();
											finish();
										}
									});
						}
					}

					break;
				case MSG_PAGE_ERROR:
					goodsdetail.loadUrl(url404);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only a URL that passes the check is recorded, so refresh and the back button work
			// from the page being loaded.
			if (!StringUtil.isEmpty(jsFunction))
				jsFunction = null;
			// Returning true keeps the web view from navigating by itself, so a URL is loaded only
			// when the check passes; any other link does nothing.
			if (isExternalApplicationUrl(url)) {
				loadIngUrl = url;
				main_head_title.setText("正在加载中...");
				pb.setVisibility(View.VISIBLE);
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Network images were blocked at page start and are allowed again now that the page is
			// done.
			view.getSettings().setBlockNetworkImage(false);
			view.getSettings().setLoadsImagesAutomatically(true);

			loadIngUrl = url;
			// Stops the timeout for this page, so the slow-load dialog does not appear after a
			// normal finish.
			mTimer.cancel();
			mTimer.purge();
			String title = view.getTitle();
			if (!StringUtil.isEmpty(title)) {
				// Runs once, for the first page that finishes with a title, and fixes that URL as
				// the close point.
				if (firstUrl.equals("")) {
					firstUrl = url;
					if (!is_tip)
						// 保证进入提示框显示足够的时间
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					// Hides the entry tip overlay.
					findViewById(R.id.tips_qg).setVisibility(View.GONE);
				}
				// The title is passed through StringUtil.substrGB with a limit of 9 before
				// display.
				main_head_title.setText(StringUtil.substrGB(title, 9));
			}
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// mTimer is assigned only here, so onPageFinished and onReceivedError rely on
			// onPageStarted having run first for the current load. Each page start gets its own
			// one-shot 30 s timer and cancels the previous page's.
			if (mTimer != null)
				mTimer.cancel();
			mTimer = new Timer();
			TimerTask tt = new TimerTask() {
				@Override
				public void run() {
					// The timer runs on its own thread, so it posts a message and lets mHandler
					// build the dialog.
					Message m = new Message();
					m.what = MSG_PAGE_TIMEOUT;
					mHandler.sendMessage(m);
					mTimer.cancel();
					mTimer.purge();
				}
			};
			// Fires once, TIME_OUT ms after this page started, unless onPageFinished or
			// onReceivedError cancels it first.
			mTimer.schedule(tt, TIME_OUT);
			// 页面加载完成前先不加载网络图片
			view.getSettings().setBlockNetworkImage(true);
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) {
			// Every HTTP authentication request is refused, and no credentials are sent.
			handler.cancel();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Stops the timeout and hides the progress bar. Loading the 404 asset starts a new
			// page, which arms a fresh timer.
			mTimer.cancel();
			mTimer.purge();
			closeProgressBar();
			view.loadUrl(url404);
		}
	}

	class MyWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			// Returning true marks the alert as handled here. With setCancelable(false), only the
			// OK button resolves it, by calling result.confirm.
			if (!isFinishing()) {
				new AlertDialog.Builder(ExternalDetailActivity.this)
						.setTitle(getString(R.string.title))
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new AlertDialog.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false).create().show();
			}
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				final JsResult result) {
			// OK calls result.confirm and Cancel calls result.cancel, which give the page's
			// confirm() call true or false.
			if (!isFinishing()) {
				new AlertDialog.Builder(ExternalDetailActivity.this)
						.setTitle(getString(R.string.title))
						.setMessage(message)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(R.string.cancle,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).setCancelable(false).create().show();
			}
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress of 100 or more hides the progress bar.
			if (newProgress >= 100) {
				pb.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onExceededDatabaseQuota(String url,
				String databaseIdentifier, long currentQuota,
				long estimatedSize, long totalUsedQuota,
				WebStorage.QuotaUpdater quotaUpdater) {
			// try doubling the quota
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

	}

}
