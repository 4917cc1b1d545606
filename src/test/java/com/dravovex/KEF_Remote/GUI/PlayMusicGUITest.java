/*
 * Drives the player screen end to end under Robolectric: each test builds an AppHost with named
 * speakers and generated tracks, walks from the device chooser to the music list, taps a track,
 * and then checks both the screen's views and the speaker's own answers to UPnP actions. The
 * static helpers all go through the one static host field, so they work only after a test has
 * assigned and started it; PlayMusicGUIRepeatTest imports them on the same terms. Waiting is done
 * by polling: until re-checks a condition while advancing the app with host.run, and ask reads the
 * speaker's state directly instead of trusting what the screen shows.
 */
package com.dravovex.KEF_Remote.GUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;

import com.dravovex.KEF_Remote.AppHost;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;
import com.sun.net.httpserver.HttpServer;

import standin.StandInSpeaker;

/** The player jobs, run from MainActivity against a stand-in speaker and the app's own server. */
@RunWith(RobolectricTestRunner.class)
public class PlayMusicGUITest {

	/**
	 * Used by every helper below and by tearDown; each test assigns a new host before calling any
	 * of them.
	 */
	static AppHost host;

	@After
	public void tearDown() {
		host.app.sendBroadcast(new Intent("SHUT_DOWN_ALL")); // as Exit does: the speaker stops, so no poll outlives the test
		// Gives the app 1.5 s to handle the shutdown broadcast before the host is closed.
		host.run(1500);
		host.close();
	}

	/** Chooses the first speaker and the app's server, and waits for the music list to hold its tracks. */
	static MusicList toMusicList(int tracks) throws Exception {
		ChooseDevice choose = host.waitFor(ChooseDevice.class, 20000);
		// Waits a second so the renderer list can fill before its row 0 is read.
		host.run(1000);
		// The renderer is chosen first, then row 0 of the server list; the music list only opens
		// after both.
		click((ListView) field(choose, "DMRListView"), 0);
		host.run(300);
		click((ListView) field(choose, "DMSListView"), 0);
		MusicList list = host.waitFor(MusicList.class, 10000);
		ListView all = (ListView) field(list, "allListView");
		// Waits for the track count plus two further rows, e.g. 4 rows for toMusicList(2).
		until(() -> all.getAdapter().getCount() >= tracks + 2, 15000, "tracks listed");
		return list;
	}

	/** Taps the music list's track of this title and waits for the speaker to play it. */
	static PlayMusicGUI play(MusicList list, String title) throws Exception {
		ListView all = (ListView) field(list, "allListView");
		// Each row view is built from the adapter and described as text; a row matches when its
		// description starts with the title followed by " |", so a title that merely begins with
		// the given one does not match.
		for (int i = 0; i < all.getAdapter().getCount(); i++)
			if (AppHost.describe(all.getAdapter().getView(i, null, all)).startsWith(title + " |")) click(all, i);
		// Waits up to 5 s for the player screen, then until the speaker itself reports the title
		// playing.
		PlayMusicGUI player = host.waitFor(PlayMusicGUI.class, 5000);
		playing(title);
		return player;
	}

	static void playing(String title) {
		// All three must hold at once: the speaker reports PLAYING, its current metadata holds the
		// title as element text between > and <, and, when the player is on top, its loading
		// spinner is no longer shown, so a test never acts while the player is still switching
		// tracks.
		until(() -> "PLAYING".equals(ask("GetTransportInfo", "CurrentTransportState"))
				&& ask("GetMediaInfo", "CurrentURIMetaData").contains(">" + title + "<")
				&& !(host.top() instanceof PlayMusicGUI && host.top().findViewById(R.id.loading_music_progress).isShown()),
				20000, "speaker plays " + title);
	}

