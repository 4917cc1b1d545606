/*
 * Sends prepaid-card payment and order-status requests to the server and turns the JSON replies
 * into results. Both methods build an HTTP POST to a path under SdkUtils.serverUrl and
 * SdkUtils.apiVersion. Each request sends the application ID as header "a" and the device's
 * Android ID as header "b". The body is a single form field "d" holding a JSON object whose "data"
 * member carries the request fields. A reply body is read unless the status is 404, and its "r"
 * object counts as success only when its boolean "rt" is true. Both calls block on the network and
 * return null on failure, so they must run off the UI thread.
 */
package cn.bmob.pay;

import android.content.Context;
import android.provider.Settings;

import cn.bmob.Bmob;
import cn.bmob.util.SdkUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**充值卡支付类
 *
 */
public class BmobPay {

	/**充值卡支付
	 * @param context		上下文
	 * @param cardType		卡类型
	 * @param cardNo		卡号
	 * @param cardPwd		卡密码
	 * @param y				金额
	 */
	public static String postPayData(Context context,String cardType,String cardNo,String cardPwd,int y){
		// Stays null throughout, so the final return yields null whenever the success path inside
		// finally does not return.
		String data=null;
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(SdkUtils.serverUrl+"/"+SdkUtils.apiVersion+"/pay");
		httpPost.setHeader("a", Bmob.applicationId);
		String androidId= Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		httpPost.setHeader("b", androidId);
		// params
		HttpParams httpParams = SdkUtils.createHttpParams();
		httpPost.setParams(httpParams);
		// Set only when the reply status is not 404; a 500 or other status still has its body
		// parsed below.
		String json = null;
		try {
			// data
			JSONObject obj = new JSONObject();
			JSONObject data1 = new JSONObject();
			data1.put("c", cardType);
			data1.put("n", cardNo);
			data1.put("p", cardPwd);
			data1.put("y", y);
			obj.put("data", data1);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The whole JSON, shaped like {"data":{"c":"SZX","n":"...","p":"...","y":50}}, is
			// URL-encoded as UTF-8 into the single form field d.
			params.add(new BasicNameValuePair("d", obj.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
				json = EntityUtils.toString(response.getEntity());
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e2) {
		} catch (JSONException e) {
			// Only JSON-building errors are printed; the network exceptions above are dropped
			// without output, leaving json null.
			e.printStackTrace();
		} finally {
			// a successful result is returned even when the request threw
			if (json != null) {
				try {
					// Expects a top-level object r; a missing r or rt throws JSONException, which
					// is printed and falls through to return null.
					JSONObject result=new JSONObject(json).getJSONObject("r");
					boolean rt=result.getBoolean("rt");
					if(rt){
						// On success the string under r.data is the result, which CardPayActivity
						// hands back to its caller as the orderId extra.
						return result.getString("data");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}

	
	/**充值查询
	 * @param context						上下文
	 * @param orderId						订单号码
	 */
	public static OrderInfo queryPay(Context context,String orderId){
		// Same request shape as postPayData, but posts {"data":{"o":orderId}} to the pay_query
		// path.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost httpPost = new HttpPost(SdkUtils.serverUrl+"/"+SdkUtils.apiVersion+"/pay_query");
		httpPost.setHeader("a", Bmob.applicationId);
		String androidId= Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		httpPost.setHeader("b", androidId);
		// params
		HttpParams httpParams = SdkUtils.createHttpParams();
		httpPost.setParams(httpParams);
		// Remains null on a 404 reply, when rt is false, and on network errors.
		OrderInfo info=null;
		try {
			// data
			JSONObject obj = new JSONObject();
			JSONObject data1 = new JSONObject();
			data1.put("o", orderId);
			obj.put("data", data1);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("d", obj.toString()));
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = httpClient.execute(httpPost);
			String json = null;
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_FOUND) {
				String body = EntityUtils.toString(response.getEntity());
				json = body;
			}
			if (json != null) {
				JSONObject result=new JSONObject(json).getJSONObject("r");
				boolean rt=result.getBoolean("rt");
				if(rt){
					JSONObject datas = result.getJSONObject("data");
					// The object is assigned before its fields are read, so if a later key such as
					// s or cs is missing, the JSONException leaves a partly filled OrderInfo to be
					// returned.
					info=new OrderInfo();
					// The order ID is copied from the argument, not the reply; keys y, s, cs, h
					// and c fill the amount, state, state code, time and card type.
					info.setOrderId(orderId);
					info.setMoney(datas.getInt("y"));
					info.setOrderState(datas.getInt("s"));
					info.setStateCode(datas.getInt("cs"));
					info.setTime(datas.getString("h"));
					info.setCardType(datas.getString("c"));
				}
			}
		} catch (ClientProtocolException e1) {
		} catch (IOException e2) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return info;
	}
	
}
