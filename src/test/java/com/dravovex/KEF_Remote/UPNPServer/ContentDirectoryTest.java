/*
 * Exercises the app's ContentDirectory through a real UPnP control point: setUp fills MediaStore
 * with AppHost's five tracks, gives one album art, starts the HTTP server on a free loopback port,
 * waits for the music scan to replace the database helper, and joins a media server to a new
 * UpnpProcessor. Browse and Search callbacks store their DIDL result and counts in an Answer, and
 * run blocks until the action ends, so each helper returns a finished result. Object ids are
 * paths: 0@1@1 lists albums, 0@1@2 artists, 0@1@3 playlists and 0@1@4 all tracks. The last two
 * tests cover cleanup of the album-art cache.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import com.dravovex.KEF_Remote.AppHost;
import com.dravovex.KEF_Remote.DataBase.LocalMusicDBHelper;
import com.dravovex.KEF_Remote.Http.HTTPServer;
import com.dravovex.KEF_Remote.Http.HTTPServerData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.contentdirectory.callback.Search;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;

/** The app's own media server as a control point sees it: browse and search its ContentDirectory, fetch over HTTP; and the album-art cache. */
@RunWith(RobolectricTestRunner.class)
public class ContentDirectoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppHost host;
	private File art;
	private ControlPoint cp;
	private Service cd;

	/** Five tracks (AppHost's), art for album "First Light"; scan as the service does; the server as MainActivity joins it. */
	@Before
	public void setUp() throws Exception {
		// No speaker names are given.
		host = new AppHost("", tmp.getRoot(), 5);
		art = new File(tmp.getRoot(), "first light.png");
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", art);
		ContentValues v = new ContentValues();
		v.put("album_art", art.getPath());
		// Only tracks of album First Light get the art path, so Rain later has no art URI.
		host.app.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v, "album = ?", new String[] { "First Light" });
		HTTPServerData.HOST = "127.0.0.1";
		HTTPServerData.PORT = 0;
		HTTPServer.start();
		// The scan swaps in a new helper when done; polling for the swap, up to 500 × 10 ms = 5 s,
		// keeps the browses from reading the old one.
		LocalMusicDBHelper before = ScanMusicImpl.getLocalMusicDBHelper();
		ScanMusicImpl.scanMusic(host.app);
		for (int i = 0; i < 500 && ScanMusicImpl.getLocalMusicDBHelper() == before; i++)
			Thread.sleep(10);
		UpnpProcessor processor = new UpnpProcessor();
		new CreatMediaServer(processor.get());
		cd = processor.getDMSList().iterator().next().findService(new UDAServiceType("ContentDirectory"));
		cp = processor.get().getControlPoint();
	}

	@After
	public void tearDown() {
		HTTPServer.stop();
	}

	/**
	 * The result of one callback: DIDL content, NumberReturned, TotalMatches and any failure
	 * message.
	 */
	private static class Answer {
		DIDLContent didl;
		long returned, total;
		String failure;

		void take(ActionInvocation in, DIDLContent d) {
			didl = d;
			returned = ((Number) in.getOutput("NumberReturned").getValue()).longValue();
			total = ((Number) in.getOutput("TotalMatches").getValue()).longValue();
		}
	}

	private Answer run(ActionCallback callback, Answer a) throws Exception {
		// Waits at most 10 s for the action; a failure message stored by the callback fails the
		// test.
		cp.execute(callback).get(10, TimeUnit.SECONDS);
		assertNull(a.failure);
		return a;
	}

	private Answer browse(String id, BrowseFlag flag, long first, long max) throws Exception {
		final Answer a = new Answer();
		// Filter "*" asks for every property; first is the starting index and max the page size,
		// where under UPnP a requested count of 0 means no limit.
		return run(new Browse(cd, id, flag, "*", first, max) {
			public void received(ActionInvocation in, DIDLContent didl) { a.take(in, didl); }
			public void updateStatus(Status status) {}
			public void failure(ActionInvocation in, UpnpResponse r, String msg) { a.failure = msg; }
		}, a);
	}

	private Answer children(String id) throws Exception {
		return browse(id, BrowseFlag.DIRECT_CHILDREN, 0, 0);
	}

	private Answer search(String criteria, long first, long max) throws Exception {
		final Answer a = new Answer();
		// Selects objects whose class derives from the given one and that carry no refID.
		return run(new Search(cd, "0", "upnp:class derivedfrom \"" + criteria + "\" and @refID exists false ", "*", first, max) {
			public void received(ActionInvocation in, DIDLContent didl) { a.take(in, didl); }
			public void updateStatus(Status status) {}
			public void failure(ActionInvocation in, UpnpResponse r, String msg) { a.failure = msg; }
		}, a);
	}

	/** "title [childCount]" of each container, then the title of each item. */
	private static String list(Answer a) {
		// Containers first, then items, joined by ", "; a container whose child count is unset
		// prints "null".
		List<String> l = new ArrayList<String>();
		for (Container c : a.didl.getContainers())
			l.add(c.getTitle() + " [" + c.getChildCount() + "]");
		for (Item i : a.didl.getItems())
			l.add(i.getTitle());
		return String.join(", ", l);
	}

	private static String link(File f) throws Exception {
		// The expected resource link: the server's /KEFMEDIA/ path followed by the form-encoded
		// absolute path of the file.
		return "http://127.0.0.1:" + HTTPServerData.PORT + "/KEFMEDIA/" + URLEncoder.encode(f.getAbsolutePath(), "UTF-8");
	}

	private MusicTrack morning() throws Exception {
		// Albums, then the first album (First Light), then its first item (Morning), then a
		// METADATA browse of that item.
		Answer album = children(children("0@1@1").didl.getContainers().get(0).getId());
		return (MusicTrack) browse(album.didl.getItems().get(0).getId(), BrowseFlag.METADATA, 0, 0).didl.getItems().get(0);
	}

	@Test
	public void browsesTheMusicTreeDownToATrack() throws Exception {
		// The root holds a single container, Music, with four children.
		assertEquals("Music [4]", list(children("0")));
		// A METADATA browse returns the object itself; the root's child count is unset.
		assertEquals("root [null]", list(browse("0", BrowseFlag.METADATA, 0, 0)));
		assertEquals("Album [3], Artist [3], Playlists [0], All Tracks [5]", list(children("0@1")));
		assertEquals("", list(children("0@1@3")));
		Answer albums = children("0@1@1");
		assertEquals("First Light [2], Sea [1], Weather [2]", list(albums));
		assertEquals("object.container.album.musicAlbum", albums.didl.getContainers().get(0).getClazz().getValue());
		// Album tracks come Morning then Evening, while All Tracks lists by title.
		assertEquals("Morning, Evening", list(children(albums.didl.getContainers().get(0).getId())));
		Answer artists = children("0@1@2");
		assertEquals("Anna [2], Ben [2], Cleo [1]", list(artists));
		// Artist index 1 is Ben.
		assertEquals("Rain, Snow", list(children(artists.didl.getContainers().get(1).getId())));
		Answer all = children("0@1@4");
		assertEquals("Evening, Morning, Rain, Snow, Tide", list(all));
		assertEquals(5, all.total);

		MusicTrack t = morning();
		assertEquals("Morning", t.getTitle());
		assertEquals("Anna", t.getCreator());
		assertEquals("Anna", t.getFirstArtist().getName());
		assertEquals("First Light", t.getAlbum());
		assertEquals(Integer.valueOf(1), t.getOriginalTrackNumber());
		File wav = new File(tmp.getRoot(), "track0.wav");
		Res res = t.getFirstResource();
		// 60 s in H:MM:SS form.
		assertEquals("0:01:00", res.getDuration());
		assertEquals(Long.valueOf(wav.length()), res.getSize());
		assertEquals(link(wav), res.getValue());
		assertTrue(res.getProtocolInfo().toString().startsWith("http-get:*:audio/x-wav:"));
		assertEquals(link(art), t.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toString());
		// Item 2 of All Tracks is Rain, from an album without art.
		MusicTrack rain = (MusicTrack) all.didl.getItems().get(2);
		assertNull(rain.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class));
	}

	@Test
	public void searchesByAlbumArtistAndTrackClass() throws Exception {
		assertEquals("First Light [2], Sea [1], Weather [2]", list(search("object.container.album.musicAlbum", 0, 10)));
		assertEquals("Anna [2], Ben [2], Cleo [1]", list(search("object.container.person.musicArtist", 0, 10)));
		assertEquals("", list(search("object.container.playlistContainer", 0, 10)));
		// The app's list loader asks for one track first, then pages through TotalMatches.
		Answer first = search("object.item.audioItem.musicTrack", 0, 1);
		assertEquals("Evening", list(first));
		assertEquals(5, first.total);
		// From index 1 with room for 200, the remaining four come back.
		assertEquals("Morning, Rain, Snow, Tide", list(search("object.item.audioItem.musicTrack", 1, 200)));
	}

	@Test
	public void servesATrackAndItsAlbumArtFromTheirLinks() throws Exception {
		MusicTrack t = morning();
		HttpURLConnection c = (HttpURLConnection) new URL(t.getFirstResource().getValue()).openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("audio/x-wav", c.getContentType());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "track0.wav").toPath()), in.readAllBytes());
		}
		c = (HttpURLConnection) t.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class).toURL().openConnection();
		assertEquals(200, c.getResponseCode());
		assertEquals("image/png", c.getContentType());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(art.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void pagesFromFirstResultForAtMostMaxResultsAndCountsAllMatches() throws Exception {
		// From index 1, two items: indexes 1 and 2.
		Answer a = browse("0@1@4", BrowseFlag.DIRECT_CHILDREN, 1, 2);
		assertEquals("Morning, Rain", list(a));
		assertEquals(2, a.returned);
		assertEquals(5, a.total);
		// From 3 with room for 5, only the two left come back.
		a = browse("0@1@4", BrowseFlag.DIRECT_CHILDREN, 3, 5);
		assertEquals("Snow, Tide", list(a));
		assertEquals(2, a.returned);
		// Starting at the count itself gives nothing, yet TotalMatches stays 5.
		a = browse("0@1@4", BrowseFlag.DIRECT_CHILDREN, 5, 5);
		assertEquals("", list(a));
		assertEquals(0, a.returned);
		assertEquals(5, a.total);
		a = browse("0@1@1", BrowseFlag.DIRECT_CHILDREN, 1, 1);
		assertEquals("Sea [1]", list(a));
		assertEquals(3, a.total);
		// max 0 takes all from index 2, which among three artists is just the last.
		assertEquals("Cleo [1]", list(browse("0@1@2", BrowseFlag.DIRECT_CHILDREN, 2, 0)));
		// An album's or an artist's tracks come whole.
		assertEquals("Morning, Evening", list(browse(children("0@1@1").didl.getContainers().get(0).getId(), BrowseFlag.DIRECT_CHILDREN, 1, 1)));
	}

	@Test
	public void routesObjectIdsAndAnswersUnknownOnesWithNothing() throws Exception {
		// "music" is answered like 0@1.
		assertEquals(list(children("0@1")), list(children("music")));
		assertEquals("All Tracks [null]", list(browse("0@1@4", BrowseFlag.METADATA, 0, 0)));
		// Unknown roots, levels, indexes past the end and malformed separators each give an empty
		// result with TotalMatches 0.
		for (String id : new String[] { "1", "0@2", "0@1@5", "0@1@3@1", "0@1@1@99", "0@1@2@99", "0@1@4I99", "0@1@1@1@1" }) {
			Answer a = children(id);
			assertEquals(id, "", list(a));
			assertEquals(id, 0, a.total);
		}
		// With MediaStore emptied, the counts drop to zero without a new scan.
		host.app.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null);
		assertEquals("Album [0], Artist [0], Playlists [0], All Tracks [0]", list(children("0@1")));
		for (String id : new String[] { "0@1@1", "0@1@2", "0@1@4" })
			assertEquals(id, "", list(children(id)));
		assertEquals("", list(search("object.item.audioItem.musicTrack", 0, 10)));
	}

	@Test
	public void closesTheAlbumAndArtistCursorsOfEachBrowse() throws Exception {
		final List<Cursor> opened = new ArrayList<Cursor>();
		// Records each album and artist cursor handed out; after a list browse and a metadata
		// browse of each container, every recorded cursor must be closed.
		ScanMusicImpl.localMusicDBHelper = new LocalMusicDBHelper(host.app) {
			public Cursor getLocalMediaServerAlbumInfo() {
				opened.add(super.getLocalMediaServerAlbumInfo());
				return opened.get(opened.size() - 1);
			}

			public Cursor getLocalMediaServerArtistInfo() {
				opened.add(super.getLocalMediaServerArtistInfo());
				return opened.get(opened.size() - 1);
			}
		};
		for (String id : new String[] { "0@1@1", "0@1@2" }) {
			children(id);
			browse(id, BrowseFlag.METADATA, 0, 0);
		}
		for (Cursor c : opened)
			assertTrue(c.isClosed());
	}

	@Test
	public void keepsACacheUnderItsLimitHoweverOftenItIsChecked() throws Exception {
		CreatTempAlbumArt.TempFilePath = tmp.newFolder("cache").getPath() + "/";
		File cover = new File(CreatTempAlbumArt.TempFilePath, "cover.png");
		try (RandomAccessFile f = new RandomAccessFile(cover, "rw")) {
			f.setLength(150L << 20); // 150 MiB (sparse), under the 200 MiB limit
		}
		// Run twice so that a second check also leaves a file under the limit in place.
		CreatTempAlbumArt.DeleteTempFile();
		CreatTempAlbumArt.DeleteTempFile();
		assertTrue(cover.exists());
	}

	@Test
	public void cacheCleanupEndsWhenTheCacheRootCannotBeListed() throws Exception {
		// Storage is reported mounted so getSDPath yields a path to build the cache root on.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = new File(CreatTempAlbumArt.getSDPath(), ".KEF_Remote");
		root.getParentFile().mkdirs();
		root.createNewFile(); // a file where the folder should be: listing it gives null
		// The service takes its cache path from this preference.
		host.app.getSharedPreferences("TempFilePath", 0).edit().putString("TempFilePath", root.getPath() + "/").commit();
		// startCommand with no flags and start id 1; the service must stop itself within 100 × 100
		// ms of app time.
		DeleteTempFileServer s = Robolectric.buildService(DeleteTempFileServer.class).create().startCommand(0, 1).get();
		for (int i = 0; i < 100 && !shadowOf(s).isStoppedBySelf(); i++)
			host.run(100);
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}
