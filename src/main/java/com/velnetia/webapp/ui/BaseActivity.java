/*
 * Hosts a web view page and bridges it to native Android code: its @JavascriptInterface methods
 * let page script read device and user data, show tips, dialogs and loading views, pick or capture
 * images, toggle push, check versions, keep cart and notice counters, and run QQ login and sharing
 * through the Tencent SDK. View work from script goes through pageViewHandler, which onCreate
 * creates, so onCreate must run before any bridge method posts to it. Background jobs go through
 * prepareTask: runTask runs on a cached thread pool, stores its string result in responseMap, and
 * handler brings the id back to notifyTaskFinish on the main thread. Results of started activities
 * come back through onActivityResult, which dispatches on request code to avatar upload, forum
 * images, the Tencent SDK, or page script via syncPageContent.
 */
package com.velnetia.webapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import com.igexin.sdk.PushManager;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.AppManager;
import com.velnetia.webapp.R;
import com.velnetia.webapp.action.CheckVersionForServer;
import com.velnetia.webapp.common.MyErrorHandler;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.common.WeChatShare;
import com.velnetia.webapp.entity.PhotoAlbum;
import com.velnetia.webapp.entity.QgPageTag;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.service.OutAppDownService;
import com.velnetia.webapp.service.PicUploadService;
import com.velnetia.webapp.service.UserService;
import com.velnetia.webapp.tencent.QqShare;
import com.velnetia.webapp.tips.MyProgressDialog;
import com.velnetia.webapp.tips.QgCheckDialog;
import com.velnetia.webapp.tips.QgCheckVersionDialog;
import com.velnetia.webapp.tips.QgTipSuccess;
import com.velnetia.webapp.tips.QgTipSuccessCoin;
import com.velnetia.webapp.tips.QgTipWarning;
import com.velnetia.webapp.util.CheckError;
import com.velnetia.webapp.util.DownloadUtils;
import com.velnetia.webapp.util.MainPageUtil;
import com.velnetia.webapp.util.NetworkUtils;
import com.velnetia.webapp.util.QgPopUtil;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UserUtil;
import com.velnetia.webapp.util.UtilTools;
import com.velnetia.webapp.util.serverResoure;
import com.velnetia.webapp.widget.WebViewQG;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the web view, the default page view and the home view; this base keeps
 * per-activity page state, while device facts, login data, counters and the page timer live in
 * static AppContext fields shared by every instance.
 */
public class BaseActivity extends Activity {

	public static final int REFRESH_ITEM = 0;

	public static final int EXIT_ITEM = 1;
	/* 请求码 */
	static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * Request codes below 3 are routed to uploadAvatar by onActivityResult; 100, 200, 301 and 302
	 * are handled by their own branches there.
	 */
	static final int CAMERA_REQUEST_CODE = 1;
	static final int RESULT_REQUEST_CODE = 2;
	/* 头像Base64 */
	static String BASE64 = "";

	/* QQ 互联应用 id */
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

	/**
	 * Shared by all instances; finishActivity calls finish on each entry before finishing this
	 * activity.
	 */
	public static ArrayList<Activity> activities = new ArrayList<Activity>();
	AppContext appContext;
	WebViewQG mWebView = null;
	/**
	 * Reset to 0 by loadIngHtml.
	 */
	int noticeImgNet = 0;
	/**
	 * Checked by loadIngHtml to decide whether to swap in the bundled 404 page.
	 */
	String loadIngUrl = ""; // 加载的页面

	String hiddenNewWindowTop = "1";
	String loadingStyle = "1";
	String backUrl = "";
	String jsFunction = "";
	int numStart = 1;
	String uid = "";
	public boolean is_key_back = true;// 回退键
	int isNewWindow = 0;
	String goodsUrlJson = "";

	/**
	 * Mirrors AppContext.mTimer, so the page timer of one activity can be cancelled by the next
	 * createMyTimerTask call from any activity.
	 */
	private Timer mTimer = null;
	long TIME_OUT = 30 * 1000;
	/**
	 * 120 * 1000 ms, so a page that has not signalled completion within two minutes gets a
	 * MSG_PAGE_TIMEOUT message.
	 */
	long PAGE_TIME_OUT = 120 * 1000; // 页面加载时间限制

	/**
	 * Receives the urlJson from openLocalPage; a subclass must assign it before that method is
	 * called, as it is dereferenced there without a check.
	 */
	Handler handlerNewWebView;

	Handler handlerBack;
	Handler refreshHandler;
	/**
	 * One-shot value for the page: getPageParam returns it once and clears it, and
	 * cancelMyTimerTask copies it into oldPageLocal first.
	 */
	String pageLocal = "";
	String oldPageLocal = "";
	protected WeChatShare wechatshare;

	Map<String, Integer> webViewMap = new HashMap<String, Integer>();

	/**
	 * Set from page script and consumed by pageClose, which clears it so the close report is sent
	 * once per id.
	 */
	String currentPageId = ""; // page id

	boolean is_local = false; // 是否本地页面
	/**
	 * Cleared by createMyTimerTask, set by cancelMyTimerTask and signPageFinished; script reads it
	 * through is_page_finished().
	 */
	boolean is_page_finished = false; // 页面是否整页显示完
	/**
	 * A MyErrorHandler built in onCreate; receives the page timeout message and errors forwarded
	 * by sendMyReceivedError.
	 */
	Handler myErrorHandler; // timer异常处理

	/**
	 * Created lazily by message 21 and torn down by message 20 or by notifyTaskFinish; both run on
	 * the main thread, so the field is only touched there through these paths.
	 */
	protected MyProgressDialog progressBar = null;

	public AlertDialog exitDialog = null;

	/**
	 * Created in onCreate and stopped by finishActivity; after shutdownNow, submit in
	 * startRunnable.start throws RejectedExecutionException.
	 */
	private ExecutorService service = null;

	/**
	 * Holds the latest result per task id, written by runTask on a worker thread and read by
	 * notifyTaskFinish; a second run of the same id overwrites the first.
	 */
	protected Map<Integer, String> responseMap = new HashMap<Integer, String>();

	// 参数添加
	protected String parametersUrl = "?dev_dpi=" + AppContext.densityDpi
			+ "&dev_w=" + AppContext.devwidth + "&dev_vn=" + AppContext.dev_vn
			+ "&dev_sdk=" + AppContext.devsdk + "&dev_vncode="
			+ AppContext.dev_vncode;

