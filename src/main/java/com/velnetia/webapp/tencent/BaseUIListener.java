/*
 * Turns Tencent auth SDK callbacks into Messages for mHandler, which handles them on the thread
 * that created the listener. cancel() makes later callbacks be dropped before they are queued.
 * Only a completed get_user_info response is acted on. A ret of "0" passes openid, token and the
 * response to UserService.actionQqLogin; any other ret sends the activity back to binding or
 * logging in. Errors and cancels only close the progress bar.
 */
package com.velnetia.webapp.tencent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.velnetia.webapp.service.UserService;
import com.velnetia.webapp.ui.BaseActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUIListener implements IUiListener {
	   
    private BaseActivity mContext ;
    private String mScope;
    private String openid;private String token;private int sign;
    private String olduid;
    /**
     * The scope and the QQ login fields stay unset with this constructor and the next one; only
     * the six-argument form supplies what the get_user_info branch passes on.
     */
    public BaseUIListener(BaseActivity mContext  ){
        this.mContext = mContext ;
    }
    
    public BaseUIListener(BaseActivity mContext  , String scope){
        this.mContext = mContext ;
        this.mScope = scope ;
    }
    
    public BaseUIListener(BaseActivity mContext  , String scope,String openid,String token,String olduid,int sign){
        this.mContext = mContext ;
        this.mScope = scope ;
        this.openid = openid;
        this.token = token;
        this.olduid = olduid;
        this.sign = sign;
    }
   
    /**
     * 取消后忽略之后的回调
     */
    public   void cancel() {
    	mIsCaneled = true;
    }
    
    @Override
    public void onComplete(Object response) {
    	// After cancel(), callbacks are dropped here, but messages already queued are still
    	// handled.
    	if (!mIsCaneled) {
            Message msg = mHandler.obtainMessage();
            msg.what = ON_COMPLETE;
            msg.obj = response;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onError(UiError e) {
        if (!mIsCaneled) {
             Message msg = mHandler.obtainMessage();
             msg.what = ON_ERROR;
             msg.obj = e;
             mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCancel() {
        if (!mIsCaneled) {
             Message msg = mHandler.obtainMessage();
             msg.what = ON_CANCEL;
             mHandler.sendMessage(msg);
        }
    }
    
    /**
    * 回调消息类型
    */
    private static final int ON_COMPLETE = 0; 
    private static final int ON_ERROR = 1;
    private static final int ON_CANCEL = 2;
    private boolean mIsCaneled ;
    private Handler mHandler = new Handler(){
         @Override
         public void handleMessage(Message msg) {
             switch(msg.what){
                  case ON_COMPLETE :
                       JSONObject response = (JSONObject) msg.obj;
                       // Listeners built with any other scope ignore the completed response.
                       if(mScope.equals("get_user_info")){
                           if(response != null && response.length() > 0 ){
                               try {
                            	   // ret is read as a string; if it is missing, the JSONException
                            	   // is only logged and the progress bar stays open.
                            	   if(response.getString("ret").equals("0")){
                            		   mContext.closeProgressBar();
                                		UserService.actionQqLogin(mContext,openid,token,response,olduid,sign);
	                            	}
	                            	else{
	                            		// Any other ret goes back to the activity: qqBind for sign
	                            		// 99, otherwise qqLogin with the same olduid and sign.
	                            		if(sign == 99){
	                            			mContext.qqBind(olduid);
	                            		}
	                            		else{
	                            			mContext.qqLogin(olduid,sign); 
	                            		}
	                            	}
								} catch (JSONException e) {
									e.printStackTrace();
								}
                    	   }
                       } 
                       break ;
                  case ON_ERROR :
                       mContext.closeProgressBar();
                       break;
                  case ON_CANCEL:
                	  mContext.closeProgressBar();
                       break;
             }
        }
    };    


	public Context getmContext() {
		return mContext;
	}

	public void setmContext(BaseActivity mContext) {
		this.mContext = mContext;
	}
}
