package com.tencent.tauth;

/**
 * Stand-in for the QQ connect SDK's token (what Tencent.getQQToken() returns), written from this
 * app's calls: the session the app set on its Tencent object.
 */
public class QQToken {
	String accessToken;
	String openId;
	long expiresAt;

	public String getOpenId() {
		return openId;
	}
}
