package cn.bmob.util;

import android.content.Context;

/**
 * The SDK's preferences "bmob_data": the app key is kept under "appkey".
 */
public class BmobPreferences {

	static final String NAME = "bmob_data";

	public static void storeAppKey(Context context, String appkey) {
		if (context != null) {
			context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("appkey", appkey).commit();
		}
	}

	public static String getString(Context context, String key) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}
}
