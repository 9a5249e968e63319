/*
 * Checks a server for a newer build of this app, then downloads and installs its APK. There are
 * two entry points. actionDownloadApk starts a background check that fetches JSON, stores dialog
 * data in AppContext.obj_version, downloads the package quietly with the shared static downloader,
 * and posts INSTALL_APK so the main-thread handler can offer a dialog. actionUpdateApk shows a
 * progress notification and runs AppUpgradeThread, whose listener updates that notification and
 * posts DOWNLOAD_SUCCESS or DOWNLOAD_FAIL. A package is installed or offered only after
 * checkApkFile finds this app's package name and the same signer set.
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
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.tips.QgCheckVersionDialog;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.DownloadUtils;
import com.velnetia.webapp.util.StringUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用内嵌下载服务
 * 
 */
public class AppUpgradeService extends Service {
	/**
	 * Static, so the flag outlives any single service instance and can be read by other code while
	 * an update download is pending.
	 */
	public static boolean		isUpdateApk		= false;

	private final static String	ACTION_DOWNAPK	= "QUGOU.DOWNAPK";
	private final static String	ACTION_UPDATEAPK	= "QUGOU.UPDATEAPK";

	/**
	 * The last progress value drawn in the notification. It is static, so it is shared by every
	 * listener and kept between downloads in the same process.
	 */
	private static int			oldProcess		= 0;
	private static final int	DOWNLOAD_SUCCESS= 0;
	private static final int	DOWNLOAD_FAIL	= -1;
	private static final int	INSTALL_APK		= 3;
	
	/**
	 * One id is used for cancel and for each notify, so each new notification replaces the
	 * previous one.
	 */
	public static final int		mNotificationId	= 100;
	private NotificationManager	mNotificationManager	= null;
	private Notification		mNotification	= null;
	private PendingIntent		mPendingIntent	= null;
	private String				mDownloadUrl	= null;

	public static final int APP_VERSION_LATEST = 0;
	public static final int APP_VERSION_OLDER = 1;



	private File			destDir					= null;
	private String			mDownloadPath			= Memory.DIR_DOWNLOAD;
	/**
	 * One downloader shared by every background check, and the only one actionStopDownApk can
	 * stop. The update download in AppUpgradeThread uses its own instance.
	 */
	private static DownloadUtils wifiDownloadUtils = new DownloadUtils("qugouincwifi.tmp");
	
	
	/**
	 * 启动下载
	 * 
	 * @param context
	 * @param url
	 */
	public static void actionDownloadApk(Context context, String url) {
		// A check is skipped while any instance of this service is running, including an update
		// download.
		if(!UIHelper.isServiceRunning(context, AppUpgradeService.class.getName()) ){
			Intent i = new Intent(context, AppUpgradeService.class);
			i.setAction(ACTION_DOWNAPK);
			i.putExtra("url", url);
			context.startService(i);
		}
	}
	
	/**
	 * 升级软件
	 * 
	 * @param context
	 * @param url
	 */
	public static void actionUpdateApk(Context context, String url) {
		Intent i = new Intent(context, AppUpgradeService.class);
		i.setAction(ACTION_UPDATEAPK);
		i.putExtra("url", url);
		context.startService(i);
		// The handler clears this again on success or failure, the listener when a shown download
		// completes, and onStart when a valid package is already there or storage is not mounted.
		isUpdateApk = true;
	}
	
	
	public static void actionStopDownApk(Context context) {
		// Only affects the shared background downloader. An update started by actionUpdateApk
		// keeps running.
		wifiDownloadUtils.setStop(true);
	}

