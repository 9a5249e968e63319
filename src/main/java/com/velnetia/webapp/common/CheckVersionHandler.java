/*
 * Turns an update notice, passed as a JSONObject in the message, into a version-update dialog.
 * Before offering a download, it looks in the download directory on external storage for an APK,
 * named by DownloadUtils from the download URL. checkApkFile accepts that file only when its
 * package name matches this app and its signatures are non-empty and equal to the installed app's.
 * A usable file switches the dialog to install wording with type 3 and hands the dialog the file
 * path. handleMessage and checkApkFile both use the BaseActivity, which only the one-argument
 * constructor sets.
 */
package com.velnetia.webapp.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.velnetia.webapp.R;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.tips.QgCheckVersionDialog;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.DownloadUtils;

import java.io.File;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *@ClassName CheckVersionHandler.java
 *@Description 版本检测类
 */
public class CheckVersionHandler extends Handler{
	private BaseActivity context = null;
	private String apkPath = null;
	
	public CheckVersionHandler(){
		
	}
	
	/**
	 * 构造函数
	 */
	public CheckVersionHandler(BaseActivity context) {
		this.context = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Must be a JSONObject with info, rVersion and downloadurl, plus updateType when no usable
		// APK is found; a missing key throws JSONException and no dialog appears.
		JSONObject obj = (JSONObject)msg.obj;
		try{
			QgCheckVersionDialog qvd = new QgCheckVersionDialog(context);
			Resources res = context.getResources();
			String title = res.getString(R.string.version_update);//默认提示版本更新
			String message = obj.getString("info");
			String rVersion = obj.getString("rVersion");
			String cancleMess = res.getString(R.string.version_update_cancel);
			String okMess = res.getString(R.string.version_update_ok);
			String downloadurl = obj.getString("downloadurl");
			qvd.downloadurl = downloadurl;
			File sdcard = Environment.getExternalStorageDirectory();
			File destDir = new File(sdcard + "/" + Memory.DIR_DOWNLOAD);
			String apkName = DownloadUtils.getApkNameByUrl(downloadurl);
			File apk = new File(destDir, apkName);
			if(apk.exists() && apk.isFile() && checkApkFile(apk.getAbsolutePath())){
				title = res.getString(R.string.app_update_title);
				okMess = res.getString(R.string.app_update_ok);
				this.setApkPath(apk.getAbsolutePath());
				qvd.apkPath = apkPath;
				qvd.show(title, message,rVersion,cancleMess,okMess,3);
			}else{
				//updateType 为强制更新时 type 为1
				int type = 0;
				if(Memory.updateTypeMust.equals(obj.getString("updateType"))){
					type = 1;
				}
				qvd.show(title, message,rVersion,cancleMess,okMess,type);
			}
		} catch(JSONException je){
			je.printStackTrace();
		}
		//下次首次启动不检测版本更新
		if (Memory.noticeupgrade == 1) {
			Memory.noticeupgrade = 0;
		}
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}
	
	/**
	 * 
	 * @Title: checkApkFile
	 * @Description: 验证一个Apk文件是否可用
	 * @param apkFilePath
	 * @return
	 * boolean
	 */
	public boolean checkApkFile(final String apkFilePath) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pInfo = pm.getPackageArchiveInfo(
					apkFilePath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SIGNATURES);
			if (pInfo == null) {
				result = false;
			} else {
				String packageName = context.getPackageName();
				PackageInfo current = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
				result = packageName.equals(pInfo.packageName)
						&& pInfo.signatures != null && pInfo.signatures.length > 0
						&& Arrays.equals(pInfo.signatures, current.signatures);
			}
		} catch (Exception e) {
			// Any exception, such as the archive being unreadable, reports the file as unusable.
			result = false;
			e.printStackTrace();
		}
		return result;
	}
}
