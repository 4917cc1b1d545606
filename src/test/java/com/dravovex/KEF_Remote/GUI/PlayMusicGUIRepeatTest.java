package com.dravovex.KEF_Remote.GUI;

import static com.dravovex.KEF_Remote.GUI.PlayMusicGUITest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.nio.file.Files;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dravovex.KEF_Remote.AppHost;

/** When a track ends on the speaker, the next one starts as the repeat mode says; with repeat off the list ends. */
@RunWith(RobolectricTestRunner.class)
public class PlayMusicGUIRepeatTest {

	private static void ends() {
		until(() -> "STOPPED".equals(ask("GetTransportInfo", "CurrentTransportState")), 10000, "end of track");
	}

	@Test
	public void trackEndsAsRepeatModeSays() throws Exception {
		host = new AppHost("Living Room", Files.createTempDirectory("music").toFile(), 2, 3000); // Evening, Morning
		host.start();
		PlayMusicGUI p = play(toMusicList(2), "Morning");
		ends(); // repeat on (the default): the list starts again
		playing("Evening");
		p.findViewById(R.id.playmusic_repeat_btn).performClick(); // repeat one
		ends();
		playing("Evening");
		p.findViewById(R.id.playmusic_repeat_btn).performClick(); // repeat off
		p.findViewById(R.id.playmusic_seek_btn).performClick();
		playing("Morning");
		ends();
		// the list is over: the player closes and asks for the music list. Turned by hand, because the host
		// would create a second MusicList, which exits the process (see the report: its launch mode).
		long end = System.currentTimeMillis() + 15000;
		while (!p.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(p.isFinishing());
		assertEquals(MusicList.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
		assertEquals("STOPPED", ask("GetTransportInfo", "CurrentTransportState"));
	}
}
