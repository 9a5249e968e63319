/*
 * Persists a version code and notice time pair in the private "updateRemindNum" preferences file
 * and reads it back as a map.
 */
package com.velnetia.webapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Share {
	
	/**
	 * 通知提醒次数
	 */
	public static void saveUpdateRemindNumSet(Context mContext,String versionCode, String noticeTime) {
		SharedPreferences sp = mContext.getSharedPreferences("updateRemindNum", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("versionCode", versionCode);
		editor.putString("noticeTime", noticeTime);
		// commit writes synchronously, so the values are stored when the method returns.
		editor.commit();
	}


	public static Map<String,String> getUpdateRemindNumSet(Context mContext) {
		Map<String,String> map= new HashMap<String, String>();
		SharedPreferences sp = mContext.getSharedPreferences("updateRemindNum", Context.MODE_PRIVATE);
		// Unsaved values default to "0" and "", so the returned map always holds both keys.
		String versionCode = sp.getString("versionCode", "0");
		String noticeTime = sp.getString("noticeTime", "");
		map.put("versionCode", versionCode+"");
		map.put("noticeTime", noticeTime);
		return map;
	}
}
