/*
 * Serves as the application object and as a process-wide store of static fields that other classes
 * read and write directly: device details, the logged-in user, push and binding flags,
 * update-check state, and the current and main activities. On creation it registers the crash
 * handler, and its instance methods forward HTTP calls to ApiClient with itself as the context.
 */
package com.velnetia.webapp;

import android.content.Intent;

import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.ui.BaseActivity;

import java.io.File;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;
import org.litepal.LitePalApplication;

public class AppContext extends LitePalApplication {

	public static boolean is_check_version = true;// 是否检查更新
	public static boolean is_check_notify = false;// 是否检查通告
	public static boolean is_start = false;// 是否程序刚启动(否则为运行中)

	public static boolean is_push = false;// 是否消息推送(cid)
	public static boolean is_click = false;// 是否点击打开
	public static String uid = "";// 用户已登录uid
	public static String user = "";// 用户已登录user
	public static String devuid = "";// 手机设备号
	public static String gt_cid = "";// cid
	public static String androidID = "";// android Id
	public static String imsi = "";// IMSI
	public static String imei = "";// IMEI
	public static String dev_vn = "";// 版本名称
	public static int dev_vncode = 0;// 版本代码
	public static String channelCode = "";// 渠道
	public static int devwidth = 0;// 屏幕宽度
	public static int devheight = 0;// 屏幕高度
	public static int densityDpi = 0;// 屏幕密度
	public static int devsdk = 0;// 系统版本
	public static boolean is_binded = false; // 是否已绑定
	public static boolean is_binding = false; // 是否正在绑定
	public static String login_record_id = "";// 登录记录ID
	public static JSONObject obj_version = null;
	public static Intent push_intent = null;
	/**
	 * 当前的Activity
	 */
	public static BaseActivity currActivity = null;
	/**
	 * 主Activity实例
	 */
	public static BaseActivity mainActivity = null;

	// 数据声明
	public static String userNotice = "";
	public static Timer mTimer = null;
	public static int carts = -1;// 购物车，-1表示未启用
	public static int notices = -1;// 通告，-1表示未启用

	public static String olddevuid = "";


	@Override
	public void onCreate() {
		// The superclass runs first so LitePalApplication finishes its own startup before the
		// crash handler is set up.
		super.onCreate();
		// 注册App异常崩溃处理器
		AppException appexception = AppException.getInstance();
		appexception.init(this);
	}

	public String http_get(String url) {
		return ApiClient.http_get(this, url);
	}

	public String http_post(String url, Map<String, Object> params) {
		// Passes null for the file map, so only params go to ApiClient.
		return ApiClient.http_post(this, url, params, null);
	}

	public String headPhotoUpload(String url, Map<String, File> params) {
		// Same call with the roles swapped: the params slot is null and the file map fills the
		// last argument.
		return ApiClient.http_post(this, url, null, params);
	}

	/**
	 * Clears the login identity and devuid, and sets carts and notices back to -1, while push,
	 * binding and version fields stay as they are.
	 */
	public static void resetUserInfo() {
		AppContext.uid = "";
		AppContext.user = "";
		AppContext.devuid = "";
		AppContext.carts = -1;
		AppContext.notices = -1;
	}

}
