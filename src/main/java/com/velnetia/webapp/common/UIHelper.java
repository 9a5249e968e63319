package com.velnetia.webapp.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velnetia.webapp.ui.ClipPictureActivity;
import com.velnetia.webapp.util.UtilTools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 
 *@ClassName: UIHelper.java
 *@Description: 跳转类
 */
public class UIHelper {

	/**
	 * Toast提示
	 * 
	 * @param cont
	 *            当前组件
	 * @param msg
	 *            提示信息
	 */
	public static void ToastMessage(Context cont, String msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Toast提示
	 * 
	 * @param cont
	 *            当前组件
	 * @param msg
	 *            提示信息
	 */
	public static void ToastMessage(Context cont, int msg) {
		Toast.makeText(cont, msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Toast提示
	 * 
	 * @param cont
	 *            当前组件
	 * @param msg
	 *            提示信息
	 * @param time
	 *            显示时间
	 */
	public static void ToastMessage(Context cont, String msg, int time) {
		// time goes straight to Toast as its duration, so pass Toast.LENGTH_SHORT or
		// Toast.LENGTH_LONG.
		Toast.makeText(cont, msg, time).show();
	}

	/**
	 * 发送短信息
	 * 
	 * @Title: shareSMSDetail 
	 * @param context 上下文
	 * @param messsage 内容
	 */
	public static void shareSMSDetail(Context context, String messsage) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", messsage);
		// Opens the messaging app with the body filled in and no recipient set.
		sendIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(sendIntent);
	}

	/**
	 * 分享更多
	 * @param context 上下文
	 * @param title 标题
	 * @param url 链接
	 */
	public static void showShareMore(Activity context, final String title,
			final String url) {
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享：" + title);
		// The shared text is the title and URL joined by one space, and the subject carries a
		// prefix.
		intent.putExtra(Intent.EXTRA_TEXT, title + " " + url);
		context.startActivity(Intent.createChooser(intent, "选择分享"));
	}
	
	/**
	 * 检查软件是否已安装
	 * 
	 * @param context
	 *            上下文
	 * @param packageName
	 *            软件包名
	 * @return boolean 是否已安装
	 */
	public static boolean isSoftwareInstalled(Activity context, String packageName) {
		// True means the package is installed. getPackageInfo throws for an unknown package, which
		// leaves false.
		boolean isInstalled = false;
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo pInfo = packageManager.getPackageInfo(packageName, 0);
			if(pInfo != null){
				isInstalled = true;
			}
		} catch (Exception ex) {

		}
		return isInstalled;
	}

	/**
	 * 打开本地相册获取图片
	 * 
	 * @param context
	 *            类
	 * @param requestCode
	 *            请求码
	 */
	public static void showImgFromGallery(Activity context, int requestCode) {
		// Gallery, camera and crop all stop with a toast when UtilTools reports no SD card.
		if (UtilTools.isHaveSdcard()) {
			Intent intentFromGallery = new Intent();
			intentFromGallery.setType("image/*"); // 设置文件类型
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			context.startActivityForResult(intentFromGallery, requestCode);
		} else {
			UIHelper.ToastMessage(context, "未找到存储卡，无法使用本地相册");
		}
	}

	
	/**
	 * 调用摄像头获取图片
	 * @param context 当前类
	 * @param requestCode 请求码
	 * @param dirName 目录名
	 * @param imgName 图片名
	 */
	public static void showImgFromCapture(Activity context, int requestCode,
			String dirName, String imgName) {
		
		if(UtilTools.isHaveSdcard()){
			Intent intentFromCapture = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);// 启动摄像头
			File sdcard = Environment.getExternalStorageDirectory();
			File headPhoto = new File(sdcard + "/" + dirName);
			// The camera writes to the EXTRA_OUTPUT file, so its directory is created before the
			// intent starts.
			if (!headPhoto.exists()) {
				headPhoto.mkdirs();
			}
			Uri uri = Uri.fromFile(new File(sdcard + "/" + dirName, imgName));
	
			// 指定调用相机拍照后照片的储存路径
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			context.startActivityForResult(intentFromCapture, requestCode);
		}else{
			UIHelper.ToastMessage(context, "未找到存储卡，无法使用相机功能");
		}
	}

	/**
	 * 图片裁剪功能
	 * 
	 * @param context
	 *            类
	 * @param resultCode
	 *            请求码
	 * @param dirName
	 *            目录名称
	 * @param imgsourcePath
	 *            源图片路径
	 */
	public static void cropPictureZoom(Activity context, int resultCode,
			String dirName, String imgsourcePath) {
		if(UtilTools.isHaveSdcard()){
			File headPhoto = new File(Environment.getExternalStorageDirectory() + "/" + dirName);
			if (!headPhoto.exists()) {
				headPhoto.mkdirs();
			}
			// Fourteen-digit local time stamp down to the second, passed on to
			// ClipPictureActivity.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
					.format(new Date());
			Intent intent = new Intent(context, ClipPictureActivity.class);
			intent.putExtra("photoTempPath", imgsourcePath);
			intent.putExtra("timeStamp", timeStamp);
			// The result code doubles as the request code. Only 302 asks ClipPictureActivity to
			// crop automatically.
			if(resultCode == 302){
				intent.putExtra("auto_cut", 1);
			}
			context.startActivityForResult(intent, resultCode);
	
		}else{
			UIHelper.ToastMessage(context, "未找到存储卡，无法图片裁剪功能");
		}
	}

	/**
	 * 判断服务是否正在运行
	 * 
	 * @Title: isServiceRunning 
	 * @param mContext 上下文
	 * @param className 类名
	 * @return
	 */
	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 70 running services are checked, so a service outside them reports false.
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(70);
		if (!(serviceList.size() > 0)) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			// Matches the full class name exactly.
			if (serviceList.get(i).service.getClassName().equals(className) == true) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
