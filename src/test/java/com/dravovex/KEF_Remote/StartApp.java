package com.dravovex.KEF_Remote;

import java.nio.file.Files;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app from MainActivity under Robolectric with two
 * stand-in speakers and a few tracks, and prints each screen as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void run() throws Exception {
		AppHost host = new AppHost("Living Room,Kitchen", Files.createTempDirectory("music").toFile(), 5);
		host.start();
		Activity shown = null;
		String text = null;
		long end = System.currentTimeMillis() + Long.getLong("run.seconds", 20) * 1000;
		while (System.currentTimeMillis() < end) {
			host.run(250);
			Activity top = host.top();
			String now = top == null ? "" : AppHost.describe(top.getWindow().getDecorView());
			if (top != shown || !now.equals(text)) {
				System.out.println("== " + (top == null ? "(none)" : top.getClass().getSimpleName()) + ": " + now);
				shown = top;
				text = now;
			}
		}
	}
}
