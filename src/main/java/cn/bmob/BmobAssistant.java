/*
 * Captures crash output from logcat and posts error reports to the server's "error" endpoint.
 * onError starts a LogcatThread, which first sends any report saved earlier in the "apperrorinfo"
 * preferences. It then clears the logcat buffer and appends each AndroidRuntime error line for
 * this package to that same preference. Saved text is therefore sent on a later onError call, such
 * as the next launch, and then emptied. reportError posts the given text at once. Both routes end
 * in postError, which sends one form field "d" holding a JSON "data" object with the text and
 * device details.
 */
package cn.bmob;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.bmob.util.BmobPreferences;
import cn.bmob.util.Logger;
import cn.bmob.util.SdkUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BmobAssistant {
	/**
	 * Requires an appkey already stored in preferences. Any report saved earlier is sent, on a
	 * background thread, before a new logcat capture is started.
	 */
	public static void onError(Context context) {
		try {

			// Read through BmobPreferences under "appkey". When it is empty, onError logs and
			// returns before anything is started.
			String appKey = BmobPreferences.getString(context, "appkey");
			if (appKey == null || appKey.length() == 0) {
				Logger.error("unexpected empty appkey in onError");
				return;
			}

			if (context == null) {
				Logger.error("unexpected null context in onError");
				return;
			}

			Thread clearAndCatchLogcat = new LogcatThread(context, appKey);
			clearAndCatchLogcat.start();
		} catch (Exception e) {
			Logger.error((new StringBuilder("Exception occurred in Mobclick.onError() --> ")).append(e.getMessage()).toString());
		}
	}

	/**
	 * Posts on a background thread, as Android allows no network call on the UI thread.
	 */
	public static void reportError(final Context context, final String error) {
		new Thread() {
			public void run() {
				postError(context, BmobPreferences.getString(context, "appkey"), error);
			}
		}.start();
	}

	
	/**
	 * Posts stored text only when it contains this app's package name. The stored text is cleared
	 * either way, so each saved report is sent at most once.
	 */
	private static void sendStoredError(Context context, String appkey) {
		errorPrefs = context.getSharedPreferences("apperrorinfo", 0);
		String errorCotent = errorPrefs.getString("error_content", "");
		if (!errorCotent.equals("")){
			if (errorCotent.contains(context.getPackageName())) {
				postError(context,appkey, errorCotent);
			}
			SharedPreferences.Editor editor = errorPrefs.edit();
			editor.putString("error_content", "");
			editor.commit();
		}
	}

	/**
	 * The "a" header is read from the "bmob_data" preferences under "appkey", and that file also
	 * supplies the "deviceID" put under "s".
	 */
	private static void postError(Context context, String appKey, String errorCotent) {
		SharedPreferences apkPrefs = context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE);
		String appkey = apkPrefs.getString("appkey", "");
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost((new StringBuilder(String.valueOf(SdkUtils.serverUrl))).append("/").append(SdkUtils.apiVersion).append("/").append("error").toString());
		httpPost.setHeader("a", appkey);
		httpPost.setParams(SdkUtils.createHttpParams());
		try {
			//封装参数，发送到后台
			JSONObject postValues = new JSONObject();
			JSONObject data  = new JSONObject();
			data.put("c", errorCotent);
			data.put("s", context.getSharedPreferences("bmob_data", Context.MODE_PRIVATE).getString("deviceID", ""));
			data.put("vc",SdkUtils.getVersionCode(context));
			data.put("vn",SdkUtils.getVersionName(context));
			data.put("o", "Android:"+ Build.VERSION.RELEASE);
			data.put("p",Build.BRAND);
			data.put("x",Build.MODEL);
			// The time is formatted in the device's default time zone.
			SimpleDateFormat postfromat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			data.put("t",postfromat.format(System.currentTimeMillis()));
			postValues.put("data", data);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", postValues.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = httpClient.execute(httpPost);
			int statusCode = response.getStatusLine().getStatusCode();
			// For any status other than 404, the body is read into a string and dropped. Network
			// errors are swallowed.
			if (statusCode != 404) {
				EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Static handle reassigned by sendStoredError and appendErrorInfo before each use.
	 */
	private static SharedPreferences errorPrefs;
	/**
	 * Set by the first LogcatThread. Once it is non-null, later threads skip the capture.
	 */
	private static Process clearProcess = null;
	private static Process logcatProcess = null;

	/**
	 * Appends the line plus "\n" and commits at once, so each captured line is stored even if the
	 * process dies right after.
	 */
	private static void appendErrorInfo(Context context,String newcontent) {
		errorPrefs = context.getSharedPreferences("apperrorinfo", 0);
		String oldContent = errorPrefs.getString("error_content", "");
		newcontent = (new StringBuilder(String.valueOf(oldContent))).append(newcontent).append("\n").toString();
		SharedPreferences.Editor editor = errorPrefs.edit();
		editor.putString("error_content", newcontent);
		editor.commit();
	}

	private static final class LogcatThread extends Thread {
		private Context context;
		private String appKey;
		private boolean running = true;

		public LogcatThread(Context ctx, String key) {
			context = ctx;
			appKey = key;
		}

		/**
		 * clearProcess is static, so only the first thread in the process runs the capture; later
		 * threads only send the stored report. "logcat -c" clears the buffer first, so only errors
		 * logged after this point are collected.
		 */
		public void run() {
			sendStoredError(context, appKey);
			if(clearProcess == null){
				try {
					Runtime runtime = Runtime.getRuntime();
					clearProcess = runtime.exec(new String[] { "logcat", "-c" });
					clearProcess.waitFor();
	
					String pkname = context.getPackageName();
					ArrayList<String> mCmds = new ArrayList<String>();
					mCmds.add("logcat");
					mCmds.add("-v");
					mCmds.add("raw");
					mCmds.add("-s");
					mCmds.add("AndroidRuntime:E");// 此处描述异常类型
					mCmds.add("-p");
					mCmds.add(pkname);
	
					logcatProcess = runtime.exec(mCmds.toArray(new String[mCmds
							.size()]));
					
					InputStream is = logcatProcess.getInputStream();
					InputStreamReader reader = new InputStreamReader(is);
					BufferedReader bufferedReader = new BufferedReader(reader);
					String line = null;
					// readLine blocks until logcat prints a line, so the loop lasts as long as the
					// logcat process keeps running.
					while (running && (line = bufferedReader.readLine()) != null) {
						appendErrorInfo(context, line);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
