/*
 * Loads a page into the activity's WebView on request from a message whose obj, as a string, is a
 * JSON object. The url key is required. param is stored on the activity through setPageLocal, and
 * is_server is handed to loadQgUrl; when these keys are absent they leave an empty string or 0.
 * Any parse or load failure is printed and ignored.
 */
package com.velnetia.webapp.common;

import android.os.Handler;
import android.os.Message;

import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.widget.WebViewQG;

import org.json.JSONObject;

/**
 * 
 *@ClassName: MyWebViewHandler.java
 *@Description: 本文件处理WebView通过协议跳转页面逻辑
 */
public class MyWebViewHandler extends Handler {
	private BaseActivity context = null;

	/**
	 * 构造函数
	 * @param context
	 */
	public MyWebViewHandler(BaseActivity context) {
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		try {
			String urlJson = msg.obj.toString();
			// 解析json字符串: url, param, is_new, is_server, is_close
			JSONObject jsonRoot = new JSONObject(urlJson);

			// getString throws when url is missing, so the catch below prints the error and
			// nothing loads.
			String url = jsonRoot.getString("url");

			String pageLocal = "";// local param
			int is_new = 0; // 是否新窗口打开
			int is_server = 0;
			int is_close = 0;

			WebViewQG mWebView = context.getmWebView();
			
			String currentUrl = null;
			if (StringUtil.isEmpty(mWebView.getTag())) {
				currentUrl = null;
			} else {
				currentUrl = mWebView.getTag().toString();
			}

			if (jsonRoot.has("param")) {
				pageLocal = jsonRoot.getString("param");
			}

			if (jsonRoot.has("is_new")) {
				is_new = jsonRoot.getInt("is_new");
			}

			if (jsonRoot.has("is_server")) {
				is_server = jsonRoot.getInt("is_server");
			}

			if (jsonRoot.has("is_close")) {
				is_close = jsonRoot.getInt("is_close");
			}
			context.setPageLocal(pageLocal);

			mWebView.loadQgUrl(url, is_server, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
