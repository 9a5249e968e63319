/*
 * Reacts to connectivity broadcasts by starting or stopping an APK upgrade download. When
 * AppContext.channelCode is still empty, it first fills the shared version name, version code and
 * channel from package info and application meta-data. It then starts the download only when
 * NetworkUtils reports type 4, and stops it for any other type.
 */
package com.velnetia.webapp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.service.AppUpgradeService;
import com.velnetia.webapp.util.NetworkUtils;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.serverResoure;

public class NetworkChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int state = NetworkUtils.getNetWorkType(context);
		if (StringUtil.isEmpty(AppContext.channelCode)) {
			try {
				PackageManager manager = context.getPackageManager();
				String packageName = context.getPackageName();
				PackageInfo info = manager.getPackageInfo(packageName, 0);
				AppContext.dev_vn = "v" + info.versionName;
				AppContext.dev_vncode = info.versionCode;
				ApplicationInfo appInfo = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				// The channel is read as an integer meta-data value and turned into a string, so
				// 12 becomes "12". Once it is filled, later broadcasts skip the package lookups.
				AppContext.channelCode = appInfo.metaData.getInt("channel") + "";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		if (state == 4) {
			// The URL is the server URL for index 2, then the "v"-prefixed version name, then the
			// version code as a query, e.g. base + "/v1.2?dev_vncode=5".
			String url = serverResoure.getServerUrl(2) + "/" + AppContext.dev_vn + "?dev_vncode=" + AppContext.dev_vncode;
			AppUpgradeService.actionDownloadApk(context, url);
		} else {
			AppUpgradeService.actionStopDownApk(context);
		}
	}

}