	// This Activity's Handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what is the id returned by runTask, or -1 when runTask threw; the handler is
			// bound to the thread that built the activity, so notifyTaskFinish runs on the main
			// thread.
			notifyTaskFinish(msg.what);
		}
	};

	/**
	 * Defines tasks to execute. Add all the commands for your task to {@code
	 * run}.
	 */
	class startRunnable implements Runnable {

		/**
		 * My task ID
		 */
		int MyTaskID;

		/**
		 * Creates a new {@code startRunnable} with given ID.
		 */
		public startRunnable(int taskID) {
			// Echoed back by run as the message code, which notifyTaskFinish uses as the
			// responseMap key.
			MyTaskID = taskID;
		}

		/**
		 * Adds this task to a {@code ThreadPoolExecutor}.
		 */
		public void start() {
			// Requires onCreate to have built service; the task runs on a pool thread, not the UI
			// thread.
			service.submit(this);
		}

		/**
		 * Sends completion notification to handler.
		 */
		public void run() {
			// CAUTION!!!!!! all asynchronous task should be called here, in the
			// virtual function: runTask(myTaskID);
			// When the task is finished, please sent a message to handler to
			// notify it.
			handler.sendEmptyMessage(runTask(MyTaskID));
		}
	}

	/**
	 * Set from outside through setPageUtil.
	 */
	MainPageUtil pageUtil = null; // 主框架
	QgTipWarning tipWarn = null;
	QgTipSuccess tipSuccess = null;

	QgTipSuccessCoin tipSuccessCoin = null;

	QgCheckDialog checkDialog = null;

	boolean is_stop_imgcache = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取设备信息
		if (!AppContext.is_start) {
			// Device facts are gathered once per process start: is_start is set true at the end of
			// this block and cleared by finishActivity, so later activities reuse the static
			// values.
			AppContext.androidID = UtilTools.getAndroid_Id(BaseActivity.this);
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			AppContext.imsi = telephonyManager.getSubscriberId();
			// 获取手机的imei
			AppContext.imei = telephonyManager.getDeviceId();
			PackageManager pm = getPackageManager();
			try {
				String pkName = getPackageName();
				PackageInfo pi = pm.getPackageInfo(pkName, 0);
				// The "v" prefix is kept, e.g. versionName 2.3.1 gives "v2.3.1", which runTask
				// task 1 appends to the version-check URL.
				AppContext.dev_vn = "v" + pi.versionName;
				AppContext.dev_vncode = pi.versionCode;

				ApplicationInfo appInfo;

				appInfo = pm.getApplicationInfo(getPackageName(),
						PackageManager.GET_META_DATA);
				// The integer meta-data entry "channel" as text, e.g. 12 becomes "12"; tipUpload
				// and checkVersion compare it as a string with the server's channelCode.
				AppContext.channelCode = String.valueOf(appInfo.metaData
						.getInt("channel"));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// 屏幕信息
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			AppContext.devwidth = metric.widthPixels; // 屏幕宽度（像素）
			AppContext.devheight = metric.heightPixels;
			AppContext.densityDpi = metric.densityDpi;
			AppContext.devsdk = Build.VERSION.SDK_INT;
			UserUtil.getUid(BaseActivity.this);
			AppContext.is_start = true;
		}
		// Must come before any setContentView, so a subclass has to call super.onCreate before
		// setting its layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		service = Executors.newCachedThreadPool();

		AppManager.getAppManager().addActivity(this);

		// Needed before createMyTimerTask runs, since its timer task posts to this handler.
		myErrorHandler = new MyErrorHandler(this);

		// 页面加载及打开代码段
		pageViewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Message codes: 1 page shown, 3 timeout view, 4 page stopped, 5 cart count, 6
					// notice count, 7 JSON dialog, 20 close and 21 open the progress dialog; other
					// codes are ignored.
					switch (msg.what) {
					// Hides the default page, shows the home view, then focuses the web view and
					// tells the page script 50 through syncPageContent on the view's own queue.
					case 1: // 页面加载完成
						if (qg_page_def != null)
							qg_page_def.setVisibility(View.GONE);

						if (home_view != null)
							home_view.setVisibility(View.VISIBLE);

						if (mWebView != null) {
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									mWebView.requestFocus();
									mWebView.loadUrl("javascript:syncPageContent(50)");
								}
							});
						}
						break;
					case 20: // 关闭加载框
						if (progressBar != null) {
							progressBar.endLoading();
							progressBar = null;
						}
						break;
					// Swaps the spinner child tagged "bar" for the text child tagged "txt" in the
					// default page, the same tags showPageLoading uses.
					case 3: // 超时
						if (qg_page_def != null) {
							qg_page_def.findViewWithTag("bar").setVisibility(
									View.GONE);
							qg_page_def.findViewWithTag("txt").setVisibility(
									View.VISIBLE);
						}
						break;
					// Tells the page script -10 after stopQgLoading has stopped the upload
					// service.
					case 4: // 页面停止加载
						if (mWebView != null) {
							mWebView.post(new Runnable() {
								@Override
								public void run() {
									mWebView.loadUrl("javascript:syncPageContent(-10)");
								}
							});
						}
						break;
					// The cast assumes AppContext.mainActivity is a MainActivity; a
					// ClassCastException is caught by the outer catch and only logged.
					case 5: // 更新购物车数量
						BaseActivity bActivity = AppContext.mainActivity;
						if (bActivity != null) {
							MainActivity mActivity = (MainActivity) bActivity;
							mActivity.refreshCartNums();
						}
						break;
					case 6: // 更新通知提醒 refresh
						BaseActivity baseActivity = AppContext.mainActivity;
						if (baseActivity != null) {
							MainActivity mainActivity = (MainActivity) baseActivity;
							mainActivity.refreshNoticeNums();
						}
						break;
					// Reads optional keys title, message, okMess, cancleMess and type; e.g.
					// {"message":"Delete?","okMess":"Yes","cancleMess":"No"} shows a dialog with
					// the default title and type 0, while a missing text skips the dialog; on a
					// JSON error, fields read before the error are kept.
					case 7: // dialog 消息通知
						String contentStr = msg.obj.toString();
						String title = BaseActivity.this
								.getString(R.string.title);
						String messageStr = "";
						String okMessageStr = "";
						String cancelMessageStr = "";
						int type = 0;
						try {
							JSONObject tempJo = new JSONObject(contentStr);
							if (tempJo.has("title")) {
								title = tempJo.getString("title");
							}
							if (tempJo.has("message")) {
								messageStr = tempJo.getString("message");
							}

							if (tempJo.has("okMess")) {
								okMessageStr = tempJo.getString("okMess");
							}

							if (tempJo.has("cancleMess")) {
								cancelMessageStr = tempJo
										.getString("cancleMess");
							}
							if (tempJo.has("type")) {
								type = tempJo.getInt("type");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (!StringUtil.isEmpty(messageStr)
								&& !StringUtil.isEmpty(okMessageStr)
								&& !StringUtil.isEmpty(cancelMessageStr)) {
							// One dialog instance is reused across notices.
							if (checkDialog == null)
								checkDialog = new QgCheckDialog(
										BaseActivity.this);
							checkDialog.show(title, messageStr,
									cancelMessageStr, okMessageStr,
									type);
						}
						break;
					// The dialog is created on first use; a null msg.obj lands in the catch and is
					// logged.
					case 21: // 显示加载框
						try {
							if (progressBar == null)
								progressBar = new MyProgressDialog(
										BaseActivity.this);
							progressBar.startLoading(msg.obj.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is detached and destroyed after super.onDestroy; mWebView is cleared so later
		// bridge calls that check for null skip it.
		if (mWebView != null) {
			try {
				mWebView.removeAllViews();
				mWebView.destroy();
				mWebView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// This Activity's Helper Functions
	protected final synchronized void prepareTask(final int taskID, int tipResID) {
		if (tipResID > 0)
			showProgressBar(getResources().getString(tipResID));
		(new startRunnable(taskID)).start();
	}

	protected final void prepareTask(final int taskID) {
		prepareTask(taskID, 0);
	}

	// 确认对话框
	public final AlertDialog dialog(String title, String message,
			String cancleMess, String okMess, DialogInterface.OnClickListener oclCancle,
			DialogInterface.OnClickListener oclOk) {
		// The latest dialog replaces exitDialog; either listener may be null, as call() passes
		// null for cancel, and then that button only closes the dialog.
		exitDialog = new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message).setPositiveButton(okMess, oclOk)
				.setNegativeButton(cancleMess, oclCancle).show();
		exitDialog.setCanceledOnTouchOutside(false);
		return exitDialog;
	}

	// 结束一系列Activity
	public void finishActivity() {
		// Stops pool threads, stops the out-of-app download service, clears is_start so the next
		// onCreate reloads device data, finishes the tracked activities and this one, then logs
		// out and ends the process.
		service.shutdownNow();

		OutAppDownService.actionStop(BaseActivity.this);
		// Changes noticeupgrade only from 0 to 1; any other value is left as is.
		if (Memory.noticeupgrade == 0)
			Memory.noticeupgrade = 1;
		AppContext.is_start = false;
		// The size is read once before the loop; finish on each entry is still called if it was
		// already finishing.
		for (int i = 0, j = activities.size(); i < j; i++) {
			activities.get(i).finish();
		}
		this.finish();

		// Because is_start is already false, the finish() override skips its timer and page-close
		// cleanup on this path.
		logout(true);
	}

	public boolean isExternalApplicationUrl(String urlString) {
		return urlString.startsWith("http://")
				|| urlString.startsWith("https://")
				|| urlString.startsWith("file://")
				|| urlString.startsWith("about:blank")
				|| urlString.startsWith("about:start");
	}

	public int getIsNewWindow() {
		return isNewWindow;
	}

	public void setIsNewWindow(int newwindow) {
		this.isNewWindow = newwindow;
	}

	public String getGoodsUrlJson() {
		return goodsUrlJson;
	}

	public void setGoodsUrlJson(String goodsUrlJson) {
		this.goodsUrlJson = goodsUrlJson;
	}

	public String getLoadIngUrl() {
		return loadIngUrl;
	}

	public void setLoadIngUrl(String loadIngUrl) {
		this.loadIngUrl = loadIngUrl;
	}

	public String getBackUrl() {
		return backUrl;
	}

	@JavascriptInterface
	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}

	public WebViewQG getmWebView() {
		return mWebView;
	}

	public void setmWebView(WebViewQG mWebView) {
		this.mWebView = mWebView;
	}

	public int getNoticeImgNet() {
		return noticeImgNet;
	}

	public void setNoticeImgNet(int noticeImgNet) {
		this.noticeImgNet = noticeImgNet;
	}

	public String getPageLocal() {
		return pageLocal;
	}

	public void setPageLocal(String pageLocal) {
		this.pageLocal = pageLocal;
	}

	public int getNumStart() {
		return numStart;
	}

	public void setNumStart(int numStart) {
		this.numStart = numStart;
	}

	/**
	 * Clears the JS callback name and back URL kept for the current page.
	 */
	public void resetMyInfos() {
		jsFunction = "";
		backUrl = "";
	}

	@JavascriptInterface
	public String getUid() {
		return UserUtil.getUid(BaseActivity.this);
	}

	@JavascriptInterface
	public void setUid(String uid) {
		UserUtil.setUid(BaseActivity.this, uid);
	}

	// 打开推送消息对应的页面
	protected void showPushAct() {
		// The flag is cleared first so a second onResume does not repeat the launch; the handler
		// posts to the main looper, so the launch runs after onResume returns.
		AppContext.is_push = false;
		final BaseActivity activity = this;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mWebView != null) {
					mWebView.setIs_pause(false);
				}
				// Copies newUrl, param and isServer (default 0) from the stored push intent into
				// an intent for SecondActivity marked is_push=1; push_intent is cleared before
				// starting, so each push opens once, and any exception is dropped.
				Intent tIntent = AppContext.push_intent;
				if (tIntent != null) {
					try {
						Intent nIntent = new Intent();
						tIntent.getIntExtra("type", 1);
						nIntent.setClass(activity, SecondActivity.class);
						nIntent.putExtra("newUrl", tIntent.getStringExtra("newUrl"));
						nIntent.putExtra("param", tIntent.getStringExtra("param"));
						nIntent.putExtra("isServer", tIntent.getIntExtra("isServer", 0));
						nIntent.putExtra("is_push", 1);
						AppContext.push_intent = null;
						startActivity(nIntent);
					} catch (Exception e) {
					}
				}
			}

		};
		handler.sendMessage(new Message());

	}

	protected void onResume() {
		super.onResume();
		// currActivity points at the foreground activity only while it is resumed; onPause clears
		// it.
		AppContext.currActivity = this;
		if (AppContext.is_push)
			showPushAct();
	}

	protected void onPause() {
		super.onPause();
		AppContext.currActivity = null;
		hideSoftInput();
	}

	// 注销
	@JavascriptInterface
	public void logout(final boolean closeApp) {
		// Both branches ask UserService to report the logout for login_record_id; with closeApp
		// the process then ends through System.exit right after the service is requested.
		String option_param = "?id=" + AppContext.login_record_id; // id
		String urlStr = "http://www.shop-host.example/shop/pvuv/logout" + option_param;
		if (closeApp) {
			UserService.actionLoginout(getApplicationContext(), urlStr);
			System.exit(0);
		} else {
			UserService.actionLoginout(getApplicationContext(), urlStr);
		}
	}

	// 点击事件延时1秒
	protected void checkClick() {
		// is_click stays true for 1000 ms after a click; the handler is bound to the calling
		// thread's looper, so this must be called from a thread that has one.
		AppContext.is_click = true;
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AppContext.is_click = false;
			}
		};
		handler.sendMessageDelayed(new Message(), 1000);
	}

	@JavascriptInterface
	public void openLocalPage(String urlJson) {
		// 本地界面调用
		jsFunction = null;
		Message message = new Message();
		message.obj = urlJson;
		handlerNewWebView.sendMessage(message);
		pageClose();
	}

	/**
	 * Empty hook; onActivityResult calls it for request code 200.
	 */
	public void redirectTo() {

	};

	@JavascriptInterface
	public void openNewActivity(String newUrl_String) {
		
	};

	/**
	 * 添加服务器界面
	 * 
	 * @param qgUrl
	 * @param is_server
	 * @param is_back
	 */
	protected View addWebView(String qgUrl, final int is_server,
			final boolean is_back) {
		// Each call builds a new view; the URL is loaded only when non-empty, and the caller is
		// responsible for attaching the returned view.
		final WebViewQG mWebView_ = new WebViewQG(this);

		if (!StringUtil.isEmpty(qgUrl))
			mWebView_.loadQgUrl(qgUrl, is_server, is_back);

		return mWebView_;
	}

	private void onActivityResultFunc() {
	}

	/**
	 * Request 100 is checked first, then 200, then codes below 3 for avatars; everything else
	 * except 301 and 302 goes to the Tencent SDK, and 301 and 302 go to showForumImg.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 100) {
			// 20 opens a local page from urlJson, 60 and above pass the result code and data to
			// page script, 40 loads a local page in MainActivity or forwards the result.
			if (20 == resultCode) {
				String urlJson = data.getStringExtra("urlJson");
				openLocalPage(urlJson);
			} else if (resultCode >= 60) {
				String jsondata = "";
				if (data != null)
					jsondata = data.getStringExtra("data");
				if (!StringUtil.isEmpty(jsondata)) {
					// Single quotes gain a backslash, e.g. it's becomes it\'s, so the data fits
					// inside the single-quoted JS argument built below.
					jsondata = jsondata.replaceAll("'", "\\\\'").replaceAll(
							"\"", "\\\"");
				}

				final String jsondata_f = jsondata;

				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						mWebView.post(new Runnable() {
							@Override
							public void run() {
								// E.g. resultCode 61 with data {"a":1} runs
								// javascript:syncPageContent(61,'{"a":1}'); without data it runs
								// syncPageContent(61).
								if (StringUtil.isEmpty(jsondata_f))
									mWebView.loadUrl("javascript:syncPageContent("
											+ resultCode + ")");
								else
									mWebView.loadUrl("javascript:syncPageContent("
											+ resultCode
											+ ",'"
											+ jsondata_f
											+ "')");
							}
						});
					}
				};
				handler.sendEmptyMessage(1);
			} else if (resultCode == 40) {
				// 本地html文件调用，只有MainActivity在本界面加载页面
				if (this instanceof MainActivity) {
					if (data != null) {
						final String local_url = data.getStringExtra("data");
						final Handler handler = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								mWebView.post(new Runnable() {
									@Override
									public void run() {
										if (!StringUtil.isEmpty(local_url)) {
											// "home/cart" only triggers a reload of "home/index"
											// when the cart page is the current one; any other
											// non-empty URL is loaded as a local page with
											// is_server 0 and is_back true.
											if (local_url
													.equals("home/cart")) {
												if ("home/cart"
														.equals(mWebView.currentPage)) {
													mWebView.loadQgUrl(
															"home/index", 0,
															true);
												}
											} else {
												mWebView.loadQgUrl(local_url, 0,
														true);
											}
										}
									}
								});
							}
						};
						handler.sendEmptyMessage(1);
					}
				} else {
					// 把结果继续传回上一个界面
					setResult(resultCode, data);
					closeNowWindows();
				}
			}
		} else if (requestCode == 200) {
			this.redirectTo();
		} else if (requestCode < 3) {
			// 上传头像
			uploadAvatar(requestCode, resultCode, data);
		} else if (requestCode != 301 && requestCode != 302) {
			// Lets the Tencent SDK deliver login and share results to the listener it was given.
			if (null != MainActivity.mTencent)
				MainActivity.mTencent.onActivityResult(requestCode, resultCode,
						data);
		} else {
			showForumImg(requestCode, resultCode, data);
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	// 设置一个处理器
	Handler pageViewHandler = null;

	/**
	 * Empty hook for subclasses; also called after forwarding a 40 result.
	 */
	@JavascriptInterface
	public void closeNowWindows() {
	}

	/**
	 * Subclasses set this view; it must contain children tagged "bar" and "txt" for messages 3 and
	 * showPageLoading.
	 */
	View qg_page_def = null;// 缺省页
	View home_view = null; // 主页

	public void runQuGouGTask() {
		// Task 0 checks the network link with no progress dialog.
		prepareTask(0, 0);
	}

	// If extending QuGouG this function must be overloaded.
	protected int runTask(int taskID) {
		// Tasks 0 to 3 store their string result under their id and return that id; an exception
		// returns -1, which notifyTaskFinish then looks up as a missing entry.
		try {
			switch (taskID) {
			case 0:
				responseMap.put(taskID, UtilTools.isLinkNet(this));
				break;
			case 1:
				// E.g. with dev_vn "v2.3.1" this GETs the server URL for key 2 followed by
				// "/v2.3.1"; the reply goes to tipUpload.
				responseMap.put(taskID, appContext.http_get(serverResoure.getServerUrl(2)
						+ "/" + AppContext.dev_vn));
				break;
			case 2:
				// Stores an empty result so notifyTaskFinish reaches loadIngHtml when CheckError
				// accepts it.
				responseMap.put(taskID, "");
				break;
			case 3:
				// Runs the avatar upload on the pool thread, not the UI thread.
				responseMap.put(taskID, uploadHeadImage());
				break;
			default:
				runTask(taskID);
				break;
			}
			return taskID;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}

	// If extending QuGouG this function must be overloaded.
	protected void notifyTaskFinish(int taskID) {
		// Dismissed directly here because this method runs on the main thread via handler.
		if (progressBar != null) {
			progressBar.dismiss();
			progressBar = null;
		}
		try {

			String returnObj = responseMap.get(taskID);
			// CheckError.check decides whether the reply is usable; otherwise only the progress
			// dialog is closed.
			if (CheckError.check(returnObj, BaseActivity.this)) {
				// Check for new version.
				if (taskID == 1) {
					tipUpload(returnObj, AppContext.dev_vn);
				}

				if (taskID == 2) {
					loadIngHtml();
				}
				// 上传
				if (taskID == 3) {
					closeProgressBar();
					if (StringUtil.isEmpty(returnObj))
						returnObj = "";
					// The reply is inserted as a raw JS expression, so it must be JSON or empty;
					// empty gives uploadMyAvatar().
					this.mWebView.loadUrl("javascript:uploadMyAvatar("
							+ returnObj + ")");
				}

				// No case 4 exists in runTask here, so this value comes from a subclass that
				// stores results under id 4.
				if (taskID == 4) {
					this.mWebView.loadUrl("javascript:uploadMyAvatar("
							+ returnObj + ")");
				}

			} else {
				closeProgressBar();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 加载中的页面
	protected void loadIngHtml() {
		// When the loading URL contains the given host fragment, the page is stopped, cleared and
		// replaced with the bundled 404 asset; backUrl and noticeImgNet are reset in every case.
		if (StringUtil.isContain(loadIngUrl, "139site.com")) {
			mWebView.stopLoading();
			mWebView.clearView();
			mWebView.loadUrl("file:///android_asset/www/404.html");
		}
		backUrl = "";
		noticeImgNet = 0;
	}

	// 检查版本
	protected void tipUpload(String response, String lVersion) {
		try {
			if (!StringUtil.isEmpty(response)) {
				JSONObject jsonObject = new JSONObject(response);
				// Acts only when name, updatetype and a non-empty channelCode equal to
				// AppContext.channelCode are present; intro, is_update and diff_days are then read
				// with getters that throw if absent, landing in the catch.
				if (jsonObject.has("name")
						&& jsonObject.has("updatetype")
						&& jsonObject.has("channelCode")
						&& (!StringUtil.isEmpty(jsonObject
								.getString("channelCode")))
						&& StringUtil.isSame(AppContext.channelCode,
								jsonObject.getString("channelCode"))) {

					String rVersion = jsonObject.getString("name");
					jsonObject.getString("updatetype");
					String info = jsonObject.getString("intro");
					// E.g.
					// {"name":"v2.4","updatetype":1,"channelCode":"12","intro":"","is_update":0,"diff_days":3}
					// on channel 12 takes the default intro and calls isUpdateNewVersion with
					// "v2.4" and 3.
					if (info == null || "".equals(info)) {
						info = getResources().getString(
								R.string.version_update_info_2);
					}
					int is_update = jsonObject.getInt("is_update");
					int diff_days = jsonObject.getInt("diff_days");

					if (is_update != 1) {
						CheckVersionForServer.isUpdateNewVersion(
								BaseActivity.this, rVersion, diff_days);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void checkVersion(String infoUrlName) {
		// User-triggered check: a missing channelCode or v_name, a channel mismatch or any parse
		// error closes the progress dialog and shows the "no update" warning; v_down_url is
		// required too, as get throws when it is absent.
		AppContext.is_check_notify = true;
		try {
			if (StringUtil.isEmpty(infoUrlName)) {
				closeProgressBar();
				showWarningInfo(getString(R.string.version_no_update_info), 1);
				return;
			}
			JSONObject jsonObject = new JSONObject(infoUrlName);
			if (!jsonObject.has("channelCode")) {
				closeProgressBar();
				showWarningInfo(getString(R.string.version_no_update_info), 1);
				return;
			}

			if (!jsonObject.has("v_name")) {
				closeProgressBar();
				showWarningInfo(getString(R.string.version_no_update_info), 1);
				return;
			}

			if (StringUtil.isSame(AppContext.channelCode,
					jsonObject.get("channelCode").toString())) {
				if (!jsonObject.has("v_down_intro")) {
					tipUploadByUser(jsonObject.get("v_name").toString(),
							jsonObject.get("v_down_url").toString(), null);
				} else {
					tipUploadByUser(jsonObject.get("v_name").toString(),
							jsonObject.get("v_down_url").toString(),
							jsonObject.get("v_down_intro").toString());
				}

			} else {
				closeProgressBar();
				showWarningInfo(getString(R.string.version_no_update_info), 1);
			}
		} catch (Exception e) {
			closeProgressBar();
			showWarningInfo(getString(R.string.version_no_update_info), 1);
		}
	}

	protected void tipUploadByUser(String rVersion, String downloadurl,
			String updateInfo) {
		try {
			// Looks for an already downloaded APK in the download directory under the name
			// DownloadUtils derives from the URL; a valid one switches the dialog to install texts
			// with mode 3 and apkPath, otherwise the dialog offers download with mode 0.
			if (StringUtil.isEmpty(updateInfo)) {
				updateInfo = getResources().getString(
						R.string.version_update_info_2);
			}
			closeProgressBar();
			QgCheckVersionDialog qvd = new QgCheckVersionDialog(
					BaseActivity.this);
			Resources res = getResources();
			String title = res.getString(R.string.version_update);
			String cancleMess = res.getString(R.string.version_update_cancel);
			String okMess = res.getString(R.string.version_update_ok);
			qvd.downloadurl = downloadurl;
			File sdcard = Environment.getExternalStorageDirectory();
			File destDir = new File(sdcard + "/" + Memory.DIR_DOWNLOAD);
			String desName = DownloadUtils.getApkNameByUrl(downloadurl);
			AppContext.is_check_notify = true;
			File desFile = new File(destDir, desName);
			if (desFile.exists() && desFile.isFile()
					&& checkApkFile(desFile.getAbsolutePath())) {
				title = res.getString(R.string.app_update_title);
				okMess = res.getString(R.string.app_update_ok);
				qvd.apkPath = desFile.getAbsolutePath();
				qvd.show(title, updateInfo, rVersion, cancleMess, okMess, 3);
			} else {
				qvd.show(title, updateInfo, rVersion, cancleMess, okMess, 0);
			}
		} catch (Exception e) {
			showWarningInfo(getString(R.string.version_no_update_info), 1);
		}
	}

	/**
	 * True only when the package manager can parse the file as an APK; a missing or corrupt file
	 * yields null info or an exception, both giving false.
	 */
	private boolean checkApkFile(String apkFilePath) {
		boolean result = false;
		try {
			PackageManager pckManager = this.getPackageManager();
			PackageInfo packageInfo = pckManager.getPackageArchiveInfo(
					apkFilePath, PackageManager.GET_ACTIVITIES);
			if (null == packageInfo) {
				result = false;
			} else {
				result = true;
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}

	// 设置首页类型
	@JavascriptInterface
	public void setIndexPageType(int index_type, int is_change) {
		SharedPreferences preferences = getSharedPreferences("BaseActivity",
				Context.MODE_PRIVATE);
		int temp_index_type = index_type;
		// With is_change 1 the stored value flips and index_type is ignored: stored 1 gives
		// (1+1)%2 = 0, stored 0 gives 1; the default read is 1.
		if (is_change == 1) {
			int old_index_type = preferences.getInt("is_new_page", 1);
			temp_index_type = old_index_type + 1;
			temp_index_type = temp_index_type % 2;
		}
		preferences.edit().putInt("is_new_page", temp_index_type).commit();

	}

	// 拨打电话，直接拨打（类型1）先由用户确认
	@JavascriptInterface
	public void call(final String phoneCode, int callType) {
		// callType 1 places the call after a confirm dialog; any other value opens the dialer with
		// the number at once.
		String acTag = "android.intent.action.DIAL";
		if (callType == 1)
			acTag = "android.intent.action.CALL";
		final Intent intent = new Intent(acTag, Uri.parse("tel:" + phoneCode));
		if (callType != 1) {
			startActivity(intent);
			return;
		}
		// The dialog is built on the UI thread because bridge calls arrive on another thread.
		runOnUiThread(new Runnable() {
			public void run() {
				dialog(getString(R.string.title), "拨打电话 " + phoneCode, getString(R.string.cancle),
						getString(R.string.ok), null, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivity(intent);
							}
						});
			}
		});
	}

	@JavascriptInterface
	public int getNetState() {
		// 获得网络类型，0代表无网络
		return NetworkUtils.getNetWorkType(this);
	}

	public void createMyTimerTask() {
		is_page_finished = false;

		// The timer left in AppContext may belong to another activity; cancelling it first keeps
		// one page timer running per process.
		mTimer = AppContext.mTimer;
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge(); // 确保timer置null 之前，释放timer中的任务
			mTimer = null;
		}

		// The task captures this exact timer, so it cancels its own timer even if mTimer is
		// replaced later.
		final Timer timer = mTimer = new Timer();
		TimerTask tt = new TimerTask() {

			@Override
			public void run() {
				Message m = new Message();

				m.what = serverResoure.MSG_PAGE_TIMEOUT;
				myErrorHandler.sendMessage(m);

				timer.cancel();
				timer.purge();

			}
		};

		// 页面加载超时后发送异常消息
		mTimer.schedule(tt, PAGE_TIME_OUT);
		// Stored globally so the next createMyTimerTask from any activity can cancel it.
		AppContext.mTimer = mTimer;
	}

	public void cancelMyTimerTask() {
		is_page_finished = true;
		// Snapshot taken before the timer stops, so script can read the page that just finished
		// via getOldPageLocal.
		oldPageLocal = pageLocal;
		// Only this activity's timer reference is cleared; AppContext.mTimer still points at the
		// cancelled timer, and a later cancel on it has no further effect.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge(); // 确保timer置null 之前，释放timer中的任务
			mTimer = null;
		}
	}

	public void sendMyReceivedError(Message m) {
		myErrorHandler.sendMessage(m);
	}

	@JavascriptInterface
	public void showProgressBar() {
		showProgressBar(getResources().getString(R.string.loading));
	}

	@JavascriptInterface
	public void showProgressBar(String message) {
		String content = "";
		// A null or empty message falls back to R.string.loading; message 21 moves the dialog work
		// onto the handler's thread.
		if (StringUtil.isEmpty(message))
			content = getResources().getString(R.string.loading);
		else
			content = message;
		Message msg = new Message();
		msg.what = 21;
		msg.obj = content;
		pageViewHandler.sendMessage(msg);
	}

	@JavascriptInterface
	public void closeProgressBar() {
		pageViewHandler.sendEmptyMessage(20);
	}

	@JavascriptInterface
	public void setUpdateVersion(String uid) {
		SharedPreferences preferences = getSharedPreferences("BaseActivity",
				Context.MODE_PRIVATE);
		String vn = "";
		try {
			vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// E.g. versionName 2.3.1 and uid 1001 store "oldvn=2.3.1&olduid=1001" (no "v" prefix
		// here); a failed lookup leaves oldvn empty.
		String udpate_version = "oldvn=" + vn + "&olduid=" + uid;
		preferences.edit().putString("old_version", udpate_version).commit();
	}

	@JavascriptInterface
	public String getOldVersion() {
		SharedPreferences preferences = getSharedPreferences("BaseActivity",
				Context.MODE_PRIVATE);
		// Returns "" until setUpdateVersion has stored a value.
		String update_vn = preferences.getString("old_version", "");
		return update_vn;
	}

	@JavascriptInterface
	public boolean is_page_finished() {
		return this.is_page_finished;
	}

	@JavascriptInterface
	public String getOldPageLocal() {
		return oldPageLocal;
	}

	@JavascriptInterface
	public void signPageFinished() {
		is_page_finished = true;
	}

	@JavascriptInterface
	public void setUser(String uid, String nick_name) {
		// setUser and qgLogin differ only in the last flag passed to UserUtil.setUser, false here
		// and true in qgLogin.
		UserUtil.setUser(this, uid, nick_name, false);
	}

	@JavascriptInterface
	public String getUser_2() {
		return UserUtil.getUser(this);
	}

	@JavascriptInterface
	public void qgLogin(String uid, String nick_name) {
		UserUtil.setUser(this, uid, nick_name, true);
	}

	@JavascriptInterface
	public void updateUserInfo(String user) {
		UserUtil.updateUserInfo(this, user);
	}

	// receive 为1时开启推送，否则关闭
	@JavascriptInterface
	public void setReceivedNotify(int receive, int rece_item) {
		PushManager pushManager = PushManager.getInstance();
		Context context = getApplicationContext();
		// receive 1 turns push on, any other value turns it off; the choice and rece_item are
		// saved through UserUtil.
		if (receive == 1) {
			pushManager.turnOnPush(context);
		} else {
			pushManager.turnOffPush(context);
		}
		UserUtil.setReceivedPush(this, receive, rece_item);
	}

	@JavascriptInterface
	public String getReceivedState() {
		return UserUtil.getReceivedPush(this);
	}

	// javascript中的Thread调用
	@JavascriptInterface
	public void sendThread(String jsondata) {
		PicUploadService.actionUpload(this, jsondata);
	}

	private String uploadHeadImage() {
		String result = "";
		try {
			// Returns "notLink" when there is no network; otherwise posts BASE64 as "avatar" to
			// the server URL for key 3 plus the uid, and any exception yields the empty default.
			if (NetworkUtils.getNetWorkType(this) == 0) {
				return "notLink";
			} else {
				String uploadBuffer = BASE64;
				String actionUrl = serverResoure.getServerUrl(3) + AppContext.uid;
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("avatar", uploadBuffer);
				result = appContext.http_post(actionUrl, params);
			}
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	private void uploadAvatar(int requestCode, int resultCode, Intent data) {

		// A cancelled result does nothing; gallery and camera results go to the crop screen with
		// RESULT_REQUEST_CODE, whose result comes back into this method as the third case.
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// 从相册返回的数据
				try {

					Uri uri = data.getData();
					String path = "";
					if (uri != null) {
						path = uri.toString();

						if (path.toLowerCase().startsWith("file://")) {
							// Selected file/media is on the 'external storage'
							// partition
							path = (new File(URI.create(path))).getAbsolutePath();
						} else {
							// Convert Uri to path.
							ContentResolver cr = this.getContentResolver();
							Cursor cursor = cr.query(data.getData(), null,
									null, null, null);
							cursor.moveToFirst(); // 光标移动到第一个位置
							path = cursor.getString(cursor
									.getColumnIndex(MediaStore.Images.Media.DATA));
							cursor.close();

						}
					}

					UIHelper.cropPictureZoom(BaseActivity.this, RESULT_REQUEST_CODE,
							Memory.DIR_PIC_CACHE, path);
				} catch (Exception e) {
					e.printStackTrace();
					UIHelper.ToastMessage(BaseActivity.this, "路径查找出错，请确认路径是否正确");
				}

				break;
			case CAMERA_REQUEST_CODE:
				// 从相机返回的数据

				if (UtilTools.isHaveSdcard()) {
					File sdcard = Environment.getExternalStorageDirectory();
					// imgName was set by createImgName when the camera was launched, so this
					// rebuilds the path the camera wrote to.
					String path = sdcard + "/" + Memory.DIR_CAMERA + "/"
							+ imgName;
					UIHelper.cropPictureZoom(BaseActivity.this, RESULT_REQUEST_CODE,
							Memory.DIR_PIC_CACHE, path);
				} else {
					UIHelper.ToastMessage(BaseActivity.this, "未找到存储卡，无法存储照片！");
				}

				break;
			case RESULT_REQUEST_CODE: // 裁剪后的图片
				// Crop result code 3 opens pop window type 1 instead of uploading.
				if (resultCode == 3) {
					openQgPopwindow(1);
					return;
				}

				String uploadFile = data.getStringExtra("uploadFile");
				// No logged-in uid or no cropped file tells the page with an argument-less
				// uploadMyAvatar call.
				if (AppContext.uid.equals("") || StringUtil.isEmpty(uploadFile)) {
					mWebView.loadUrl("javascript:uploadMyAvatar()");
					return;
				}

				showProgressBar("头像上传中...");
				// 多线程上传头像
				PicUploadService.actionAvatar(this, uploadFile);
				break;

			}
		}

	}

	// 论坛
	protected void showForumImg(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_CANCELED) {
			// Only request 301 with result 301 is a gallery pick carrying an "imgs" JSON list;
			// every other non-cancelled case, including 302, is treated as a camera shot at the
			// imgName path wrapped as a one-entry PhotoAlbum JSON array.
			if (requestCode == 301 && resultCode == 301) {// 从图库返回的图片对象
				if (data == null)
					return;
				try {
					String imgs_str = data.getStringExtra("imgs");
					if (!StringUtil.isEmpty(imgs_str)) {
						showProgressBar("图片处理中...");
						PicUploadService.actionImgCut(this, imgs_str);
					}
				} catch (Exception e) {
					e.printStackTrace();
					UIHelper.ToastMessage(BaseActivity.this, "路径查找出错，请确认路径是否正确");
				}
			} else {
				// 从相机返回的数据
				if (UtilTools.isHaveSdcard()) {

					File sdcard = Environment.getExternalStorageDirectory();
					String path = sdcard + "/" + Memory.DIR_CAMERA + "/"
							+ imgName;
					showProgressBar("图片处理中...");
					JSONArray jsonArray = new JSONArray();
					PhotoAlbum pa = new PhotoAlbum(0, path, "");
					jsonArray.put(pa.convertToJson());
					PicUploadService.actionImgCut(this, jsonArray.toString());
				} else {
					UIHelper.ToastMessage(BaseActivity.this, "未找到存储卡，无法存储照片！");
				}
			}
		}
	}

	@JavascriptInterface
	public void showImgFromGallery() {
		try {
			UIHelper.showImgFromGallery(BaseActivity.this,
					IMAGE_REQUEST_CODE);
		} catch (Exception e) {
			e.printStackTrace();
			UIHelper.ToastMessage(getApplicationContext(), "相册无法调用");
		}

	}

	@JavascriptInterface
	public void showImgFromCapture() {
		// A short-lived thread posts one message, and the capture launch runs in handleMessage on
		// the handler's looper with a fresh file name.
		final Handler myHandler = new Handler() {
			public void handleMessage(Message msg) {

				try {
					UIHelper.showImgFromCapture(
							BaseActivity.this, CAMERA_REQUEST_CODE, Memory.DIR_CAMERA,
							createImgName());
				} catch (Exception e) {
					UIHelper.ToastMessage(
							getApplicationContext(), "相机无法调用");
				}

			}

		};
		new Thread() {
			public void run() {
				Message m = new Message();
				myHandler.sendMessage(m);
			}
		}.start();
	}

	/**
	 * Shared between capture launch and the result handlers; each createImgName call, including
	 * the one in showPhotoAlbum, overwrites it.
	 */
	private String imgName = "";

	private String createImgName() {
		// Fourteen digits plus ".jpg", so two calls within the same second produce the same name.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
		String str = formatter.format(curDate);
		imgName = str + ".jpg";
		return imgName;
	}

	// num 为1打开相册，否则打开相机
	@JavascriptInterface
	public void selectForumImgs(int num) {
		// Allows up to 9 images by default.
		selectForumImgs(num, 9);
	}

	@JavascriptInterface
	public void selectForumImgs(int num, int imgNum) {
		// num 1 opens the album when external storage is present; any other value opens the camera
		// with request 302, whose result goes to showForumImg.
		if (num == 1) {
			// 从手机相册
			if (UtilTools.isHaveSdcard()) {
				showPhotoAlbum(imgNum);
			} else {
				UIHelper.ToastMessage(getApplicationContext(), "未找到存储卡，无法使用本地相册");
			}
		} else {
			final Handler myHandler = new Handler() {
				public void handleMessage(Message msg) {

					try {
						UIHelper.showImgFromCapture(
								BaseActivity.this,
								302, Memory.DIR_CAMERA,
								createImgName());
					} catch (Exception e) {
						UIHelper.ToastMessage(
								getApplicationContext(), "相机无法调用");
					}
				}

			};
			new Thread() {
				public void run() {
					Message m = new Message();
					myHandler.sendMessage(m);
				}
			}.start();
		}
	}

	// js--获取基准参数
	@JavascriptInterface
	public String getBaseParam() {
		JSONObject jsonBase = new JSONObject();
		try {
			// 设备信息
			jsonBase.put("dev_dpi", AppContext.densityDpi);
			jsonBase.put("dev_w", AppContext.devwidth);
			jsonBase.put("dev_vn", AppContext.dev_vn);
			jsonBase.put("dev_vncode", AppContext.dev_vncode);
			jsonBase.put("dev_sdk", AppContext.devsdk);
			jsonBase.put("dev_channel", AppContext.channelCode);
			jsonBase.put("qugou_base_url", "http://www.shop-host.example/shop/");
			SharedPreferences preferences = getSharedPreferences(
					"BaseActivity", Context.MODE_PRIVATE);
			int temp_index_type = preferences.getInt("is_new_page", 1);
			jsonBase.put("is_new_page", temp_index_type);
			jsonBase.put("user", AppContext.user);
			// An empty uid falls back to the device uid so the page always gets some id.
			jsonBase.put("uid", AppContext.uid.equals("") ? AppContext.devuid
					: AppContext.uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonBase.toString();

	}

	@JavascriptInterface
	public String getPageParam() {
		String pageLocal_str = "";
		// Hands pageLocal to the page once and clears it, so a second call returns "".
		if (!StringUtil.isEmpty(pageLocal)) {
			pageLocal_str = pageLocal;
			pageLocal = "";
		}
		return pageLocal_str;
	}

	// 通知管理
	@JavascriptInterface
	public String getUserNotice() {
		String user_notice = AppContext.userNotice;
		if (StringUtil.isEmpty(user_notice)) {
			user_notice = "";
		}
		return user_notice;
	}

	@JavascriptInterface
	public void updateUserNotice(String user_notice) {
		// The total is fans + comments + letters, e.g. {"fans":2,"letters":1} gives 3; empty input
		// sets 0, and bad JSON keeps the old count but still stores the string; message 6 then
		// refreshes the main screen.
		if (StringUtil.isEmpty(user_notice)) {
			user_notice = "";
			AppContext.notices = 0;
		} else {
			try {
				JSONObject jsonObject = new JSONObject(user_notice);
				int temp = 0;
				if (jsonObject.has("fans"))
					temp += jsonObject.getInt("fans");
				if (jsonObject.has("comments"))
					temp += jsonObject.getInt("comments");
				if (jsonObject.has("letters"))
					temp += jsonObject.getInt("letters");
				AppContext.notices = temp;
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		AppContext.userNotice = user_notice;
		pageViewHandler.sendEmptyMessage(6);
	}

	@JavascriptInterface
	public void updateUserNotice(int notice_id, int nums) {
		// Ids 1, 2 and 3 set fans, comments and letters; a positive count sets notices to 1 rather
		// than a total, zero leaves it; nothing happens when no notice string is stored yet.
		if (!StringUtil.isEmpty(AppContext.userNotice)) {
			try {
				JSONObject jsonObject = new JSONObject(AppContext.userNotice);
				switch (notice_id) {
				case 1:
					jsonObject.put("fans", nums);
					break;
				case 2:
					jsonObject.put("comments", nums);
					break;
				case 3:
					jsonObject.put("letters", nums);
					break;
				default:
					break;
				}
				AppContext.userNotice = jsonObject.toString();
				if (nums > 0)
					AppContext.notices = 1;
				pageViewHandler.sendEmptyMessage(6);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// 获取设备信息
	@JavascriptInterface
	public String getAppInfo() {

		String macAdd = UtilTools.getMacAddress(this);
		String androidID = UtilTools.getAndroid_Id(this);
		String product = android.os.Build.PRODUCT;
		String model = android.os.Build.MODEL;
		String device = android.os.Build.DEVICE;
		String manufacturer = android.os.Build.MANUFACTURER;
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		// 获取手机的imei
		String imei = telephonyManager.getDeviceId();
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put("macAdd", macAdd);
			jsonInfo.put("androidID", androidID);
			jsonInfo.put("product", product);
			jsonInfo.put("model", model);
			jsonInfo.put("device", device);
			jsonInfo.put("manufacturer", manufacturer);
			jsonInfo.put("channelCode", AppContext.channelCode);
			jsonInfo.put("imei", imei);
			jsonInfo.put("imsi", imsi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonInfo.toString();
	}

	@JavascriptInterface
	public void showSoftInput() {
		if (mWebView != null) {
			try {
				final Context context = this;

				// The handler and the view post both defer to the main thread, where focus and
				// SHOW_FORCED are applied.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						mWebView.post(new Runnable() {
							@Override
							public void run() {
								InputMethodManager m = (InputMethodManager) context
										.getSystemService(context.INPUT_METHOD_SERVICE);
								mWebView.requestFocus();
								m.showSoftInput(mWebView,
										InputMethodManager.SHOW_FORCED);
							}
						});
					}
				};
				handler.sendEmptyMessage(1);
			} catch (Exception e) {

			}
		}

	}

	@JavascriptInterface
	public void hideSoftInput() {
		if (mWebView != null) {
			try {
				InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides only when the input method is active for this window; errors are dropped.
				if (m.isActive()) {
					m.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
				}
			} catch (Exception e) {

			}

		}

	}

	// 切换输入键盘
	@JavascriptInterface
	public void toggleSoftInput() {
		InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		m.toggleSoftInput(0,
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@JavascriptInterface
	public void showPhotoAlbum(int imgNum) {
		Intent intent = new Intent();
		intent.setClass(this, AlbumActivity.class);
		intent.putExtra("imgName", createImgName());
		intent.putExtra("imgNum", imgNum);
		// Request 301 routes the album result to showForumImg; the fresh imgName is passed along.
		this.startActivityForResult(intent, 301);
	}

	@JavascriptInterface
	public void setQgPageSign(String qgPageSign) {
		// An empty sign is stored as null; it is set only when the view's tag is a QgPageTag.
		if (StringUtil.isEmpty(qgPageSign))
			qgPageSign = null;
		Object tag = mWebView.getTag();
		if (tag != null) {
			if (tag instanceof QgPageTag) {
				QgPageTag qgPageTag = (QgPageTag) tag;
				qgPageTag.setSign(qgPageSign);
			}
		}
	}

	// 退出键点击处理
	public void toKeyEventBack() {
	}

	public void toKeyBackFunc(View view) {
		hideSoftInput();
		toKeyEventBack();
	}

	public void setPageUtil(MainPageUtil util) {
		pageUtil = util;
	}

	@JavascriptInterface
	public void showWarningInfo(String warning, int duration) {
		// One warning tip per activity, created on first use and reused.
		if (tipWarn == null)
			tipWarn = new QgTipWarning(this, 0);
		try {
			tipWarn.setWarningInfo(warning, duration);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示成功数据
	@JavascriptInterface
	public void showSuccessInfo(String message, int duration) {
		if (tipSuccess == null)
			tipSuccess = new QgTipSuccess(this);
		tipSuccess.setSuccessInfo(message, duration);
	}

	@JavascriptInterface
	public void showPageLoading() {
		// 页面经javatojs调用时不在UI线程
		runOnUiThread(new Runnable() {
			public void run() {
				if (home_view != null)
					home_view.setVisibility(View.INVISIBLE);
				// No network shows the text view, a warning, and stops the timer; otherwise the
				// spinner shows and a 120 s timer starts, which closePageLoading cancels.
				int netState = getNetState();
				if (netState == 0) {
					if (qg_page_def != null) {
						qg_page_def.setVisibility(View.VISIBLE);
						qg_page_def.findViewWithTag("bar").setVisibility(View.GONE);
						qg_page_def.findViewWithTag("txt").setVisibility(View.VISIBLE);
					}
					showWarningInfo(
							getResources().getString(R.string.net_exception_slow), 0);
					cancelMyTimerTask();
				} else {
					if (qg_page_def != null) {
						qg_page_def.setVisibility(View.VISIBLE);
						qg_page_def.findViewWithTag("txt").setVisibility(View.GONE);
						qg_page_def.findViewWithTag("bar").setVisibility(View.VISIBLE);
					}
					createMyTimerTask();
				}
			}
		});
	}

	@JavascriptInterface
	public void closePageLoading() {

		// Message 1 swaps the default page for the home view; the page timer is cancelled right
		// after.
		pageViewHandler.sendEmptyMessage(1);

		cancelMyTimerTask();
	}

	@JavascriptInterface
	public void showTimeout() {
		showWarningInfo(
				getResources().getString(R.string.http_slow_status), 0);
		pageViewHandler.sendEmptyMessage(3);
	}

	@JavascriptInterface
	public void openDialogNotice(final String contentStr) {
		// Null or empty content is ignored; otherwise message 7 parses it on the handler's thread.
		if (!StringUtil.isEmpty(contentStr)) {
			Message msg = new Message();
			msg.what = 7;
			msg.obj = contentStr;
			pageViewHandler.sendMessage(msg);
		}

	}

	// 消息通知
	@JavascriptInterface
	public void openQgPopwindow(int type) {
		QgPopUtil qgPopUtil = new QgPopUtil();
		qgPopUtil.showPopwindow(this, type, 0);
	}

	@JavascriptInterface
	public void openQgPopwindow(int type, int closeAllWindow) {
		QgPopUtil qgPopUtil = new QgPopUtil();
		qgPopUtil.showPopwindow(this, type, closeAllWindow);

	}

	@JavascriptInterface
	public void stopQgLoading() {
		PicUploadService.actionStop(this);
		pageViewHandler.sendEmptyMessage(4);
	}

	@JavascriptInterface
	public void pageClose() {
		// The id is cleared before the service call, so repeated calls report a page once.
		if (!StringUtil.isEmpty(currentPageId)) {
			String urlStr = "http://www.shop-host.example/shop/pvuv/page_close?id=" + currentPageId;
			currentPageId = "";
			UserService.actionPageClose(getApplicationContext(), urlStr);
		}
	}

	@Override
	public void finish() {
		super.finish();

		// Cleanup runs only while is_start is true; finishActivity clears it first, so that path
		// skips it.
		if (AppContext.is_start) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge(); // 确保timer置null 之前，释放timer中的任务
				mTimer = null;
			}
			closeProgressBar();
			pageClose();
		}
		AppManager.getAppManager().delActivity(this);
	}

	@JavascriptInterface
	public void openQq(String qq) {
		try {
			// The string is used as a URI as-is; when no app can open it the exception gives the
			// version warning.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(qq));
			startActivity(intent);
		} catch (Exception e) {
			showWarningInfo("您的QQ版本过低，请检查更新", 1);
		}
	}

	@JavascriptInterface
	public void updateUserCarts(int nums) {
		UserUtil.setCarts(this, nums);
		BaseActivity.this.pageViewHandler.sendEmptyMessage(5);
	}

	@JavascriptInterface
	public void deleteUserCart(int subNums) {
		int temp = 0;
		// Clamped at 0: carts 5 minus 2 gives 3, carts 2 minus 5 gives 0, equal values give 0.
		if (AppContext.carts > subNums) {
			temp = AppContext.carts - subNums;
		}
		updateUserCarts(temp);
	}

	@JavascriptInterface
	public int getUserCarts() {
		return UserUtil.getCarts(this);
	}

	public void ff() {

	}

	@JavascriptInterface
	public void downloadOutApp(String jsondata) {
		if (!StringUtil.isEmpty(jsondata)) {
			try {
				JSONObject jsonObject = new JSONObject(jsondata);
				String url = "";
				String name = "";
				if (jsonObject.has("url")) {
					url = jsonObject.getString("url");
				}
				if (jsonObject.has("name")) {
					name = jsonObject.getString("name");
				}
				if (!StringUtil.isEmpty(url)) {
					// One download runs at a time; while the service is running a new request only
					// shows a warning.
					if (!UIHelper.isServiceRunning(this, OutAppDownService.class.getName())) {
						Intent intent = new Intent(this, OutAppDownService.class);
						intent.putExtra("downloadUrl", url);
						intent.putExtra("name", name);
						startService(intent);
					} else {
						showWarningInfo("正在后台下载中...", 0);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@JavascriptInterface
	public void makesureAddress() {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						// Tells the page script 1 on the main thread.
						mWebView.loadUrl("javascript:syncPageContent(1)");
					}
				});
			}
		};
		handler.sendEmptyMessage(1);
	}

	@JavascriptInterface
	public void setCurrentPageId(String pageId) {
		this.currentPageId = pageId;
	}

	@JavascriptInterface
	public void showSuccessCoinInfo(String message, int duration) {
		if (tipSuccessCoin == null)
			tipSuccessCoin = new QgTipSuccessCoin(this);
		tipSuccessCoin.setSuccessInfo(message, duration);
	}

	@JavascriptInterface
	public void qqLogin(final String olduid, final int login_type) {
		// 发起登录请求
		if (null == MainActivity.mTencent)
			MainActivity.mTencent = Tencent.createInstance(
					QQ_APP_ID, this);
		// Kept in a field so it outlives this call; on completion all three fields are required,
		// since a missing one throws and is swallowed, and the token is set only when all are
		// non-empty before UserService logs in with olduid and login_type; error and cancel do
		// nothing.
		loginListener = new IUiListener() {

			@Override
			public void onComplete(Object response) {

				if (null == response) {
					return;
				}
				JSONObject jsonResponse = (JSONObject) response;
				if (null != jsonResponse && jsonResponse.length() == 0) {
					return;
				}
				try {
					String accessToken = jsonResponse.getString("access_token");
					String expires = jsonResponse.getString("expires_in");
					String openID = jsonResponse.getString("openid");

					if (!TextUtils.isEmpty(accessToken)
							&& !TextUtils.isEmpty(expires)
							&& !TextUtils.isEmpty(openID)) {
						MainActivity.mTencent.setAccessToken(accessToken, expires);
						MainActivity.mTencent.setOpenId(openID);
					}

					showProgressBar("正在登录中...");

					UserService.actionQqLogin(BaseActivity.this, openID, accessToken, null, olduid, login_type);
				} catch (Exception e) {
				}

			}

			@Override
			public void onError(UiError e) {

			}

			@Override
			public void onCancel() {

			}
		};

		// A saved token restores openid and access token (expiry "-1") on the SDK before login;
		// bad JSON is only logged.
		String qqToken = UserUtil.getQqToken(this);
		if (!StringUtil.isEmpty(qqToken)) {
			try {
				JSONObject tokenJo = new JSONObject(qqToken);
				String expires = tokenJo.getString("expires_in");
				long lTemp = (Long.parseLong(expires) - System
						.currentTimeMillis()) / 1000;
				MainActivity.mTencent.setOpenId(tokenJo
						.getString("openid"));
				MainActivity.mTencent.setAccessToken(
						tokenJo.getString("access_token"), "-1");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		MainActivity.mTencent.login(this, "all", loginListener);
	}

	@JavascriptInterface
	public void logoutQg() {
		// Clears local user data, tells the page script 1, then reports the logout without ending
		// the process.
		UserUtil.clearUserInfo(this);
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mWebView.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl("javascript:syncPageContent(1)");
					}
				});
			}
		};
		handler.sendEmptyMessage(1);
		// 通知服务器注销，不关闭应用
		logout(false);

	}

	// qq 绑定，设置用户信息
	@JavascriptInterface
	public void qqBind(final String olduid) {
		// 发起登录请求
		if (null == MainActivity.mTencent)
			MainActivity.mTencent = Tencent.createInstance(
					QQ_APP_ID, this);
		// Same flow as qqLogin but without restoring a saved token, and it logs in with type 99.
		loginListener = new IUiListener() {

			@Override
			public void onComplete(Object response) {

				if (null == response) {
					return;
				}
				JSONObject jsonResponse = (JSONObject) response;
				if (null != jsonResponse && jsonResponse.length() == 0) {
					return;
				}
				try {
					String accessToken = jsonResponse.getString("access_token");
					String expires = jsonResponse.getString("expires_in");
					String openID = jsonResponse.getString("openid");

					if (!TextUtils.isEmpty(accessToken)
							&& !TextUtils.isEmpty(expires)
							&& !TextUtils.isEmpty(openID)) {
						MainActivity.mTencent.setAccessToken(accessToken, expires);
						MainActivity.mTencent.setOpenId(openID);
					}
					showProgressBar("正在绑定中...");

					UserService.actionQqLogin(BaseActivity.this, openID,
							accessToken, null, olduid, 99);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onError(UiError e) {

			}

			@Override
			public void onCancel() {

			}
		};

		MainActivity.mTencent.login(this, "all", loginListener);

	}

	// qq 分享出去
	@JavascriptInterface
	public void qqShare(String jsondata) {
		// The SDK instance is created once and kept in MainActivity's static field, shared by
		// every screen.
		if (null == MainActivity.mTencent)
			MainActivity.mTencent = Tencent.createInstance(
					QQ_APP_ID, this);
		QqShare qqShare = new QqShare(MainActivity.mTencent,
				BaseActivity.this);
		qqShare.qqShare(jsondata);
	}

	// qq 分享到空间
	@JavascriptInterface
	public void qzoneShare(String jsondata) {
		if (null == MainActivity.mTencent)
			MainActivity.mTencent = Tencent.createInstance(
					QQ_APP_ID, this);
		QqShare qqShare = new QqShare(MainActivity.mTencent,
				BaseActivity.this);
		qqShare.qzoneShare(jsondata);
	}

	/**
	 * Replaced by each qqLogin or qqBind call.
	 */
	private IUiListener loginListener = null;
}
