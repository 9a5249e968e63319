/*
 * Sends WeChat payment requests through an IWXAPI created once per instance. The String and
 * JSONObject overloads parse their input down to a WxPayOrder and pass it to the WxPayOrder
 * overload. That overload drops null orders and orders without a partner id, copies the order
 * fields into a PayReq, registers the app id, then sends the request.
 */
package com.velnetia.webapp.pay;

import android.content.Context;

import com.velnetia.webapp.entity.WxPayOrder;
import com.velnetia.webapp.model.Memory;
import com.velnetia.webapp.util.StringUtil;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinPay{
	private IWXAPI msgApi;
	 
	public WeixinPay(Context context){
		msgApi = WXAPIFactory.createWXAPI(context, null);
	}
	
	/**
	 * 微信支付
	 * @param order WxPayOrder
	 */
	public void sendPayReq(WxPayOrder order) {
		if(order == null || StringUtil.isEmpty(order.getPartnerId())){
			return ;
		}
		PayReq req = new PayReq();
		req.appId = Memory.APP_ID;
		req.partnerId = order.getPartnerId();
		req.prepayId = order.getPrepayId();
		req.packageValue = order.getPackageValue();
		req.nonceStr = order.getNonceStr();
		req.timeStamp = order.getTimeStamp();
		req.sign = order.getSign();
		
		// Registration runs before sendReq on every call of this method, so each request is sent
		// after the app id has been registered.
		msgApi.registerApp(Memory.APP_ID);
		
		msgApi.sendReq(req);
	}
	
	/**
	 * 微信支付
	 * @param orderStr String
	 */
	public void sendPayReq(String orderStr){
		if(StringUtil.isEmpty(orderStr)){
			return ;
		}
		try {
			// Malformed JSON is only printed, and no request is sent.
			JSONObject jsonObject = new JSONObject(orderStr);
			sendPayReq(jsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 微信支付
	 * @param orderJson JSONObject
	 */
	public void sendPayReq(JSONObject orderJson){
		sendPayReq(WxPayOrder.parseJson(orderJson));
	}
}
