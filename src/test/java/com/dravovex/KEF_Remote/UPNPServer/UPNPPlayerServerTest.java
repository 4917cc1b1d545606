package com.dravovex.KEF_Remote.UPNPServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.UpnpService;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;

import com.dravovex.KEF_Remote.AppHost;

import standin.StandInSpeaker;

/** The rules the player jobs rest on: next/previous per repeat mode and shuffle, moving on when the speaker has no media, volume mapping, time formats. */
@RunWith(RobolectricTestRunner.class)
public class UPNPPlayerServerTest {

	private AppHost host;
	private UPNPPlayerServer server;

	@Before
	public void setUp() throws Exception {
		host = new AppHost("", Files.createTempDirectory("music").toFile(), 0);
		server = Robolectric.buildService(UPNPPlayerServer.class).create().get();
		UPNPPlayerServer.SERVER_TYPE = ""; // moves the position only; sends nothing to a speaker
	}

	private Object call(String name, Object... args) throws Exception {
		for (Method m : UPNPPlayerServer.class.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(server, args);
			}
		throw new NoSuchMethodException(name);
	}

	private void set(String name, Object value) throws Exception {
		Field f = UPNPPlayerServer.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(server, value);
	}

	/** Moves from position `from` in a list of five by nextSong or previousSong; -1 when the list is over. */
	private int step(String move, int repeat, boolean shuffle, int from) throws Exception {
		UPNPPlayerServer.RepeatMode = repeat;
		UPNPPlayerServer.ismodeShuffleOn = shuffle;
		UPNPPlayerServer.curPlayListSize = 5;
		UPNPPlayerServer.songNum = 4;
		UPNPPlayerServer.curPosition = from;
		shadowOf(host.app).clearBroadcastIntents();
		call(move);
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if ("LIST_PLAY_OVER".equals(i.getAction())) return -1;
		return UPNPPlayerServer.curPosition;
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndShuffle() throws Exception {
		int off = UPNPPlayerServer.REPEAT_OFF, on = UPNPPlayerServer.REPEAT_ON, one = UPNPPlayerServer.REPEAT_ONE;
		assertEquals(3, step("nextSong", off, false, 2));
		assertEquals(-1, step("nextSong", off, false, 4));
		assertEquals(1, step("previousSong", off, false, 2));
		assertEquals(-1, step("previousSong", off, false, 0));
		assertEquals(0, step("nextSong", on, false, 4));
		assertEquals(4, step("previousSong", on, false, 0));
		assertEquals(2, step("nextSong", one, false, 2));
		assertEquals(2, step("previousSong", one, false, 2));
		for (int i = 0; i < 20; i++) {
			int next = step(i % 2 == 0 ? "nextSong" : "previousSong", i % 4 < 2 ? off : on, true, 4);
			assertTrue(next >= 0 && next < 4);
		}
	}

	/** The position after a transport answer of NO_MEDIA_PRESENT, with or without a pick still being sent. */
	private int noMediaAnswer(boolean picked) throws Exception {
		set("curTraState", "NO_MEDIA_PRESENT");
		set("isMusicListClick", picked);
		UPNPPlayerServer.hasBeenControl = false;
		return step("getTraInfoFinImpl", UPNPPlayerServer.REPEAT_OFF, false, 1);
	}

	@Test
	public void aSpeakerWithoutMediaMovesOnOnlyWhenNoPickIsBeingSent() throws Exception {
		assertEquals(2, noMediaAnswer(false)); // the track the app sent has gone: the next one plays
		assertEquals(1, noMediaAnswer(true)); // an answer from before the picked track arrived: the pick stays
	}

	private static String ask(Service s, String action, String output) throws Exception {
		ActionInvocation in = new ActionInvocation(s, action);
		s.getImplementation().execute(in);
		return String.valueOf(in.getOutput(output).getValue());
	}

	private void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			host.run(50);
		}
	}

	private static boolean is(Service s, String action, String output, String value) {
		try {
			return value.equals(ask(s, action, output));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void volumePassesAsItIsAndTimesAreSentAndReadAsTheSpeakerWrites() throws Exception {
		UpnpService upnp = new UpnpService();
		set("upnpService", upnp);
		StandInSpeaker speaker = new StandInSpeaker("Plain");
		Service plain = speaker.getDevice().findService(new UDAServiceType("RenderingControl"));
		upnp.getRegistry().addDevice(plain.getDevice());

		// a model the code has no table for takes 0..100 as it is, both ways
		UPNPPlayerServer.volumeTempTime = 0;
		call("setVolume", plain, 30L);
		until(() -> is(plain, "GetVolume", "CurrentVolume", "30"));
		UPNPPlayerServer.curVolume = -1;
		call("getVolume", plain);
		until(() -> UPNPPlayerServer.curVolume == 30);

		// times read: RelTime H:MM:SS shows as MM:SS, the duration as minutes:seconds, and the elapsed percentage
		Service transport = speaker.getDevice().findService(new UDAServiceType("AVTransport"));
		ActionInvocation load = new ActionInvocation(transport, "SetAVTransportURI");
		load.setInput("CurrentURI", "http://127.0.0.1:9/a.mp3");
		load.setInput("CurrentURIMetaData", "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
				+ "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>T</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
				+ "<res duration=\"1:02:05\" protocolInfo=\"http-get:*:audio/mpeg:*\">http://127.0.0.1:9/a.mp3</res></item></DIDL-Lite>");
		speaker.execute(load);
		ActionInvocation seek = new ActionInvocation(transport, "Seek");
		seek.setInput("Unit", org.teleal.cling.support.model.SeekMode.REL_TIME);
		seek.setInput("Target", "1:01:09");
		speaker.execute(seek);
		server.GetPositionInfoAction(transport, 0);
		until(() -> "01:09".equals(UPNPPlayerServer.playTime) && "62:05".equals(UPNPPlayerServer.trackDuration)
				&& UPNPPlayerServer.PlayProcess == 98); // the answer is read on the control point's thread
		assertEquals(3725, UPNPPlayerServer.TrackDurationSeconds);
		call("closeGetPosInfoTimer");

		// time sent: the seek bar's percentage goes to the speaker as an H:MM:SS REL_TIME target
		UPNPPlayerServer.setPlayPro = 50;
		UPNPPlayerServer.processTempTime = 0;
		server.SetPlayProcess(transport);
		until(() -> is(transport, "GetPositionInfo", "RelTime", "0:31:02"));
	}

	@Test
	public void muteAndUnmuteTryThreeTimesWhenTheSpeakerDoesNotAnswer() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		StandInSpeaker silent = new StandInSpeaker("Silent") {
			public void execute(ActionInvocation in) throws Exception {
				asked.incrementAndGet();
				throw new Exception("Request timed out");
			}
		};
		Service rc = silent.getDevice().findService(new UDAServiceType("RenderingControl"));
		UpnpService upnp = new UpnpService();
		upnp.getRegistry().addDevice(silent.getDevice());
		set("upnpService", upnp);
		set("RenderingControl", rc);
		UPNPPlayerServer.curMute = false;
		call("setVolumeMute", rc, true);
		Thread.sleep(500);
		assertEquals(3, asked.get());
		call("setVolumeMute", rc, false);
		Thread.sleep(500);
		assertEquals(6, asked.get());
	}
}
