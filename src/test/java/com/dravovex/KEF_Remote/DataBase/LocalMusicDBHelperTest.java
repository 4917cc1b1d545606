/*
 * Checks that LocalMusicDBHelper reads counts, track lists, album lists and artist lists out of
 * the audio media store. The test registers StandInMediaStore under the MediaStore authority and
 * inserts four rows through the content resolver with track. It then builds the helper and
 * compares its counts and cursors against those rows. column turns each returned cursor into a
 * list of strings, so most checks are list comparisons.
 */
package com.dravovex.KEF_Remote.DataBase;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mediastore.StandInMediaStore;

@RunWith(RobolectricTestRunner.class)
public class LocalMusicDBHelperTest {

	/**
	 * Inserts one audio row whose _data path comes from the title, e.g. "First" gives
	 * "/music/First.mp3", which the album-track check later expects; isMusic 0 marks a row the
	 * helper is expected to leave out.
	 */
	private static void track(String title, String artist, String album, int track, int isMusic) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put("artist", artist);
		v.put("album", album);
		v.put("track", track);
		v.put("mime_type", "audio/mpeg");
		v.put("_data", "/music/" + title + ".mp3");
		v.put("is_music", isMusic);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
	}

	/**
	 * Reads from the cursor's current position onward and closes the cursor, so a cursor already
	 * moved loses its earlier rows and must not be used afterwards.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> l = new ArrayList<String>();
		while (c.moveToNext()) {
			l.add(c.getString(c.getColumnIndexOrThrow(name)));
		}
		c.close();
		return l;
	}

	@Test
	public void readsTracksAlbumsAndArtistsOfTheMediaStore() {
		// The provider has to be registered before the first insert, or the inserts have no
		// provider behind the MediaStore authority.
		Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
		track("Second", "Ann", "Blue", 2, 1);
		track("First", "Ann", "Blue", 1, 1);
		track("Other", "Bob", "Alpha", 1, 1);
		// With "Ring" excluded, the expected counts are 3 tracks, 2 albums (Blue, Alpha) and 2
		// artists (Ann, Bob).
		track("Ring", "Phone", "Tones", 1, 0);
		LocalMusicDBHelper l = new LocalMusicDBHelper(RuntimeEnvironment.getApplication());

		assertEquals(3, l.getTrackCount());
		assertEquals(2, l.getAlbumCount());
		assertEquals(2, l.getArtistCount());
		// Titles are expected sorted by title, though they were inserted as Second, First, Other.
		assertEquals(List.of("First", "Other", "Second"), column(l.getLocalMediaServerMusicInfo(), l.TITLE));

		Cursor albums = l.getLocalMediaServerAlbumInfo();
		assertEquals(List.of("Alpha", "Blue"), column(albums, l.ALBUM));
		// The cursor is fetched again because column closed the first one; after the name sort
		// Alpha, Blue, position 1 is Blue, which holds 2 tracks.
		albums = l.getLocalMediaServerAlbumInfo();
		albums.moveToPosition(1);
		assertEquals(2, albums.getInt(albums.getColumnIndex(l.NUM)));
		String blue = albums.getString(albums.getColumnIndex(l.ALBUM_ID));
		albums.close();
		// Blue's tracks are expected in track-number order, First (1) before Second (2), even
		// though Second was inserted first.
		assertEquals(List.of("/music/First.mp3", "/music/Second.mp3"),
				column(l.getLocalMediaServerAlbumTrackInfo(blue, null), l.DATA));

		Cursor artists = l.getLocalMediaServerArtistInfo();
		artists.moveToFirst();
		assertEquals("Ann", artists.getString(artists.getColumnIndex(l.ARTIST)));
		assertEquals(2, artists.getInt(artists.getColumnIndex(l.NUM)));
		String ann = artists.getString(artists.getColumnIndex(l.ARTIST_ID));
		artists.close();
		assertEquals(List.of("First", "Second"), column(l.getLocalMediaServerArtistTrackInfo(ann, null), l.TITLE));
		// Passing "999" as the second argument yields no rows, while null yields both of Ann's
		// tracks.
		assertEquals(List.of(), column(l.getLocalMediaServerArtistTrackInfo(ann, "999"), l.TITLE));

		// The first row of the title-sorted list is "First", so its _ID must look up exactly that
		// track.
		Cursor first = l.getLocalMediaServerMusicInfo();
		first.moveToFirst();
		String id = first.getString(first.getColumnIndex(l._ID));
		first.close();
		assertEquals(List.of("First"), column(l.getLocalMediaServerTrackInfoByID(id), l.TITLE));
	}
}
