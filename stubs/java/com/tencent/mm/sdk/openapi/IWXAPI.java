package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's IWXAPI, written from this app's calls (common.WeChatShare).
 */
public interface IWXAPI {
	/**
	 * Keeps appId for the requests; true when the WeChat app is installed.
	 */
	boolean registerApp(String appId);

	/**
	 * Hands the request to the WeChat app as an activity intent.
	 */
	void sendReq(SendMessageToWX.Req req);
}