	static void click(ListView l, int row) {
		// Passes a freshly built row view and the row index as both position and id, as a tap on
		// that row would.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField finds only fields declared on the object's own class, not inherited
		// ones.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void until(BooleanSupplier condition, long ms, String what) {
		// The deadline is wall-clock time, so the app's work inside host.run counts against it.
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("no " + what + "; speaker " + ask("GetTransportInfo", "CurrentTransportState") + " " + ask("GetMediaInfo", "CurrentURI"));
			// Polls every 100 ms of app time.
			host.run(100);
		}
	}

	static Service service(String type) {
		// Looks up the service on the renderer the app currently has selected, so it only works
		// after a speaker has been chosen.
		return MainActivity.UPNP_PROCESSOR.getCurrentDMR().findService(new UDAServiceType(type));
	}

	static StandInSpeaker speaker() {
		// The AVTransport implementation is the speaker object itself, which lets tests turn its
		// answering off or run actions on it.
		return (StandInSpeaker) service("AVTransport").getImplementation();
	}

	/** Asks the speaker directly, as any controller would. */
	static String ask(String action, String output) {
		// Actions ending in Volume, such as GetVolume, go to RenderingControl and all others to
		// AVTransport; the invocation runs on the speaker object directly, not over the network.
		ActionInvocation in = new ActionInvocation(service(action.endsWith("Volume") ? "RenderingControl" : "AVTransport"), action);
		try {
			speaker().execute(in);
		} catch (Exception e) {
			// Any exception from the speaker fails the calling test as an assertion error.
			throw new AssertionError(e);
		}
		// String.valueOf gives the text "null" for a null output value instead of throwing.
		return String.valueOf(in.getOutput(output).getValue());
	}

	static String text(PlayMusicGUI p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	static int background(View v) {
		// The resource id the background was created from is how these tests tell button states
		// apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	@Test
	public void playerDrivesTheSpeaker() throws Exception {
		File dir = Files.createTempDirectory("music").toFile();
		host = new AppHost("Living Room,Kitchen", dir, 5);
		// Adds a sixth track, Wave, by copying the generated track0.wav under an .mp3 name and
		// registering it in MediaStore as audio/mpeg lasting 60 s; the seekable bar is later
		// checked on this track.
		File mp3 = new File(dir, "wave.mp3");
		Files.copy(new File(dir, "track0.wav").toPath(), mp3.toPath());
		ContentValues v = new ContentValues();
		v.put("title", "Wave");
		v.put("artist", "Dana");
		v.put("album", "Shore");
		v.put("duration", 60000);
		v.put("mime_type", "audio/mpeg");
		v.put("_size", mp3.length());
		v.put("_data", mp3.getAbsolutePath());
		host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		host.start();
		// Six tracks: the five from AppHost plus Wave.
		MusicList list = toMusicList(6);

		// play a track: the speaker gets the app's HTTP link and metadata, fetches it and plays
		PlayMusicGUI p = play(list, "Morning");
		String morningUri = ask("GetMediaInfo", "CurrentURI"), morningMeta = ask("GetMediaInfo", "CurrentURIMetaData");
		// The speaker is given a link to the app's own HTTP server on loopback, under the
		// /KEFMEDIA/ path.
		assertTrue(morningUri, morningUri.startsWith("http://127.0.0.1:") && morningUri.contains("/KEFMEDIA/"));
		// A running time of 00:01 to 00:09 and a moved progress bar show the player is following
		// the speaker's position.
		until(() -> text(p, R.id.playtime).matches("00:0[1-9]") && ((SeekBar) p.findViewById(R.id.play_process_seekbar)).getProgress() > 0,
				5000, "running time and progress");
		assertEquals("Morning", text(p, R.id.song_title));
		assertEquals("First Light - Anna", text(p, R.id.song_sub_title));
		// 60 000 ms shown as 1:00.
		assertEquals("1:00", text(p, R.id.duration));
		assertEquals(View.INVISIBLE, p.findViewById(R.id.play_process_seekbar_seek_able).getVisibility()); // a WAV: no seek
		until(() -> "Morning - First Light - Anna".equals(((TextView) list.findViewById(R.id.musiclist_sub_info)).getText().toString())
				&& list.findViewById(R.id.sub_play_stu_bar).getVisibility() == View.VISIBLE, 8000, "mini bar");

		// pause and play again
		View playBtn = p.findViewById(R.id.playmusic_play_btn);
		playBtn.performClick();
		// The spinner must also be gone before the button's background is read.
		until(() -> "PAUSED_PLAYBACK".equals(ask("GetTransportInfo", "CurrentTransportState"))
				&& p.findViewById(R.id.loading_music_progress).getVisibility() != View.VISIBLE, 8000, "pause");
		assertEquals(R.drawable.playing_music_play_btn, background(playBtn));
		playBtn.performClick();
		until(() -> "PLAYING".equals(ask("GetTransportInfo", "CurrentTransportState"))
				&& background(playBtn) == R.drawable.playing_music_pause_btn, 8000, "play again");


		// volume: the bar shows the speaker's volume (lowered to 40 on the first start); drag, mute, keys
		SeekBar soundbar = (SeekBar) p.findViewById(R.id.sound_seekbar);
		View mute = p.findViewById(R.id.sound_mute);
		p.findViewById(R.id.playmusic_sound_btn).performClick();
		until(() -> soundbar.isShown() && soundbar.getProgress() == 40 && "40".equals(ask("GetVolume", "CurrentVolume")), 5000, "volume bar");
		host.run(1000);
		// The listener's start and stop callbacks are called around setProgress, as a finger drag
		// would, and the speaker must then report 25.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(soundbar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(soundbar);
		soundbar.setProgress(25);
		drag.onStopTrackingTouch(soundbar);
		until(() -> "25".equals(ask("GetVolume", "CurrentVolume")), 5000, "volume set");
		mute.performClick();
		// Mute sets the speaker to 0 and shows the blue icon; the next tap restores the earlier 25
		// and the white icon.
		until(() -> "0".equals(ask("GetVolume", "CurrentVolume")) && background(mute) == R.drawable.icon_volume_muted_blue52, 5000, "muted");
		mute.performClick();
		until(() -> "25".equals(ask("GetVolume", "CurrentVolume")) && background(mute) == R.drawable.icon_volume_muted_white52, 5000, "unmuted");
		host.run(300);
		// A key down and up is one press: the speaker goes from 25 to 26 and the bar follows.
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		until(() -> "26".equals(ask("GetVolume", "CurrentVolume")) && soundbar.getProgress() == 26, 5000, "volume key");

		// queue: the current play list; tapping an entry plays it
		p.findViewById(R.id.title_queue_list_btn).performClick();
		// The queue is a dialog; ShadowDialog returns the most recently created one.
		Dialog queue = ShadowDialog.getLatestDialog();
		ListView rows = (ListView) queue.findViewById(R.id.musiclist);
		String shown = AppHost.describe(rows);
		for (String t : new String[] { "Evening", "Morning", "Rain", "Snow", "Tide", "Wave" })
			assertTrue(shown, shown.contains(t + " |"));
		// Row 0 is a header, so row 3 is the third track, Rain.
		click(rows, 3); // header, Evening, Morning, Rain
		playing("Rain");
		assertFalse(queue.isShowing());

		// next and previous, by the buttons and by swiping the album art
		p.findViewById(R.id.playmusic_seek_btn).performClick();
		playing("Snow");
		p.findViewById(R.id.playmusic_back_btn).performClick();
		playing("Rain");
		android.support.v4.view.ViewPager art = (android.support.v4.view.ViewPager) p.findViewById(R.id.vPager);
		// Page 2 of the album art plays the next track and page 0 the previous one.
		art.setCurrentItem(2);
		playing("Snow");
		art.setCurrentItem(0);
		playing("Rain");

		// repeat one / off / on and shuffle
		View repeat = p.findViewById(R.id.playmusic_repeat_btn), shuffle = p.findViewById(R.id.playmusic_shuffle_btn);
		shuffle.performClick();
		assertEquals(R.drawable.playing_music_shuffle_btn1, background(shuffle));
		// The repeat button cycles from on (the default) to one (repeat_btn2), off (repeat_btn)
		// and on again (repeat_btn1); with repeat one, the next button replays Rain.
		repeat.performClick();
		assertEquals(R.drawable.playing_music_repeat_btn2, background(repeat));
		assertEquals(R.drawable.playing_music_shuffle_btn, background(shuffle)); // repeat one turns shuffle off
		p.findViewById(R.id.playmusic_seek_btn).performClick();
		playing("Rain");
		repeat.performClick();
		assertEquals(R.drawable.playing_music_repeat_btn, background(repeat));
		repeat.performClick();
		assertEquals(R.drawable.playing_music_repeat_btn1, background(repeat));


		// seek: offered for the MP3 track; dragging sends an H:MM:SS target and the time follows
		p.findViewById(R.id.title_queue_list_btn).performClick();
		// Row 6 is Wave: the header, then five tracks before it.
		click((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.musiclist), 6);
		playing("Wave");
		SeekBar progress = (SeekBar) p.findViewById(R.id.play_process_seekbar_seek_able);
		until(progress::isShown, 8000, "seekable progress bar");
		SeekBar.OnSeekBarChangeListener seek = shadowOf(progress).getOnSeekBarChangeListener();
		seek.onStartTrackingTouch(progress);
		progress.setProgress(50);
		// 50 on the bar shows 0:30 of the 60 s track, so the bar reads as a percentage of the
		// duration, and the time is shown before release.
		seek.onProgressChanged(progress, 50, true);
		assertEquals("0:30", text(p, R.id.playtime));
		seek.onStopTrackingTouch(progress);
		// The release sends the seek; the speaker's RelTime, parsed from H:MM:SS, must reach 30 s.
		until(() -> org.teleal.cling.model.ModelUtil.fromTimeString(ask("GetPositionInfo", "RelTime")) >= 30, 5000, "seek on the speaker");
		// Volume 26 is checked again to show the seek left it alone.
		until(() -> text(p, R.id.playtime).matches("00:3\\d") && "26".equals(ask("GetVolume", "CurrentVolume")), 8000, "time after seek");

		// taken over: another controller sets and plays another track on the speaker
		ActionInvocation set = new ActionInvocation(service("AVTransport"), "SetAVTransportURI");
		// Another controller's action: SetAVTransportURI and Play run on the speaker directly, and
		// the player must notice through UPNPPlayerServer.hasBeenControl and show the new title.
		set.setInput("CurrentURI", morningUri);
		set.setInput("CurrentURIMetaData", morningMeta);
		speaker().execute(set);
		speaker().execute(new ActionInvocation(service("AVTransport"), "Play"));
		until(() -> UPNPPlayerServer.hasBeenControl && "Morning".equals(text(p, R.id.song_title)), 8000, "taken over");
		host.run(1500);
		// Once taken over, the play button shows play, the seekable bar is hidden and the volume
		// button no longer opens the bar.
		assertEquals(R.drawable.playing_music_play_btn, background(playBtn));
		assertFalse(progress.isShown());
		p.findViewById(R.id.playmusic_sound_btn).performClick();
		host.run(300);
		assertFalse(soundbar.isShown());

		// no response: the speaker stops answering; the dialog shows after the service's 30 s wait
		speaker().setAnswering(false);
		long asked = System.currentTimeMillis();
		playBtn.performClick();
		// The new dialog must differ from the earlier queue dialog; 29 s rather than 30 allows for
		// clock slack.
		until(() -> ShadowDialog.getLatestDialog() != queue && ShadowDialog.getLatestDialog().isShowing(), 40000, "no-response dialog");
		assertTrue(System.currentTimeMillis() - asked >= 29000);
		assertEquals(p.getString(R.string.dialog_NoResponse),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString());
	}

	@Test
	public void stoppedAndStartedAgainThePlayerHoldsNoLockAndHearsEachBroadcastOnce() throws Exception {
		host = new AppHost("Living Room", Files.createTempDirectory("music").toFile(), 2);
		host.start();
		PlayMusicGUI p = play(toMusicList(2), "Morning");
		ActivityController<? extends Activity> screen = host.screens.get(host.screens.size() - 1);
		PowerManager.WakeLock lock = (PowerManager.WakeLock) field(p, "wakeLock");
		// Stopping releases the wake lock and restarting takes it again.
		screen.pause().stop(); // as when Wi-Fi settings open over it
		assertFalse(lock.isHeld());
		screen.restart().resume();
		assertTrue(lock.isHeld());
		// A one-element array lets the anonymous receiver count calls; after the restart, one
		// PLAY_MUSIC_SEEK_FIN must give exactly one RESTART_GET_POSITION, so a count of 2 would
		// mean a receiver registered twice.
		int[] asked = { 0 };
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				asked[0]++;
			}
		}, new IntentFilter("RESTART_GET_POSITION"));
		host.app.sendBroadcast(new Intent("PLAY_MUSIC_SEEK_FIN"));
		host.run(300);
		assertEquals(1, asked[0]);
	}

	@Test
	public void albumArtShowsAndASlowArtAddressDoesNotHoldThePlayer() throws Exception {
		File dir = Files.createTempDirectory("music").toFile();
		host = new AppHost("Living Room", dir, 2);
		File cover = new File(dir, "cover.png");
		// A 7×5 PNG set as every track's art, so the served cover is recognised by its width of 7.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", cover);
		ContentValues v = new ContentValues();
		v.put("album_art", cover.getPath());
		host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, null, null);
		// A loopback server on a free port that answers every request after 2 s with a 404 and no
		// body.
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", x -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(404, -1);
			x.close();
		});
		slow.start();
		host.start();
		PlayMusicGUI p = play(toMusicList(2), "Morning");
		ImageView art = (ImageView) field(p, "AlbumArtPage1");
		until(() -> art.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) art.getDrawable()).getBitmap().getWidth() == 7, 8000, "the served cover");

		Intent info = new Intent("SET_SONG_INFO");
		info.putExtra("AlbumArtUri", "http://127.0.0.1:" + slow.getAddress().getPort() + "/art.png");
		long t = System.currentTimeMillis();
		host.app.sendBroadcast(info);
		// The broadcast is handled on the main looper; returning in under 1 s while the server
		// takes 2 s shows the art fetch does not hold that looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - t < 1000);
		slow.stop(0);
	}
}
