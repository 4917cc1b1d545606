/*
 * Runs the SDK's basic calls once, in order, against a local backend and prints one line per step.
 * Each step uses what an earlier one produced, such as the object id returned by save, which get,
 * update and delete then use. Initialization completes asynchronously, so a polling loop waits for
 * SdkUtils.serverKey before any data call is made.
 */
package cn.bmob;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import cn.bmob.util.SdkUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdkserver.SdkServer;

/**
 * The SDK's short example, hosted by Robolectric: mvn -q test -Dtest=SdkExample
 * Starts the local backend (stubs/sdk-server), points the SDK at it and prints each result.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

	@Test
	public void run() throws Exception {
		SdkServer server = new SdkServer();
		Context context = RuntimeEnvironment.getApplication();
		// an installed app is signed; the handshake sends the signature
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.signatures = new Signature[] { new Signature("0a1b2c3d") };
		// Must be set before initialize, which starts the handshake against this URL.
		SdkUtils.serverUrl = server.baseUrl;
		Bmob.initialize(context, "example-app-key");
		// Waits at most 200 × 25 ms = 5 s; if serverKey is still null after that, the loop ends
		// anyway and the printout shows it.
		for (int i = 0; i < 200 && SdkUtils.serverKey == null; i++) {
			Thread.sleep(25);
		}
		say("initialize", "server " + SdkUtils.serverUrl + ", api " + SdkUtils.apiVersion + ", files " + SdkUtils.serverKey);

		BmobObject score = new BmobObject("GameScore");
		score.put("playerName", "Ann");
		score.put("score", 1200);
		// The first save creates the row and fills in the object id and creation time printed
		// below.
		score.save();
		say("save", "GameScore " + score.getObjectId() + " created " + score.getCreatedAt());

		List<BmobObject> found = new BmobQuery("GameScore").whereGreaterThan("score", 1000).find();
		say("find", found.size() + " row(s) with score > 1000");

		BmobObject got = new BmobQuery("GameScore").get(score.getObjectId());
		say("get", got.getString("playerName") + " has " + got.getInt("score"));

		score.put("score", 1500);
		// A second save of the same object changes the row it created; the fresh get shows the new
		// score.
		score.save();
		say("update", "score now " + new BmobQuery("GameScore").get(score.getObjectId()).getInt("score"));

		score.delete();
		// Prints whatever get returns for an id that no longer exists.
		say("delete", "get after delete: " + new BmobQuery("GameScore").get(score.getObjectId()));

		BmobUser user = new BmobUser();
		user.setUsername("ann");
		user.setPassword("secret");
		user.setEmail("ann@example.com");
		user.signUp();
		say("sign-up", "user " + user.getObjectId() + " (" + user.getUsername() + ")");

		// Logs out the user that signUp made current, so the next line shows logIn setting up the
		// session again.
		BmobUser.logOut();
		BmobUser in = BmobUser.logIn("ann", "secret");
		say("login", "current user " + BmobUser.getCurrentUser().getUsername() + ", id " + in.getObjectId());

		// The text is written to the app's cache directory first because BmobFile is built from a
		// File.
		File f = new File(context.getCacheDir(), "note.txt");
		Files.write(f.toPath(), "hello".getBytes("UTF-8"));
		BmobFile file = new BmobFile("Files", f);
		file.save();
		say("upload", file.getName() + " at " + file.getFileNameUrl());
		server.stop();
	}

	static void say(String step, String result) {
		System.out.println("[" + step + "] " + result);
	}
}
