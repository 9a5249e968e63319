/*
 * Holds the server address parts and the page-load message codes; getServerUrl joins them into
 * full URLs for actions numbered 1 to 3.
 */
package com.velnetia.webapp.util;

import com.velnetia.webapp.AppContext;

public class serverResoure {
	/**
	 * 封装url的类
	 */
	public static final int MSG_PAGE_TIMEOUT = 0; // 页面超时
	public static final int MSG_PAGE_ERROR = 1; // 页面出错
	
	public static final String HTTP = "http://";// HTTP
	public static final String HOST = "www.shop-app.example";// 主机地址
	private static final String URL_SPLITTER = "/";
	public static final String QG_BASE_URL = "http://www.shop-app.example/qugou/";//项目的url 前缀
	
	
	/*******************************/
	public final static String URL_API_HOST = HTTP + HOST + URL_SPLITTER;// 应用服务器根路径
	public final static String URL_API_ROOT = "qugou";// 应用API根路径
	public final static String CheckVersionAction = URL_API_ROOT
			+ "/home/checkVersion" + URL_SPLITTER;
	
	public static final String UPLOAD_HEAD_IMG = URL_API_ROOT + "/user/avatar_new" + URL_SPLITTER;//上传头像图片
	public static final String URL_ADD_IMG = "club/muli_img_upload/1";//富文本添加图片的时候传图片所用的接口
	
	public static final String GetHomeWelcomeImg = "GetHomeWelcomeImg";  //获取首页欢迎图片的接口
	
	public static final String url404 = "file:///android_asset/www/404.html";//404页面
	
	/**
	 * 各个模块的url根据第一个参数1-(N)来配置
	 */
	public static final String getServerUrl(int actionNO) {
		// Any number other than 1, 2 or 3 leaves the result null. Case 2 reads
		// AppContext.channelCode at call time, so the URL follows its current value.
		String serverAddr = null;
		switch (actionNO) {

		case 1: // 获取首页欢迎图片
			serverAddr = HTTP + HOST + URL_SPLITTER  + GetHomeWelcomeImg;
			break;

		case 2: // 获取版本更新信息
			serverAddr = HTTP + HOST + URL_SPLITTER + CheckVersionAction + "/" + AppContext.channelCode;
			break;
			
		case 3: // 上传头像
			serverAddr = HTTP + HOST + URL_SPLITTER + UPLOAD_HEAD_IMG ;
			break;	
			
		}
		return serverAddr;

	}
	
	

}
