/*
 * Builds QQ and Qzone share requests from a JSON string, maps its shareType index to the SDK
 * request type, and hands a Bundle to the Tencent SDK. Both share methods report to the same
 * qqShareListener. On success it builds a report query from the uid or device uid, the stored
 * password and open_id, and the last parsed share_id and share_type, then sends it through
 * UserService.actionPageClose. A JSON parse failure is logged and the share still goes out with
 * whatever fields were read before it.
 */
package com.velnetia.webapp.tencent;

import android.os.Bundle;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.service.UserService;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.StringUtil;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QqShare {

	private Tencent mTencent = null;
	private BaseActivity mContext = null;
	/**
	 * The JSON shareType is an index into these arrays, not the SDK value; for example, index 2
	 * gives 5 for QQ. Indexes 0 to 3 fit the QQ array and 0 to 2 the Qzone array.
	 */
	private int[] qqShareTypes = new int[]{0,1,5,6};
	private int[] qzoneShareTypes = new int[]{0,1,6};
	/**
	 * These two fields are kept across calls, so a share whose JSON lacks share_id or share_type
	 * reports the values from the previous share.
	 */
	private int content_type = 0;
	private int id = 0;
	
	public QqShare(Tencent mTencent, BaseActivity mContext) {
		super();
		this.mTencent = mTencent;
		this.mContext = mContext;
	}

	public void qqShare(String jsondata){
		Bundle params = new Bundle();
		int shareType = 0;
		String title = "";
		String summary = "";
		String url = "";
		String img = "";
		try {
			JSONObject obj = new JSONObject(jsondata);
			if(obj.has("shareType")){
				shareType = qqShareTypes[obj.getInt("shareType")];
			}
			if(obj.has("title")) title = obj.getString("title");
			if(obj.has("summary")) summary = obj.getString("summary");
			if(obj.has("url")) url = obj.getString("url");
			if(obj.has("img")) img = obj.getString("img");
			if(obj.has("share_id")) id = obj.getInt("share_id");
			if(obj.has("share_type")) content_type = obj.getInt("share_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.putInt("req_type", shareType);
		if(!StringUtil.isEmpty(img)){
			//类型5使用本地图片路径，其余使用图片链接
			if(shareType == 5){
				params.putString("imageLocalUrl", img);
			}
			else{
				params.putString("imageUrl", img);
			}
		}
		if(!StringUtil.isEmpty(title)) params.putString("title", title);
		if(!StringUtil.isEmpty(summary)) params.putString("summary", summary);
		if(!StringUtil.isEmpty(url)) params.putString("targetUrl", url);
		params.putString("appName", mContext.getResources().getString(R.string.app_name));
		params.putInt("cflag", 0);
		mTencent.shareToQQ(mContext, params,qqShareListener);
	}
	
	IUiListener qqShareListener = new IUiListener() {
	    // Cancelling a share shows nothing and sends no report.
	    @Override
	    public void onCancel() {
	    }
	    @Override
	    public void onComplete(Object response) {
	    	// An empty uid is replaced by the device uid.
	    	String params = "uid=" +(AppContext.uid.equals("") ? AppContext.devuid : AppContext.uid);
	    	if(!StringUtil.isEmpty(AppContext.user)){
	    		// password and open_id are added only if AppContext.user parses; a missing
	    		// password throws before open_id is read, but the report is still sent without
	    		// them.
	    		try {
	    			JSONObject obj = new JSONObject(AppContext.user);
	    			params += "&password="+obj.getString("password");
	    			if(obj.has("open_id")){
	    				params += "&open_id="+obj.getString("open_id");
	    			}
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    	// Example: share_type 2 and share_id 15 append "&share_type=2&id=15&share_method=1".
	    	params += "&share_type=" + content_type + "&id=" + id + "&share_method=" + 1;
			String url = "http://www.shop.example/app/user/share" + '?'+params;
			// The page-close action is used to send this GET on a background thread; its response
			// is ignored.
			UserService.actionPageClose(mContext,url);
	    }
	    @Override
	    public void onError(UiError e) {
	    	mContext.showWarningInfo("分享失败",0);
	    }
	};
	
	public void qzoneShare(String jsondata){
		Bundle params = new Bundle();
		int shareType = 0;
		String title = "";
		String summary = "";
		String url = "";
		String img = "";
		try {
			JSONObject obj = new JSONObject(jsondata);
			if(obj.has("shareType")){
				shareType = qzoneShareTypes[obj.getInt("shareType")];
			}
			if(obj.has("title")) title = obj.getString("title");
			if(obj.has("summary")) summary = obj.getString("summary");
			if(obj.has("url")) url = obj.getString("url");
			if(obj.has("img")) img = obj.getString("img");
			if(obj.has("share_id")) id = obj.getInt("share_id");
			if(obj.has("share_type")) content_type = obj.getInt("share_type");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.putInt("req_type", shareType);
		if(!StringUtil.isEmpty(title)) params.putString("title", title);
		if(!StringUtil.isEmpty(summary)) params.putString("summary", summary);
		// Request type 6 is sent to Qzone without a targetUrl.
		if(shareType != 6 && !StringUtil.isEmpty(url)) params.putString("targetUrl", url);
		ArrayList<String> imageUrls = new ArrayList<String>();
		if(!StringUtil.isEmpty(img)) imageUrls.add(img); 
		// imageUrl is always sent as a list, which is empty when no img was given.
		params.putStringArrayList("imageUrl", imageUrls);
		mTencent.shareToQzone(mContext, params, qqShareListener);
	}
}
