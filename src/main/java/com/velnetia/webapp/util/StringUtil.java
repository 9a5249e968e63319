package com.velnetia.webapp.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	/**
	 * Date text written by format and read back by parseDate.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * null or "" counts as empty.
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * For view tags: null, or an object whose text is "", counts as empty.
	 */
	public static boolean isEmpty(Object obj) {
		return obj == null || isEmpty(obj.toString());
	}

	/**
	 * Two null strings are the same; null and a string are not.
	 */
	public static boolean isSame(String str1, String str2) {
		if (str1 == null)
			return str2 == null;
		return str1.equals(str2);
	}

	public static boolean isContain(String str, String sub) {
		if (str == null || sub == null)
			return false;
		return str.contains(sub);
	}

	/**
	 * Text that is not an integer gives def.
	 */
	public static int parseInt(String str, int def) {
		try {
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/**
	 * Cuts str to len Chinese characters: a character beyond ASCII counts 2, an ASCII one 1, and
	 * len allows len * 2. A cut string ends with "...".
	 */
	public static String substrGB(String str, int len) {
		if (str == null)
			return "";
		int max = len * 2;
		int count = 0;
		for (int i = 0; i < str.length(); i++) {
			count += str.charAt(i) < 128 ? 1 : 2;
			if (count > max)
				return str.substring(0, i) + "...";
		}
		return str;
	}

	public static String format(Date date) {
		return new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * Reads back the text of format; null when it is not such a date.
	 */
	public static Date parseDate(String str) {
		try {
			return new SimpleDateFormat(DATE_FORMAT).parse(str);
		} catch (Exception e) {
			return null;
		}
	}
}
