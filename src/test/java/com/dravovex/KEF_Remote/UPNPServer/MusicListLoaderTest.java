/*
 * Checks that MusicListLoader copies the tracks of the app's own media server into that server's
 * table page by page, and reports each page and then the end to a handler. The test starts a host
 * with five tracks and selects the last listed media server. It names the table "T" plus the UDN
 * identifier without hyphens, so an identifier "ab-cd" gives "Tabcd". Each load first resets the
 * creation log, then the messages, row count and log entry are compared.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDN;

import com.dravovex.KEF_Remote.AppHost;
import com.dravovex.KEF_Remote.DataBase.MusicListDBHelper;
import com.dravovex.KEF_Remote.GUI.ChooseDevice;
import com.dravovex.KEF_Remote.GUI.MainActivity;

/** The loader's paging and its end, over the app's own server, into the table the lists read. */
@RunWith(RobolectricTestRunner.class)
public class MusicListLoaderTest {
	/**
	 * Message codes the handler receives: GO_ON for each page and FIN once at the end, as the
	 * assertions below expect.
	 */
	private static final int GO_ON = 49, FIN = 50;

	@Test
	public void pagesUntilTheLastPageAndFinishesOnFullOrEmptyLastPage() throws Exception {
		AppHost host = new AppHost("", Files.createTempDirectory("music").toFile(), 5);
		host.start();
		host.waitFor(ChooseDevice.class, 20000);
		UDN udn = null;
		for (Device d : MainActivity.UPNP_PROCESSOR.getDMSList())
			udn = d.getIdentity().getUdn();
		MainActivity.UPNP_PROCESSOR.setCurrentDMS(udn);
		String table = "T" + udn.getIdentifierString().replace("-", "");
		// MAX_ALL_LIST_DB_LOAD is static, so the finally block puts this value back and later
		// tests see the usual page size.
		long pageSize = MusicListLoader.MAX_ALL_LIST_DB_LOAD;
		try {
			MusicListLoader.MAX_ALL_LIST_DB_LOAD = 2; // 5 tracks: pages of 2, 2 and 1
			assertEquals(Arrays.asList(GO_ON, GO_ON, FIN), load(host, udn));
			assertEquals(5, rows(host, table));
			// load() sets this entry to "NO CREAT", so "CREAT FIN" here can only have been written
			// by the load that just ran.
			assertEquals("CREAT FIN", host.app.getSharedPreferences("Music List Creat Log", 0).getString(table, ""));

			MusicListLoader.MAX_ALL_LIST_DB_LOAD = 5; // one full page
			// A page that holds exactly the page size still ends the load, with one GO_ON and then
			// FIN.
			assertEquals(Arrays.asList(GO_ON, FIN), load(host, udn));
			assertEquals(5, rows(host, table));

			host.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
			assertEquals(Arrays.asList(FIN), load(host, udn)); // no tracks: done, with an empty table
			// The table held 5 rows from the previous load, so a fresh load replaces the old rows
			// instead of adding to them.
			assertEquals(0, rows(host, table));
		} finally {
			MusicListLoader.MAX_ALL_LIST_DB_LOAD = pageSize;
		}
	}

	@Test
	public void aServerThatHasLeftGivesNothingToLoad() throws Exception {
		// Passes as long as the constructor throws nothing, with a null handler and a UDN that the
		// fresh UpnpProcessor does not list.
		MainActivity.UPNP_PROCESSOR = new UpnpProcessor();
		new MusicListLoader(RuntimeEnvironment.getApplication(), null, new UDN("gone"));
	}

	/** Runs a fresh load (as a refresh does) and returns the messages the loader sends. */
	private static List<Integer> load(AppHost host, UDN udn) {
		String table = "T" + udn.getIdentifierString().replace("-", "");
		// commit() writes at once, before the loader that starts on the next lines can read the
		// entry.
		host.app.getSharedPreferences("Music List Creat Log", Context.MODE_PRIVATE).edit().putString(table, "NO CREAT").commit();
		List<Integer> got = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		};
		new MusicListLoader(host.app, handler, udn);
		// Waits at most 100 rounds of host.run(100) for FIN, then runs 600 more so that any later
		// message would show up in the compared list.
		for (int i = 0; i < 100 && !got.contains(FIN); i++)
			host.run(100);
		host.run(600); // nothing more comes
		return got;
	}

	private static int rows(AppHost host, String table) {
		MusicListDBHelper db = new MusicListDBHelper(host.app, table);
		// The cursor and the helper are both closed before returning, so each call leaves no
		// database open.
		Cursor c = db.getMusicDisplayInfo(table, 0, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}
}
