package com.tencent.tauth;

/**
 * Stand-in for the QQ connect SDK's UiError, written from this app's calls: the error code and
 * message the QQ app answered with.
 */
public class UiError {
	public final int errorCode;
	public final String errorMessage;

	public UiError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
