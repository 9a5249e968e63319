/*
 * Downloads an APK from the URL in the start intent into a folder on external storage, shows
 * progress in a notification, and opens the system installer once the file is ready.
 * onStartCommand first looks for a file at the expected path, built from MD5.getMD5 of the URL
 * plus ".apk". That file is installed directly only if it parses as a package and its SHA-256
 * matches the value saved after an earlier completed download. Otherwise it builds the
 * notification and starts AppUpgradeThread, which runs DownloadUtils with downloadListener; the
 * listener records the digest and hands results to mHandler on the main thread. The static
 * mNotificationManager is shared with actionStop, and clearing it makes later listener callbacks
 * do nothing.
 */
package com.velnetia.webapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velnetia.webapp.R;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.util.DownloadUtils;
import com.velnetia.webapp.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * 外部应用下载服务
 */
public class OutAppDownService extends Service {
	private String mDownloadUrl = null;
	private Notification mNotification = null;
	private PendingIntent mPendingIntent = null;
	private File destDir = null;
	/**
	 * Path relative to the external storage root; the same folder is used for the cache check and
	 * for the download.
	 */
	private String mDownloadPath = Memory.DIR_DOWNLOAD;
	private String appName = "";
	/**
	 * Message codes for mHandler: success carries the APK path in obj, failure carries nothing.
	 */
	private static final int DOWNLOAD_SUCCESS = 0;
	private static final int DOWNLOAD_FAIL = - 1;
	public static final int APP_VERSION_LATEST = 0;
	public static final int APP_VERSION_OLDER = 1;
	/**
	 * One fixed id, so every notify replaces the same notification and cancel removes it.
	 */
	public static final int mNotificationId = 9999;
	/**
	 * Created while the service is constructed on the main thread, so its messages run there,
	 * where the Toast and startActivity calls in install are made.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DOWNLOAD_SUCCESS:
				if (msg.obj != null) {
					String apkPath = msg.obj.toString();
					File apk = new File(apkPath);
					if (apk.exists()) {
						mNotification.icon = android.R.drawable.stat_sys_download_done;
						mNotification.tickerText = "下载完成";
						Toast.makeText(getApplicationContext(), appName + "下载完成，开始安装", Toast.LENGTH_LONG).show();
						install(apk);
					}
				}

				// Stops the service even when the path in obj no longer exists, in which case
				// nothing is installed.
				stopSelf();
				break;
			case DOWNLOAD_FAIL:
				Toast.makeText(getApplicationContext(), appName + "下载失败，请稍后再试", Toast.LENGTH_LONG).show();
				if (mNotificationManager != null)
					mNotificationManager.cancel(mNotificationId);
				stopSelf();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Static so actionStop can clear it without an instance; null tells downloadLoader callbacks
	 * to return early.
	 */
	static private NotificationManager mNotificationManager = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void actionStop(Context ctx) {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(mNotificationId);
			mNotificationManager = null;
		}
		Intent intent = new Intent(ctx, OutAppDownService.class);
		ctx.stopService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means there is nothing to download, and the else branch stops the service.
		if (intent != null) {
			mDownloadUrl = intent.getStringExtra("downloadUrl");
			appName = intent.getStringExtra("name");
			if (appName == null) {
				appName = "";
			}
			String state = Environment.getExternalStorageState();
			// Without mounted storage it returns with no download, notification or toast.
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return super.onStartCommand(intent, flags, startId);
			}
			File sdcard = Environment.getExternalStorageDirectory();
			destDir = new File(sdcard + "/" + mDownloadPath);
			if (destDir.exists()) {
				File destFile = new File(destDir, MD5.getMD5(mDownloadUrl) + ".apk");
				if (destFile.exists() && destFile.isFile()) {
					// Both checks must pass, because a file with the right name may be partial or
					// replaced; a parseable archive whose digest differs is downloaded again.
					if (checkApkFile(destFile.getPath()) && isDownloaded(destFile)) {
						Toast.makeText(getApplicationContext(), appName + "下载完成，开始安装", Toast.LENGTH_LONG).show();
						install(destFile);
						stopSelf();
						return super.onStartCommand(intent, flags, startId);
					}

				}
			}

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotification = new Notification();
			mNotification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.outapp_download);
			Intent completingIntent = new Intent();
			completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			completingIntent.setClass(getApplication().getApplicationContext(), OutAppDownService.class);
			mPendingIntent = PendingIntent.getActivity(this, 1, completingIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification.icon = android.R.drawable.stat_sys_download;

			mNotification.tickerText = "开始下载" + appName;
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setProgressBar(R.id.app_progressbar, 100, 0, false);
			mNotification.contentView.setTextViewText(R.id.out_app_tip, appName + "下载中");
			mNotification.contentView.setTextViewText(R.id.app_progresstext, "0%");
			// Cancelling first clears any notification left by an earlier run before the new one
			// is posted under the same id.
			mNotificationManager.cancel(mNotificationId);
			mNotificationManager.notify(mNotificationId, mNotification);

			// The download runs on a worker thread; all UI work comes back through mHandler or the
			// notification manager.
			new AppUpgradeThread().start();
			Toast.makeText(getApplicationContext(), "开始下载" + appName, Toast.LENGTH_LONG).show();
		} else {
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	class AppUpgradeThread extends Thread {
		public void run() {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				if (destDir == null) {
					File sdcard = Environment.getExternalStorageDirectory();
					destDir = new File(sdcard + "/" + mDownloadPath);
				}
				// If storage is unmounted or the folder can't be created, the thread skips to
				// stopSelf without posting DOWNLOAD_FAIL, so no failure toast is shown.
				if (destDir.exists() || destDir.mkdirs()) {
					File destFile = new File(destDir, MD5.getMD5(mDownloadUrl) + ".apk");
					if (destFile.exists() && destFile.isFile()) {
						if (checkApkFile(destFile.getPath()) && isDownloaded(destFile)) {
							install(destFile);
							stopSelf();
							return;
						}
					}
					try {

						DownloadUtils loader = new DownloadUtils("qugouout.tmp");
						// A false return and any exception both end as DOWNLOAD_FAIL, which
						// cancels the notification on the main thread.
						if (!loader.download(mDownloadUrl, destFile, false, downloadListener)) {
							mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
						}

					} catch (Exception e) {

						Message msg = mHandler.obtainMessage();
						msg.what = DOWNLOAD_FAIL;
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}

				}
			}
			// Reached on every path except the early install, after download has returned.
			stopSelf();
		}
	}

	/**
	 * Last percentage shown; repeated callbacks with the same value skip rebuilding and re-posting
	 * the notification.
	 */
	static private int oldProcess = 0;

	private DownloadUtils.DownloadListener downloadListener = new DownloadUtils.DownloadListener() {
		@Override
		public void downloading(int process) {
			if (oldProcess != process) {
				if (mNotificationManager == null) {
					return;
				}
				oldProcess = process;
				// Replaces the content view with a fresh one that holds only the progress bar and
				// percent text, then re-posts it.
				RemoteViews remoteViews = new RemoteViews(getApplication().getPackageName(), R.layout.outapp_download);
				mNotification.contentView = remoteViews;
				mNotification.contentView.setProgressBar(R.id.app_progressbar, 100, process, false);
				mNotification.contentView.setTextViewText(R.id.app_progresstext, process + "%");
				mNotificationManager.notify(mNotificationId, mNotification);
			}
		}

		@Override
		public void downloaded(String apkPath) {
			// After actionStop this returns at once, so no digest is stored and no install message
			// is sent.
			if (mNotificationManager == null) {
				return;
			}
			mNotification.contentView.setViewVisibility(R.id.app_progressblock, View.GONE);
			mNotification.defaults = Notification.DEFAULT_SOUND; // 提示声音
			mNotification.icon = android.R.drawable.stat_sys_download_done;
			mNotification.contentIntent = mPendingIntent;
			mNotification.contentView.setTextViewText(R.id.app_progresstext, appName + "下载完成");
			mNotification.contentView.setImageViewResource(R.id.outapp_down_icon, android.R.drawable.stat_sys_download_done);
			mNotificationManager.notify(mNotificationId, mNotification);

			File apk = new File(apkPath);
			if (apk.exists() && apk.isFile()) {
				try {
					// The stored SHA-256 is keyed by file name and is what isDownloaded compares
					// on a later start; a failure here is only printed, and the install still goes
					// ahead.
					getSharedPreferences("OutAppDown", MODE_PRIVATE).edit().putString(apk.getName(), digest(apk)).commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Only a file that parses as a package is posted for install; otherwise no message
				// is sent, and the service ends when the thread calls stopSelf.
				if (checkApkFile(apk.getAbsolutePath())) {
					Message msg = mHandler.obtainMessage();
					msg.what = DOWNLOAD_SUCCESS;
					msg.obj = apkPath;
					mHandler.sendMessage(msg);
				}
			}
		}

	};

	/**
	 * True when PackageManager can read archive info from the file; a null result or any exception
	 * gives false.
	 */
	public boolean checkApkFile(String apkFilePath) {
		boolean result = false;
		try {
			PackageManager pManager = getPackageManager();
			PackageInfo pInfo = pManager.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES);
			if (pInfo == null) {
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

	/**
	 * 存储卡上别的应用也能写入，已有的文件只在内容仍是本服务下载完成时记下的（SHA-256）才直接安装
	 */
	private boolean isDownloaded(File apk) {
		try {
			// A missing key returns null and the comparison is false; an unreadable file throws,
			// which also gives false.
			return digest(apk).equals(getSharedPreferences("OutAppDown", MODE_PRIVATE).getString(apk.getName(), null));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Reads the file in 8 KB blocks and returns the digest as lowercase hex without leading zeros;
	 * a digest starting with byte 0x0a becomes "a…". Both sides use this same format, so
	 * comparisons match.
	 */
	private static String digest(File file) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;)
				md.update(buffer, 0, n);
		} finally {
			in.close();
		}
		return new BigInteger(1, md.digest()).toString(16);
	}

	public void install(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required because the activity is started from a service context rather than
		// an activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

}
