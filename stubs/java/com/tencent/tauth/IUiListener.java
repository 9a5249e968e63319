package com.tencent.tauth;

/**
 * Stand-in for the QQ connect SDK's IUiListener, written from this app's calls: the answer to a
 * login or share request.
 */
public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
