package cn.bmob.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.bmob.Bmob;
import cn.bmob.bean.DeviceInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
	
	public static String serverUrl="http://open.bmob.cn";//初始化的主服务器地址
	public static String apiVersion="5";
	public static String adBroadcastAction="cn.bmob.ad.broadcastreceiver.SENDBROADCAST";
	public static String serverKey;
	public static String deviceInfo;

	/**
	 * 
	 * @Title: createDateFormat
	 * @Description: 实例化时间格式（GMT）
	 */
	public static DateFormat createDateFormat() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleTimeZone stz = new SimpleTimeZone(0, "GMT");
		sdf.setTimeZone(stz);
		return sdf;
	}
	/**
	 * 
	 * @Title: init
	 * @Description: 初始化接口
	 */
	public static void init(final Context context) {
		new Thread() {
			HttpResponse httpResponse;
			HttpPost httpPost;
			HttpClient httpClient;
			String result = null;
			int reqStatus;
			public void run() {
				String pers = SdkUtils.getRequestedPermissions(context);
				if (pers.contains("android.permission.INTERNET")) {
					if (!SdkUtils.isNetworkAvailable(context)) {
						Log.w("bmob", "The network is not available。");
						return;
					}
				} else {
					Log.w("bmob", "No android.permission.INTERNET Privileges.");
					return;
				}
				
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(serverUrl+"/"+apiVersion+"/init");
				/** 设置头部信息 */
				httpPost.setHeader("a",SdkUtils.buildHeadData(context));
				httpPost.setHeader("b",SdkUtils.getSignatureHash(context));
				Logger.debug("初始化接口头部上传参数a："+SdkUtils.buildHeadData(context));
				Logger.debug("签名加密信息b："+SdkUtils.getSignatureHash(context));
				httpPost.setParams(SdkUtils.createHttpParams());
				try { 
					/** 设置表单内容 */
					String jsonstr=SdkUtils.buildInitParams(context);
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					BasicNameValuePair basicValP = new BasicNameValuePair("d",
							CryptoUtil.encrypt(jsonstr.getBytes()));
					list.add(basicValP);
					UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
							list, HTTP.UTF_8);
					httpPost.setEntity(encodedFormEntity);
					Logger.debug("初始化接口上传参数："+jsonstr);
					Logger.debug("初始化接口上传参数加密："+CryptoUtil.encrypt(jsonstr.getBytes()));
					httpResponse = httpClient.execute(httpPost);
					reqStatus = httpResponse.getStatusLine().getStatusCode();
					if (reqStatus != HttpStatus.SC_NOT_FOUND)
						result = EntityUtils.toString(httpResponse.getEntity());
				}catch (ClientProtocolException e) {
					Logger.error("Bmob SDK init fail : "+e.getMessage());
				} catch (IOException e) {
					Logger.error("Bmob SDK init fail : Connect to bmob timed out.");
				}finally{
					httpClient.getConnectionManager().shutdown();
					Logger.debug("init接口返回的数据："+result);
					if (!TextUtils.isEmpty(result)) {
						String res=new String(CryptoUtil.decrypt(result));
						Logger.debug("init接口返回的数据(解密)："+res);
						handleInitResponse(context,res);
					}
				}
			}
		}.start();
	}

	
	/**
	 * 
	 * @Title: uploadAdInfo
	 * @Description: 上传广告信息
	 * @param furl
	 * @param advertid
	 * @param Channelid
	 */
	public static void uploadAdInfo(final String furl,final String advertid,final int Channelid) {
			HttpResponse httpResponse;
			HttpPost httpPost;
			HttpClient httpClient;
			String result = "";
			int reqStatus;
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost(furl);
				Logger.debug("上传bmob广告信息，地址="+furl);
				httpPost.setParams(SdkUtils.createHttpParams());
				try { 
					/** 设置表单内容 */
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("w", advertid);
					jsonObj.put("v", Channelid);
					String jsonstr=jsonObj.toString();
					List<NameValuePair> nvps = new ArrayList<NameValuePair>();
					BasicNameValuePair basicValP = new BasicNameValuePair("d",
							CryptoUtil.encrypt(jsonstr.getBytes()));
					nvps.add(basicValP);
					UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
							nvps, HTTP.UTF_8);
					httpPost.setEntity(encodedFormEntity);
					httpResponse = httpClient.execute(httpPost);
					reqStatus = httpResponse.getStatusLine().getStatusCode();
					if (reqStatus != HttpStatus.SC_NOT_FOUND)
						result = EntityUtils.toString(httpResponse.getEntity());
				}catch (ClientProtocolException e) {
				}catch (IOException e){
				}catch(JSONException jex){
					jex.printStackTrace();	
				}finally{
					httpClient.getConnectionManager().shutdown();
					new String(CryptoUtil.decrypt(result.equals("")?"":result));
				}
				if (result != null)
					new String(CryptoUtil.decrypt(result));
	}
	
	/**
	 * 
	 * @Title: sendAdClick
	 * @Description: lomark广告点击
	 * @param murl
	 */
	public static void sendAdClick(final String murl) {
		HttpResponse httpResponse;
		HttpPost httpPost;
		HttpClient httpClient;
		String result = null;
		int reqStatus;
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(murl);
		httpPost.setParams(SdkUtils.createHttpParams());
		try { 
			httpResponse = httpClient.execute(httpPost);
			reqStatus = httpResponse.getStatusLine().getStatusCode();
			if (reqStatus != HttpStatus.SC_NOT_FOUND)
				result = EntityUtils.toString(httpResponse.getEntity());
		}catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			httpClient.getConnectionManager().shutdown();
			if (!TextUtils.isEmpty(result)) Logger.debug("【lomark广告点击接口返回】-->" + result);
		}
	}

	/**
	 * 
	 * 
	 * @Description: 组合初始化，参数
	 */
	private static String buildInitParams(Context context) {
		String info="";
		
		DeviceInfo device = null;
		device = collectDeviceInfo(context);
		JSONObject params = new JSONObject();
		JSONObject data=new JSONObject(); 
		try {
			data.put("t", "0");
			data.put("s", device.getOs());
			data.put("n", device.getOsVersion());
			data.put("p", device.getBrand());
			data.put("x", device.getModel());
			data.put("o", device.getDeviceId());
			data.put("i", device.getResolution());
			data.put("d", device.getTerminal());
			data.put("v", "v2.22Beta");
			data.put("vc", device.getVersionCode());
			data.put("vn", device.getVersionName());
			params.put("u", UUID.randomUUID().toString());
			params.put("data", data);
			info=params.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 
	 * 
	 * @Description: 处理初始化结果
	 */
	private static void handleInitResponse(Context context,String response) {

		try {
			String resStr = new String(response.getBytes(), "UTF-8");
			if (resStr.equals("") || !resStr.startsWith("{"))
				return;
			JSONObject resultObj = new JSONObject(resStr);
			if (resultObj == null || resultObj.toString().length() == 0) {
				return;
			}
			JSONObject res = resultObj.getJSONObject("r");
			if (res.optBoolean("rt")) {
				JSONObject data = res.getJSONObject("data");
				serverUrl = data.optString("a");
				apiVersion=data.optString("b");
				serverKey=data.optString("c");
				Logger.info("Bmob SDK init succeed.");
			} else {
				Logger.error("Bmob SDK init fail, "+res.getJSONObject("data").optString("error"));
			}

		} catch (UnsupportedEncodingException e) {
			Logger.error("Bmob SDK init fail....");
			e.printStackTrace();
		} catch (JSONException e) {
			Logger.error("Bmob SDK init fail.....");
			e.printStackTrace();
		} 
	}
	
	/**
	 * 收集手机信息
	 * 
	 * @param context
	 * @return
	 */
	private static DeviceInfo collectDeviceInfo(Context context) {
		DeviceInfo device = new DeviceInfo();
		try {
			// 应用版本号码
			device.setVersionCode(getVersionCode(context));
			// 应用的版本名称
			device.setVersionName(getVersionName(context));
			device.setClientType(1);
			String language = Locale.getDefault().getCountry() + "_"
					+ java.util.Locale.getDefault().getLanguage();
			if (language != null)
				device.setLocale(language);
			// 电话信息
			String permStr = getRequestedPermissions(context);
			if (permStr.contains("android.permission.READ_PHONE_STATE")) {
				TelephonyManager tel = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				device.setPhoneNumber(tel.getLine1Number());//手机号码
				String opertor = tel.getSubscriberId();
				if (opertor != null) {
					opertor = opertor.substring(0, 5);
					device.setOperator(opertor);
				}
				device.setSimSerialNumber(tel.getSimSerialNumber());//sim卡号
				String imei=tel.getDeviceId();
				if(imei!=null&&imei.equals("000000000000000")){
					device.setEmulator(1);
				}else{
					device.setEmulator(0);
				}
			}
			device.setSdkVersion(android.os.Build.VERSION.SDK);//sdk号
			String os = "Android:"+android.os.Build.VERSION.RELEASE;
			device.setSystem(os);//操作系统版本
			device.setCountry(Locale.getDefault().getCountry());
			
			device.setModel(android.os.Build.MODEL);
			device.setBrand(android.os.Build.BRAND);//手机品牌
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			String solution = dm.widthPixels < (dm.heightPixels) ? (dm.widthPixels)
					+ "*" + (dm.heightPixels)
					: (dm.heightPixels) + "*" + (dm.widthPixels);
			device.setResolution(solution);
			// 设备号
			String deviceId = Settings.System.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (deviceId != null) {
				device.setDeviceId(deviceId.trim());
				context.getSharedPreferences(BmobPreferences.NAME, Context.MODE_PRIVATE)
						.edit().putString("deviceID", deviceId).commit();
			} else {
				device.setDeviceId(device.getDefaultDeviceId());
				context.getSharedPreferences(BmobPreferences.NAME, Context.MODE_PRIVATE)
						.edit().putString("deviceID", device.getDefaultDeviceId()).commit();
			}
			deviceInfo = device.getOs();
			// 网络信息：3为WIFI，2为3G，其余为1
			ConnectivityManager connectivity = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			String type = "";
			if (info.getTypeName().equals("WIFI")) {
				device.setNetworkType("3");
			} else {
				type = info.getExtraInfo();
				if (type != null && !type.equals(""))
					if (type.equals("3gwap") || type.equals("3gnet")) {
						device.setNetworkType("2");
					} else if (type.equals("uninet") || type.equals("uniwap")
							|| type.equals("cmwap") || type.equals("cmnet")
							|| type.equals("ctwap") || type.equals("ctnet")) {
						device.setNetworkType("1");
					} else {
						device.setNetworkType("1");
					}
			}
			// 位置信息
			if (getRequestedPermissions(context).contains("android.permission.ACCESS_COARSE_LOCATION")||getRequestedPermissions(context).contains("android.permission.ACCESS_FINE_LOCATION")) {
				LocationHelper looc=new LocationHelper(context);
				device.setLatitude(looc.getLatitude());
				device.setLongitude(looc.getLongitude());
			} 
		} catch (Exception e) {
		}
		return device;
	}
	
	/**
	 * 
	 * @Title: getRequestedPermissions
	 * @Description: 获取应用已配置权限
	 */
	private static String getRequestedPermissions(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String pkgname = ctx.getPackageName();
		PackageInfo pkgInfo = null;
		String permissions[] = null;
		StringBuffer stb = new StringBuffer();
		try {
			pkgInfo = pm.getPackageInfo(pkgname, PackageManager.GET_PERMISSIONS);
			permissions = pkgInfo.requestedPermissions;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if (permissions != null)
			for (int i = 0; i < permissions.length; i++)
				stb.append(permissions[i]).append(",");
		return stb.toString();
	}

	/**
	 * 
	 * @Title: createHttpParams
	 * @Description: 设置http超时参数
	 */
	public static HttpParams createHttpParams() {
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 40 * 1024);
		return httpParams;
	}

	/**
	 * 
	 * @Title: getVersionName
	 * @Description: 获取应用版本名称
	 */
	public static String getVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionName = pinfo.versionName;
			if (versionName != null && versionName.length() > 0)
				return versionName;
			else
				versionName = "";
		} catch (Exception e) {
			
		}
		return versionName;
	}

	/**
	 * 
	 * @Title: getVersionCode
	 * @Description: 获取应用版本号码
	 */
	public static int getVersionCode(Context context) {
		int versionCode = 0;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (Exception e) {
			
		}
		return versionCode;
	}

	/**
	 * 
	 * @Title: isNetworkAvailable
	 * @Description: 检测网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		if (!getRequestedPermissions(context).contains("android.permission.ACCESS_NETWORK_STATE")) {
			Log.w("bmob","No android.permission.ACCESS_NETWORK_STATE Privileges.");
			return false;
		}
		Context appContext = context.getApplicationContext();

		ConnectivityManager connectivitymanager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connectivitymanager == null)
			return false;

		NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();

		return networkinfo != null && networkinfo.isAvailable();

	}
	/**
	 * 
	 * @Title: getSignatureHash
	 * @Description: 获取应用签名
	 */
	public static String getSignatureHash(Context context) {
		PackageInfo packinfo = null;
		String signature = null;
		try {
			packinfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			signature = packinfo.signatures[0].toCharsString();
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		Bmob.appautograph=Encoder.encode(signature);
		return Encoder.encode(signature);
	}
		
	/**
	 * @Title: uploadShowPush
	 * @Description: 上传广告被展示信息
	 * @param context
	 * @param appkey
	 * @param adInfo
	 */
	public static void uploadShowPush(Context context,String appkey,String adInfo) {
		HttpResponse httpResponse;
		HttpPost httpPost;
		HttpClient httpClient;
		String result = null;
		int reqStatus;
		httpClient = new DefaultHttpClient();
		httpPost = new HttpPost(serverUrl+"/1/showpush");
		/** 设置头部信息 */
		httpPost.setHeader("a",BmobPreferences.getString(context, "appkey"));
		String deviceId = Settings.System.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		httpPost.setHeader("b",deviceId);
		httpPost.setParams(createHttpParams());
		String jsonStr;
		try {
			JSONObject params = new JSONObject();
			params.put("qd", appkey);
			params.put("c", new JSONObject(adInfo));//广告信息
			jsonStr = params.toString();
		}catch (JSONException e) {
			e.printStackTrace();
			jsonStr = "";
		}
		try { 
			/** 设置表单内容 */
			List<NameValuePair> list = new ArrayList<NameValuePair>();
			BasicNameValuePair basicValP = new BasicNameValuePair("d",
					jsonStr);
			list.add(basicValP);
			UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(
					list, HTTP.UTF_8);
			httpPost.setEntity(encodedFormEntity);
			httpResponse = httpClient.execute(httpPost);
			reqStatus = httpResponse.getStatusLine().getStatusCode();
			if (reqStatus != HttpStatus.SC_NOT_FOUND)
				result = EntityUtils.toString(httpResponse.getEntity());
		}catch (ClientProtocolException e) {
		} catch (IOException e) {
		} finally{
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	/**
	 * 
	 * @Title: buildHeadData
	 * @Description: 封装头部msg的信息
	 */
	public static String buildHeadData(Context context) {
		String longLa="0";
		String latLa="0";
		String pername=getRequestedPermissions(context);
		if(pername.contains("android.permission.ACCESS_COARSE_LOCATION")||pername.contains("android.permission.ACCESS_FINE_LOCATION")){
			LocationHelper looc=new LocationHelper(context);
			longLa=looc.getLongitude();
			latLa=looc.getLatitude();
		}
		String appkey=BmobPreferences.getString(context, "appkey");
		if(TextUtils.isEmpty(appkey)){
			Logger.error("appkey is null");
		}
		Intent launch=context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		String className=launch==null?"":launch.getComponent().getClassName();
		String deviceId = Settings.System.getString(
				context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String head=appkey+"-"+longLa+"-"+latLa+"-"+className+"-"+deviceId;
		Bmob.head_data_a=CryptoUtil.encrypt(head.getBytes());
		return Bmob.head_data_a;
	}
}
