package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager, written from this app's calls. There is no push
 * server: the client id is made once and kept, and handed to the app's push receiver as a
 * broadcast (ACTION, int extra "action" 10002, String extra "clientid"). Push on/off, the last
 * feedback, tags and silent time are kept in the SharedPreferences file PREFS.
 */
public class PushManager {
	public static final String ACTION = "com.igexin.sdk.action.PUSH";
	public static final String PREFS = "getui";

	private static PushManager instance = new PushManager();

	private PushManager() {
	}

	public static PushManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		SharedPreferences prefs = prefs(context);
		String cid = prefs.getString("clientid", null);
		if (cid == null) {
			cid = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("clientid", cid).commit();
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", cid);
		context.sendBroadcast(intent);
	}

	public void turnOnPush(Context context) {
		prefs(context).edit().putBoolean("push_on", true).commit();
	}

	public void turnOffPush(Context context) {
		prefs(context).edit().putBoolean("push_on", false).commit();
	}

	public void sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		prefs(context).edit().putString("feedback_taskid", taskid)
				.putString("feedback_messageid", messageid)
				.putInt("feedback_actionid", actionid).commit();
	}

	public void setTag(Context context, Tag[] tags) {
		StringBuilder names = new StringBuilder();
		if (tags != null) {
			for (int i = 0; i < tags.length; i++) {
				if (i > 0) {
					names.append(',');
				}
				names.append(tags[i].getName());
			}
		}
		prefs(context).edit().putString("tags", names.toString()).commit();
	}

	public void setSilentTime(Context context, int beginHour, int duration) {
		prefs(context).edit().putInt("silent_begin_hour", beginHour)
				.putInt("silent_duration", duration).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
