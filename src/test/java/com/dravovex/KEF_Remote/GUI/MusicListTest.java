/*
 * Tests the MusicList screen, reached by starting AppHost with a temporary music folder, picking
 * the first speaker and then each server entry that has a UDN. Page lists are taken from the
 * pager's adapter. rows reads data rows through the HeaderViewListAdapter, while tap and longPress
 * add one to the row for the header. The expected strings are what AppHost.describe gives for rows
 * of the five-track library. Time moves on through host.run, and dialogs are recognised by their
 * title text, so each check needs the matching dialog to be the latest one shown. Static state in
 * UPNPPlayerServer and MainActivity.UPNP_PROCESSOR carries what the service chose and is playing.
 */
package com.dravovex.KEF_Remote.GUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.teleal.cling.model.meta.Device;

import com.dravovex.KEF_Remote.AppHost;
import com.dravovex.KEF_Remote.DataBase.MusicListDBHelper;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

/** The music list screen's jobs, run from MainActivity with a speaker and the app's own server. */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {
	/**
	 * Rows for a host built with five tracks; e.g. First Light's 2 songs are Morning and Evening,
	 * as the album test shows.
	 */
	static final List<String> ALBUMS = Arrays.asList("First Light | (2 songs) |", "Sea | (1 song) |", "Weather | (2 songs) |");
	static final List<String> ARTISTS = Arrays.asList("Anna |", "Ben |", "Cleo |");
	static final List<String> PLAYLISTS = Arrays.asList("Recently played |", "My playlist |");
	static final List<String> ALL = Arrays.asList("Evening | Anna |", "Morning | Anna |", "Rain | Ben |", "Snow | Ben |", "Tide | Cleo |");

	File music;
	AppHost host;

	MusicList open(int tracks) throws Exception {
		// The folder is kept in a field so a test can add files next to the library.
		music = Files.createTempDirectory("music").toFile();
		host = new AppHost("Living Room,Kitchen", music, tracks);
		return open();
	}

	/** Starts the app, picks the first speaker and the app's server, and waits for the loaded list. */
	MusicList open() throws Exception {
		host.start();
		ChooseDevice cd = host.waitFor(ChooseDevice.class, 20000);
		host.run(500);
		ListView speakers = (ListView) cd.findViewById(R.id.vPager).findViewById(R.id.musiclist);
		// Picks speaker row 0; after 100 ms the same pager's list holds the servers.
		speakers.performItemClick(null, 0, 0);
		host.run(100);
		ListView servers = (ListView) cd.findViewById(R.id.vPager).findViewById(R.id.musiclist);
		for (int i = 0; i < UPNPPlayerServer.DMSArrayList.size(); i++)
			if (UPNPPlayerServer.DMSArrayList.get(i).get("UDN") != null) servers.performItemClick(null, i, i);
		MusicList ml = host.waitFor(MusicList.class, 5000);
		tab(ml, 1); // the tab shown last time is remembered across screens
		tab(ml, 0);
		return ml;
	}

	void waitLoaded() {
		// Polls for up to 100 steps of 100 ms (10 s of host time) while the refresh dialog shows,
		// then fails if it is still up.
		for (int i = 0; i < 100 && dialogShowing(R.string.dialog_reflesh_music); i++)
			host.run(100);
		assertFalse(dialogShowing(R.string.dialog_reflesh_music));
	}

	static boolean dialogShowing(int title) {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView t = d == null ? null : (TextView) d.findViewById(R.id.dialog_title);
		// The title resource is resolved in the dialog's context; there is no match when no dialog
		// was shown or it has no title view.
		return d != null && d.isShowing() && t != null && t.getText().toString().equals(d.getContext().getString(title));
	}

	static ViewPager pager(MusicList ml) {
		return (ViewPager) ml.findViewById(R.id.vPager);
	}

	/** The list on the page shown at the given place of the pager. */
	static ListView list(MusicList ml, int page) {
		// mListViews holds one view per pager page, index 0 albums to 3 all.
		return (ListView) ((MusicList.MyPagerAdapter) pager(ml).getAdapter()).mListViews.get(page).findViewById(R.id.musiclist);
	}

	static List<String> rows(ListView l) {
		// The wrapped adapter holds only the data rows, so the header is not part of the list
		// returned.
		ListAdapter a = ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++)
			out.add(AppHost.describe(a.getView(i, null, l)));
		return out;
	}

	static void tap(ListView l, int row) {
		// Position row + 1 steps over the header row at position 0, e.g. data row 0 is tapped at
		// position 1.
		l.performItemClick(l.getAdapter().getView(row + 1, null, l), row + 1, row + 1);
	}

	static void longPress(ListView l, int row) {
		// The long-click listener is called directly, with the same one-row header offset.
		l.getOnItemLongClickListener().onItemLongClick(l, l.getAdapter().getView(row + 1, null, l), row + 1, row + 1);
	}

	static void tab(MusicList ml, int i) {
		// Index order matches the pages: 0 albums, 1 artists, 2 playlists, 3 all.
		ml.findViewById(new int[] { R.id.albums_btn, R.id.artists_btn, R.id.Playlists_btn, R.id.All_btn }[i]).performClick();
	}

	static boolean shown(MusicList ml, int id) {
		return ml.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void menu(MusicList ml, int item) {
		ml.findViewById(R.id.title_menu_btn).performClick();
		PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
		host.run(200);
	}

	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		// With a width of 1000, the finger goes down at 900, moves through 800, 700, 600 and 500
		// at 20 ms steps, and lifts at 500 after 100 ms.
		float w = v.getWidth(), y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 4; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, w * (0.9f - i * 0.1f), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.5f, y, 0));
	}

	@Test
	public void listLoadsTabsSwitchAlbumAndArtistOpenWithBackAndExit() throws Exception {
		MusicList ml = open(5);
		// the list loads: the refresh dialog shows while the server is searched, then the four tabs
		assertTrue(dialogShowing(R.string.dialog_reflesh_music));
		waitLoaded();
		assertEquals(ALBUMS, rows(list(ml, 0)));
		assertEquals(ARTISTS, rows(list(ml, 1)));
		assertEquals(PLAYLISTS, rows(list(ml, 2)));
		assertEquals(ALL, rows(list(ml, 3)));

		// switch tabs by swiping and by tapping
		swipeLeft(pager(ml));
		host.run(300);
		assertEquals(1, pager(ml).getCurrentItem());
		tab(ml, 3);
		assertEquals(3, pager(ml).getCurrentItem());
		tab(ml, 0);

		// open an album: its tracks in track order, the album's name and a back button
		tap(list(ml, 0), 0);
		host.run(200);
		// An opened album shows on page 0 in track order: Morning before Evening, though the All
		// list has Evening first.
		assertEquals(Arrays.asList("Morning | Anna |", "Evening | Anna |"), rows(list(ml, 0)));
		assertEquals("First Light", ((TextView) ml.findViewById(R.id.title_info)).getText().toString());
		assertTrue(shown(ml, R.id.title_back_btn));
		assertFalse(shown(ml, R.id.Tab_Bar));
		ml.findViewById(R.id.title_back_btn).performClick();
		host.run(200);
		assertEquals(ALBUMS, rows(list(ml, 0)));
		assertFalse(shown(ml, R.id.title_back_btn));
		assertTrue(shown(ml, R.id.Tab_Bar));

		// open an artist; the back key returns
		tab(ml, 1);
		// Artist row 1 is Ben; his tracks also show on page 0's list.
		tap(list(ml, 1), 1);
		host.run(200);
		assertEquals(Arrays.asList("Rain | Ben |", "Snow | Ben |"), rows(list(ml, 0)));
		assertEquals("Ben", ((TextView) ml.findViewById(R.id.title_info)).getText().toString());
		// The key-up handler is called directly with a back key.
		ml.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.run(200);
		assertEquals(ARTISTS, rows(list(ml, 1)));
		assertFalse(shown(ml, R.id.title_back_btn));

		// exit from the menu: asked first, then every screen closes
		menu(ml, R.id.menu_exit);
		assertTrue(dialogShowing(R.string.exit_dialog_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_1).performClick();
		host.run(1500);
		assertNull(host.top());
	}

	String addDialogButton() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_button)).getText().toString();
	}

	@Test
	public void myPlaylistAddAndRemoveThenTapPlaysAndRecentlyPlayedFills() throws Exception {
		MusicList ml = open(5);
		waitLoaded();
		// a long press on a track offers to add it to My playlist; a second add is refused
		tab(ml, 3);
		for (int i = 0; i < 2; i++) {
			// Track row 1 is Morning; the second add of it is refused, and the refusal toast says
			// it has been added.
			longPress(list(ml, 3), 1);
			assertEquals("Add to playlist", addDialogButton());
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_button).performClick();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("have been added"));
		tab(ml, 2);
		// Playlist row 1 is My playlist, which holds Morning once.
		tap(list(ml, 2), 1);
		host.run(100);
		assertEquals(Arrays.asList("Morning | Anna |"), rows(list(ml, 0)));
		// there a long press offers to remove it
		longPress(list(ml, 0), 0);
		assertEquals("Remove from playlist", addDialogButton());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_button).performClick();
		assertEquals(Arrays.asList(), rows(list(ml, 0)));
		ml.findViewById(R.id.title_back_btn).performClick();
		host.run(200);
		assertEquals(PLAYLISTS, rows(list(ml, 2)));

		// a tap on a track opens the player, and the service gets the All list from that track
		tab(ml, 3);
		tap(list(ml, 3), 0);
		host.waitFor(PlayMusicGUI.class, 3000);
		// The playing list is 3, the All tab's index, with all five tracks queued.
		assertEquals(3, UPNPPlayerServer.curPlayListNum);
		assertEquals(5, UPNPPlayerServer.playInfoIDList.size());

		// the track played is in Recently played, where a long press offers to add, not to remove
		host.run(2000);
		tab(ml, 2);
		tap(list(ml, 2), 0);
		assertEquals(Arrays.asList("Evening | Anna |"), rows(list(ml, 0)));
		longPress(list(ml, 0), 0);
		assertEquals("Add to playlist", addDialogButton());
	}

	static String deviceTitle(ChooseDevice cd) {
		return ((TextView) cd.findViewById(R.id.title_text)).getText().toString();
	}

	@Test
	public void refreshReloadsFromServerAboutAndChangeSpeakerOrServer() throws Exception {
		MusicList ml = open(5);
		waitLoaded();
		// refresh at the top level: the server's new track shows
		ContentValues v = new ContentValues();
		v.put("title", "Aurora");
		v.put("artist", "Dana");
		v.put("album", "Dawn");
		v.put("mime_type", "audio/x-wav");
		// The new row points at track0.wav in the music folder, under a title, artist and album
		// the library does not already have.
		File f = new File(music, "track0.wav");
		v.put("_size", f.length());
		v.put("_data", f.getAbsolutePath());
		host.app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		ml.findViewById(R.id.title_reflesh_btn).performClick();
		assertTrue(dialogShowing(R.string.dialog_reflesh_music));
		waitLoaded();
		// After the refresh, Aurora heads the All list and Dawn heads the albums.
		assertEquals("Aurora | Dana |", rows(list(ml, 3)).get(0));
		assertEquals("Dawn | (1 song) |", rows(list(ml, 0)).get(0));

		menu(ml, R.id.menu_about);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.about_dialog_text3));
		ShadowDialog.getLatestDialog().dismiss();

		menu(ml, R.id.menu_chance_speaker);
		ChooseDevice cd = host.waitFor(ChooseDevice.class, 3000);
		host.run(500);
		assertEquals(ml.getString(R.string.Choose_MediaRenderer), deviceTitle(cd));
		((ListView) cd.findViewById(R.id.vPager).findViewById(R.id.musiclist)).performItemClick(null, 1, 1);
		assertSame(ml, host.waitFor(MusicList.class, 3000)); // the same list screen comes back
		assertEquals("Kitchen", MainActivity.UPNP_PROCESSOR.getCurrentDMR().getDetails().getFriendlyName());
		menu(ml, R.id.menu_chance_server);
		cd = host.waitFor(ChooseDevice.class, 3000);
		host.run(500);
		assertEquals(ml.getString(R.string.Choose_MediaServer), deviceTitle(cd));
	}

	@Test
	public void albumRowShowsTheServedCover() throws Exception {
		music = Files.createTempDirectory("music").toFile();
		host = new AppHost("Living Room,Kitchen", music, 5);
		File art = new File(music, "cover.png");
		// A 7 by 5 PNG, so the bitmap's size alone shows that this cover was served; its path is
		// set on the First Light rows before the app starts.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", art);
		ContentValues v = new ContentValues();
		v.put("album_art", art.getPath());
		host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "album = ?", new String[] { "First Light" });
		MusicList ml = open();
		waitLoaded();
		ListAdapter albums = ((HeaderViewListAdapter) list(ml, 0).getAdapter()).getWrappedAdapter();
		ImageView pic = (ImageView) albums.getView(0, null, list(ml, 0)).findViewById(R.id.song_item);
		// Polls for up to 50 steps of 100 ms until the row shows a bitmap 7 pixels wide, as the
		// cover loads later.
		for (int i = 0; i < 50 && !(pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth() == 7); i++)
			host.run(100);
		assertEquals(5, ((BitmapDrawable) pic.getDrawable()).getBitmap().getHeight());
		assertEquals(7, ((BitmapDrawable) pic.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void serverLostShowsDialogThenChoosing() throws Exception {
		MusicList ml = open(5);
		waitLoaded();
		Device server = MainActivity.UPNP_PROCESSOR.getCurrentDMS();
		// Removing the server from the registry brings up the server-lost dialog; its button leads
		// to the server page of ChooseDevice and destroys the list screen.
		MainActivity.UPNP_PROCESSOR.get().getRegistry().removeDevice(server);
		host.run(500);
		assertTrue(dialogShowing(R.string.dialog_DMS_remote));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reflesh_button).performClick();
		ChooseDevice cd = host.waitFor(ChooseDevice.class, 3000);
		host.run(500);
		assertTrue(ml.isDestroyed());
		assertEquals(ml.getString(R.string.Choose_MediaServer), deviceTitle(cd));
	}

	/** Scrolls the list to a row and lets it come to rest, as a finger does. */
	static void scrollTo(ListView l, int position) throws Exception {
		// setSelection alone does not move the rows until the list is measured and laid out again
		// at its current size.
		l.setSelection(position);
		l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		// The list's scroll listener sits in the private field mOnScrollListener, which is read by
		// reflection and told that scrolling has come to rest, as happens when a finger lets go.
		Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((AbsListView.OnScrollListener) f.get(l)).onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void loadMoreBothWaysAndMyPlaylistHoldsFifty() throws Exception {
		MusicList ml = open(130);
		waitLoaded();
		// The table name is "T" plus the server UDN without dashes, e.g. "ab-cd" gives "Tabcd".
		String table = "T" + MainActivity.UPNP_PROCESSOR.getCurrentDMSUdn().replace("-", "");
		MusicListDBHelper db = new MusicListDBHelper(host.app, table);
		Cursor c = db.getMusicDisplayInfo(table, 0, null);
		List<String> all = new ArrayList<String>();
		while (c.moveToNext())
			all.add(c.getString(c.getColumnIndex("Title")) + " | " + c.getString(c.getColumnIndex("Creator")) + " |");
		c.close();
		db.close();
		assertEquals(130, all.size());

		// the screen holds 100 rows; scrolling past them loads the next ones, and back up the first ones
		tab(ml, 3);
		host.run(200);
		ListView l = list(ml, 3);
		// The screen holds a window of 100 rows: 0 to 99 at first, 30 to 129 after scrolling to
		// the end (the last 100 of 130), and 0 to 99 again back at the top.
		assertEquals(all.subList(0, 100), rows(l));
		scrollTo(l, l.getCount() - 1);
		assertEquals(all.subList(30, 130), rows(l));
		scrollTo(l, 0);
		assertEquals(all.subList(0, 100), rows(l));

		// My playlist takes 50 tracks, no more
		for (int i = 0; i < 51; i++) {
			longPress(l, i);
			ShadowDialog.getLatestDialog().findViewById(R.id.dialog_add_button).performClick();
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Full"));
		tab(ml, 2);
		tap(list(ml, 2), 1);
		assertEquals(all.subList(0, 50), rows(list(ml, 0)));
	}

	@Test
	public void theListHoldsItsWakeLockOnlyWhileShown() throws Exception {
		MusicList ml = open(5);
		waitLoaded();
		// The private wakeLock field is read by reflection.
		PowerManager.WakeLock lock = (PowerManager.WakeLock) PlayMusicGUITest.field(ml, "wakeLock");
		assertTrue(lock.isHeld());
		tab(ml, 3);
		tap(list(ml, 3), 0);
		host.waitFor(PlayMusicGUI.class, 3000); // the list is paused and stopped under the player
		assertFalse(lock.isHeld());
	}

	@Test
	public void anAlbumOpensAtItsFirstTrack() throws Exception {
		MusicList ml = open(40);
		waitLoaded();
		tap(list(ml, 0), 2); // Weather, the third album: 16 tracks
		host.run(200);
		ListView l = list(ml, 0);
		// Measure and layout bring the list up to date before its first visible position is read.
		l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
		l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
		assertEquals(16, rows(l).size());
		assertEquals(0, l.getFirstVisiblePosition());
	}
}
