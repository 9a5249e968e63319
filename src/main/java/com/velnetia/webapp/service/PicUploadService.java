/*
 * Runs one of three background jobs picked by the intent action and hands the result to the web
 * page of the last BaseActivity that requested a job. The actionUpload, actionAvatar and
 * actionImgCut helpers store that activity in the static context and start the service with a data
 * string. onStart maps the action to code 0, 1 or 2 and starts a MyUploadThread, which it keeps in
 * the static uploadThread. The thread does the blocking work, puts the result into its
 * MyUploadRunnable and posts it to a Handler on the main thread. That runnable closes the progress
 * bar and calls a JavaScript function in the activity's WebView.
 */
package com.velnetia.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.entity.PhotoAlbum;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.FormFile;
import com.velnetia.webapp.util.PictureUtil;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UserUtil;
import com.velnetia.webapp.util.serverResoure;
import com.velnetia.webapp.widget.WebViewQG;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PicUploadService extends Service {
	private static final String ACTION_UPLOAD = "QUGOU.UPLOAD";
	private static final String ACTION_AVATAR = "QUGOU.AVATAR";
	private static final String ACTION_IMGCUT = "QUGOU.IMGCUT";
	/**
	 * Static and overwritten by each helper call, so only the most recent requesting activity
	 * receives any result.
	 */
	private static BaseActivity context = null;

	public static void actionUpload(BaseActivity ctx, String data) {
		context = ctx;
		Intent i = new Intent(ctx, PicUploadService.class);
		i.setAction(ACTION_UPLOAD);
		i.putExtra("data", data);
		ctx.startService(i);
	}

	public static void actionAvatar(BaseActivity ctx, String data) {
		context = ctx;
		Intent i = new Intent(ctx, PicUploadService.class);
		i.setAction(ACTION_AVATAR);
		i.putExtra("data", data);
		ctx.startService(i);
	}

	public static void actionImgCut(BaseActivity ctx, String data) {

		context = ctx;
		Intent i = new Intent(ctx, PicUploadService.class);
		i.setAction(ACTION_IMGCUT);
		i.putExtra("data", data);
		ctx.startService(i);
	}

	/**
	 * Restarts the service with an intent that has no action; onStart ignores such intents, so no
	 * job starts.
	 */
	public static void actionStart(Context ctx) {
		Intent intent = new Intent(ctx, PicUploadService.class);
		ctx.stopService(intent);

		Intent i = new Intent(ctx, PicUploadService.class);
		ctx.startService(i);
	}

	public static void actionStop(Context ctx) {
		// Only the most recently started thread is stopped; earlier threads still post their
		// results.
		if (uploadThread != null) {
			uploadThread.stopLoading();
		}
		Intent intent = new Intent(ctx, PicUploadService.class);
		ctx.stopService(intent);
	}

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null && intent.getAction() != null) {
			if (intent.getAction().equals(ACTION_UPLOAD)) {
				String data = intent.getStringExtra("data");
				// Each start creates a new thread and overwrites uploadThread, so jobs may run in
				// parallel.
				uploadThread = new MyUploadThread(0, data);
				uploadThread.start();
			} else if (intent.getAction().equals(ACTION_AVATAR)) {
				String data = intent.getStringExtra("data");
				uploadThread = new MyUploadThread(1, data);
				uploadThread.start();
			} else if (intent.getAction().equals(ACTION_IMGCUT)) {
				String data = intent.getStringExtra("data");
				uploadThread = new MyUploadThread(2, data);
				uploadThread.start();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Turns JSON text into a JavaScript argument: objects and arrays keep their text, numbers and
	 * booleans are written as is, strings are quoted, and null becomes "null". Empty or
	 * unparseable text gives "", so uploadMyAvatar() is then called with no argument.
	 */
	private static String toJsValue(String json) {
		if (json == null) {
			return "";
		}
		try {
			Object value = new JSONTokener(json).nextValue();
			if (value instanceof JSONObject || value instanceof JSONArray) {
				return value.toString();
			}
			if (value instanceof Number || value instanceof Boolean) {
				return String.valueOf(value);
			}
			if (value == JSONObject.NULL) {
				return "null";
			}
			if (value instanceof String) {
				return JSONObject.quote((String) value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	static private MyUploadThread uploadThread = null;

	private class MyUploadThread extends Thread {
		private MyUploadHander hander = null;
		private MyUploadRunnable uploadRunnable = null;
		private boolean is_stop = false;
		private int what = 0;// 0:发送图片请求，1：上传头像，2：切分图片
		private String data = "";

		public MyUploadThread(int what, String data) {
			// The Handler is created here because the constructor runs in onStart on the main
			// thread, so posted runnables run on that thread.
			hander = new MyUploadHander();
			uploadRunnable = new MyUploadRunnable(what);
			this.what = what;
			this.data = data;
		}

		public void run() {
			if (what == 0) {
				String result = UserUtil.sendThread(data);
				// The flag is checked after the blocking call returns, so a stop during the
				// request discards the result; stopLoading also removes a runnable that is already
				// posted.
				if (!is_stop) {
					uploadRunnable.result = result;
					hander.post(uploadRunnable);
				}
			} else if (what == 1) {
				String result = "";
				// The target URL is server URL index 3 plus the user id; when data is empty no
				// request is made and "" is passed to the page.
				final String actionUrl = serverResoure.getServerUrl(3) + AppContext.uid;
				Map<String, Object> params = new HashMap<String, Object>();
				if (!StringUtil.isEmpty(data)) {
					FormFile[] uploadFiles = new FormFile[1];
					uploadFiles[0] = new FormFile(new File(data), "avatar", "image/jpeg");
					result = ApiClient.http_post_files(null, actionUrl, params, uploadFiles);
				}
				if (!is_stop) {
					uploadRunnable.result = result;
					hander.post(uploadRunnable);
				}
			} else if (what == 2) {
				boolean isok = true;
				JSONArray imgs = null;
				try {
					imgs = new JSONArray(data);
					int nn = imgs.length();
					for (int i = 0; i < nn; i++) {
						// Entries are changed in place, so imgs.toString() below includes the new
						// fields; bad JSON, an element that isn't an object, or a missing "img"
						// key makes the whole job fail.
						JSONObject object = (JSONObject) imgs.get(i);
						PhotoAlbum thumImg = PictureUtil.getThumImgPath(object.getString("img"));
						object.put("img_s", thumImg.getImg_s());
						object.put("img", thumImg.getImg());
						object.put("img_m", thumImg.getImg_m());
					}
				} catch (Exception e) {
					e.printStackTrace();
					isok = false;
				}

				if (!is_stop) {
					// On failure imgs is not used and "" is sent, which leads to the warning toast
					// below.
					uploadRunnable.result = isok ? imgs.toString() : "";
					hander.post(uploadRunnable);
				}
			}
		}

		public void stopLoading() {
			is_stop = true;
			hander.removeCallbacks(uploadRunnable);
		}

	}

	private class MyUploadHander extends Handler {

		public boolean is_stop = false;

		public void handleMessage(Message msg) {

		}
	}

	private class MyUploadRunnable implements Runnable {
		private int what = 0;// 0:发送图片请求，1：上传头像，2：切分图片
		public String result = "";

		public MyUploadRunnable(int what) {
			this.what = what;
		}

		@Override
		public void run() {
			// With no context the result is dropped and the progress bar stays open.
			if (context != null) {
				context.closeProgressBar();
				final WebViewQG mWebView = context.getmWebView();
				if (mWebView != null) {
					mWebView.post(new Runnable() {
						@Override
						public void run() {
							if (what == 0) {
								// The result is quoted as a JavaScript string literal so that
								// quotes or line breaks in it can't break the call; null is sent
								// as an empty string.
								mWebView.loadUrl("javascript:sendThreadResult(0," + JSONObject.quote(result == null ? "" : result) + ")");
							} else if (what == 1) {
								mWebView.loadUrl("javascript:uploadMyAvatar(" + toJsValue(result) + ")");
							} else if (what == 2) {
								// An empty result only comes from a failed job, so the user gets a
								// warning instead of a call into the page.
								if (StringUtil.isEmpty(result)) {
									context.showWarningInfo("图片处理失败", Toast.LENGTH_SHORT);
								} else
									mWebView.loadUrl("javascript:showForumImgs(" + JSONObject.quote(result) + ")");
							}
						}
					});
				}
			}
		}

	}
}
