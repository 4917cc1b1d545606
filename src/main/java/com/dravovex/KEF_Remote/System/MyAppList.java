/*
 * Keeps one shared, synchronized list of activities that register themselves, so that exit() can
 * finish every one still open at once.
 */
package com.dravovex.KEF_Remote.System;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;

/**
 * The app's open activities, so that a shutdown can finish them all.
 */
public class MyAppList {
	private static final MyAppList instance = new MyAppList();
	private final List<Activity> activities = new ArrayList<Activity>();

	public static MyAppList getInstance() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activities.add(activity);
	}

	public synchronized void exit() {
		for (Activity activity : activities) {
			// Skips activities already finishing so finish() is not called on them again; the list
			// is emptied afterwards.
			if (!activity.isFinishing()) activity.finish();
		}
		activities.clear();
	}
}
