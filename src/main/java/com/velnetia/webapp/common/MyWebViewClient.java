/*
 * Keeps WebView navigation under the activity's control: every link is handled here rather than by
 * the WebView, each page start resets the loading flag, and load errors go back to the activity as
 * messages.
 */
package com.velnetia.webapp.common;

import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.NetworkUtils;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.serverResoure;

/**
 * 
 *@ClassName: MyWebViewClient.java
 *@Description: WebView客户端操作
 */
public class MyWebViewClient extends WebViewClient {
	/* 判断是否显示载入条 */
	private boolean is_show_loading = true;

	/* 基类窗口 */
	private BaseActivity context;

	/**
	 * 构造函数
	 * @param context
	 */
	public MyWebViewClient(BaseActivity context) {
		super();
		this.context = context;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		//no network
		if(NetworkUtils.getNetWorkType(context)==0){
        	context.showWarningInfo("网络链接超时，请稍后再试", 1);
        	view.stopLoading();
        }else{
			context.getIsNewWindow();
			//禁止外链访问
			if(MyUrlHelper.isAllowUrl(url)){
				//新的url重置原来的操作信息
				context.resetMyInfos();
				view.loadUrl(url);
				
				// The tag keeps the last approved URL, and MyWebViewHandler reads it back as the
				// current page.
				view.setTag(url);
				context.setLoadIngUrl(url);
			}
			
        }
		// Returning true for every URL means the WebView never navigates by itself, so URLs that
		// fail isAllowUrl are simply dropped.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		view.requestFocus();
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		/*404页面关闭载入条*/
		if(StringUtil.isSame("file:///android_asset/www/404.html", url)){
			context.closeProgressBar();
		}
		/* 如果存取的中转站内容,需要忽略第一次的跳转转向. */
		if (context.getNumStart() == 1) {
			context.setNumStart(0);
		}
		is_show_loading = true;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description,
			String failingUrl) {
		context.cancelMyTimerTask();
		is_show_loading = false;
		Message m = new Message();
		// MyErrorHandler answers this code by loading the local 404 page.
		m.what = serverResoure.MSG_PAGE_ERROR;
		context.sendMyReceivedError(m);
	}
	

}