	public static void actionShowDownApk(boolean isShow) {
		
	}


	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent or action does nothing, so a restart without an intent starts no work.
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			if(action.equals(ACTION_DOWNAPK)){
				final String url = intent.getStringExtra("url");
				new Thread(new Runnable() {
					public void run() {
						try {
							String response = ApiClient.http_get(null, url);
							try {
								// A blank body or the literal "[]" means no update is offered.
								if(!StringUtil.isEmpty(response)&&!response.equals("[]")){
									JSONObject object = new JSONObject(response);
									// The reply must carry a non-empty channelCode equal to this
									// build's AppContext.channelCode. Otherwise it is ignored.
									if(object.has("name")&&object.has("updatetype")&&object.has("channelCode")
											&&!StringUtil.isEmpty(object.getString("channelCode"))&&StringUtil.isSame(AppContext.channelCode, object.getString("channelCode"))){
										String rVersion = object.getString("name");
										String updateType = object.getString("updatetype");
										String info = object.getString("intro");
										// These values are read but not kept, so a reply without
										// is_update or diff_days throws JSONException, and the
										// check ends in the catch below.
										object.getInt("is_update");
										object.getInt("diff_days");
										
										String downloadurl = object.getString("downloadurl");
										if(StringUtil.isEmpty(info)){
											info = getResources().getString(R.string.version_update_info_2);
										}
										// Version names are compared as plain strings, so any
										// difference counts as an update. For example, "2.1"
										// against "2.1.0" differs.
										if(!StringUtil.isSame(rVersion, AppContext.dev_vn)){
											Resources res = getResources();
											JSONObject obj = new JSONObject();
											obj.put("update", res.getString(R.string.version_update));
											obj.put("update_cancel", res.getString(R.string.version_update_cancel));
											obj.put("update_ok", res.getString(R.string.version_update_ok));
											obj.put("info", info);
											obj.put("downloadurl", downloadurl);
											obj.put("updateType", updateType);
											obj.put("rVersion", rVersion);
											AppContext.obj_version = obj;
											
											if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
												File sdcard = Environment.getExternalStorageDirectory();
												File destDir = new File(sdcard + "/" + Memory.DIR_DOWNLOAD);
												// Download only when the directory exists or can be
												// created. Otherwise the check ends quietly.
												if(destDir.exists() || destDir.mkdirs()){
													String apkName = DownloadUtils.getApkNameByUrl(downloadurl);
													File destFile = new File(destDir,apkName);
													// The package is fetched again when it is missing,
													// is not a regular file, or fails the signer check.
													// A valid package already on disk is reused.
													if(!destFile.exists() || !(destFile.isFile()) || !checkApkFile(destFile.getPath())){
														try {
															// isShow false: the listener neither touches the
															// notification nor posts any message.
															DownloadUtils.DownloadListener downloadListener  = new AppDownloadListener(false);
															boolean success = wifiDownloadUtils.download(downloadurl, destFile, false, downloadListener);
															if(success){
																String apkPath = destFile.getAbsolutePath();
																obj.put("apkPath", apkPath);
																Message ms = new Message();
																// The handler shows the install dialog only
																// after a fresh download succeeds. An already
																// valid file on disk sends nothing here.
																ms.what = INSTALL_APK;
																ms.obj = obj;
																mHandler.sendMessage(ms);
															}
															
															AppUpgradeService.this.stopSelf();
														} catch (Exception e) {
															e.printStackTrace();
														}
													}
												}
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// No update, another channel, a valid file already there or an error: the
						// check ends here too, so a later actionDownloadApk starts a new one.
						AppUpgradeService.this.stopSelf();
					}
				}).start();
			}else if (action.equals(ACTION_UPDATEAPK)) {
				// Kept in a field because AppUpgradeThread reads it later on its own thread.
				mDownloadUrl= intent.getStringExtra("url");
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					File sdcard = Environment.getExternalStorageDirectory();
					destDir = new File(sdcard + "/" + mDownloadPath);
					// If the directory is missing there can be no existing package, so this goes
					// straight to downloading, and AppUpgradeThread creates the directory.
					if(destDir.exists()){
						File destFile = new File(destDir.getPath() + "/" + DownloadUtils.getApkNameByUrl(mDownloadUrl));
						if(destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())){
							Toast.makeText(getApplicationContext(), R.string.app_upgrade_download_sucess, Toast.LENGTH_LONG).show();
							install(destFile);
							isUpdateApk = false;
							stopSelf();
							return ;
						}
					}
					// Must run before the thread starts. The listener's downloaded callback uses
					// mNotification and mNotificationManager without a null check.
					showNotification("开始下载新版本", 0);
					// 开启下载
					new AppUpgradeThread().start();
					Toast.makeText(getApplicationContext(), "开始下载新版本", Toast.LENGTH_LONG).show();
				} else {
					isUpdateApk = false;
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The Handler is created while the service is constructed on the main thread, so its messages
	 * run there. Worker threads can therefore trigger Toasts and dialogs through it.
	 */
	private Handler	mHandler	= new Handler() {
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case DOWNLOAD_FAIL:
											Toast.makeText(getApplicationContext(), R.string.app_upgrade_download_fail, Toast.LENGTH_LONG).show();
											mNotificationManager.cancel(mNotificationId);
											AppUpgradeService.this.stopSelf();
											isUpdateApk = false;
											break;
										case DOWNLOAD_SUCCESS:
											if(msg.obj != null){
												// For DOWNLOAD_SUCCESS, obj is the path string that
												// the listener sent after it had already checked the
												// file.
												String apkPath = msg.obj.toString();
												File apk = new File(apkPath);
												if(apk.exists()){
													Toast.makeText(getApplicationContext(), R.string.app_upgrade_download_sucess, Toast.LENGTH_LONG).show();
													// 提示安装
													install(apk);
												}
											}
											AppUpgradeService.this.stopSelf();
											isUpdateApk = false;
											break;
										case INSTALL_APK:
											// The dialog appears at most once while
											// AppContext.is_check_notify stays false, because it
											// is set to true before showing.
											if(!AppContext.is_check_notify){
												try {
													JSONObject obj = (JSONObject)msg.obj;
													BaseActivity activity = AppContext.currActivity;
													String apkPath = obj.getString("apkPath");
					                				File apk = new File(apkPath);
					    				    			// The file is checked again because it may have
					    				    			// changed since the download. There must also be a
					    				    			// current activity that is not finishing to host the
					    				    			// dialog.
					    				    			if(apk.exists() && checkApkFile(apkPath) && null != activity && !activity.isFinishing()){
					    			    				    AppContext.is_check_notify = true;
					    				    				//成功提示更新
					    				    				QgCheckVersionDialog qvd = new QgCheckVersionDialog(activity);
					    									Resources res = activity.getResources();
					    									String title = res.getString(R.string.version_update);
					    									String message = obj.getString("info");
					    									String rVersion = obj.getString("rVersion");
					    									String update_cancel = res.getString(R.string.version_update_cancel);
					    									String update_ok = res.getString(R.string.version_update_ok);
					    									qvd.downloadurl = obj.getString("downloadurl");
					    									// The general title and OK text read above are
					    									// replaced here by the app_update strings. Only the
					    									// cancel text keeps its version_update value.
					    									title = res.getString(R.string.app_update_title);
					    									update_ok = res.getString(R.string.app_update_ok);
					    									qvd.apkPath = apkPath;
					    									qvd.show(title,message,rVersion,update_cancel,update_ok,INSTALL_APK);
					    			    			}
												} catch (Resources.NotFoundException e) {
													e.printStackTrace();
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
		        							break;
										default:
											break;
										}
									}
								};

	/**
	 * 显示通知栏
	 * 
	 * @param tickerText
	 * @param progress
	 */
	private void showNotification(String tickerText, int progress) {
		// 创建一个NotificationManager的引用
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 定义Notification的各种属性
		mNotification = new Notification();
		mNotification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.app_upgrade_notification);
		Intent completingIntent = new Intent();
		completingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		completingIntent.setClass(getApplication().getApplicationContext(), AppUpgradeService.class);
		mPendingIntent = PendingIntent.getActivity(this, R.string.app_name, completingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotification.icon = R.drawable.push;// 应用的图标
		mNotification.tickerText = tickerText;
		mNotification.contentIntent = mPendingIntent;
		// The bar always starts at 0. The progress argument only sets the percentage text.
		mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, 0, false);
		mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, progress + "%");
		// Cancelling first removes any earlier notification with this id before the fresh one is
		// posted.
		mNotificationManager.cancel(mNotificationId);
		// 把Notification传递给NotificationManager
		mNotificationManager.notify(mNotificationId, mNotification);
	}
	
	/**
	 * 校验APK文件是否有效
	 */
	public boolean checkApkFile(String apkFilePath) {  
		boolean result = false;
		try {
			PackageManager pm = getPackageManager();
			// getPackageArchiveInfo returns null for a file it cannot parse, which counts as
			// invalid. Any exception also gives false.
			PackageInfo pInfo = pm.getPackageArchiveInfo(apkFilePath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);  
			if (pInfo == null){
				result = false;
			}else {
				result = hasSameSigner(pm, pInfo);
			}
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	} 

	private boolean hasSameSigner(PackageManager pm, PackageInfo archiveInfo) throws PackageManager.NameNotFoundException {
		// A package with a different name is rejected before any signature is read.
		if (!getPackageName().equals(archiveInfo.packageName)) {
			return false;
		}
		PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
		Signature[] archiveSigs = archiveInfo.signatures;
		Signature[] currentSigs = current.signatures;
		// An empty archive signature list is rejected outright. Otherwise nothing would be
		// compared.
		if (archiveSigs == null || currentSigs == null || archiveSigs.length == 0) {
			return false;
		}
		// Sets ignore order and duplicates, so archive {A} matches installed {A}, but archive {A,
		// B} does not match installed {A}.
		return new HashSet<Signature>(Arrays.asList(archiveSigs)).equals(new HashSet<Signature>(Arrays.asList(currentSigs)));
	}

	public void install(File apkFile) {
		Uri uri = Uri.fromFile(apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A file Uri tagged with the package-archive MIME type lets the system installer handle
		// the ACTION_VIEW.
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}
	
	
	/**
	 * 下载新版本的
	 * 
	 */
	class AppUpgradeThread extends Thread {
		public void run() {
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				// destDir is normally already set by onStart. This fallback builds the same path.
				if(destDir == null){
					File sdcard = Environment.getExternalStorageDirectory();
					destDir = new File(sdcard + "/" + mDownloadPath);
				}
				if(destDir.exists() || destDir.mkdirs()){
					File destFile = new File(destDir.getPath() + "/" + DownloadUtils.getApkNameByUrl(mDownloadUrl));
					// The check is repeated because the thread runs after onStart and may create
					// the directory itself.
					if(destFile.exists() && destFile.isFile() && checkApkFile(destFile.getPath())){
						// 提示安装
						install(destFile);
						AppUpgradeService.this.stopSelf();
					}else {
						boolean success = false;
						try {
							// isShow true: progress goes to the notification, and a valid result
							// is sent on as DOWNLOAD_SUCCESS.
							DownloadUtils.DownloadListener downloadListener = new AppDownloadListener(true);
							DownloadUtils downloadUtils = new DownloadUtils("velnetia.tmp");
							success = downloadUtils.download(mDownloadUrl, destFile, false, downloadListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if(!success){
							Message msg = mHandler.obtainMessage();
							msg.what = DOWNLOAD_FAIL;
							mHandler.sendMessage(msg);
							// Cleared at once here as well as in the handler, so readers see the
							// failure before the message is handled.
							isUpdateApk = false;
						}
					}
				}
			}
			// The service stops here whatever the outcome. The handler's later stopSelf calls come
			// after this.
			AppUpgradeService.this.stopSelf();
		}
	}

	class AppDownloadListener implements DownloadUtils.DownloadListener {
		private boolean	isShow	= false;

		public AppDownloadListener(boolean isShow) {
			this.isShow = isShow;
		}
		@Override
		public void downloading(int progress) {
			// Repeated progress values are skipped. For example, 42, 42, 43 redraws only twice.
			if(isShow && oldProcess != progress){
				if(mNotificationManager != null){
					oldProcess = progress;
					// 改变进度条
					mNotification.contentView = new RemoteViews(getApplication().getPackageName(), R.layout.app_upgrade_notification);
					mNotification.contentView.setProgressBar(R.id.app_upgrade_progressbar, 100, progress, false);
					mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, progress + "%");
					mNotificationManager.notify(mNotificationId, mNotification);
				}
			}
		}

		@Override
		public void downloaded(String apkPath) {
			if(isShow){
				// 下载完成，提示安装
				mNotification.contentView.setViewVisibility(R.id.app_upgrade_progressblock, View.GONE);
				mNotification.defaults = Notification.DEFAULT_SOUND;
				mNotification.contentIntent = mPendingIntent;
				mNotification.contentView.setTextViewText(R.id.app_upgrade_progresstext, "下载完成。");
				mNotificationManager.notify(mNotificationId, mNotification);
				// 提示安装
				File apk = new File(apkPath);
				// The success message is sent only for an existing file that passes the signer
				// check. Otherwise the notification still says it finished, but nothing is
				// installed.
				if(apk.exists() && apk.isFile() && checkApkFile(apk.getAbsolutePath())){
					Message msg = mHandler.obtainMessage();
					msg.what = DOWNLOAD_SUCCESS;
					msg.obj = apkPath;
					mHandler.sendMessage(msg);
				}
				isUpdateApk = false;
			}
		}
		
		public void setIsShow(boolean isShow) {
			this.isShow = isShow;
		}
	}

}
