/*
 * Turns the page's JavaScript alert and confirm calls into non-cancelable AlertDialogs on the
 * hosting activity, and resolves the JsResult from the dialog buttons.
 */
package com.velnetia.webapp.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velnetia.webapp.R;
import com.velnetia.webapp.ui.BaseActivity;

/**
 * Shows the page's JavaScript alert and confirm as dialogs of the activity.
 */
public class MyWebChromeClient extends WebChromeClient {
	private BaseActivity context;

	public MyWebChromeClient(BaseActivity context) {
		super();
		this.context = context;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			final JsResult result) {
		// Skips the dialog for an activity that is finishing, because its window is being torn
		// down.
		if (!context.isFinishing()) {
			// setCancelable(false) leaves a button as the only way out, so a shown dialog always
			// resolves the JsResult.
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.title))
					.setMessage(message)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							}).setCancelable(false).create().show();
		}
		// Returning true tells the WebView that the app handles the alert, so the WebView shows no
		// dialog of its own.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			final JsResult result) {
		if (!context.isFinishing()) {
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.title))
					.setMessage(message)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									result.confirm();
								}
							})
					.setNegativeButton(R.string.cancle,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// cancel() makes the page's confirm() return false; the
									// confirm() call in the OK button makes it return true.
									result.cancel();
								}
							}).setCancelable(false).create().show();
		}
		return true;
	}
}
