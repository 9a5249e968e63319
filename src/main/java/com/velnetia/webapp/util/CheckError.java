/*
 * Returns false and shows a network alert with a confirm button when the response text contains
 * "notLink"; otherwise, including for null, returns true.
 */
package com.velnetia.webapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class CheckError {
	public static boolean check(String response,Activity act){
		if(response!=null&&response.contains("notLink")){
			new AlertDialog.Builder(act).setTitle("网络").setMessage("尚未连接任何网络，请检查您的网络").setPositiveButton("确认", null).setNegativeButton(null, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			}).show();
			return false;
		}else{
			return true;
		}
	}
}
