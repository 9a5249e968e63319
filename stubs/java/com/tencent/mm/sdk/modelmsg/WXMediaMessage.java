package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's web-page message, written from this app's calls
 * (common.WeChatShare): title, description, page url and thumbnail bytes.
 */
public class WXMediaMessage {
	public String title;
	public String description;
	public String webpageUrl;
	public byte[] thumbData;
}
