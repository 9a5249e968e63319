/*
 * Static helpers for an Android activity: one shared spinner dialog, device and network queries,
 * bitmap rounding and JPEG encoding, and reading and writing JPEG files under the external storage
 * root. The storage helpers build on each other: getSDPath gives a root only when isHaveSdcard
 * sees storage mounted, createFile makes a nested directory chain under that root, and the save
 * methods call it when their folder is missing before writing fileName plus ".jpg".
 * getUrlImgtoSdcard joins the network and storage sides by fetching an image over HTTP and handing
 * the decoded bitmap to saveBitmapToSD.
 */
package com.velnetia.webapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.velnetia.webapp.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UtilTools {

	// 进度条
	public static ProgressDialog progressBar;

	/**
	 * Builds a new spinner only when no dialog is currently showing, so a second call while one is
	 * visible keeps the existing dialog and its old message; the dialog is kept in the shared
	 * static field so closeProgressBar1 can dismiss it. Any exception from building or showing it
	 * is printed and swallowed.
	 */
	public static void showProgressBar1(Context context, String message) {
		try {
			if (progressBar == null || !progressBar.isShowing()) {
				progressBar = new ProgressDialog(context, R.style.loading_small);
				progressBar.setIndeterminate(true);
				progressBar.setMessage(message);
				progressBar.setCancelable(true);
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismisses only the dialog stored by showProgressBar1, and only while it is showing; with
	 * nothing shown it does nothing.
	 */
	public static void closeProgressBar1() {
		if (progressBar != null && progressBar.isShowing())
			progressBar.dismiss();

	}

	/**
	 * 获取当前手机的Mac地址
	 */
	public static String getMacAddress(Activity act) {

		WifiManager wifi = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);// 获取WIFI服务
		WifiInfo info = wifi.getConnectionInfo();// 获取当前连接信息
		String macAddress = info.getMacAddress();

		return macAddress;
	}

	public static void callPhoneForJH(Activity act) {
	}

	/**
	 * 判断是否可以使用 sim卡
	 */
	public static boolean isCanUseSim(Activity act) {
		// Stays false unless the SIM state is exactly SIM_STATE_READY, so absent, locked or
		// unknown states, and any exception from the telephony lookup, all report false.
		boolean isCanUse = false;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = telephonyManager.getSimState();
			// 只有手机SIM卡状态准备好时，手机内置软件才允许读写SIM卡
			if (TelephonyManager.SIM_STATE_READY == simState) {
				isCanUse = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return isCanUse;
	}

	/***
	 * 判断是否有网络连通
	 */
	public static String isLinkNet(Activity act) {
		// Returns the string "isLink" when an active network exists and reports itself available,
		// "notLink" otherwise, and stays null if the connectivity lookup throws, so callers
		// compare strings rather than test a boolean.
		String isLink = null;
		try {

			ConnectivityManager connectivityManager = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null && networkInfo.isAvailable()) {
				isLink = "isLink";
			} else {
				isLink = "notLink";
			}

		} catch (Exception e) {

		}

		return isLink;

	}

	/**
	 * Encodes the bitmap as JPEG at quality 100 into memory; closing a ByteArrayOutputStream has
	 * no effect, so toByteArray after close still returns every byte.
	 */
	public byte[] getBitmapByte(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	public static void showApkInstall(final Activity act) {

		try {
			// 通过包名获取此APP详细信息，包括 Activities、services、versioncode、name等等
			PackageInfo packageInfo = act.getPackageManager().getPackageInfo("com.zll.jhzx", 0);

			// Reaching here means the named package is installed, since getPackageInfo throws
			// NameNotFoundException otherwise and the outer catch ends the method without a
			// dialog.
			if (packageInfo != null) {
				new AlertDialog.Builder(act).setTitle(act.getResources().getString(R.string.version_update)).setMessage(act.getResources().getString(R.string.version_update_info_3))
						.setPositiveButton(act.getResources().getString(R.string.version_update_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									unInstallApk(act);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).create().show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void unInstallApk(Activity act) {
		try {
			Uri packageURI = Uri.parse("package:com.zll.jhzx");
			// ACTION_DELETE with a package: URI opens the system uninstall prompt for that
			// package; the user still confirms there.
			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
			act.startActivity(uninstallIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 获取手机ANDROID ID
	public static String getAndroid_Id(Activity act) {
		return Settings.Secure.getString(act.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Returns a new ARGB_8888 bitmap: a rounded rectangle the size of the source is painted as a
	 * mask, then the source is drawn with SRC_IN so only pixels inside the mask survive and the
	 * corners stay transparent. For a 100x100 bitmap and pixels 10, each corner loses a quarter
	 * circle of radius 10.
	 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		// Only this color's full alpha matters; SRC_IN keeps source pixels where the mask is
		// opaque, so the gray itself never shows.
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 判断当前的手机是否存在外部存储，返回true表示存在外部存储，false表示不存在
	 */
	public static boolean isHaveSdcard() {
		// True only for MEDIA_MOUNTED; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
		// false.
		boolean flag = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			flag = true;
		}
		
		return flag;
	}

	public static String getSDPath() {
		// Null when storage is not mounted, so a root path exists only when isHaveSdcard returns
		// true.
		String sdDir = null;
		if (isHaveSdcard()) {
			sdDir = Environment.getExternalStorageDirectory().toString(); // 获取根目录
		}
		return sdDir;
	}

	/**
	 * 从sdcard中获取图片
	 */
	public static Bitmap getBitmapFromSD(String fileName) throws IOException{
		Bitmap bitmap = null;
		if (fileName != null && !"".equals(fileName)) {
			// Reads <storage root>/qugou/<fileName>.jpg, so "welcome" means root +
			// "/qugou/welcome.jpg"; a null or empty name or a missing file returns null.
			String newBitName = fileName + ".jpg";
			String pathFileName = getSDPath() + "/qugou/" + newBitName;
			System.out.println("pathFileName==="+pathFileName);
			File file = new File(pathFileName);
			if (file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				BufferedInputStream bin = new BufferedInputStream(fin);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Copies the whole file into memory in 8 KB chunks until read returns -1, then
				// decodes from the byte array.
				byte[] temp = new byte[8 * 1024];
				int len = 0;
				while (true) {
					len = bin.read(temp);
					if (len == -1) {
						break;
					} else {
						bos.write(temp, 0, len);
					}
				} 
				temp = bos.toByteArray();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// Decodes at a quarter of each side, a sixteenth of the pixels: an 800x600 image
				// becomes 200x150.
				options.inSampleSize = 4;
				bitmap = BitmapFactory.decodeByteArray(temp, 0, temp.length,options);
				fin.close();
				bin.close();
				bos.close();
				if (bitmap != null)
					System.out.println("\u8bfb\u53d6\u5e94\u7528\u6b22\u8fce\u56fe\u7247\u6210\u529f\uff01\uff01");
			}
		}
		return bitmap;
	}

	/**
	 * 向sd卡写入图片
	 * 默认为jpg格式
	 */
	public synchronized static void saveBitmapToSD(String path, String fileName, Bitmap bitmap) throws IOException {
		// Writes only when name and bitmap are present and storage is mounted, otherwise returns
		// silently. Being static synchronized, it shares the class lock with saveWelcomePicToSD,
		// so the two never write at once.
		if (fileName != null && !"".equals(fileName) && bitmap != null && isHaveSdcard()) {
			// 存放这个新图片的文件夹路径
			String tempPath = getSDPath() + "/" + path + "/";
			// 取得要存入的文件
			File file = new File(tempPath);
			boolean isExit = false;
			// A missing folder is created level by level through createFile, and the write goes
			// ahead only if the folder exists afterwards.
			if (!file.exists()) {
				file = createFile(path);
			}
			if (file.exists()) {
				isExit = true;
			}
			if (isExit) {
				// 转换bitmap为字节流
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// JPEG quality 75; ".jpg" is always appended, so passing "photo.jpg" writes
				// "photo.jpg.jpg".
				bitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);

				byte[] bitmapByteArray = os.toByteArray();
				String newBitName = fileName + ".jpg";
				File file1 = new File(tempPath + newBitName);
				file1.createNewFile();
				// FileOutputStream truncates, so an existing image of the same name is replaced;
				// finally closes both streams even when the write fails, and the exception still
				// reaches the caller.
				FileOutputStream fos = new FileOutputStream(file1);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					bos.write(bitmapByteArray);
					bos.flush();
				} finally {
					bos.close();
					fos.close();
				}
				os.close();
			}
		}
	}
	
	/**
	 * 向sd卡写入图片
	 * 默认为jpg格式
	 */
	public synchronized static void saveWelcomePicToSD(Activity context,String path, String fileName,final String imgUrl, final Bitmap bitmap)
			throws IOException {
		// Same steps and rules as saveBitmapToSD, under the same class lock, but encodes at JPEG
		// quality 50.
		if (fileName != null && !"".equals(fileName) && bitmap != null && isHaveSdcard()) {
			// 存放这个新图片的文件夹路径
			String tempPath = getSDPath() + "/" + path + "/";
			// 取得要存入的文件
			File file = new File(tempPath);
			boolean isExit = false;
			if (!file.exists()) {
				file = createFile(path);
			}
			if (file.exists()) {
				isExit = true;
			}
			if (isExit) {
				// 转换bitmap为字节流
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
				byte[] bitmapByteArray = os.toByteArray();
				String newBitName = fileName + ".jpg";
				File file1 = new File(tempPath + newBitName);
				file1.createNewFile();
				FileOutputStream fos = new FileOutputStream(file1);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					bos.write(bitmapByteArray);
					bos.flush();
				} finally {
					bos.close();
					fos.close();
				}
				os.close();
			}
		}
	}

	/**
	 * 在sdCard下逐级创建目录
	 * 路径名eg:   aaa/bbb/ccc
	 */
	public static File createFile(String path) {
		// Splits path on "/" and, from the storage root, makes each level that does not exist:
		// "aaa/bbb" makes root/aaa, then root/aaa/bbb. A leading slash gives an empty first
		// segment, so "/jinghua/" first checks root + "/", and split drops the trailing empty
		// segment.
		String sdParh=UtilTools.getSDPath();
		
		String[] filePath=path.split("/");
		File file = null;
		StringBuilder sb=new StringBuilder();
		sb.append(sdParh);
		for (String pathName : filePath) {
			sb.append("/"+pathName);
			file = new File(sb.toString());
			if (!file.exists())
				file.mkdir();
		}

		return file;//返回最后路径所对应的file
	}

	
	
	
	/* 下载图片并保存到sd卡 */
	public void getUrlImgtoSdcard(String imageUrl) {

		// The request blocks the calling thread until the response arrives.
		HttpGet httpRequest = new HttpGet(imageUrl);
		HttpClient httpclient = new DefaultHttpClient();
		HttpResponse httpResponse;

		try {
			httpResponse = httpclient.execute(httpRequest);
			// Only a 200 response is decoded and saved as jh_welcome.jpg in the jinghua folder;
			// any other status writes nothing.
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream is = httpEntity.getContent();
				System.out.println(is.available());
				System.out.println("Get, Yes!");
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				saveBitmapToSD("/jinghua/", "jh_welcome", bitmap);
				is.close();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Shutting down the connection manager in finally releases the client's connections on
			// success, non-200 and error paths alike.
			httpclient.getConnectionManager().shutdown();
		}
	}
	
	
	
}
