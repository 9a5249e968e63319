package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for LitePal's LitePalApplication, written from this app's calls (AppContext extends it
 * and calls super.onCreate() first): keeps the application so DataSupport can open its database.
 */
public class LitePalApplication extends Application {
	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
