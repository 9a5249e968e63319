/*
 * Process-wide static settings: app ids, status and upgrade values, storage directory paths all
 * built under DIR_ROOT, and a size cap in bytes.
 */
package com.velnetia.webapp.model;

public class Memory {
	public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	public static final String APP_ID = "YOUR_WX_APP_ID";
	public static int netStatus = 0;
	public static int noticeupgrade = 1;
	public static String updateTypeMust = "2";
	public static String DIR_ROOT = "qugou";
	/**
	 * These paths are computed once at class initialisation, so assigning DIR_ROOT later does not
	 * change them.
	 */
	public static String DIR_CAMERA = DIR_ROOT + "/camera";
	public static String DIR_PIC_CACHE = DIR_ROOT + "/photocache";
	public static String DIR_DOWNLOAD = DIR_ROOT + "/download";
	public static String DIR_LOG = DIR_ROOT + "/log";
	public static int MAX_SIZE_FORUM = 100* 1024;  //单位字节
}
