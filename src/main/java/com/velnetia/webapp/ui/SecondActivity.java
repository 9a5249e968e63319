/*
 * Shows one web page per activity instance in a WebViewQG held in a ViewFlipper, with the URL
 * built from the launching intent's extras. Page scripts call the @JavascriptInterface methods,
 * which WebView runs on its own bridge thread, not the main thread. Methods that touch views or
 * the WebView therefore post a Message to a Handler built on the main thread. Native popup and
 * menu clicks go the other way, calling the page's syncPageContent(code) through "javascript:"
 * URLs. Opening a page starts another SecondActivity with the same extras keys, and the close
 * methods hand result codes back to the caller.
 */
package com.velnetia.webapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.anim.ShoppingCartAnim;
import com.velnetia.webapp.common.MyWebViewHandler;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.common.WeChatShare;
import com.velnetia.webapp.entity.TitleViewTag;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.widget.WebViewQG;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared here, such as mWebView, pageUtil, handlerBack, refreshHandler,
 * jsFunction and noticeImgNet, are inherited from BaseActivity.
 */
public class SecondActivity extends BaseActivity {
	private static final boolean DEBUG = false;
	/**
	 * Carries five kinds of work, chosen by msg.what: 1 second-header title, 2 header state JSON,
	 * 3 cart animation, 4 club message counts, 5 plate title.
	 */
	private Handler updateTitleHandler;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// All setup is done in redirectTo2 while the activity is being created.
		redirectTo2();
	}

	public void redirectTo2() {
		appContext = (AppContext) getApplication();
		Intent intent = getIntent();
		String newUrl = intent.getStringExtra("newUrl");
		if (newUrl == null || newUrl.equals("")) {
			// finish() does not stop this method, so the return keeps the layout and WebView from
			// being built for an empty URL.
			SecondActivity.this.finish();
			return;
		}
		String page_param = intent.getStringExtra("param");
		if (page_param != null && !page_param.equals("")) {
			// pageLocal is only overwritten by a non-empty param; otherwise it keeps whatever
			// value it already had.
			pageLocal = page_param;
		}
		int isServer = intent.getIntExtra("isServer", 0);
		int isOutter = intent.getIntExtra("isOutter", 0);
		String urlString = "";
		// 判断是否是外部链接
		if (isServer == 1) {// 网络型URL
			if (isOutter == 0) {// 内部URL
				// parametersUrl is appended verbatim; no separator is added here.
				urlString = "http://www.shop.example/app/" + newUrl + parametersUrl;
			} else {// 外部URL
				urlString = newUrl;
			}
		} else {// 本地型URL
			urlString = newUrl;
		}
		activities.add(SecondActivity.this);
		// Must run before the WebView is created, because the page can call refreshQG,
		// updateHeaderTitle and the like as soon as it loads, and those calls post to these
		// handler fields.
		initMainHandler();

		setContentView(R.layout.second);
		qg_page_def = findViewById(R.id.qg_page_loading);
		ViewFlipper vf = (ViewFlipper) findViewById(R.id.second_view);
		home_view = vf;
		// mWebView is assigned before it is added to the flipper, so the handlers and bridge
		// methods refer to the same view that is displayed.
		mWebView = (WebViewQG) addWebView(urlString, isServer, true);
		vf.addView(mWebView);
	}

	/**
	 * 初始化Handler
	 */
	private void initMainHandler() {
		// Each no-argument Handler binds to the looper of the creating thread, which is the main
		// thread during onCreate, so its handleMessage may touch views.
		handlerBack = getBackHandler();
		handlerNewWebView = new MyWebViewHandler(SecondActivity.this);
		refreshHandler = getRefreshHandler();
		updateTitleHandler = getUpdateTitleHandler();
	}

	/**
	 * 处理回退操作
	 */
	@SuppressLint("HandlerLeak")
	private Handler getBackHandler() {

		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Goes back only when there is history; with none the message is ignored.
				if (mWebView.canGoBack()) {
					mWebView.goBack();

				}

			}
		};

	}

	/**
	 * 获得刷新的Handler
	 */
	private Handler getRefreshHandler() {

		return new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Reloads the current page on the main thread for refreshQG.
				mWebView.reload();

			}
		};

	}

	/**
	 * 获得更新标题的handler
	 */
	@SuppressLint("CutPasteId")
	private Handler getUpdateTitleHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The outer catch logs and drops a message that fails, for example a missing view
				// or a null tag, so one bad update does not crash the activity.
				try {
					switch (msg.what) {
					case 1:// 修改文本
					{
						// The title TextView is the child tagged "text" inside top_second_title; a
						// null obj leaves the current text.
						View second_title = findViewById(R.id.top_second_title);
						TextView tView = (TextView) second_title.findViewWithTag("text");
						if (tView != null) {
							if (msg.obj != null) {
								tView.setText(msg.obj.toString());
							}
						}
					}
					break;
					case 2: {// 头部相关信息的状态
						if (msg.obj != null) {
							JSONObject obj = (JSONObject) msg.obj;
							try {
								// getString throws when "key" is absent; the inner catch then
								// swallows it and the header stays unchanged.
								String key = obj.getString("key");
								if (!StringUtil.isEmpty(key)) {
									if (key.equals("shopping/index")) {
										// 设置栏目名称
										TextView midtitleView = (TextView) findViewById(R.id.top_second_title)
												.findViewWithTag("text");
										if (midtitleView != null && obj.has("title")) {
											midtitleView.setText(obj.getString("title"));
										}
										// 设置收藏中的相关信息
										if (obj.has("favid")) {
											int favid = obj.getInt("favid");
											// favid is passed on as the item state; for tel and qq
											// only the key's presence matters, and the state 1 is
											// sent.
											pageUtil.updateRightItemText("pop2_collect", "", favid);
										}
										if (obj.has("tel")) {
											pageUtil.updateRightItemText("pop2_call", "", 1);
										}
										if (obj.has("qq")) {
											pageUtil.updateRightItemText("pop2_qq", "", 1);
										}

									} else if (key.equals("shopping/order_comment")) { // 晒单时菜单状态的相关变换
										if (obj.has("sign")) {
											// sign comes from the page's order-comment screen and
											// sets the state of the right header button.
											int sign = obj.getInt("sign");
											pageUtil.updateRightItemText("btn_second_right_txt", "", sign);
										}
									}

								}
							} catch (JSONException e) {

							}
						}
					}
						break;
					case 3: // 添加到购物车，显示动画
					{
						// Unboxes the Integer that addToCart boxed from its int argument.
						int num_add = (Integer) msg.obj;
						new ShoppingCartAnim(SecondActivity.this).show(num_add);
					}
						break;
					case 4:// 更新俱乐部消息数量
						if (msg.obj != null) {
							JSONObject obj = (JSONObject) msg.obj;
							try {
								int fans = obj.getInt("fans");
								int comments = obj.getInt("comments");
								int letters = obj.getInt("letters");
								// 计算消息总数量
								int msg_count = fans + comments + letters;
								if (msg_count > 0) {
									findViewById(R.id.btn_plate_msg).findViewWithTag("num").setVisibility(
											View.VISIBLE);
								} else {
									findViewById(R.id.btn_plate_msg).findViewWithTag("num")
											.setVisibility(View.GONE);
								}
								pageUtil.updateClubMessage(fans, comments, letters);
							} catch (JSONException e) {

							}
						}
						break;
					case 5:// 修改圈子标题
					{
						View top_plate_title = findViewById(R.id.top_plate_title);
						TextView pView = (TextView) top_plate_title.findViewWithTag("text");
						if (pView != null) {
							if (msg.obj != null) {

								// The header text comes from tag.toString(), so the title set here
								// is shown together with the filter name that clubPopClick stores
								// in the same TitleViewTag.
								TitleViewTag tag = (TitleViewTag) top_plate_title.getTag();
								tag.setTitleName(msg.obj.toString());
								top_plate_title.setTag(tag);
								pView.setText(tag.toString());
								// The "btn" child is shown only once a title has been applied.
								top_plate_title.findViewWithTag("btn").setVisibility(View.VISIBLE);
							}
						}
					}
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};
	}

	@JavascriptInterface
	public void refreshQG() {
		Message message = new Message();
		// An empty message is enough, because refreshHandler ignores the content and only reloads,
		// moving the WebView call onto the main thread.
		refreshHandler.sendMessage(message);

	}

	// 设置返回页面的URL地址
	@JavascriptInterface
	public void setBackUrlString(String url) {
		// Only stores the value; nothing in this class reads it.
		backUrl = url;
	}

	// (网页)获得当前应用版本的版本名称和渠道号,主要给网页使用
	@JavascriptInterface
	public String getVersionNow() {
		JSONObject json = new JSONObject();
		try {
			// Concatenating "" turns a null versionName into the text "null". If getPackageInfo
			// throws, channelCode is not added either, because both puts share the try, and the
			// result is "{}".
			json.put("versionName", getPackageManager().getPackageInfo(getPackageName(), 0).versionName + "");
			json.put("channelCode", AppContext.channelCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

	/**
	 * 是否存在网络通知
	 * 
	 * @param notice
	 */
	@JavascriptInterface
	public void getNoticeImgNet(String notice) {
		// Text that is not a number becomes 0; toKeyEventBack also resets this to 0 after a
		// history step.
		noticeImgNet = StringUtil.parseInt(notice, 0);
	}

	@JavascriptInterface
	public void backNotice(String message) {

		// 隐藏输入法面板
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard first, but only when a view has focus to provide a window token.
		boolean isOpen = imm.isActive();
		if (isOpen && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		dialog(getString(R.string.title), message, null, getString(R.string.ok), null,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The check here and the one in handlerBack both require history, so OK
						// with no history just dismisses.
						dialog.dismiss();
						if (mWebView.canGoBack()) {
							Message msg = new Message();
							handlerBack.sendMessage(msg);
						}
					}
				});

	}

	/**
	 * 设置打开新页面的标识
	 * 
	 * @param isFlag
	 */
	public void setIsNewWindowUrl(int isFlag) {
		isNewWindow = isFlag;
	}

	/**
	 * 打开新窗口
	 * 
	 * @param newUrlJson
	 */
	@JavascriptInterface
	public void openNewWindow(String newUrlJson) {
		// Same behaviour as openNewActivity; kept as a separate name for page scripts.
		openNewActivity(newUrlJson);
	}

	// 微信分享
	@JavascriptInterface
	public void wxToShare(String content) {
		// Needs the WeChat package installed; a failed registration shows a toast with error code
		// 501 instead of sharing.
		if (UIHelper.isSoftwareInstalled(SecondActivity.this, "com.tencent.mm")) {
			wechatshare = new WeChatShare(SecondActivity.this);
			if (wechatshare.regToWX()) {
				wechatshare.sendReq(content);// 分享内容到微信
			} else {
				UIHelper.ToastMessage(SecondActivity.this, "微信分享失败，错误码501", Toast.LENGTH_LONG);
			}
		} else {
			showWarningInfo("您尚未安装微信，请先安装", 1);
		}
	}

	// 短信分享
	@JavascriptInterface
	public void smsToShare(String messsage) {
		UIHelper.shareSMSDetail(SecondActivity.this, messsage);
	}

	// 设置返回事件的时候的js代码
	@JavascriptInterface
	public void setBackUrlAndJsFunction(String jscontent) {
		// While set and non-empty, the back key runs this script instead of native navigation.
		// Nothing in this class clears it, so it stays in force for the life of the activity.
		jsFunction = jscontent;
	}

	// 退出应用
	@JavascriptInterface
	public void exitApp() {

		dialog(getString(R.string.title), getString(R.string.exitapp), getString(R.string.cancle),
				getString(R.string.ok), null, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishActivity();

					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key always returns true, so the default finish never runs and toKeyEventBack
		// alone decides what happens.
		boolean flag = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			is_stop_imgcache = true;
			toKeyEventBack();
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	@Override
	public void toKeyEventBack() {
		// 处理返回事件
		if (!StringUtil.isEmpty(jsFunction)) {// 有设置返回函数则执行该函数
			// The "javascript:" prefix makes loadUrl run the stored code in the current page.
			mWebView.loadUrl("javascript:" + jsFunction);
		} else {// 否则执行默认的关闭窗口的操作
			// An empty URL, the bundled 404 page or about:blank always closes the window, even
			// with history. Example: going back from the 404 page with earlier pages in history
			// still finishes the activity.
			if (!StringUtil.isEmpty(mWebView.getUrl())
					&& !StringUtil.isSame("file:///android_asset/www/404.html", mWebView.getUrl())
					&& !StringUtil.isSame("about:blank", mWebView.getUrl())) {
				if (mWebView.canGoBack()) {
					mWebView.doMyBack();
					noticeImgNet = 0;// 关闭通知
				} else if (!mWebView.canGoBack()) {
					closeNowWindows();
				}

			} else {
				closeNowWindows();
			}
		}
	}

	/* 菜单、返回键响应 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 是否选择菜单项
		switch (item.getItemId()) {
		case REFRESH_ITEM:
			showProgressBar();
			// is_local is set before the reload so the reload may use the local cached state.
			is_local = true;// 本地态的缓存可以直接刷新
			mWebView.reload();
			break;
		case EXIT_ITEM:
			// 退出
			dialog(getString(R.string.title), getString(R.string.exitapp), getString(R.string.cancle),
					getString(R.string.ok), null, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							finishActivity();

						}
					});
			break;
		default:
			break;
		}
		// Both items are handled here and then still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	@JavascriptInterface
	public void openNewActivity(String newUrlJson) {

		// AppContext.is_click works as a global guard: while it is true, the request is ignored.
		if (!AppContext.is_click) {
			mWebView.setIs_pause(false);// 设置当前窗口非暂停状态
			try {
				// Missing keys fall back to "" or 0. An empty url makes the new SecondActivity
				// finish at once in redirectTo2.
				JSONObject object = new JSONObject(newUrlJson);
				String k_url = "";
				if (object.has("url")) {
					k_url = object.getString("url");
				}
				String page_param = "";
				if (object.has("param")) {
					page_param = object.getString("param");
				}
				int isServer = 0;
				if (object.has("is_server")) {
					isServer = object.getInt("is_server");
				}
				int isOutter = 0;
				if (object.has("isOutter")) {
					isOutter = object.getInt("isOutter");
				}
				int is_result = 0;
				if (object.has("is_result")) {
					is_result = object.getInt("is_result");
				}

				Intent intent = new Intent();

				intent.setClass(SecondActivity.this, SecondActivity.class);

				intent.putExtra("newUrl", k_url);
				intent.putExtra("param", page_param);
				intent.putExtra("isServer", isServer);
				intent.putExtra("isOutter", isOutter);
				// Example: {"url":"goods/1","is_server":1,"is_result":1} opens the internal shop
				// URL with request code 100. The child's closeNowWindows(sign) then supplies the
				// result code.
				if (is_result == 1) {
					SecondActivity.this.startActivityForResult(intent, 100);
				} else {
					SecondActivity.this.startActivity(intent);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	@JavascriptInterface
	public void closeNowWindows() {
		// Marks the WebView destroyed before the activity finishes.
		mWebView.setIs_destroy(true);// 销毁当前窗口
		SecondActivity.this.finish();
	}

	@JavascriptInterface
	public void closeNowWindows(int sign) {
		// Only a positive sign sets a result. For 0 or less the caller gets whatever result was
		// set before, or the default.
		if (sign > 0) {
			SecondActivity.this.setResult(sign, null);// 设置当前返回状态，以回调到来源页面
		}
		closeNowWindows();
	}

	/**
	 * 返回页面的时候，同时回传数据
	 * 
	 * @param sign
	 * @param jsondata
	 */
	@JavascriptInterface
	public void closeNowWindows(int sign, String jsondata) {
		if (sign > 0) {
			Intent it = new Intent();
			// The "data" extra is added only when jsondata is non-empty, so the caller may get the
			// code with no data.
			if (!StringUtil.isEmpty(jsondata)) {
				it.putExtra("data", jsondata);
			}
			SecondActivity.this.setResult(sign, it);// 设置当前返回状态，以回调到来源页面
		}
		closeNowWindows();
	}

	/**
	 * 重定向到首页的某个地址
	 */
	@JavascriptInterface
	public void redirectNewActivity(String newUrlJson) {
		try {
			mWebView.setIs_destroy(true);// 当前页面将被销毁
			// This intent is only delivered to the caller as result data with code 20; it does not
			// start MainActivity itself.
			Intent data = new Intent(SecondActivity.this, MainActivity.class);
			data.putExtra("urlJson", newUrlJson);
			SecondActivity.this.setResult(20, data);
			SecondActivity.this.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 打开第三方新闻的详情页
	 */
	@JavascriptInterface
	public void openExternalDetailUrl(String newUrlJson) {
		try {
			JSONObject object = new JSONObject(newUrlJson);
			mWebView.setIs_pause(false);// 设置当前窗口非暂停状态
			// newUrl is required, and without it the JSONException is logged and nothing opens.
			// seller is optional and defaults to "".
			String newUrl = object.getString("newUrl");
			String seller = "";
			if (object.has("seller")) {
				seller = object.getString("seller");
			}
			Intent intent = new Intent();

			intent.setClass(SecondActivity.this, ExternalDetailActivity.class);

			intent.putExtra("newUrl", newUrl);
			intent.putExtra("seller", seller);
			SecondActivity.this.startActivity(intent);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 修改头部的标题
	 */
	@JavascriptInterface
	public void updateHeaderTitle(String title) {
		// Empty titles are dropped before anything is posted.
		if (!StringUtil.isEmpty(title)) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = title;
			updateTitleHandler.sendMessage(msg);
		}
	}

	/**
	 * 修改商品详情的头部相关信息，如 {"key":"shopping/index"} 或 {"key":"shopping/order_comment"}
	 * 
	 * @param json
	 */
	@JavascriptInterface
	public void updateHeaderInfo(String json) {
		try {
			// Invalid JSON is logged and no message is posted.
			JSONObject object = new JSONObject(json);
			Message msg = new Message();
			msg.what = 2;
			msg.obj = object;
			updateTitleHandler.sendMessage(msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 个人中心弹出菜单的菜单点击事件
	 * 
	 * @param view
	 */
	public void pop_click(View view) {
		if (mWebView != null) {
			// The popup is closed first. Each listed view id then sends its own code to the page's
			// syncPageContent, so these codes must match the page script; an unlisted id only
			// closes the popup.
			pageUtil.closePop();

			int id = view.getId();
			switch (id) {
			// 个人中心
			case R.id.pop1_myfollow:// 我的关注
				mWebView.loadUrl("javascript:syncPageContent(101)");
				break;
			case R.id.pop1_myfans:// 我的粉丝
				mWebView.loadUrl("javascript:syncPageContent(102)");
				break;
			case R.id.pop1_mythread:// 我的帖子
				mWebView.loadUrl("javascript:syncPageContent(103)");
				break;
			case R.id.pop1_mypostme:// 发给我的主题
				mWebView.loadUrl("javascript:syncPageContent(104)");
				break;
			case R.id.pop1_myletter:// 我的私信
				mWebView.loadUrl("javascript:syncPageContent(105)");
				break;
			// 商品详情
			case R.id.pop2_comment:// 查看评论
				mWebView.loadUrl("javascript:syncPageContent(201)");
				break;
			case R.id.pop2_share:// 分享商品
				mWebView.loadUrl("javascript:syncPageContent(202)");
				break;
			case R.id.pop2_collect:// 收藏商品
				mWebView.loadUrl("javascript:syncPageContent(203)");
				break;
			case R.id.pop2_buy:// 购买商品
				mWebView.loadUrl("javascript:syncPageContent(204)");
				break;
			case R.id.pop2_cart:// 到购物车
				mWebView.loadUrl("javascript:syncPageContent(206)");
				break;
			case R.id.pop2_call:// 拨打卖家电话
				mWebView.loadUrl("javascript:syncPageContent(205)");
				break;
			case R.id.pop2_qq:// QQ在线
				mWebView.loadUrl("javascript:syncPageContent(207)");
				break;
			// 新闻
			case R.id.pop4_pengyou:// 朋友圈
				mWebView.loadUrl("javascript:syncPageContent(401)");
				break;
			case R.id.pop4_weixin:// 微信好友
				mWebView.loadUrl("javascript:syncPageContent(402)");
				break;
			case R.id.pop4_xiaoxi:// 手机短信
				mWebView.loadUrl("javascript:syncPageContent(403)");
				break;
			case R.id.pop4_qq:// QQ好友
				mWebView.loadUrl("javascript:syncPageContent(404)");
				break;
			case R.id.pop4_qzone:// QQ空间
				mWebView.loadUrl("javascript:syncPageContent(405)");
				break;
			// 优惠券
			case R.id.btn_mycoupon_left:// 未选中的优惠券
				mWebView.loadUrl("javascript:syncPageContent(2)");
				break;
			case R.id.btn_mycoupon_right:// 已选中的优惠券
				mWebView.loadUrl("javascript:syncPageContent(3)");
				break;
			}
		}
	}

	/**
	 * 发送私信
	 */
	public void sendLetter(View view) {
		if (mWebView != null) {

			EditText editText = (EditText) findViewById(R.id.comment_input);
			if (editText != null) {
				String content = editText.getText().toString();
				// Example: typing  He said "hi"  sends syncPageContent(1,"He said \"hi\""). Empty
				// input is still sent as "". The field is cleared afterwards.
				content = content.trim();
				// 以转义后的字符串字面量传给网页，避免输入内容破坏脚本
				mWebView.loadUrl("javascript:syncPageContent(1," + JSONObject.quote(content) + ")");
				editText.setText("");
			}
		}
	}

	/**
	 * 添加到购物车
	 * 
	 * @param num_add
	 */
	@JavascriptInterface
	public void addToCart(int num_add) {

		Message msg = new Message();
		msg.what = 3;
		// The int is autoboxed to Integer here and unboxed in case 3.
		msg.obj = num_add;
		updateTitleHandler.sendMessage(msg);
	}

	/**
	 * 更新俱乐部的消息数量
	 * 
	 * @param json
	 */
	@JavascriptInterface
	public void updateClubMsg(String json) {
		try {

			JSONObject object = new JSONObject(json);
			Message msg = new Message();
			msg.what = 4;
			msg.obj = object;
			updateTitleHandler.sendMessage(msg);
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}

	/**
	 * 俱乐部弹出菜单的菜单点击事件
	 * 
	 * @param view
	 */
	public void clubPopClick(View view) {
		if (mWebView != null) {

			// With no top_plate_title view, nothing is sent. Codes 301–305 only notify the page.
			// 501 and 502 also mark the selected sort item. 503–506 also write the filter name
			// into the TitleViewTag and redraw the header through tag.toString().
			pageUtil.closePop();
			View top_plate_title = findViewById(R.id.top_plate_title);
			if (top_plate_title != null) {
				TextView tView = (TextView) top_plate_title.findViewWithTag("text");
				int id = view.getId();
				String filterName;
				// 个人中心中
				switch (id) {
				case R.id.pop3_myfollow:// 我的关注
					mWebView.loadUrl("javascript:syncPageContent(301)");
					break;
				case R.id.pop3_myfans:// 我的粉丝
					mWebView.loadUrl("javascript:syncPageContent(302)");
					break;
				case R.id.pop3_mythread:// 我的帖子
					mWebView.loadUrl("javascript:syncPageContent(303)");
					break;
				case R.id.pop3_mypostme:// 发给我的主题
					mWebView.loadUrl("javascript:syncPageContent(304)");
					break;
				case R.id.pop3_myletter:// 我的私信
					mWebView.loadUrl("javascript:syncPageContent(305)");
					break;
				// 俱乐部中
				case R.id.pop5_ptime: // 按回复时间
					pageUtil.selectMiddleItem(SecondActivity.this, 501);
					mWebView.loadUrl("javascript:syncPageContent(501)");
					break;
				case R.id.pop5_ctime: // 按发帖时间
					pageUtil.selectMiddleItem(SecondActivity.this, 502);
					mWebView.loadUrl("javascript:syncPageContent(502)");
					break;
				// 节点
				case R.id.pop5_all: // 全部
				{
					filterName = String.valueOf(getResources().getText(R.string.filter_club_all));
					TitleViewTag tag = (TitleViewTag) top_plate_title.getTag();
					tag.setFilterName(filterName);
					top_plate_title.setTag(tag);
					tView.setText(tag.toString());
					pageUtil.selectMiddleItem(SecondActivity.this, 503);
					mWebView.loadUrl("javascript:syncPageContent(503)");
				}
					break;
				case R.id.pop5_best: // 精华
				{
					filterName = String.valueOf(getResources().getText(R.string.filter_club_best));
					TitleViewTag tag = (TitleViewTag) top_plate_title.getTag();
					tag.setFilterName(filterName);
					top_plate_title.setTag(tag);
					tView.setText(tag.toString());
					pageUtil.selectMiddleItem(SecondActivity.this, 504);
					mWebView.loadUrl("javascript:syncPageContent(504)");
				}
					break;
				case R.id.pop5_hot: // 最热
				{
					filterName = String.valueOf(getResources().getText(R.string.filter_club_hot));
					TitleViewTag tag = (TitleViewTag) top_plate_title.getTag();
					tag.setFilterName(filterName);
					top_plate_title.setTag(tag);
					tView.setText(tag.toString());
					pageUtil.selectMiddleItem(SecondActivity.this, 505);
					mWebView.loadUrl("javascript:syncPageContent(505)");
				}
					break;
				case R.id.pop5_advise: // 建议
				{
					TitleViewTag tag = (TitleViewTag) top_plate_title.getTag();
					filterName = String.valueOf(getResources().getText(R.string.filter_club_advise));
					tag.setFilterName(filterName);
					top_plate_title.setTag(tag);
					tView.setText(tag.toString());
					pageUtil.selectMiddleItem(SecondActivity.this, 506);
					mWebView.loadUrl("javascript:syncPageContent(506)");

				}
					break;
				}
			}
		}
	}

	/**
	 * js动态修改圈子主题
	 * 
	 * @param title
	 */
	@JavascriptInterface
	public void updatePlateTitle(String title) {
		// 修改圈子标题的文本
		if (!StringUtil.isEmpty(title)) {
			Message msg = new Message();
			msg.what = 5;
			msg.obj = title;
			updateTitleHandler.sendMessage(msg);
		}
	}

}
