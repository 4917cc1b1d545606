/*
 * Tests the SDK's user session against the shared local backend. Before each test, setUp takes a
 * fresh app key and signs up a user, which becomes the current user. The tests then check sign-up,
 * log-in, log-out, password reset and background log-in. restart() clears two static fields
 * through reflection, so the next getCurrentUser has to rebuild the session from what was stored
 * on disk. assertRefused runs an action that must throw and compares the BmobException code. The
 * last test points the SDK at a throwaway HTTP server whose reply body is the literal null.
 */
package cn.bmob;

import static cn.bmob.SdkTestSupport.*;
import static org.junit.Assert.*;

import android.os.Looper;

import cn.bmob.util.SdkUtils;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BmobUserTest {

	/**
	 * App key from init(); server.app(key) looks up this test's records on the backend.
	 */
	String key;

	@Before
	public void setUp() throws Exception {
		// A new key per test means the backend starts with no users; logOut drops any session left
		// by an earlier test before the sign-up.
		key = init();
		BmobUser.logOut();
		BmobUser u = new BmobUser();
		u.setUsername("ann");
		u.setPassword("pw1");
		u.setEmail("ann@example.com");
		u.signUp();
	}

	/** What a new process sees: the statics are gone, the disk stays. */
	static void restart() throws Exception {
		for (String name : new String[] { "currentUser", "currentUserChecked" }) {
			Field f = BmobUser.class.getDeclaredField(name);
			f.setAccessible(true);
			// The user reference is set to null and the flag to false; the tests expect
			// getCurrentUser to answer from storage after this.
			f.set(null, name.equals("currentUser") ? null : false);
		}
	}

	static void assertRefused(int code, ThrowingRunnable r) {
		try {
			r.run();
			// Reached only when r returned normally, which fails the test.
			fail();
		} catch (BmobException e) {
			assertEquals(code, e.getCode());
		}
	}

	/**
	 * Like Runnable but allowed to throw the checked BmobException, so method references such as
	 * dup::signUp fit.
	 */
	interface ThrowingRunnable {
		void run() throws BmobException;
	}

	@Test
	public void signUpLogInAcrossRestartAndLogOut() throws Exception {
		BmobUser first = BmobUser.getCurrentUser();
		assertEquals("ann", first.getUsername());
		assertNotNull(first.getObjectId());
		BmobUser dup = new BmobUser();
		dup.setUsername("ann");
		dup.setPassword("other");
		// A second sign-up with a taken username is refused with code 202 and must not replace the
		// current user.
		assertRefused(202, dup::signUp);
		assertSame(first, BmobUser.getCurrentUser());

		BmobUser.logOut();
		assertNull(BmobUser.getCurrentUser());
		// A wrong password gives code 101 and leaves nobody logged in.
		assertRefused(101, () -> BmobUser.logIn("ann", "wrong"));
		assertNull(BmobUser.getCurrentUser());
		BmobUser in = BmobUser.logIn("ann", "pw1");
		assertEquals(first.getObjectId(), in.getObjectId());
		assertEquals("ann@example.com", in.getEmail());

		// After the simulated restart, the stored session comes back with the same id and name;
		// after logOut and another restart nothing comes back.
		restart();
		assertEquals(first.getObjectId(), BmobUser.getCurrentUser().getObjectId());
		assertEquals("ann", BmobUser.getCurrentUser().getUsername());
		BmobUser.logOut();
		restart();
		assertNull(BmobUser.getCurrentUser());
		// The user list read back from the backend carries no password field.
		assertNull(BmobQuery.getUserQuery().find().get(0).get("password"));
	}

	@Test
	public void passwordResetRequest() throws Exception {
		BmobUser.requestPasswordReset("ann@example.com");
		assertEquals(Arrays.asList("ann@example.com"), server.app(key).resetRequests);
		// The backend records each reset request per app key; an address with no user is refused
		// with code 205.
		assertRefused(205, () -> BmobUser.requestPasswordReset("bob@example.com"));
	}

	@Test
	public void logInInBackgroundAnswersOnMainThread() throws Exception {
		AtomicReference<Object> got = new AtomicReference<>();
		BmobUser.logInInBackground("ann", "pw1", new LogInCallback() {
			public void done(BmobUser user, BmobException e) {
				// Stores the user only if the callback ran on the main looper, otherwise the
				// exception; a null exception off the main looper leaves got empty, so the await
				// times out.
				got.set(Looper.myLooper() == Looper.getMainLooper() ? user : e);
			}
		});
		await(() -> got.get() != null);
		// assertSame proves the callback received the very object that became current.
		assertSame(got.get(), BmobUser.getCurrentUser());
	}

	@Test
	public void nullLoginReplyLeavesCurrentUser() throws Exception {
		BmobUser before = BmobUser.getCurrentUser();
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			// The content length 4 matches the four bytes of null.
			ex.sendResponseHeaders(200, 4);
			ex.getResponseBody().write("null".getBytes());
			ex.close();
		});
		s.start();
		String url = SdkUtils.serverUrl;
		// The finally block restores the shared URL so later tests reach the backend again.
		SdkUtils.serverUrl = "http://127.0.0.1:" + s.getAddress().getPort();
		try {
			// A null reply yields no user and leaves the earlier current user in place.
			assertNull(BmobUser.logIn("ann", "pw1"));
			assertSame(before, BmobUser.getCurrentUser());
		} finally {
			SdkUtils.serverUrl = url;
			s.stop(0);
		}
	}
}
