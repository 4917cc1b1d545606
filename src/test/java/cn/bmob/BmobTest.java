/*
 * Robolectric tests of SDK start-up and support code. init() must store the key, take the server
 * URLs and API version from the handshake, record device info, and cope with a missing launcher
 * activity and incomplete init replies. Crash reports must be posted once, and dates must
 * round-trip in GMT whatever the default time zone is.
 */
package cn.bmob;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.bmob.util.SdkUtils;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class BmobTest {

	@Test
	public void initializeKeepsKeyAndHandshakeSetsServer() throws Exception {
		String key = init();
		assertEquals(key, context().getSharedPreferences("bmob_data", 0).getString("appkey", null));
		assertEquals(server.apiUrl, SdkUtils.serverUrl);
		assertEquals(SdkServer.API_VERSION, SdkUtils.apiVersion);
		// serverKey is expected to hold the file base URL that the handshake returned.
		assertEquals(server.fileUrl, SdkUtils.serverKey);
	}

	@Test
	public void initWithApplicationContextStoresDeviceId() throws Exception {
		init();
		assertEquals("Android:" + android.os.Build.VERSION.RELEASE, SdkUtils.deviceInfo);
		assertNotEquals("", context().getSharedPreferences("bmob_data", 0).getString("deviceID", ""));
	}

	@Test
	public void initRunsWithoutLauncherActivity() throws Exception {
		PackageManager pm = context().getPackageManager();
		// Removes the launcher intent filter so that init() runs with no launcher activity.
		shadowOf(pm).clearIntentFilterForActivity(pm.getLaunchIntentForPackage(context().getPackageName()).getComponent());
		init();
	}

	@Test
	public void initReplyWithoutObjectsIsNoCrash() throws Exception {
		// handleInitResponse is private, so reflection calls it directly with incomplete replies:
		// no r object, rt false and rt true.
		Method handle = SdkUtils.class.getDeclaredMethod("handleInitResponse", Context.class, String.class);
		handle.setAccessible(true);
		handle.invoke(null, context(), "{}");
		handle.invoke(null, context(), "{\"r\":{\"rt\":false}}");
		handle.invoke(null, context(), "{\"r\":{\"rt\":true}}");
	}

	@Test
	public void onErrorPostsStoredReportOnce() throws Exception {
		String key = init();
		Context c = context();
		String report = "java.lang.RuntimeException at " + c.getPackageName() + ".Main";
		c.getSharedPreferences("apperrorinfo", 0).edit().putString("error_content", report).commit();
		BmobAssistant.onError(c);
		// A posted report empties the stored error_content, so a second onError has nothing to
		// send and the count stays at one.
		await(() -> "".equals(c.getSharedPreferences("apperrorinfo", 0).getString("error_content", null)));
		assertEquals(1, server.app(key).crashReports.size());
		JSONObject data = server.app(key).crashReports.get(0);
		assertEquals(report, data.getString("c"));
		BmobAssistant.onError(c);
		// Gives any second post time to arrive before the count is checked.
		Thread.sleep(500);
		assertEquals(1, server.app(key).crashReports.size());
	}

	@Test
	public void reportErrorPostsGivenReport() throws Exception {
		String key = init();
		BmobAssistant.reportError(context(), "some text");
		await(() -> server.app(key).crashReports.size() == 1);
		assertEquals("some text", server.app(key).crashReports.get(0).getString("c"));
	}

	@Test
	public void datesRoundTripInGmt() throws Exception {
		// A non-GMT default zone shows that formatDate and parseDate use GMT rather than the
		// default; setDefault(null) in finally resets it.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
		try {
			Date d = new Date(1388665800000L); // 2014-01-02 12:30:00 GMT
			assertEquals("2014-01-02 12:30:00", Bmob.formatDate(d));
			assertEquals(d, Bmob.parseDate("2014-01-02 12:30:00"));
			assertEquals(d, Bmob.parseDate(Bmob.formatDate(d)));
			JSONObject enc = (JSONObject) Bmob.encodeValue(d);
			assertEquals(d, Bmob.decodeValue(enc));
		} finally {
			TimeZone.setDefault(null);
		}
	}
}
