package com.velnetia.webapp.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velnetia.webapp.model.Memory;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信分享: a web page (json keys title, summary, url; the app icon as its picture) sent to a
 * WeChat chat, or to the timeline when the json's target is "pengyouquan" (the share popup offers
 * "weixin" and "pengyouquan").
 */
public class WeChatShare {
	private static final int THUMB_SIZE = 100;

	private Activity mActivity;
	private IWXAPI api;

	public WeChatShare(Activity activity) {
		mActivity = activity;
	}

	/**
	 * 注册到微信
	 */
	public boolean regToWX() {
		api = WXAPIFactory.createWXAPI(mActivity, Memory.APP_ID);
		return api.registerApp(Memory.APP_ID);
	}

	/**
	 * 分享网页到微信
	 * @param json String
	 */
	public void sendReq(String json) {
		WXMediaMessage msg = new WXMediaMessage();
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.scene = SendMessageToWX.Req.WXSceneSession;
		try {
			JSONObject obj = new JSONObject(json);
			if(obj.has("title")) msg.title = obj.getString("title");
			if(obj.has("summary")) msg.description = obj.getString("summary");
			if(obj.has("url")) msg.webpageUrl = obj.getString("url");
			if(obj.has("target") && "pengyouquan".equals(obj.getString("target"))){
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Bitmap icon = BitmapFactory.decodeResource(mActivity.getResources(), mActivity.getApplicationInfo().icon);
		if(icon != null){
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createScaledBitmap(icon, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.PNG, 100, out);
			msg.thumbData = out.toByteArray();
		}
		req.message = msg;
		api.sendReq(req);
	}
}
