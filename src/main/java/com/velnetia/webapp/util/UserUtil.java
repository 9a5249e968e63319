/*
 * Keeps the current user's JSON, uid and device id in static AppContext fields mirrored to private
 * preference files, and sends a bind request carrying gt_cid. Getters read the "QugouUser" file
 * only while the static value is empty; setters write to both places. setUser and setUid end in
 * bindUser, which calls UserService once uid and gt_cid are both known, with is_binding guarding
 * against repeats. Push flags are stored per uid; cart count, share info and QQ token have their
 * own files, and clearUserInfo empties all five before passing olddevuid to setUid.
 */
package com.velnetia.webapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.api.ApiClient;
import com.velnetia.webapp.service.UserService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserUtil {

	public static void setUser(Context context,String uid, String user, boolean force){
		// Acts only when no uid is loaded or force is set; otherwise it falls straight through to
		// bindUser.
		boolean is_new = AppContext.uid.equals("");
		if (is_new || force) {
			// With no user JSON, a non-empty uid is taken as the device id and saved as both
			// devuid and olddevuid; the signed-in uid is left untouched.
			if(StringUtil.isEmpty(user)){
				if(!StringUtil.isEmpty(uid)){
					AppContext.devuid = uid;	//用户信息为空时，uid作为设备号
					AppContext.olddevuid = uid;
					SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
					sp.edit().putString("devuid", AppContext.devuid).commit();
				}
			}else{
				try {
					JSONObject object = new JSONObject(user);
					AppContext.uid = object.getString("id");
					AppContext.user = user;
				} catch (JSONException e) {
					AppContext.uid = "";
					AppContext.user = "";
				}
				SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
				sp.edit().putString("user", AppContext.user)
				.putString("uid", AppContext.uid)
				.commit();
				
				// Clearing both flags makes the bindUser call below bind again for the new user.
				AppContext.is_binded = false;	//未绑定
				AppContext.is_binding = false;
			}
		}
		
		bindUser(context,false);
	}

	public static void updateUserInfo(Context context,String user){
		if(!StringUtil.isEmpty(user)){
			try {
				JSONObject object = new JSONObject(user);
				String uid = object.getString("id");
				// Only the signed-in user's JSON is refreshed; a JSON for another id, or one that
				// fails to parse, is ignored, and uid never changes here.
				if(AppContext.uid.equals(uid)){
					AppContext.user = user;
					SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
					sp.edit().putString("user", AppContext.user)
					.commit();
				}
			} catch (JSONException e) {
			}
		}
	}
	
	public static String getUser(Context context){
		// Prefs are read only while AppContext.user is empty, and a stored uid then overrides the
		// stored devuid.
		if(AppContext.user.equals("")){
			SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
			AppContext.uid = sp.getString("uid", "");
			AppContext.user = sp.getString("user", "");
			AppContext.devuid = sp.getString("devuid", "");
			if(!AppContext.uid.equals("")){
				AppContext.devuid = AppContext.uid;
			}
		}
		
		return AppContext.user;
	}

	public static String getUid(Context context){
		if(AppContext.uid.equals("")){
			SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
			AppContext.uid = sp.getString("uid", "");
			AppContext.user = sp.getString("user", "");
			AppContext.devuid = sp.getString("devuid", "");
			// olddevuid takes the stored device id before devuid is replaced by the uid, so it
			// survives sign-in.
			AppContext.olddevuid = AppContext.devuid;
			if(!AppContext.uid.equals("")){
				AppContext.devuid = AppContext.uid;
			}else{
				AppContext.olddevuid = AppContext.devuid;
			}
		}
		return AppContext.uid;
	}

	public static void setUid(Context context, String devuid) {
		// devuid is set only while empty; later ids are ignored, but bindUser still runs.
		boolean is_new = AppContext.devuid.equals("");
		if (is_new) {
			AppContext.devuid = devuid;
			AppContext.olddevuid = devuid;
			SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
			sp.edit().putString("devuid", devuid).commit();
		}
		
		bindUser(context,false);
	}
	
	public static void bindUser(Context context,boolean isForce){
		boolean isBind = false;
		// A bind is needed when forced or not yet bound; otherwise only when the current gt_cid
		// differs from the one saved as bind_gt_cid. E.g. is_binded true, saved "a", current "b"
		// gives true.
		if(isForce||!AppContext.is_binded) isBind = true; 
		if(!isBind){
			SharedPreferences sp = context.getSharedPreferences("QugouUser",Context.MODE_PRIVATE);
			String bind_gt_cid = sp.getString("bind_gt_cid", "");
			isBind = AppContext.gt_cid.equals(bind_gt_cid) ? false : true;
		}

		// Both uid and gt_cid must be non-empty, and is_binding blocks a second request; nothing
		// in this method sets it back to false.
		isBind = isBind && !AppContext.uid.equals("") && !AppContext.gt_cid.equals("");
		if(isBind && !AppContext.is_binding){
			AppContext.is_binding = true;
			String paramString = "?gt_cid=" + AppContext.gt_cid+"&dev_vn="+AppContext.dev_vn+"&uid="+AppContext.uid+"&androidID="+AppContext.androidID
					+"&imei="+AppContext.imei+"&imsi="+AppContext.imsi+"&channelCode="+AppContext.channelCode;
			String url = "http://www.shopapp.example/app/pvuv/bind_push"+paramString;
			UserService.actionPushBind(context, url);
		}
	}
	
	public static void setReceivedPush(Context context,int sign,int rece_item){
		// Flags are keyed by uid, e.g. push_42 and rece_items_42, and nothing is saved without a
		// signed-in user.
		if(!AppContext.uid.equals("")){
			SharedPreferences sp = context.getSharedPreferences("QugouUserPush",Context.MODE_PRIVATE);
			sp.edit()
			.putInt("push_"+AppContext.uid, sign)
			.putInt("rece_items_"+AppContext.uid, rece_item)
			.commit();
		}
	}
	
	public static String getReceivedPush(Context context){
		JSONObject object = new JSONObject();
		// Without a uid, or with nothing saved, both values default to 1, giving
		// {"sign":1,"rece_items":1}.
		if(AppContext.uid.equals("")){
			try {
				object.put("sign", 1);
				object.put("rece_items", 1);
			} catch (JSONException e) {
			}
		}else{
			SharedPreferences sp = context.getSharedPreferences("QugouUserPush",Context.MODE_PRIVATE);
			int sign = sp.getInt("push_"+AppContext.uid, 1);
			int rece_item = sp.getInt("rece_items_"+AppContext.uid, 1);
			try {
				object.put("sign", sign);
				object.put("rece_items", rece_item);
			} catch (JSONException e) {
			}
		}
		return object.toString();
	}
	
	public static int getReceivedPushSign(Context context){
		if(AppContext.uid.equals("")){
			return 1;
		}
		SharedPreferences sp = context.getSharedPreferences("QugouUserPush",Context.MODE_PRIVATE);
		return sp.getInt("push_"+AppContext.uid, 1);
	}
	
	public static int getReceivedPushItems(Context context){
		if(AppContext.uid.equals("")){
			return 1;
		}
		SharedPreferences sp = context.getSharedPreferences("QugouUserPush",Context.MODE_PRIVATE);
		return sp.getInt("rece_items_"+AppContext.uid, 1);
	}
	
	public static int getCarts(Context context){
		// A negative count marks carts as not yet loaded; the stored default is 0.
		if(AppContext.carts<0){
			SharedPreferences sp = context.getSharedPreferences("QugouUserCart",Context.MODE_PRIVATE);
			AppContext.carts = sp.getInt("carts", 0);
		}
		return AppContext.carts;
	}
	
	public static void setCarts(Context context,int carts){
		AppContext.carts = carts;
		SharedPreferences sp = context.getSharedPreferences("QugouUserCart",Context.MODE_PRIVATE);
		sp.edit().putInt("carts", carts).commit();
	}
	
	public static void setShareInfo(Context context,String shareParams){
		SharedPreferences sp = context.getSharedPreferences("QugouUserShare",Context.MODE_PRIVATE);
		sp.edit().putString("user_share", shareParams).commit();
	}
	
	public static String getShareInfo(Context context){
		SharedPreferences sp = context.getSharedPreferences("QugouUserShare",Context.MODE_PRIVATE);
		return sp.getString("user_share", "");
	}
	
	public static String sendThread(String threadJson){
		return StringUtil.isEmpty(threadJson) ? "" : sendThread2(threadJson);
	}
	
	private static String sendThread2(String threadJson){
		if(StringUtil.isEmpty(threadJson)) return "";
		String resultJson = "";
		try {
			JSONObject object = new JSONObject(threadJson);
			JSONArray imgArray = null;
			// imgs is optional; each entry is a local file path sent as a JPEG under the repeated
			// field threadimg[].
			if(object.has("imgs"))imgArray = object.getJSONArray("imgs");
			FormFile[] uploadFiles = null;
			if(imgArray!=null){
				int len = imgArray.length();
				uploadFiles = new FormFile[len];
				for(int i = 0;i<len;i++){
					String uploadFiePath = imgArray.getString(i);
					uploadFiles[i] = new FormFile(new File(uploadFiePath),"threadimg[]","image/jpeg");
				}
			}
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("uid",AppContext.uid);

			String threadUrl = "http://www.shopapp.example/app/club/muli_img_upload/1";
			// A url key replaces the default path and is appended to the app's base address.
			if(object.has("url")){
				threadUrl = "http://www.shopapp.example/app/"+object.getString("url");
			}
			
			// No request is made when imgs is absent, but an empty imgs array still posts; any
			// exception, including a failed upload, leaves the result as "".
			resultJson = uploadFiles!=null ? ApiClient.http_post_files(null, threadUrl, params, uploadFiles) : "";
		} catch (Exception e) {
		}
		return resultJson;
	}
	
	public static String getQqToken(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences("QqToken", Context.MODE_PRIVATE);
		return sp.getString("qqtoken", "");
	}
	
	public static void setQqToken(Context context,String qqtoken) {
		SharedPreferences sp = context.getSharedPreferences("QqToken", Context.MODE_PRIVATE);
		sp.edit().putString("qqtoken", qqtoken).commit();
	}

	public static void clearUserInfo(Context context){
		String[] arrSp = {"QugouUser","QugouUserPush","QugouUserCart","QugouUserShare","QqToken"};
		for(String sp_ : arrSp){
			SharedPreferences sp = context.getSharedPreferences(sp_,Context.MODE_PRIVATE);
			// Each file is emptied with a synchronous commit before the static fields are reset.
			sp.edit().clear().commit();
		}
		AppContext.resetUserInfo();
		// olddevuid is read after resetUserInfo; setUid stores it only if devuid is empty at that
		// point, and then calls bindUser.
		setUid(context, AppContext.olddevuid);
	}
}
