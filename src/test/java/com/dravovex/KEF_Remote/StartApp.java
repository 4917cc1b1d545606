package com.dravovex.KEF_Remote;

import java.nio.file.Files;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dravovex.KEF_Remote.GUI.ChooseDevice;
import com.dravovex.KEF_Remote.GUI.MusicList;
import com.dravovex.KEF_Remote.GUI.PlayMusicGUI;
import com.dravovex.KEF_Remote.GUI.R;

/**
 * The start command (see README): runs the app from MainActivity under Robolectric with two
 * stand-in speakers and a few tracks, and prints each screen as it comes. Where the app waits for
 * a person, it taps as one would: the first speaker, the phone's own music server, the first track.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	private AppHost host;
	private Activity shown;
	private String text;

	@Test
	public void run() throws Exception {
		host = new AppHost("Living Room,Kitchen", Files.createTempDirectory("music").toFile(), 5);
		host.start();
		ChooseDevice devices = watchUntil(ChooseDevice.class);
		watch(1000);
		tapFirstRow(devices); // a speaker
		watch(500);
		tapFirstRow(devices); // the phone's own music server
		MusicList list = watchUntil(MusicList.class);
		watch(3000);
		System.out.println(">> tap the All tab, then its first track");
		list.findViewById(R.id.All_btn).performClick();
		watch(1000);
		ListView all = (ListView) ((MusicList.MyPagerAdapter) ((ViewPager) list.findViewById(R.id.vPager)).getAdapter()).mListViews.get(3).findViewById(R.id.musiclist);
		all.performItemClick(all.getAdapter().getView(1, null, all), 1, 1); // the first row under the list's header
		watchUntil(PlayMusicGUI.class);
		watch(Long.getLong("run.seconds", 8) * 1000);
	}

	private void tapFirstRow(Activity screen) {
		System.out.println(">> tap the first row");
		((ListView) screen.findViewById(R.id.vPager).findViewById(R.id.musiclist)).performItemClick(null, 0, 0);
	}

	private <T extends Activity> T watchUntil(Class<T> screen) {
		long end = System.currentTimeMillis() + 60000;
		while (!screen.isInstance(host.top()) && System.currentTimeMillis() < end) watch(250);
		return host.waitFor(screen, 0);
	}

	private void watch(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			host.run(250);
			Activity top = host.top();
			String now = top == null ? "" : AppHost.describe(top.getWindow().getDecorView());
			if (top != shown || !now.equals(text)) {
				System.out.println("== " + (top == null ? "(none)" : top.getClass().getSimpleName()) + ": " + now);
				shown = top;
				text = now;
			}
		} while (System.currentTimeMillis() < end);
	}
}
