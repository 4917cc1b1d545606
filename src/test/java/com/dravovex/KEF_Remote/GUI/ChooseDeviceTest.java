/*
 * Tests the start-up path and the ChooseDevice screen against an AppHost that offers two speakers,
 * "Living Room" and "Kitchen". The helpers walk the window's view tree for the DeviceListAdapter
 * list of speakers (0) or sources (1), find a row by the start of its text, tap it, or read which
 * checkbox drawable it shows. Each test starts the host, waits for a screen and advances host time
 * with host.run so the service's replies arrive. The tests then check titles, lists, dialogs and
 * the static state shared through MainActivity.UPNP_PROCESSOR and UPNPPlayerServer.DMSArrayList. A
 * fresh host is built before each test and closed after it.
 */
package com.dravovex.KEF_Remote.GUI;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.dravovex.KEF_Remote.AppHost;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseDeviceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppHost host;

	@Before
	public void setUp() throws Exception {
		// The comma-separated names become the speakers listed below.
		host = new AppHost("Living Room,Kitchen", tmp.getRoot(), 2);
	}

	@After
	public void tearDown() {
		// eachScreenMarksItselfCreatedAndClearsTheMarkWhenDestroyed closes the host itself, so in
		// that test this is a second close.
		host.close();
	}

	/** The device list shown for speakers (0) or sources (1). */
	private static ListView list(Activity screen, int which) {
		List<View> found = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), found);
		// collect only adds ListViews with a DeviceListAdapter, so the cast holds; the first list
		// whose whichList matches is returned.
		for (View v : found) {
			ListView lv = (ListView) v;
			if (((DeviceListAdapter) lv.getAdapter()).whichList == which) return lv;
		}
		throw new AssertionError("no device list " + which + " shown");
	}

	private static void collect(View v, List<View> found) {
		// Stops at a matching list; any other ViewGroup, including a ListView with a different
		// adapter, is searched through its children.
		if (v instanceof ListView && ((ListView) v).getAdapter() instanceof DeviceListAdapter) found.add(v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), found);
	}

	private static int row(ListView lv, String name) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (AppHost.describe(lv.getAdapter().getView(i, null, lv)).startsWith(name)) return i;
		throw new AssertionError(name + " not listed");
	}

	private static void tap(ListView lv, String name) {
		int i = row(lv, name);
		// The row view, its position and an id equal to the position are passed, as a real tap on
		// that row would pass them.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	private static int tick(ListView lv, String name) {
		View view = lv.getAdapter().getView(row(lv, name), null, lv);
		// Gives the resource id the checkbox drawable was created from, which tests compare with
		// checkbox_ture1 (chosen) or checkbox_false1 (not chosen).
		return shadowOf(((ImageView) view.findViewById(R.id.chebox_pic)).getDrawable()).getCreatedFromResId();
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.title_text)).getText().toString();
	}

	private ChooseDevice startToDevices() {
		host.start();
		ChooseDevice screen = host.waitFor(ChooseDevice.class, 15000);
		host.run(800); // the service fills the lists
		return screen;
	}

	@Test
	public void startUpCountsUpThenListsSpeakersAndTheAppsServer() {
		host.start();
		LoadingPage loading = host.waitFor(LoadingPage.class, 5000);
		TextView value = (TextView) loading.findViewById(R.id.loading_progress_value);
		List<Integer> shown = new ArrayList<>();
		// Polls every 50 ms for up to 1200 steps (60 s of host time) until ChooseDevice is on top.
		// Each percent is recorded only when it differs from the last, e.g. 0, 0, 25 gives [0,
		// 25].
		for (int i = 0; i < 1200 && !(host.top() instanceof ChooseDevice); i++) {
			host.run(50);
			int percent = Integer.parseInt(value.getText().toString().replace("%", ""));
			if (shown.isEmpty() || shown.get(shown.size() - 1) != percent) shown.add(percent);
		}
		// More than three distinct steps ending at 100 shows the loading screen counted up rather
		// than jumping straight to the end.
		assertTrue(shown.toString(), shown.size() > 3);
		assertEquals(100, (int) shown.get(shown.size() - 1));

		ChooseDevice screen = host.waitFor(ChooseDevice.class, 1000);
		host.run(800);
		assertEquals("Choose a speaker", title(screen));
		ListView speakers = list(screen, 0);
		assertEquals(2, speakers.getAdapter().getCount());
		row(speakers, "Living Room");
		row(speakers, "Kitchen");
		// Exactly one server entry is expected, and its icon URI marks it as the app's own server.
		assertEquals(1, UPNPPlayerServer.DMSArrayList.size());
		assertTrue(UPNPPlayerServer.DMSArrayList.get(0).get("Image_Uri").equals(com.dravovex.KEF_Remote.UPNPServer.CreatMediaServer.IconURI));
	}

	@Test
	public void chooseSpeakerAndSourceThenTheNextStartSkipsTheDeviceScreen() throws Exception {
		ChooseDevice screen = startToDevices();
		tap(list(screen, 0), "Living Room");
		// Tapping a speaker moves the same screen on to the server page.
		assertEquals("Choose a music server", title(screen));
		screen.findViewById(R.id.title_back_btn).performClick(); // back to the speakers
		ListView speakers = list(screen, 0);
		assertEquals(R.drawable.checkbox_ture1, tick(speakers, "Living Room"));
		tap(speakers, "Living Room"); // tapped again: cleared
		assertNull(MainActivity.UPNP_PROCESSOR.getCurrentDMR());
		assertEquals(R.drawable.checkbox_false1, tick(speakers, "Living Room"));

		tap(speakers, "Kitchen");
		ListView sources = list(screen, 1);
		tap(sources, "robolectric Music");
		host.waitFor(MusicList.class, 5000);
		SharedPreferences saved = host.app.getSharedPreferences("SaveChooseDevice", Context.MODE_PRIVATE);
		// Choosing the source opens MusicList and saves the renderer's UDN under "MediaRenderer"
		// in SaveChooseDevice.
		assertEquals(MainActivity.UPNP_PROCESSOR.getCurrentDMR().getIdentity().getUdn().getIdentifierString(),
				saved.getString("MediaRenderer", null));

		host.app.sendBroadcast(new Intent("SHUT_DOWN_ALL")); // as the screens' Exit does
		host.run(1000);
		assertTrue(host.screens.isEmpty());
		// On the second start the saved choices are restored, so the host goes to MusicList
		// without stopping at ChooseDevice.
		host.start();
		MusicList ml = host.waitFor(MusicList.class, 15000);
		assertEquals("Kitchen", MainActivity.UPNP_PROCESSOR.getCurrentDMR().getDetails().getFriendlyName());
		assertEquals("robolectric Music", MainActivity.UPNP_PROCESSOR.getCurrentDMS().getDetails().getFriendlyName());
		PlayMusicGUITest.host = host; // the list is loaded again and a tapped track plays
		ListView all = (ListView) PlayMusicGUITest.field(ml, "allListView");
		PlayMusicGUITest.until(() -> all.getAdapter().getCount() == 4, 15000, "tracks listed");
		PlayMusicGUITest.play(ml, "Morning");
	}

	@Test
	public void aSavedSpeakerThatIsGoneIsNotRestored() {
		// commit writes synchronously, so the stored ids are in place before start; as no device
		// has these ids, nothing is restored and the speaker page shows.
		host.app.getSharedPreferences("SaveChooseDevice", Context.MODE_PRIVATE).edit()
				.putString("MediaRenderer", "0000-gone").putString("MediaServer", "0000-gone").commit();
		ChooseDevice screen = startToDevices();
		assertNull(MainActivity.UPNP_PROCESSOR.getCurrentDMR());
		assertEquals("Choose a speaker", title(screen));
	}

	@Test
	public void eachScreenMarksItselfCreatedAndClearsTheMarkWhenDestroyed() {
		// These preferences hold "YES" or "NO" for each screen by class name.
		SharedPreferences created = host.app.getSharedPreferences("Activity Create STU", Context.MODE_PRIVATE);
		startToDevices();
		assertEquals("YES", created.getString("ChooseDevice", null));
		assertEquals("NO", created.getString("LoadingPage", null));
		host.close();
		assertEquals("NO", created.getString("ChooseDevice", null));
	}

	@Test
	public void refreshShowsTheSearchDialogUntilTheServiceAnswers() {
		ChooseDevice screen = startToDevices();
		screen.findViewById(R.id.title_reflesh_btn).performClick();
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());
		assertEquals("Searching for speakers…", ((TextView) searching.findViewById(R.id.dialog_title)).getText().toString());
		host.run(11000); // the service answers a refresh after a 10 s search
		assertFalse(searching.isShowing());
		// After the refresh, the list again holds both speakers.
		assertEquals(2, list(screen, 0).getAdapter().getCount());
	}

	private View menu(Activity screen, int item) {
		screen.findViewById(R.id.title_menu_btn).performClick();
		// The latest popup is taken after each menu tap, so every call works on a freshly opened
		// menu.
		PopupWindow menu = shadowOf(host.app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		return menu.getContentView().findViewById(item);
	}

	@Test
	public void menuSwitchesPagesOpensAboutAndExitShutsDown() {
		ChooseDevice screen = startToDevices();
		tap(list(screen, 0), "Kitchen");
		screen.findViewById(R.id.title_back_btn).performClick();
		assertEquals("Choose a speaker", title(screen));
		menu(screen, R.id.menu_chance_server).performClick();
		assertEquals("Choose a music server", title(screen));
		menu(screen, R.id.menu_chance_speaker).performClick(); // refused: no source chosen yet
		assertEquals("Choose a music server", title(screen));

		menu(screen, R.id.menu_about).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertNotNull(about.findViewById(R.id.about_dialog_text3));
		about.findViewById(R.id.title_back_btn).performClick();

		menu(screen, R.id.menu_exit).performClick();
		Dialog exit = ShadowDialog.getLatestDialog();
		assertEquals("Exit the app?", ((TextView) exit.findViewById(R.id.dialog_title)).getText().toString());
		// dialog_button_1 confirms the exit; after 500 ms no screens or services may remain.
		exit.findViewById(R.id.dialog_button_1).performClick();
		host.run(500);
		assertTrue(screen.isFinishing() || screen.isDestroyed());
		assertTrue(host.screens.isEmpty());
		assertTrue(host.services.isEmpty());
	}

	@Test
	public void aLostSpeakerIsClearedAfterTheWaitAndLeavesTheList() {
		ChooseDevice screen = startToDevices();
		tap(list(screen, 0), "Living Room");
		// Removing the chosen renderer from the registry makes it disappear for the service.
		MainActivity.UPNP_PROCESSOR.get().getRegistry().removeDevice(MainActivity.UPNP_PROCESSOR.getCurrentDMR());
		host.run(3000);
		assertNotNull(MainActivity.UPNP_PROCESSOR.getCurrentDMR()); // the service waits for it to come back
		host.run(4000);
		// After 3 s plus 4 s the renderer is cleared, and the speaker list drops from two rows to
		// one.
		assertNull(MainActivity.UPNP_PROCESSOR.getCurrentDMR());
		screen.findViewById(R.id.title_back_btn).performClick();
		assertEquals("Choose a speaker", title(screen));
		assertEquals(1, list(screen, 0).getAdapter().getCount());
	}

	@Test
	public void aSpeakerLostAfterACancelledRefreshIsStillReported() {
		ChooseDevice screen = startToDevices();
		screen.findViewById(R.id.title_reflesh_btn).performClick();
		host.run(200);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reflesh_button).performClick(); // Cancel
		tap(list(screen, 0), "Living Room");
		// The choice is made after the refresh was cancelled, and the loss must still show the
		// renderer-lost dialog on MusicList.
		tap(list(screen, 1), "robolectric Music");
		host.waitFor(MusicList.class, 5000);
		host.run(500);
		MainActivity.UPNP_PROCESSOR.get().getRegistry().removeDevice(MainActivity.UPNP_PROCESSOR.getCurrentDMR());
		host.run(7000);
		assertNull(MainActivity.UPNP_PROCESSOR.getCurrentDMR());
		assertTrue(MusicListTest.dialogShowing(R.string.dialog_DMR_remote));
	}

	@Test
	public void theWifiDialogShowsWhileWifiIsLost() {
		startToDevices();
		// Wi-Fi is switched off and the connectivity broadcast is sent, which is what the screen
		// reacts to.
		host.setWifi(false);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(200);
		Dialog wifi = ShadowDialog.getLatestDialog();
		assertTrue(wifi.isShowing());
		assertEquals("Wi-Fi is not connected.", ((TextView) wifi.findViewById(R.id.dialog_title)).getText().toString());
		host.setWifi(true);
		host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.run(200);
		assertFalse(wifi.isShowing());
	}

	@Test
	public void aSecondFinishInitLeavesTheLoadingScreenFree() {
		host.start();
		host.waitFor(LoadingPage.class, 5000);
		long t = System.currentTimeMillis();
		// Two FINISH_INIT broadcasts in a row must be handled within 2 s of wall-clock time while
		// the main looper idles, and ChooseDevice must still follow.
		host.app.sendBroadcast(new Intent("FINISH_INIT"));
		host.app.sendBroadcast(new Intent("FINISH_INIT"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - t < 2000);
		host.waitFor(ChooseDevice.class, 15000);
	}

	@Test
	public void wifiLostAgainAfterComingBackStartsTheShutdownCountdownAgain() throws Exception {
		host.start();
		LoadingPage loading = host.waitFor(LoadingPage.class, 5000);
		// Lost, found and lost again: after the third broadcast, the shutdown timer field is
		// expected to be set again.
		for (String action : new String[] { "NO_NETWORK_FOUND", "FOUND_NETWORK_CONNECT", "NO_NETWORK_FOUND" })
			host.app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(PlayMusicGUITest.field(loading, "wifiDisConnectShutdownTimer"));
	}
}
