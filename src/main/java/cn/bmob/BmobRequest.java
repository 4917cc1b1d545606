package cn.bmob;

import cn.bmob.util.SdkUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One call of the backend: POST to {serverUrl}/{apiVersion}/{action} with header "a" holding the
 * app key and form field "d" holding {"data": params}. The reply is JSON; one with "rt" false
 * carries the error as {"data":{"code":..,"error":..}}.
 */
class BmobRequest {

	private static final Random random = new Random();

	String action;
	JSONObject params = new JSONObject();
	private boolean randomDelay = false;
	private volatile HttpPost post;
	private volatile boolean cancelled = false;

	BmobRequest(String action) {
		this.action = action;
	}

	void setAction(String action) {
		this.action = action;
	}

	void putParam(String key, Object value) {
		try {
			params.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * A request that fails to reach the server is tried once more after a random pause.
	 */
	void enableRandomDelay() {
		randomDelay = true;
	}

	/**
	 * Returns the reply's JSON value (JSONObject.NULL for an empty reply). Throws code 100 when the
	 * server can't be reached or answers no JSON, and the server's own code for an error reply.
	 */
	Object send() throws BmobException {
		String body;
		try {
			body = post();
		} catch (IOException e) {
			if (!randomDelay || cancelled) {
				throw new BmobException(100, "network error: " + e.getMessage());
			}
			try {
				Thread.sleep(100 + random.nextInt(200));
				body = post();
			} catch (IOException e2) {
				throw new BmobException(100, "network error: " + e2.getMessage());
			} catch (InterruptedException e2) {
				throw new BmobException(100, "interrupted");
			}
		}
		if (body == null || body.trim().length() == 0) {
			return JSONObject.NULL;
		}
		Object result;
		try {
			result = new JSONTokener(body).nextValue();
		} catch (JSONException e) {
			throw new BmobException(100, "bad response: " + body);
		}
		if (result instanceof JSONObject && !((JSONObject) result).optBoolean("rt", true)) {
			JSONObject data = ((JSONObject) result).optJSONObject("data");
			if (data != null && data.has("code")) {
				throw new BmobException(data.optInt("code"), data.optString("error"));
			}
		}
		return result;
	}

	private String post() throws IOException {
		if (cancelled) {
			throw new IOException("cancelled");
		}
		post = new HttpPost(SdkUtils.serverUrl + "/" + SdkUtils.apiVersion + "/" + action);
		post.setParams(SdkUtils.createHttpParams());
		if (Bmob.applicationId != null) {
			post.setHeader("a", Bmob.applicationId);
		}
		JSONObject d = new JSONObject();
		try {
			d.put("data", params);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("d", d.toString()));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		HttpResponse response = new DefaultHttpClient().execute(post);
		if (response.getStatusLine().getStatusCode() == 404) {
			throw new IOException("404 " + post.getURI());
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/**
	 * Sends, and with cache true stores the reply under cacheKey().
	 */
	Object sendWithCache(boolean cache) throws BmobException {
		Object result = send();
		if (cache && result != null) {
			Bmob.putCache(cacheKey(), result.toString());
		}
		return result;
	}

	/**
	 * The same action with the same parameters gives the same key: the MD5 of both, in hex.
	 */
	String cacheKey() {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest((action + "\n" + params.toString()).getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	void cancel() {
		cancelled = true;
		HttpPost p = post;
		if (p != null) {
			p.abort();
		}
	}
}
