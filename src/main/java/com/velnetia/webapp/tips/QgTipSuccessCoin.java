/*
 * Shows a centered toast announcing a points reward, with its parts taken from a JSON string. The
 * keys coin_1, coin_num, coin_2 and coin_msg fill four text views. Missing keys count as empty,
 * and an empty coin_1 or coin_2 falls back to a resource string. Without coin_num nothing is
 * shown, and invalid JSON is only printed.
 */
package com.velnetia.webapp.tips;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** 
 * QgTipSuccessCoin
 * 成功积分提示框
 *  
 */
public class QgTipSuccessCoin extends Toast {
	private BaseActivity context;
	private View contentView;
	private TextView tipCoin1, tipCoinNum, tipCoin2, tipCoinMsg;

	/**
	 * Cached so the resource fallbacks need no lookup of the context each time.
	 */
	private Resources res;

	public QgTipSuccessCoin(BaseActivity context) {
		super(context);
		this.context = context;
		init();
	}

	private void init() {
		this.setGravity(Gravity.CENTER, 0, 0);
		contentView = context.getLayoutInflater().inflate(R.layout.success_coin, null);
		tipCoin1 = (TextView) contentView.findViewById(R.id.tip_coin_1);
		tipCoinNum = (TextView) contentView.findViewById(R.id.tip_coin_num);
		tipCoin2 = (TextView) contentView.findViewById(R.id.tip_coin_2);
		tipCoinMsg = (TextView) contentView.findViewById(R.id.tip_coin_msg);
		res = this.context.getResources();
		this.setDuration(Toast.LENGTH_SHORT);
		this.setView(contentView);

	}

	/** 
	 * 设置成功信息
	 * @param jsonmsg
	 * {"coin_1":"获赠","coin_num":"11","coin_2":"个积分","coin_msg":""}
	 * 
	 */
	public void setSuccessInfo(String jsonmsg, int duration) {
		// Only tipCoinNum is null-checked; the other three views are used as found by id.
		if (tipCoinNum != null && !StringUtil.isEmpty(jsonmsg)) {
			// A value of 0 gives LENGTH_SHORT; any other value gives LENGTH_LONG.
			switch (duration) {
			case 0:
				this.setDuration(Toast.LENGTH_SHORT);
				break;
			default:
				this.setDuration(Toast.LENGTH_LONG);
				break;
			}
			//---设置 coin信息
			try {
				// Input that is not a JSON object throws JSONException, which the catch below
				// prints, and no toast is shown.
				JSONObject temjson = new JSONObject(jsonmsg);
				String str_coin_1 = "", str_coin_2 = "", str_coin_msg = "", str_coin_num = "";
				if (temjson.has("coin_1")) {
					str_coin_1 = temjson.getString("coin_1");
				}
				if (temjson.has("coin_2")) {
					str_coin_2 = temjson.getString("coin_2");
				}
				if (temjson.has("coin_msg")) {
					str_coin_msg = temjson.getString("coin_msg");
				}
				if (temjson.has("coin_num")) {
					str_coin_num = temjson.getString("coin_num");
				}
				// An empty coin_1 or coin_2 is replaced by its resource string.
				if (StringUtil.isEmpty(str_coin_1)) {
					str_coin_1 = res.getString(R.string.tip_coin_1);
				}
				if (StringUtil.isEmpty(str_coin_2)) {
					str_coin_2 = res.getString(R.string.tip_coin_2);
				}
				// For example, {"coin_num":"11"} shows both resource labels around "11" with the
				// message hidden, while {"coin_1":"x"} shows nothing.
				if (!StringUtil.isEmpty(str_coin_num)) {
					tipCoin1.setText(str_coin_1);
					tipCoinNum.setText(str_coin_num);
					tipCoin2.setText(str_coin_2);
					if (StringUtil.isEmpty(str_coin_msg)) {
						tipCoinMsg.setText("");
						// GONE removes the message row from the layout instead of leaving a blank
						// line.
						tipCoinMsg.setVisibility(View.GONE);
					} else {
						tipCoinMsg.setText(str_coin_msg);
						tipCoinMsg.setVisibility(View.VISIBLE);
					}
					this.show();
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
