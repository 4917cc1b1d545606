/*
 * Keeps an activity back stack in screens, top last, and a list of running services. step()
 * updates both from the intents that Robolectric recorded as started or stopped, after idling the
 * main looper. The stopped list marks screens already paused and stopped under another, so none is
 * stopped twice and each is resumed when it is on top again. run() and waitFor() call step() in a
 * loop, and close() tears down screens, services and the app's HTTP server.
 */
package com.dravovex.KEF_Remote;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.dravovex.KEF_Remote.GUI.MainActivity;

import standin.mediastore.StandInMediaStore;

/**
 * Plays the host under Robolectric for tests and the start command: Wi-Fi on 127.0.0.1, stand-in
 * speakers, a few real tracks in the stand-in media store; it launches MainActivity and then runs
 * the activities and services the app starts, destroys those that finish, and turns the main
 * looper along with real time.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	public final List<ServiceController<? extends Service>> services = new ArrayList<>();
	/**
	 * Members of screens that are paused and stopped beneath another; a controller leaves this
	 * list when it is resumed or destroyed.
	 */
	private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();

	public AppHost(String speakers, File musicDir, int tracks) throws IOException {
		// Each track gets 60000 ms as its duration.
		this(speakers, musicDir, tracks, 60000);
	}

	/** As above, with the duration the media store gives each track. */
	public AppHost(String speakers, File musicDir, int tracks, int durationMs) throws IOException {
		// Set before anything else so code reading standin.speakers sees the given value.
		System.setProperty("standin.speakers", speakers);
		setWifi(true);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f; // 127.0.0.1
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
		String[][] rows = { { "Morning", "Anna", "First Light" }, { "Evening", "Anna", "First Light" },
				{ "Rain", "Ben", "Weather" }, { "Snow", "Ben", "Weather" }, { "Tide", "Cleo", "Sea" } };
		for (int i = 0; i < tracks; i++) {
			String[] row = rows[i % rows.length];
			ContentValues v = new ContentValues();
			// With more tracks than the five rows, rows repeat and the index is added to keep
			// titles distinct; with 7 tracks, track 6 is "Evening 6".
			v.put("title", tracks > rows.length ? row[0] + " " + i : row[0]);
			v.put("artist", row[1]);
			v.put("album", row[2]);
			// Track numbers alternate 1 and 2.
			v.put("track", i % 2 + 1);
			v.put("duration", durationMs);
			v.put("mime_type", "audio/x-wav");
			// Each row points at a real file, so _size and _data match what is on disk.
			File f = wav(new File(musicDir, "track" + i + ".wav"));
			v.put("_size", f.length());
			v.put("_data", f.getAbsolutePath());
			app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		}
	}

	/** A short silent WAV file. */
	private static File wav(File f) throws IOException {
		// The header declares mono 8-bit samples at 8000 Hz, so 800 data bytes last 0.1 s; the
		// RIFF size 36 + data is the file length minus 8.
		int data = 800;
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
				.putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
				.put("data".getBytes()).putInt(data);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b.array());
		}
		return f;
	}

	public void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same info is set for Wi-Fi and as the active network, and Wi-Fi is enabled to match,
		// so every check sees one state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
		shadowOf(cm).setActiveNetworkInfo(info);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(connected);
	}

	public void start() {
		// setup() runs create, start and resume; run(0) then makes one pass so intents sent during
		// startup are handled.
		screens.add(Robolectric.buildActivity(MainActivity.class).setup());
		run(0);
	}

	/** Runs the app for about ms milliseconds of real time. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		// The do-while makes even run(0) take a step; the step after the loop handles what the
		// last idle posted.
		do {
			step();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// idleFor advances the looper clock 20 ms so delayed messages fall due along with real
			// time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		} while (System.currentTimeMillis() < end);
		step();
	}

	/** Runs until the screen on top is of the given class, for at most ms milliseconds (a minute on a slow machine). */
	public <T extends Activity> T waitFor(Class<T> screen, long ms) {
		// The wait is never shorter than a minute, whatever ms says.
		long end = System.currentTimeMillis() + Math.max(ms, 60000);
		while (System.currentTimeMillis() < end) {
			run(50);
			Activity top = top();
			if (screen.isInstance(top)) return screen.cast(top);
		}
		throw new AssertionError("no " + screen.getSimpleName() + " on top; top is " + top());
	}

	/**
	 * One pass over the host: removes finished screens, starts and stops the requested services,
	 * then opens or brings forward the requested screens.
	 */
	private void step() {
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
			// A finished screen is destroyed; one not already stopped gets pause and stop first,
			// keeping the lifecycle order.
			if (c.get().isFinishing()) {
				screens.remove(c);
				if (!stopped.remove(c)) c.pause().stop();
				c.destroy();
			}
		}
		// When no new screen is waiting and the top one was stopped, as after the screen above it
		// finished, it is restarted and resumed.
		if (!screens.isEmpty() && shadowOf(app).peekNextStartedActivity() == null && stopped.remove(screens.get(screens.size() - 1)))
			screens.get(screens.size() - 1).restart().resume(); // back on top
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Implicit intents name no class to build and are skipped.
			if (intent.getComponent() == null) continue;
			// Each started service is built, created and given one start command with start id 1.
			services.add(Robolectric.buildService(AppHost.<Service>target(intent), intent).create().startCommand(0, 1));
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			for (ServiceController<? extends Service> c : new ArrayList<>(services)) {
				// Stopped services are matched to running ones by class name.
				if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) {
					services.remove(c);
					c.destroy();
				}
			}
		}
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null) continue; // home screen, settings, browser
			ActivityController<? extends Activity> existing = null;
			for (ActivityController<? extends Activity> c : screens)
				if (c.get().getClass().getName().equals(intent.getComponent().getClassName())) existing = c;
			// singleTask: everything above the existing instance is finished and destroyed, and it
			// receives the intent instead of a new instance being built.
			if (existing != null && launchMode(intent) == ActivityInfo.LAUNCH_SINGLE_TASK) {
				while (screens.get(screens.size() - 1) != existing) { // the task is cleared down to it
					ActivityController<? extends Activity> above = screens.remove(screens.size() - 1);
					above.get().finish();
					if (!stopped.remove(above)) above.pause().stop();
					above.destroy();
				}
				// If the cleared screens had stopped it, it is restarted and resumed.
				existing.newIntent(intent);
				if (stopped.remove(existing)) existing.restart().resume();
				continue;
			}
			ActivityController<? extends Activity> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
			// The current top is paused and stopped once before the new screen covers it; a
			// finishing one is left to the next pass to destroy.
			if (below != null && !below.get().isFinishing() && !stopped.contains(below)) stopped.add(below.pause().stop());
			screens.add(Robolectric.buildActivity(AppHost.<Activity>target(intent), intent).setup());
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int launchMode(Intent intent) {
		try {
			// Reads the launch mode declared for that activity in the package's manifest.
			return app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The class an explicit intent names. */
	@SuppressWarnings("unchecked")
	private static <T> Class<T> target(Intent intent) {
		try {
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	public <T extends Service> T service(Class<T> type) {
		for (ServiceController<? extends Service> c : services)
			if (type.isInstance(c.get())) return type.cast(c.get());
		return null;
	}

	/** Ends what is still running: the screens, then the services. */
	public void close() {
		// Screens in stopped skip pause and stop, which they already went through.
		for (ActivityController<? extends Activity> c : screens) {
			c.get().finish();
			if (!stopped.contains(c)) c.pause().stop();
			c.destroy();
		}
		screens.clear();
		stopped.clear();
		for (ServiceController<? extends Service> c : services) c.destroy();
		services.clear();
		// The app's HTTP server is stopped too so it does not outlive the host.
		com.dravovex.KEF_Remote.Http.HTTPServer.stop();
	}

	/** What a screen shows: its visible texts, and the rows of each visible list. */
	public static String describe(View v) {
		StringBuilder out = new StringBuilder();
		describe(v, out);
		return out.toString().trim();
	}

	private static void describe(View v, StringBuilder out) {
		// A hidden view contributes nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE) return;
		// Text views with text add it and a separator; empty ones add nothing.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.append(((TextView) v).getText()).append(" | ");
		} else if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			out.append("\n  list:");
			// Each adapter row is built fresh with a null convert view and described recursively;
			// a list without an adapter adds only its header line.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				out.append("\n    - ").append(describe(row));
			}
			out.append("\n");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				describe(((ViewGroup) v).getChildAt(i), out);
		}
	}
}
