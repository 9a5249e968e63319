package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX, written from this app's calls
 * (common.WeChatShare): a message for a chat or for the timeline.
 */
public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
