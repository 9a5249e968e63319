package com.velnetia.webapp.common;

import android.net.Uri;

/**
 * Which urls the app's WebViews may load: the local pages under file:///android_asset/ and
 * http(s) pages of the shop's own hosts. Outside links are kept out.
 */
public class MyUrlHelper {
	private static final String ASSET_URL = "file:///android_asset/";
	private static final String[] HOSTS = { "www.shop.example",
			"www.shopapp.example", "www.shop-app.example",
			"www.shop-host.example" };

	public static boolean isAllowUrl(String url) {
		if (url == null)
			return false;
		if (url.startsWith(ASSET_URL))
			return true;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (!"http".equals(scheme) && !"https".equals(scheme))
			return false;
		String host = uri.getHost();
		for (String h : HOSTS) {
			if (h.equalsIgnoreCase(host))
				return true;
		}
		return false;
	}
}
