package com.dravovex.KEF_Remote.System;

import android.util.Log;

/**
 * The app's log wrappers. wtf is used as ordinary logging here, so it never aborts.
 */
public class mLog {
	public static void d(String tag, String msg) { Log.d(tag, String.valueOf(msg)); }
	public static void e(String tag, String msg) { Log.e(tag, String.valueOf(msg)); }
	public static void i(String tag, String msg) { Log.i(tag, String.valueOf(msg)); }
	public static void w(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
	public static void wtf(String tag, String msg) { Log.w(tag, String.valueOf(msg)); }
}
