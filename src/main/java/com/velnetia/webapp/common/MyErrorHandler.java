package com.velnetia.webapp.common;

import android.os.Handler;
import android.os.Message;

import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.serverResoure;
import com.velnetia.webapp.widget.WebViewQG;

/**
 * 
 *@ClassName: MyErrorHandler.java
 *@Description: 进行出错处理
 */
public class MyErrorHandler extends Handler {
	private BaseActivity context = null;

	/**
	 * 构造函数
	 */
	public MyErrorHandler(BaseActivity context) {
		this.context = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		try {
			WebViewQG mWebView = context.getmWebView();
			
			//关闭载入条
			context.closeProgressBar();
			// The progress bar is closed for every code. A timeout shows the timeout page, an error
			// loads the bundled 404 page, and other codes do nothing more.
			switch (msg.what) {
			case serverResoure.MSG_PAGE_TIMEOUT:
				// 显示超时页面
				if (mWebView != null) {
					context.showTimeout();
                }
				break;
			case serverResoure.MSG_PAGE_ERROR:
				// 加载404页面
				if (mWebView != null) {
					mWebView.loadUrl("file:///android_asset/www/404.html");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
