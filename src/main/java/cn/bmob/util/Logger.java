/*
 * Writes messages to Android's log under one tag; String.valueOf turns a null message into "null".
 */
package cn.bmob.util;

import android.util.Log;

/**
 * The SDK's one logger, tag "bmob".
 */
public class Logger {

	private static final String TAG = "bmob";

	public static void debug(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void info(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void error(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}
}
