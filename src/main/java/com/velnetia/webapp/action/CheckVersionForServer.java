package com.velnetia.webapp.action;

import android.content.Context;

import com.velnetia.webapp.util.Share;
import com.velnetia.webapp.util.StringUtil;

import java.util.Date;
import java.util.Map;

public class CheckVersionForServer {
	private static final long DAY = 24L * 60 * 60 * 1000;

	/**
	 * Whether to remind of version rVersion. QgCheckVersionDialog stores the version the user put
	 * off and the date of it; the reminder comes again for any other version, or for that one
	 * once diff_days days have passed since that date (or the date cannot be read).
	 */
	public static boolean isUpdateNewVersion(Context context, String rVersion,
			int diff_days) {
		Map<String, String> map = Share.getUpdateRemindNumSet(context);
		if (!StringUtil.isSame(rVersion, map.get("versionCode")))
			return true;
		Date noticeTime = StringUtil.parseDate(map.get("noticeTime"));
		if (noticeTime == null)
			return true;
		return System.currentTimeMillis() - noticeTime.getTime() >= diff_days * DAY;
	}
}
