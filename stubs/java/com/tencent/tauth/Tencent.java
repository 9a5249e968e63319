package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ connect SDK's Tencent, written from this app's calls. login, shareToQQ and
 * shareToQzone hand the request to the QQ app (package QQ_PACKAGE) with startActivityForResult;
 * onActivityResult hands the QQ app's answer to the listener of that request. RESULT_CANCELED is a
 * cancel; an answer without data or with a non-zero int extra "error_code" (and "error_msg") is an
 * error; otherwise a login gives a JSONObject of the String extras access_token, openid and
 * expires_in, and a share an empty JSONObject.
 */
public class Tencent {
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
	public static final String ACTION_SHARE_TO_QQ = "com.tencent.mobileqq.action.SHARE_TO_QQ";
	public static final String ACTION_SHARE_TO_QZONE = "com.tencent.mobileqq.action.SHARE_TO_QZONE";
	public static final int REQUEST_LOGIN = 11101;
	public static final int REQUEST_SHARE_TO_QQ = 10103;
	public static final int REQUEST_SHARE_TO_QZONE = 10104;

	private String appId;
	private QQToken token = new QQToken();
	private int pendingRequest = -1;
	private IUiListener pendingListener;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void login(Activity activity, String scope, IUiListener listener) {
		Intent intent = request(ACTION_LOGIN, REQUEST_LOGIN, listener);
		intent.putExtra("scope", scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = request(ACTION_SHARE_TO_QQ, REQUEST_SHARE_TO_QQ, listener);
		intent.putExtras(params);
		activity.startActivityForResult(intent, REQUEST_SHARE_TO_QQ);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = request(ACTION_SHARE_TO_QZONE, REQUEST_SHARE_TO_QZONE, listener);
		intent.putExtras(params);
		activity.startActivityForResult(intent, REQUEST_SHARE_TO_QZONE);
	}

	private Intent request(String action, int requestCode, IUiListener listener) {
		pendingRequest = requestCode;
		pendingListener = listener;
		Intent intent = new Intent(action);
		intent.setPackage(QQ_PACKAGE);
		intent.putExtra("appid", appId);
		return intent;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != pendingRequest || pendingListener == null) {
			return;
		}
		IUiListener listener = pendingListener;
		pendingRequest = -1;
		pendingListener = null;
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onCancel();
		} else if (data == null) {
			listener.onError(new UiError(-1, "no answer"));
		} else if (data.getIntExtra("error_code", 0) != 0) {
			listener.onError(new UiError(data.getIntExtra("error_code", 0), data.getStringExtra("error_msg")));
		} else if (requestCode == REQUEST_LOGIN) {
			JSONObject response = new JSONObject();
			try {
				response.put("access_token", data.getStringExtra("access_token"));
				response.put("openid", data.getStringExtra("openid"));
				response.put("expires_in", data.getStringExtra("expires_in"));
			} catch (JSONException e) {
			}
			listener.onComplete(response);
		} else {
			listener.onComplete(new JSONObject());
		}
	}

	/**
	 * expiresIn is in seconds from now.
	 */
	public void setAccessToken(String accessToken, String expiresIn) {
		token.accessToken = accessToken;
		token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}

	public void setOpenId(String openId) {
		token.openId = openId;
	}

	public boolean isSessionValid() {
		return token.accessToken != null && System.currentTimeMillis() < token.expiresAt;
	}

	public QQToken getQQToken() {
		return token;
	}
}
