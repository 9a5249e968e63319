/*
 * Hosts one web page in a WebViewQG and exposes methods its JavaScript can call to refresh, close
 * the window, steer the back key, share, show confirm dialogs, report device and version data, and
 * open further pages. onCreate reads the page URL and local-page parameter from the launching
 * Intent, builds the WebView, then installs the Handlers. refreshQG and openLocalPage route their
 * work through Handlers created on the main thread, so it runs there rather than on the bridge
 * thread. On the back key, toKeyEventBack checks jsFunction, closeValue and backUrl, which the
 * page sets through the bridge, before falling back to WebView history.
 */
package com.velnetia.webapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.common.MyWebViewHandler;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.common.WeChatShare;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UtilTools;
import com.velnetia.webapp.util.serverResoure;
import com.velnetia.webapp.widget.WebViewQG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsDetailActivity extends BaseActivity {
	private Map<Integer,String> responseMap=new HashMap<Integer,String> ();
	/**
	 * Set by the page; the value 1 makes the next back press close the window. resetMyInfos clears
	 * it.
	 */
	private String closeValue = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
		// 获取调用时加载的页面URL
		Intent intent = getIntent();
		loadIngUrl = intent.getStringExtra("newUrl");
		// A non-empty param extra becomes pageLocal and switches addWebView to is_server 0; an
		// empty one keeps is_server at 1.
		String page_param = intent.getStringExtra("param");
		int is_server = 1;
		if (!page_param.equals("")){
			pageLocal = page_param;
			is_server = 0;
		}
		hiddenNewWindowTop = intent.getStringExtra("hiddenNewWindowTop");
		loadingStyle = intent.getStringExtra("loadingStyle");
		// 创建WebView
		mWebView = (WebViewQG) addWebView(loadIngUrl,is_server, true);
		// initView must run after mWebView is built, because it installs the WebView as the
		// content view.
		initView();
	}

	private void initView() {
		// 向主页面添加WebView
		setContentView(mWebView);
		// 打开进度条
		showProgressBar();
		// 主Handler处理后退按钮业务逻辑
		initMainHandler();
	}

	/**
	 * Runs from onCreate on the main thread, so the Handlers created here bind to the main looper
	 * and handle messages sent from bridge threads on that thread.
	 */
	private void initMainHandler() {
		// 检测后退
		handlerBack = getBackHandler();
		handlerNewWebView = new MyWebViewHandler(GoodsDetailActivity.this);
		// 刷新
		refreshHandler = getRefreshHandler();
	}

	// 捕获后退事件
	@SuppressLint("HandlerLeak")
	private Handler getBackHandler() {
		// Any message steps the WebView back one page when it has history and does nothing
		// otherwise.
		return new Handler() {
			public void handleMessage(Message msg) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} 
			}
		};
	}

	// 错误处理 Handler
	@SuppressLint("HandlerLeak")
	private Handler getErrorHandler() {
		// MSG_PAGE_TIMEOUT shows the slow-page dialog only while loading is under 100 percent and
		// some content has already rendered. Its first button just dismisses the dialog and its
		// second closes the window. MSG_PAGE_ERROR loads the bundled 404 page and hides the
		// progress bar, and any exception is printed and swallowed.
		return new Handler() {
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case serverResoure.MSG_PAGE_TIMEOUT:// 页面加载缓慢时显示提示
						if (null != mWebView && mWebView.getProgress() < 100
								&& mWebView.getContentHeight() > 0) {
							dialog("提示",
									getResources().getString(
											R.string.http_slow_notice),
									"继续等待", "返回上级页面",
									new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}, new OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											closeNowWindows(); // 关闭当前窗口
										}
									});
						}
						break;
					case serverResoure.MSG_PAGE_ERROR:// 加载404 页面
							mWebView.loadUrl("file:///android_asset/www/404.html");
							closeProgressBar();
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	private Handler getRefreshHandler(){
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				mWebView.reload();
			}
		};
	}

	// 方法 刷新当前页面
	@JavascriptInterface
	public void refreshQG(){
		// Bridge methods run off the main thread, so the reload is posted to refreshHandler; the
		// message carries no data.
		Message message = new Message();
		refreshHandler.sendMessage(message);
	}
	
	// 方法  关闭当前新窗口
	@Override
	@JavascriptInterface
	public void closeNowWindows() {
		// Marks the WebView as destroyed before finishing the activity.
		closeProgressBar();
		mWebView.setIs_destroy(true);
		finish();
	}
	
	@JavascriptInterface
	public void setBackUrlString(String url){
		// Read by toKeyEventBack: 0 closes the window, and any other non-empty value is loaded on
		// every back press.
		backUrl = url;
	}
	
	@JavascriptInterface
	public void setBackUrlAndJsFunction(String jscontent){
		// Script that runs on the next back press instead of navigating; toKeyEventBack then
		// clears it so it fires once.
		jsFunction = jscontent;
	}
	
	@JavascriptInterface
	public void closeNowWindowByValue(String closeID){
		// Only the value 1 has an effect, making the back key close the window.
		closeValue = closeID;
	}

	@JavascriptInterface
	public String getVersionNow(){
		// Returns a JSON object with versionName and channelCode; if building it throws, an empty
		// string is returned.
		JSONObject json = new JSONObject();
		String s = "";
		try {
		    json.put("versionName", AppContext.dev_vn);
		    json.put("channelCode", AppContext.channelCode);
		    s = json.toString();
		} catch (Exception e) {
		    return s;
		}
		return s;
	}
	
	@Override
	@JavascriptInterface
	public String getAppInfo() {
		// Collects device identifiers, build fields and the channel code into one JSON string for
		// the page. A JSONException is printed, and whatever keys were added before it are
		// returned.
		String macAdd = UtilTools.getMacAddress(this);
		String androidID = UtilTools.getAndroid_Id(this);
		String product = android.os.Build.PRODUCT;
		String model = android.os.Build.MODEL;
		String device = android.os.Build.DEVICE;
		String manufacturer = android.os.Build.MANUFACTURER;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		String imsi = telephonyManager.getSubscriberId();   
		String imei = telephonyManager.getDeviceId();
		JSONObject json = new JSONObject();
		
		try {
			json.put("macAdd", macAdd);
			json.put("androidID", androidID);
			json.put("product", product);
			json.put("model", model);
			json.put("device", device);
			json.put("manufacturer", manufacturer);
			json.put("channelCode", AppContext.channelCode);
			json.put("imei", imei);
			json.put("imsi", imsi);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
	
	@JavascriptInterface
	public void wxToShare(String content){
		// The progress bar is shown first and is closed on every path that does not reach sendReq.
		// When the package is missing, the dialog's first button opens a download page in a
		// browser and the second has no listener.
		showProgressBar();
		if(UIHelper.isSoftwareInstalled(GoodsDetailActivity.this, "com.tencent.mm")){
			wechatshare = new WeChatShare(GoodsDetailActivity.this);
			if(wechatshare.regToWX()){
				wechatshare.sendReq(content);
			}else{
				closeProgressBar();
			}
		}else{
			closeProgressBar();
			dialog("提示",
					"您尚未安装微信，需要安装吗？",
					"安装", "取消",
					new OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							Intent intent = new Intent();        
					        intent.setAction("android.intent.action.VIEW");    
					        Uri content_url = Uri.parse("http://weixin.qq.com/d");   
					        intent.setData(content_url);  
					        GoodsDetailActivity.this.startActivity(intent);
						}
					}, null);
		}
	}
	
	@JavascriptInterface
	public void smsToShare(String messsage){
		UIHelper.shareSMSDetail(GoodsDetailActivity.this,messsage);
	}
	
	@JavascriptInterface
	public void setWindowStyle(String jsonStyle){
		try {
			// Only keys present in the JSON overwrite the current values; empty or malformed input
			// leaves both unchanged.
			if(!StringUtil.isEmpty(jsonStyle)){
				JSONObject object = new JSONObject(jsonStyle);
				if(object.has("loadingStyle")){
					loadingStyle = object.getString("loadingStyle");
				}
				if(object.has("hiddenNewWindowTop")){
					hiddenNewWindowTop = object.getString("hiddenNewWindowTop");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public void openExternalDetailUrl(String newUrlJson){
		
		try {
			// Expects newUrl and seller keys. getString throws when either is missing, so the
			// exception is printed and no activity starts.
			JSONObject object = new JSONObject(newUrlJson);
			if(object.has("isFlag")){
				
			}
			mWebView.setIs_pause(false);
			String newUrl = object.getString("newUrl");
			Intent intent = new Intent();
			intent.setClass(this, ExternalDetailActivity.class);
			intent.putExtra("newUrl", newUrl);
			intent.putExtra("seller", object.getString("seller"));
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	@JavascriptInterface
	public void openDialogNotice(String contentStr) {
		String message = "";
		String okMess = "";
		String cancleMess = "";
		try {
			JSONObject object = new JSONObject(contentStr);
			if(object.has("message")){
				message = object.getString("message");
			}
			if(object.has("okMess")){
				okMess = object.getString("okMess");
			}
			if(object.has("cancleMess")){
				cancleMess = object.getString("cancleMess");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The dialog appears only when message, okMess and cancleMess are all non-empty; otherwise
		// nothing is shown and the page gets no answer. The page learns the choice through
		// confirmMyOrder: 1 for the ok button, 0 for cancel.
		if(!StringUtil.isEmpty(message) && !StringUtil.isEmpty(okMess) && !StringUtil.isEmpty(cancleMess)){
			dialog(getString(R.string.title),
					message,
					okMess, 
					cancleMess,
					new OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							mWebView.loadUrl("javascript:confirmMyOrder(1)");
						}
					}, new OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
							mWebView.loadUrl("javascript:confirmMyOrder(0)");
						}
					});
			// A back press on exitDialog is answered like cancel, with confirmMyOrder(0);
			// returning false leaves the key event unconsumed.
			exitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						mWebView.loadUrl("javascript:confirmMyOrder(0)");
					}
					return false;
				}
			});
		}
	}
	
	@JavascriptInterface
	public void exitApp() {
		// The first button, labelled with the cancel string, has no listener. Only the second,
		// labelled ok, closes the progress bar and calls finishActivity.
		dialog(getString(R.string.title),
				getString(R.string.exitapp),
				getString(R.string.cancle),
				getString(R.string.ok), null,
				new OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						dialog.dismiss();
						closeProgressBar();
						finishActivity();
					}
				});
	}

	@Override
	@JavascriptInterface
	public void openLocalPage(String urlJson) {
		// Hands the JSON to MyWebViewHandler so the page opens on the main thread.
		Message message = new Message();
		message.obj = urlJson;
		handlerNewWebView.sendMessage(message);
	}
	
	@JavascriptInterface
	public void openLocalPage2(String urlJson) {
		// Gives the page a second name for the same behaviour.
		openLocalPage(urlJson);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Every key press first blocks the thread for 100 ms before being handled.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 返回上一页面
		boolean ret = true;
		// The back key is always consumed and routed to toKeyEventBack; other keys keep the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toKeyEventBack();
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	// 方法 按键 返回键事件处理
	@Override
	public void toKeyEventBack(){
		// Checks in priority order. A pending jsFunction runs once; closeValue 1 closes the
		// window; backUrl 0 closes it, and any other backUrl is loaded. Failing those, the WebView
		// goes back in history, and with no history the window closes. Example: with jsFunction
		// set and backUrl 0, the first press runs the script and the second closes the window.
		if (!StringUtil.isEmpty(jsFunction)) {
			mWebView.loadUrl("javascript:"+jsFunction);
			jsFunction = null;
		}else if(StringUtil.isSame(closeValue,"1")){
			closeNowWindows();
		}else if (!StringUtil.isEmpty(backUrl)) {
			if (StringUtil.isSame(backUrl, "0")) {
				closeNowWindows();
			} else {
				mWebView.loadUrl(backUrl);
			}
		}else if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else if (!mWebView.canGoBack()) {
			closeNowWindows();
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REFRESH_ITEM: // 刷新
			is_local = true;
			mWebView.reload();
			break;
		case EXIT_ITEM: // 退出
			// Shows the same exit dialog as exitApp, but its ok button only finishes the activity
			// and leaves the progress bar as it is.
			dialog(getString(R.string.title),
					getString(R.string.exitapp),
					getString(R.string.cancle),
					getString(R.string.ok),
					null,
					new OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							finishActivity();
						}
					});
			break;
		}
		// super is called for every item, including the two handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void resetMyInfos(){
		super.resetMyInfos();
		// Also clears closeValue, so a later back press no longer closes the window through that
		// value.
		closeValue = "";
	}

}
