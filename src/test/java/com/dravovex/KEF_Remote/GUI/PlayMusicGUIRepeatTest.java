package com.dravovex.KEF_Remote.GUI;

import static com.dravovex.KEF_Remote.GUI.PlayMusicGUITest.*;
import static org.junit.Assert.*;

import java.nio.file.Files;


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
		// the list is over: the player closes and the music list comes back
		MusicList list = (MusicList) host.screens.get(host.screens.size() - 2).get();
		assertSame(list, host.waitFor(MusicList.class, 15000));
		assertTrue(p.isFinishing() || p.isDestroyed());
		assertEquals("STOPPED", ask("GetTransportInfo", "CurrentTransportState"));
	}
}
