/*
 * Launch screen that records device, version, channel and display details into AppContext static
 * fields and starts the background user service. It then either forwards a push-notification
 * launch straight to MainActivity or runs a version check on a worker thread before redirecting
 * there. AppContext.is_start marks that a launch already happened, so a later launch that carries
 * push extras stores a clone of its intent in AppContext.push_intent and finishes at once.
 * CheckVersionRunnable fills AppContext.obj_version when an update applies and then refreshes the
 * cart and notice counts, sharing the is_return flag with doNetWork.
 */
package com.velnetia.webapp.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import com.igexin.sdk.PushManager;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.action.CheckVersionForServer;
import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.model.AsyncImageLoader;
import com.velnetia.webapp.service.UserService;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UserUtil;
import com.velnetia.webapp.util.UtilTools;
import com.velnetia.webapp.util.serverResoure;

import org.json.JSONException;
import org.json.JSONObject;

public class StartAppActivity extends Activity{
	
	private AsyncImageLoader asyncImageLoader;
	private UtilTools tools = new UtilTools();
	/**
	 * Set by the version-check thread once its HTTP call returns and read by doNetWork on the
	 * launching thread; volatile so the write is visible across threads.
	 */
	private volatile boolean is_return=false;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent it=getIntent();
		String is_push=it.getStringExtra("is_push");
		String newUrl=it.getStringExtra("newUrl");
		// When the app was already started, this instance only hands over a push intent (one with
		// is_push and a non-empty newUrl) and closes; the clone keeps the extras after this
		// activity finishes.
		if(AppContext.is_start)
		{
			if (is_push != null && !StringUtil.isEmpty(newUrl)) 
			{
				AppContext.is_push=true;
				AppContext.push_intent=(Intent)it.clone();
			}
			finish();
		}
		else
		{
			// On first launch, any pending push intent from earlier is dropped before device
			// details are collected.
			AppContext.push_intent=null;
			AppContext.is_start=true;
			AppContext.androidID = UtilTools.getAndroid_Id(this);
			TelephonyManager telephonyManager = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE)); 
			AppContext.imsi=telephonyManager.getSubscriberId();
			AppContext.imei = telephonyManager.getDeviceId();
			try {
				PackageManager packageManager = this.getPackageManager();
				String packageName=getPackageName();
				PackageInfo pg=packageManager.getPackageInfo(packageName, 0);
				
				// The version name gets a "v" prefix, e.g. versionName 2.1 becomes "v2.1", which
				// later forms a path segment of the version-check URL.
				AppContext.dev_vn="v"+pg.versionName;
				AppContext.dev_vncode=pg.versionCode;
				ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
				// The channel meta-data integer is turned into a string so it can be compared with
				// the channelCode returned by the version check.
				AppContext.channelCode=appInfo.metaData.getInt("channel")+"";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	
			DisplayMetrics metric = new DisplayMetrics(); 
		    
			getWindowManager().getDefaultDisplay().getMetrics(metric); 
			AppContext.devwidth=metric.widthPixels;
			AppContext.devheight=metric.heightPixels;
			AppContext.densityDpi=metric.densityDpi;
			AppContext.devsdk=Build.VERSION.SDK_INT;
			UserUtil.getUid(this);
			//开启个推消息
			if(UserUtil.getReceivedPushSign(this)==1)
			PushManager.getInstance().initialize(this.getApplicationContext());
			
			UserService.actionStart(this);
			
			// A push launch skips the version check: newUrl, param, isServer (default 0), type
			// (default 1) and is_push are copied to MainActivity, and AppContext.is_push is
			// cleared because the intent is delivered directly.
			if (is_push != null && !StringUtil.isEmpty(newUrl)) 
			{
				AppContext.is_push=false;
				Intent intent = new Intent();
				intent.setClass(StartAppActivity.this, MainActivity.class);
				intent.putExtra("newUrl", it.getStringExtra("newUrl"));
				intent.putExtra("param", it.getStringExtra("param"));
				intent.putExtra("isServer", it.getIntExtra("isServer",0));
				intent.putExtra("type", it.getIntExtra("type",1));
				intent.putExtra("is_push", is_push);
				startActivity(intent);
				finish();
			}
			else
			{
				doNetWork();
			}
		}
		
	}

	/**
	 * Launches MainActivity without extras; finishing removes this screen from the back stack.
	 */
	private void redirectTo() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Builds an auto-cancelling notification with default sound, vibration and lights that reopens
	 * StartAppActivity, and sets AppContext.is_push; NOTICE_ID is both the PendingIntent request
	 * code and the notification id, so a repeated id updates the existing entry.
	 */
	private void showNotification(Context context,int NOTICE_ID)
	{
		NotificationManager mNotifMan = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			Intent intent = new Intent(context, StartAppActivity.class); 
			
			AppContext.is_push=true;
			
			PendingIntent pi = PendingIntent.getActivity(context, NOTICE_ID,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			String msg = "lalasld";
			String NOTIF_TITLE=context.getResources().getString(R.string.app_name);
			
			Notification n = new Notification();
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults=Notification.DEFAULT_ALL;//默认全部执行，如提示音、震动、led灯
			n.icon = R.drawable.push;
			n.when = System.currentTimeMillis();
			n.setLatestEventInfo(context, NOTIF_TITLE, msg, pi);
			mNotifMan.notify(NOTICE_ID, n);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	
	/**
	 * Starts the version check, then blocks the calling thread for 2 seconds, plus 1 more if
	 * is_return is still false, so at most 3 seconds pass before redirectTo runs whether or not
	 * the check finished; a result that arrives later still lands in AppContext.obj_version.
	 */
	private void doNetWork(){
		try{
			new Thread(new CheckVersionRunnable()).start();
			Thread.sleep(2000);
			
			if(!is_return)
				Thread.sleep(1000);
			redirectTo();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		// Back is not passed to the superclass handler, so its default back handling is skipped on
		// this screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK)){
			return false;
		}else{
			return super.onKeyDown(keyCode, event);	
		}
	}
	
	@Override  
	protected void onResume() {   
		super.onResume();   
		// Marks the app as started again whenever this screen comes to the foreground.
		AppContext.is_start=true;
	}
	
	/**
	 * Fetches cart and notice counts over HTTP on the calling worker thread; a non-empty uid
	 * replaces the device id, e.g. uid "42" sends uid=42&devuid=42, while an empty uid sends the
	 * device id. Missing JSON keys count as 0.
	 */
	private void updateUserCart(){
		String devuid = AppContext.devuid;
		String uid = AppContext.uid;
		
		if(!uid.equals("")){
			devuid = uid;
		}
		if(!StringUtil.isEmpty(devuid)){
			String url = "http://www.shopapp.example/shopapp/user/get_user_count_num?uid="+uid+"&devuid="+devuid;
			String response = ApiClient.http_get(null, url);
			if(!StringUtil.isEmpty(response)){
				try {
					JSONObject object = new JSONObject(response);
					int carts = 0;
					if(object.has("carts")){
						carts = object.getInt("carts");
					}
					UserUtil.setCarts(this, carts);
					if(object.has("user_notice")){
						JSONObject user_notice = object.getJSONObject("user_notice");
						int fans = 0;
						int comments = 0;
						int letter = 0;
						if(user_notice.has("fans")){
							fans = user_notice.getInt("fans");
						}
						if(user_notice.has("comments")){
							comments = user_notice.getInt("comments");
						}
						if(user_notice.has("letters")){
							letter = user_notice.getInt("letters");
						}
						// notices is the sum of fans, comments and letters; it is left unchanged
						// when the response has no user_notice object.
						AppContext.notices = fans + comments + letter;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	class CheckVersionRunnable implements Runnable{

		@Override
		public void run() {
			try{
				// Version-check endpoint: server URL number 2, then the "v"-prefixed version name
				// as a path segment, then the version code as a query parameter.
				String url = serverResoure.getServerUrl(2)+"/"+AppContext.dev_vn+"?dev_vncode="+AppContext.dev_vncode;

				String response = ApiClient.http_get(null, url);
				// Set as soon as the request returns and before parsing, so doNetWork stops
				// waiting even when the body yields no update.
				is_return=true;
				try {
					if(!StringUtil.isEmpty(response)&&!response.equals("[]")){
						JSONObject object = new JSONObject(response);
						// An update is only considered when name, updatetype and a non-empty
						// channelCode are present and channelCode matches this build's channel.
						if(object.has("name")&&object.has("updatetype")&&object.has("channelCode")&&!StringUtil.isEmpty(object.getString("channelCode"))&&StringUtil.isSame(AppContext.channelCode, object.getString("channelCode"))){
							String rVersion=object.getString("name");
							String updateType = object.getString("updatetype");
							String info = object.getString("intro");
							int is_update=object.getInt("is_update");
							int diff_days=object.getInt("diff_days");
							if(StringUtil.isEmpty(info))
								info=getResources().getString(R.string.version_update_info_2);
							// is_update 1 forces the prompt; otherwise CheckVersionForServer
							// decides from the remote version and diff_days. Prompt texts and
							// download data are bundled into AppContext.obj_version for later
							// display.
							if(is_update==1||CheckVersionForServer.isUpdateNewVersion(StartAppActivity.this,rVersion,diff_days)){
								Resources r = getResources();
								JSONObject obj = new JSONObject();
								obj.put("update", r.getString(R.string.version_update));
								obj.put("update_cancel", r.getString(R.string.version_update_cancel));
								obj.put("update_ok", r.getString(R.string.version_update_ok));
								obj.put("info", info);
								obj.put("downloadurl", object.getString("downloadurl"));
								obj.put("updateType", updateType);
								obj.put("rVersion", rVersion);
								AppContext.obj_version = obj;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// Runs after the version check even when it failed, because both levels of exception
			// are caught above.
			updateUserCart();
		}
		
	}

}
