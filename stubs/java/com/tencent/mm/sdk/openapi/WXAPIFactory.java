package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory, written from this app's calls. sendReq starts the
 * WeChat app (package WX_PACKAGE, action ACTION_SEND_MESSAGE, FLAG_ACTIVITY_NEW_TASK) with the
 * extras appid, scene (int), title, description, webpageUrl and thumbData (byte[] or null).
 */
public class WXAPIFactory {
	public static final String WX_PACKAGE = "com.tencent.mm";
	public static final String ACTION_SEND_MESSAGE = "com.tencent.mm.action.SEND_MESSAGE";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new WXApi(context, appId);
	}

	private static class WXApi implements IWXAPI {
		private Context context;
		private String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			try {
				context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
			this.appId = appId;
			return true;
		}

		public void sendReq(SendMessageToWX.Req req) {
			Intent intent = new Intent(ACTION_SEND_MESSAGE);
			intent.setPackage(WX_PACKAGE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("appid", appId);
			intent.putExtra("scene", req.scene);
			intent.putExtra("title", req.message.title);
			intent.putExtra("description", req.message.description);
			intent.putExtra("webpageUrl", req.message.webpageUrl);
			intent.putExtra("thumbData", req.message.thumbData);
			context.startActivity(intent);
		}
	}
}
