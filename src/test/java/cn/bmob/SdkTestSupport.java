package cn.bmob;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import cn.bmob.util.SdkUtils;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/** Shared by the SDK's tests: one local backend, a fresh app key per test. */
public class SdkTestSupport {

	public static SdkServer server;
	static int keys;

	/** Points the SDK at the local backend, initializes it and waits for the init handshake. */
	public static String init() throws Exception {
		if (server == null) {
			server = new SdkServer();
		}
		String key = "key" + (++keys) + "x" + System.nanoTime();
		SdkUtils.serverUrl = server.baseUrl;
		SdkUtils.apiVersion = "5";
		SdkUtils.serverKey = null;
		// an installed app is signed; Robolectric's package has no signature
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName())
				.signatures = new Signature[] { new Signature("0a1b2c3d") };
		Bmob.initialize(context(), key);
		await(() -> server.fileUrl.equals(SdkUtils.serverKey));
		Bmob.clearCache();
		return key;
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until done holds. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
