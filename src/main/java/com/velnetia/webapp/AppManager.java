package com.velnetia.webapp;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the app's open activities: BaseActivity adds itself when created and removes itself
 * when finished.
 */
public class AppManager {
	private static Stack<Activity> activityStack;
	private static AppManager instance;

	private AppManager() {
	}

	public static AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		if (activityStack == null) {
			activityStack = new Stack<Activity>();
		}
		activityStack.add(activity);
	}

	public void delActivity(Activity activity) {
		if (activityStack != null) {
			activityStack.remove(activity);
		}
	}
}
