/*
 * Handles push SDK broadcasts. A payload message is deduplicated by task id, filtered by uid, then
 * dispatched on its "action" field to a notification, a tag or silent-time setting, or an in-page
 * refresh. A client-id broadcast stores the id and binds the user. Seen task ids persist through
 * LitePal DataSupport. Notification ids come from a static counter for generic pushes and fixed
 * per-type ids for the rest, so repeated notices of one fixed type replace each other while
 * generic pushes stack. Each notification opens StartAppActivity with the target url and
 * parameters as extras.
 */
package com.velnetia.webapp.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;
import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.entity.PushTask;
import com.velnetia.webapp.entity.QgPageTag;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.ui.StartAppActivity;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.UserUtil;
import com.velnetia.webapp.widget.WebViewQG;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class QgPushReceiver extends BroadcastReceiver {
	private NotificationManager mNotifMan;

	private static final String QG_ACTION = "action";

	private static final int ACTION_PUSH = 1;
	private static final int ACTION_TAG = 2;
	private static final int ACTION_SILENTTIME = 3;
	private static final int ACTION_REPLY = 4;
	private static final int ACTION_LETTER = 5;
	private static final int ACTION_FANS = 6;
	private static final int ACTION_FOLLOWME = 7;
	private static final int ACTION_OTHER = 99;
	private static final int ACTION_QGVN_ID = 100;
	/**
	 * Incremented after each ACTION_PUSH or ACTION_QGVN_ID notice so those notices get distinct
	 * ids. It starts at 1000, above the fixed ids 4 to 99 below.
	 */
	private static int NOTICE_PUSH_ID = 1000;
	private static int NOTICE_REPLY_ID = 4;// 回复通知
	private static int NOTICE_LETTER_ID = 5;// 私信通知
	private static int NOTICE_FANS_ID = 6;// 粉丝通知
	private static int NOTICE_FOLLOWME_ID = 7;// 关注的更新通知
	private static int NOTICE_OTHER_ID = 99;// 其他

	
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Only the two action values below are handled; any other value is ignored.
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传（payload）数据 
			byte[] payload = bundle.getByteArray("payload"); 
			String taskid = bundle.getString("taskid"); 
			String messageid = bundle.getString("messageid"); 
			if (payload != null) {
				doMsgData(context,taskid,payload);
			}
			// Feedback is sent for every broadcast in this branch, whether or not a payload was
			// present.
			PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001); 
			break; 
		case 10002: 
			// 获取ClientID(CID) 
			String cid = bundle.getString("clientid"); 
			AppContext.gt_cid = cid;
			UserUtil.bindUser(context, true);
			break;
		default: 
			break; 
		} 
		
		
	}
	
	/**
	 * 处理消息
	 * @param context
	 * @param taskid
	 * @param payload
	 */
	private void doMsgData(Context context,String taskid,byte[] payload){
		// Decoded with the platform default charset.
		String data = new String(payload);
		if(StringUtil.isEmpty(data)){
			return;
		}

		try {
			JSONObject obj = new JSONObject(data);
			// A task_id inside the payload takes precedence over the broadcast's taskid for
			// deduplication.
			if(obj.has("task_id")){
				taskid = obj.getString("task_id");
			}
			
			// 如果此消息已接收到，直接不处理
			boolean hasPushed = false;
			// A stored match means the message was already handled, and everything after this is
			// skipped.
			List<PushTask> taskList = DataSupport.where("taskId=?", taskid).limit(1).find(PushTask.class);
			if(taskList != null && taskList.size() > 0){
				hasPushed = true;
			}else{
				// Keeps the table bounded: once more than 200 ids are stored, all are deleted
				// before the new one is saved, so ids seen before a wipe are no longer recognised.
				if(DataSupport.count(PushTask.class) > 200){
					DataSupport.deleteAll(PushTask.class);
				}
				PushTask pushTask = new PushTask();
				pushTask.setTaskId(taskid);
				// Saved before the uid check, so a message meant for another user is still
				// recorded as seen.
				pushTask.save();
			}
			
			if(!hasPushed){
				// 根据UID判断是否发给此用户
				if(obj.has("uid")){
					// The return value is ignored; the comparison below uses AppContext.uid.
					UserUtil.getUid(context);// 获取UID
					String uid = obj.getString("uid");
					// A message naming a different uid is dropped, while a message without a uid
					// goes to every user.
					if(!uid.equals(AppContext.uid)){
						return;
					}
				}

				if (obj.has(QG_ACTION)){
					int action = obj.getInt(QG_ACTION);
					// Action values not listed here fall through with no effect.
					switch (action) {
					case ACTION_PUSH:
						showNotification(context, obj, NOTICE_PUSH_ID++);
						break;
					case ACTION_TAG:
						setTag(context,obj);
						break;
					case ACTION_SILENTTIME:
						setSilentTime(context,obj);
						break;
					case ACTION_REPLY:
						// 显示本地通知
						showNotification(context, obj, NOTICE_REPLY_ID);
						BaseActivity activity = AppContext.currActivity;
						if(activity != null){
							activity.updateUserNotice(9,1);
						}
						break;
					case ACTION_LETTER:
						int rece_item = 0;
						if(obj.has("rece_item")){
							rece_item = obj.getInt("rece_item");
						}
						// With rece_item 1, the letter is dropped unless the user's received-push
						// setting also equals 1. Any other rece_item value skips this check.
						if (rece_item == 1){
							int rece_items = UserUtil.getReceivedPushItems(context);
							if(rece_items != rece_item){
								break;
							}
						}
						
						boolean is_notify = true;
						// 如果当前页面是私信列表，不通知，直接刷新私信列表
						BaseActivity activity2 = AppContext.currActivity;
						if(activity2 != null){
							final WebViewQG webView = activity2.getmWebView();
							// getString throws if url or sign is missing, which ends handling of
							// this message with no notification, because the outer catch swallows
							// it.
							String spageurl=obj.getString("url");
							String sign=obj.getString("sign");
							int isServer = 0;
							if(obj.has("is_server")){
								isServer = obj.getInt("is_server");
							}
							// The open page is refreshed instead of notified when is_server is 0
							// and its QgPageTag equals the message's url and sign, or it is the
							// letter list.
							if(isServer == 0 && !StringUtil.isEmpty(spageurl) && webView != null){
								Object tag = webView.getTag();
								if(tag != null && tag instanceof QgPageTag){
									QgPageTag pageTag = (QgPageTag) webView.getTag();
									if(pageTag.equals(new QgPageTag(spageurl,sign))){
										is_notify = false;
										// The Handler is created on the thread running onReceive,
										// so the JavaScript call runs on that thread after this
										// broadcast's handling returns.
										Handler handler = new Handler(){
									        @Override  
									        public void handleMessage(Message msg)  
									        {  
									        	// The whole raw payload JSON is handed to
									        	// syncPageContent as one quoted JavaScript string
									        	// literal.
									        	webView.loadUrl("javascript:syncPageContent(70,"+toJsString(String.valueOf(msg.obj))+")");
									        }
									    };  
										
									    Message msg=new Message();  
									    msg.obj=data;  
									    handler.sendMessage(msg);
									}else if("user/my_letter".equals(pageTag.toString())){
										is_notify = false;
										Handler handler = new Handler(){
									        @Override  
									        public void handleMessage(Message msg)  
									        {  
									        	webView.loadUrl("javascript:syncPageContent(70,"+toJsString(String.valueOf(msg.obj))+")");
									        }
									    };  
										
									    Message msg=new Message();  
									    msg.obj=data;  
									    handler.sendMessage(msg);
									}
								}
							}
						}
						
						// Reached when no open page was refreshed, including when there is no
						// current activity or no web view.
						if(is_notify){
							// 显示本地通知
							showNotification(context, obj, NOTICE_LETTER_ID);
							if(activity2 != null){
								activity2.updateUserNotice(9,1);
							}
						}
						break;
					case ACTION_FANS:
						// 显示本地通知
						showNotification(context, obj, NOTICE_FANS_ID);
						BaseActivity activity4 = AppContext.currActivity;
						if(activity4 != null){
							activity4.updateUserNotice(9,1);
						}
						break;
					case ACTION_FOLLOWME:
						// 显示本地通知
						showNotification(context, obj, NOTICE_FOLLOWME_ID);
						break;
					case ACTION_OTHER:
						// 显示本地通知
						showNotification(context, obj, NOTICE_OTHER_ID);
						break;
					case ACTION_QGVN_ID:
						showNotification(context, obj, NOTICE_PUSH_ID++);
						break;
					}
				}
			}
		} catch (JSONException e) {
		}
	}
	
	/**
	 * 通知
	 * @param obj JSONObject
	 */
	private void showNotification(Context context,JSONObject obj,int NOTICE_ID){
		// Stored in the field on each call, so every notice uses the manager of the context it was
		// given.
		mNotifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		try {
			String url = "";
			if (obj.has("url")) {
				url = obj.getString("url");
				// These two target pages get no notification at all.
				if (url.equals("user/comment")) {
					return;
				} 
				else if (url.equals("subscribe/goods_list")) {
					return;
				}
				// 抽奖和拼团页改为打开首页
				else if (url.equals("shopping/rob") || url.equals("shopping/tuan")) {
					url = "shopping/index";
				}
			}

			if (obj.has("qgvn")) {
				int qgvn = obj.getInt("qgvn");
				PackageManager manager = context.getPackageManager();
				String packageName = context.getPackageName();
				try {
					PackageInfo info = manager.getPackageInfo(packageName, 0);
					int dev_vncode = info.versionCode;
					// qgvn acts as a minimum version code: qgvn 30 with installed code 25 returns
					// without notifying, and a qgvn of 0 or less never blocks.
					if (qgvn > 0 && qgvn > dev_vncode) {
						return;
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}

			String param = "";
			if (obj.has("param")) {
				param = obj.getString("param");
			}
			
			int isServer = 0;
			if (obj.has("is_server")) {
				isServer = obj.getInt("is_server");
			}

			// type and msg are required: a missing one throws JSONException, which is printed, and
			// no notification is shown.
			int type = obj.getInt("type");
			Intent intent = new Intent(context, StartAppActivity.class);
			intent.putExtra("is_push", "1");
			intent.putExtra("type", type);
			intent.putExtra("newUrl", url);
			intent.putExtra("param", param);
			intent.putExtra("isServer", isServer);
			
			// Shared flag set while the notice is being built, before the user taps anything.
			AppContext.is_push = true;
			// Using NOTICE_ID as the request code keeps PendingIntents of different notices apart.
			// FLAG_UPDATE_CURRENT makes a later notice with the same id replace the earlier one's
			// extras.
			PendingIntent pi = PendingIntent.getActivity(context, NOTICE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			String msg = obj.getString("msg");
			String NOTIF_TITLE;
			if(obj.has("title")){
				NOTIF_TITLE = obj.getString("title");
			}else{
				NOTIF_TITLE = context.getResources().getString(R.string.app_name);
			}
			
			Notification n = new Notification();
			if(obj.has("ticker_text")){
				n.tickerText = obj.getString("ticker_text");
			}
			// Auto-cancel removes the notice when it is tapped. DEFAULT_ALL turns on default
			// sound, vibration and lights.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.defaults = Notification.DEFAULT_ALL;
			// 收到推送的时候通知栏的小图标
			n.icon = R.drawable.push;
			n.when = System.currentTimeMillis();
			n.setLatestEventInfo(context, NOTIF_TITLE, msg, pi);
			mNotifMan.notify(NOTICE_ID, n);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 设置标签
	 * @param obj JSONObject
	 */
	private void setTag(Context context,JSONObject obj){
		// tags stays null when the field is absent, empty or not an array, and null is still
		// passed to setTag. A parse error partway through leaves the remaining slots null.
		Tag[] tags = null;
		try {
			if(obj.has("tags")){
				JSONArray strTags = obj.getJSONArray("tags");
				if(strTags != null && strTags.length() > 0){
					int len = strTags.length();
					tags = new Tag[len];
					for (int i = 0; i < len; i++) {
						Tag tag = new Tag();
						tag.setName(strTags.getString(i));
						tags[i] = tag;
					}
				}
			}
		} catch (JSONException e) {
		}
		
		PushManager.getInstance().setTag(context, tags);
	}
	
	/**
	 * 设置静默时间
	 * @param obj JSONObject
	 */
	private void setSilentTime(Context context,JSONObject obj){
		// Missing or malformed fields fall back to 0 for both the start hour and the duration, and
		// setSilentTime is still called.
		int beginHour = 0;// 开始时间
		int duration = 0;// 持续小时
		try {
			if(obj.has("begin_hour")){
				beginHour = obj.getInt("begin_hour");
			}
			if(obj.has("duration")){
				duration = obj.getInt("duration");
			}
		} catch (JSONException e) {
		}
		
		PushManager.getInstance().setSilentTime(context, beginHour, duration);
	}

	/**
	 * 转为JavaScript字符串字面量
	 * @param value String
	 */
	private static String toJsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}
}
