/*
 * Sends user-related requests to the server from a background service so the calling screens do
 * not wait on the network. The static action helpers each put an action, and for most a "url"
 * extra, into an Intent and start the service. onStart then picks a branch by action. Page close,
 * login and share just request the URL on a new thread. Logout also clears the picture cache and
 * stops the service, and push bind records the result in AppContext and preferences. For QQ login,
 * actionQqLogin stores the activity in the static context and onStart starts MyUserThread, which
 * POSTs to the server and hands the reply to MyUserRunnable through a handler so the activity and
 * web view are updated.
 */
package com.velnetia.webapp.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.PictureUtil;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UserUtil;
import com.velnetia.webapp.widget.WebViewQG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserService extends Service {
	
	//登录
	private static final String ACTION_LOGIN = "QUGOU.LOGIN";
	//登出
	private static final String ACTION_LOGINOUT = "QUGOU.LOGINOUT";
	//推送绑定
	private static final String ACTION_PUSHBIND = "QUGOU.PUSHBIND";
	//页面关闭
	private static final String ACTION_PAGECLOSE = "QUGOU.PAGECLOSE";
	//分享
	private static final String ACTION_SHARE = "QUGOU.SHARE";
	//QQ登录
	private static final String ACTION_QQLOGIN = "QUGOU.QQLOGIN";
	
	/**
	 * Set only by actionQqLogin and read later by MyUserRunnable to close the progress bar and
	 * reach the web view, so it holds the activity that last started a QQ login; while it is null
	 * the login result is dropped.
	 */
	private static BaseActivity context = null;
    
    /**
     * 登录
     * @param context
     * @param url
     */
    public static void actionLogin(Context context,String url){
        // Each of these helpers passes the full request URL as the "url" extra; onStart reads it
        // back and requests it on a background thread.
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_LOGIN);
        intent.putExtra("url", url);
        context.startService(intent);
    }
    
    /**
     * 退出登录
     * @param context
     * @param url
     */
    public static void actionLoginout(Context context,String url){
        // Logout is the only action whose worker ends with stopSelf, after the picture cache has
        // been cleared and the URL requested.
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_LOGINOUT);
        intent.putExtra("url", url);
        context.startService(intent);
    }
    /**
     * 推送绑定
     * @param context
     * @param url
     */
    public static void actionPushBind(Context context,String url){
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_PUSHBIND);
        intent.putExtra("url", url);
        context.startService(intent);
    }
    
    /**
     * 页面关闭
     * @param context
     * @param url
     */
    public static void actionPageClose(Context context,String url){
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_PAGECLOSE);
        intent.putExtra("url", url);
        context.startService(intent);
    }
    
    /**
     * 分享
     * @param context
     * @param url
     */
    public static void actionShare(Context context,String url){
        Intent intent = new Intent(context, UserService.class);
        intent.setAction(ACTION_SHARE);
        intent.putExtra("url", url);
        context.startService(intent);
    }
    
    /**
     * 开启服务
     * @param context
     */
    public static void actionStart(Context context){
     // 先关服务，再开服务
        Intent intent = new Intent(context, UserService.class);
        context.stopService(intent);
        // This intent carries no action, so onStart's null-action check skips it and the call only
        // recreates the service.
        intent = new Intent(context, UserService.class);
        context.startService(intent);
    }
    
    /**
     * 停止服务
     * @param ac
     */
    public static void actionStop(BaseActivity ac){
    	// A pending QQ login result is cancelled before the service is stopped, so the activity is
    	// not updated afterwards.
    	if(userThread != null){
    		userThread.stopLoading();
    	}
        Intent intent = new Intent(ac, UserService.class);
        ac.stopService(intent);
    }
	
    /**
     * 
     * @param ac
     * @param openid
     * @param token
     * @param data
     * @param olduid
     * @param sign 99为QQ绑定
     */
	public static void actionQqLogin(BaseActivity ac,String openid,String token,JSONObject data,String olduid,int sign){
		// Stored statically so the result, which arrives after the network call, can be delivered
		// to this activity.
		context = ac;
		Intent intent = new Intent(context, UserService.class);
		intent.setAction(ACTION_QQLOGIN);
		intent.putExtra("openid",openid);intent.putExtra("token",token);
		intent.putExtra("olduid",olduid);intent.putExtra("sign",sign);
		context.startService(intent);
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		 // A null intent or one without an action does nothing.
		 if (intent != null && intent.getAction() != null) {
	            String action = intent.getAction();
	            if(action.equals(ACTION_PAGECLOSE)){
	                final String url = intent.getStringExtra("url");
	                // Each request gets its own thread because onStart runs on the main thread;
	                // for page close, login and share the response is ignored.
	                new Thread(new Runnable() {
	                    @Override
	                    public void run() {
	                        ApiClient.http_get(null, url);
	                    }
	                }).start();
	            }
	            else if(action.equals(ACTION_LOGIN)){
                	final String url = intent.getStringExtra("url");
                	new Thread(new Runnable() {
						@Override
						public void run() {
							ApiClient.http_get(null, url);
						}
					}).start();
            	}
                else if(action.equals(ACTION_LOGINOUT)){
                	final String url = intent.getStringExtra("url");
                	new Thread(new Runnable() {
						@Override
						public void run() {
		                	//清空图片缓存
		                	PictureUtil.clearPictureCache();
		                	ApiClient.http_get(null, url);
		                    //执行完毕后stopself
		                    UserService.this.stopSelf();
						}
					}).start();
            	}
                else if(action.equals(ACTION_PUSHBIND)){
                	final String url = intent.getStringExtra("url");
                	new Thread(new Runnable() {
						@Override
						public void run() {
							String result = ApiClient.http_get(null, url);
							if(!StringUtil.isEmpty(result)){
								try {
									JSONObject obj = new JSONObject(result);
									if(obj.has("id")){
										// Binding counts as done only when the reply is JSON with
										// an "id"; an empty, non-JSON or id-less reply leaves
										// is_binded unchanged.
										AppContext.is_binded = true;
										//绑定id成功，更新绑定的gt_cid
										SharedPreferences mSharedPreferences = UserService.this.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
										// commit writes the preference synchronously, on this
										// worker thread.
										mSharedPreferences.edit().putString("bind_gt_cid",AppContext.gt_cid).commit();
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Cleared after every attempt, whether it succeeded, found no id or
							// threw a JSONException.
							AppContext.is_binding = false;
						}
					}).start();
                }
				else if(action.equals(ACTION_SHARE)){
                	final String url = intent.getStringExtra("url");
                	new Thread(new Runnable() {
						@Override
						public void run() {
							ApiClient.http_get(null, url);
						}
					}).start();
				}
				else if(action.equals(ACTION_QQLOGIN)){
					String openid = intent.getStringExtra("openid");
					String token = intent.getStringExtra("token");
					String data = intent.getStringExtra("data");
					String olduid = intent.getStringExtra("olduid");
					int sign = intent.getIntExtra("sign",0);
					String nick_qq = intent.getStringExtra("nick_qq");
					// Only the most recent thread is kept in userThread, so actionStop can cancel
					// only that one; what 0 selects the login/bind branch in both the thread and
					// its runnable.
					userThread = new MyUserThread(0,openid,token,data,olduid,sign,nick_qq);   
					userThread.start(); 
				}
		 }
	}
	
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private static MyUserThread userThread = null;
	
	/**
	 * Delivers the QQ login or bind reply to the UI. Its fields are filled by MyUserThread before
	 * it is posted. It closes the progress bar, then posts the rest to the web view so that the
	 * activity and page updates run on the view's thread.
	 */
	private class MyUserRunnable implements Runnable {
		private int what = 0;
		public String result = "";
		public String openid = "";
		public String nick_qq = "";
		public int sign = 0;
		public MyUserRunnable(int what){
			this.what = what;
		}
    	
        @Override
        public void run() {
        	if(context != null){
        		context.closeProgressBar();
			    final WebViewQG mWebView = context.getmWebView();
	            if(mWebView != null){
	            	mWebView.post(new Runnable(){
		                @Override
		                public void run(){
				    		if(what == 0){
				    			// An empty body or "[]" counts as failure and falls through to the
				    			// warning below; for example, result "[]" with sign 0 shows the
				    			// login-failure message.
				    			if(!StringUtil.isEmpty(result) && !result.equals("[]")){
				    				try {
										JSONObject data = new JSONObject(result);
										// For a bind, the reply's status decides the outcome; on
										// success the openid and any nick_qq from the reply are
										// merged into the stored user JSON.
										if(sign == 99){
											boolean status = data.getBoolean("status");
					    					if(status){
					    						JSONObject user = new JSONObject(AppContext.user);
					    						user.put("open_id",openid);
					    						if(data.has("nick_qq")){
					    							nick_qq = data.getString("nick_qq");
					    							user.put("nick_qq",nick_qq);
					    						}
					    						UserUtil.updateUserInfo(UserService.context,user.toString());
					    						context.showSuccessInfo("绑定成功", 0);
				                				//同步页面信息
					                			mWebView.loadUrl("javascript:syncPageContent(60)");
					    					}
					    					else{
					    						String msg = "绑定失败";
					    						if(data.has("msg") && !StringUtil.isEmpty(data.getString("msg"))){
					    							msg = data.getString("msg");
					    						}
					    						context.showWarningInfo(msg, 1);
					    					}
					    					// Returning skips the generic failure warning, which
					    					// is reached only on an empty reply or a
					    					// JSONException.
					    					return;
										}
										// Any other sign is a login: the reply must hold a user
										// object with an id, or the JSONException leads to the
										// failure warning; carts defaults to 0 when absent.
										JSONObject user = data.getJSONObject("user");
										//QQ登录
										context.qgLogin(user.getString("id"),user.toString());
										int carts = 0;
										if(data.has("carts")) carts = data.getInt("carts");
										context.updateUserCarts(carts);
										//同步页面信息
			                			mWebView.loadUrl("javascript:syncPageContent(60)");
			                			return;
									} catch (JSONException e) {
										e.printStackTrace();
									}
				    			}
				    			context.showWarningInfo(sign==99?"绑定失败":"登录失败", 0);
				    		}
		                }
		            });
	            }
        	}
        }
    }
	
	/**
	 * handleMessage is empty because this handler is only used to post userRunnable; it is created
	 * inside onStart, so those posts run on the service's main thread.
	 */
	private class MyUserHander extends Handler{
		public boolean is_stop = false;
	    @Override
        public void handleMessage(Message msg) {
	    	
	    }
	}
	
	/**
	 * Runs the QQ login or bind POST off the main thread and passes the reply to userRunnable
	 * through hander.
	 */
	private class MyUserThread extends Thread{
		private MyUserHander hander = null;
		private MyUserRunnable userRunnable = null;
		private boolean is_stop = false;
		private int what = 0;
		private String data = "";
		private String openid;private String token;private int sign;private String nick_qq;
		private String olduid;
		public MyUserThread(int what,String openid,String token,String data,String olduid,int sign,String nick_qq){
			hander = new MyUserHander();
			userRunnable = new MyUserRunnable(what);
			this.what = what;this.data = data;
			this.openid = openid;this.token = token;
			this.olduid = olduid;
			this.sign = sign;
			this.nick_qq = nick_qq;
		}
		@Override
        public void run() {
            String result = "";
            String url = "";
            if(what == 0){
            	Map<String,Object> params = new HashMap<String,Object>();
            	url = "http://www.shop.example/app/user/qq_login";
            	//绑定
            	if(sign == 99){
            		url = "http://www.shop.example/app/user/change_bind";
            		params.put("to_open_id",openid);params.put("access_token",token);
            		//加入当前用户信息
            		try {
						JSONObject obj = new JSONObject(AppContext.user);
						params.put("uid", obj.get("id"));params.put("password", obj.get("password"));
						//判断open_id
						if(obj.has("open_id")){params.put("open_id", obj.get("open_id"));}
					} catch (JSONException e) {
						e.printStackTrace();
					}
            		// The server receives 1 here, not the local value 99.
            		params.put("sign",1);
            	}
            	else{
            		// A login passes olduid and sends the sign value as is_move.
            		params.put("open_id", openid);params.put("access_token", token);
                	params.put("uid", olduid);params.put("is_move", sign);
            	}
            	result = ApiClient.http_post(null, url, params, null);
            	// The hand-off is skipped if stopLoading ran during the request.
            	if(!is_stop){
    				userRunnable.result = result;
    				userRunnable.openid = openid;
    				userRunnable.nick_qq = nick_qq;
    				userRunnable.sign = sign;
    				hander.post(userRunnable);
            	}
            }
        }
		/**
		 * Covers both timings: before the post, is_stop blocks it; after the post, removeCallbacks
		 * drops the runnable if it has not started yet.
		 */
		public void stopLoading(){
			this.is_stop = true;
			hander.removeCallbacks(userRunnable);
		}
	}
}
