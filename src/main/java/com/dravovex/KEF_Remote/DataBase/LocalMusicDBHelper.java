package com.dravovex.KEF_Remote.DataBase;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.MediaStore;

/**
 * Reads the phone's music from Android's media store for the app's own media server. Track
 * cursors carry the media store's own column names; album and artist rows are copied under
 * ALBUM_ID/ARTIST_ID, ALBUM/ARTIST and NUM (the track count).
 */
public class LocalMusicDBHelper {
	public static final String	_ID			= MediaStore.Audio.Media._ID;
	public static final String	TITLE		= MediaStore.Audio.Media.TITLE;
	public static final String	ARTIST		= MediaStore.Audio.Media.ARTIST;
	public static final String	ALBUM		= MediaStore.Audio.Media.ALBUM;
	public static final String	ALBUM_ID	= MediaStore.Audio.Media.ALBUM_ID;
	public static final String	ARTIST_ID	= MediaStore.Audio.Media.ARTIST_ID;
	public static final String	DURATION	= MediaStore.Audio.Media.DURATION;
	public static final String	SIZE		= MediaStore.Audio.Media.SIZE;
	public static final String	TRACK		= MediaStore.Audio.Media.TRACK;
	public static final String	MIME_TYPE	= MediaStore.Audio.Media.MIME_TYPE;
	public static final String	DATA		= MediaStore.Audio.Media.DATA;
	public static final String	ALBUM_ART	= MediaStore.Audio.Albums.ALBUM_ART;
	public static final String	NUM			= MediaStore.Audio.Albums.NUMBER_OF_SONGS;

	private static final String[]	TRACK_COLUMNS	= {_ID, TITLE, ARTIST, ALBUM, ALBUM_ID, ARTIST_ID, DURATION, SIZE, TRACK, MIME_TYPE, DATA};
	private static final String		IS_MUSIC		= MediaStore.Audio.Media.IS_MUSIC + " != 0";

	private ContentResolver	resolver;
	private int				trackCount, albumCount, artistCount;

	public LocalMusicDBHelper(Context context) {
		resolver = context.getContentResolver();
		loadLocalMusicInfo();
	}

	/** Reads the track, album and artist counts afresh. */
	public void loadLocalMusicInfo() {
		trackCount = count(getLocalMediaServerMusicInfo());
		albumCount = count(getLocalMediaServerAlbumInfo());
		artistCount = count(getLocalMediaServerArtistInfo());
	}

	public int getTrackCount() { return trackCount; }
	public int getAlbumCount() { return albumCount; }
	public int getArtistCount() { return artistCount; }

	/** All music tracks by title. */
	public Cursor getLocalMediaServerMusicInfo() {
		return tracks(IS_MUSIC, null, TITLE);
	}

	/** One row per album by name: ALBUM_ID, ALBUM, NUM. */
	public Cursor getLocalMediaServerAlbumInfo() {
		return copy(resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
				null, null, MediaStore.Audio.Albums.ALBUM), ALBUM_ID, ALBUM, NUM);
	}

	/** The tracks of album albumId in track order, narrowed to artist artistId unless that is null. */
	public Cursor getLocalMediaServerAlbumTrackInfo(String albumId, String artistId) {
		return tracks(IS_MUSIC + " AND " + ALBUM_ID + " = ?" + (artistId == null ? "" : " AND " + ARTIST_ID + " = ?"),
				artistId == null ? new String[]{albumId} : new String[]{albumId, artistId}, TRACK + ", " + TITLE);
	}

	/** One row per artist by name: ARTIST_ID, ARTIST, NUM. */
	public Cursor getLocalMediaServerArtistInfo() {
		return copy(resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST, MediaStore.Audio.Artists.NUMBER_OF_TRACKS},
				null, null, MediaStore.Audio.Artists.ARTIST), ARTIST_ID, ARTIST, NUM);
	}

	/** The tracks of artist artistId by album and track, narrowed to album albumId unless that is null. */
	public Cursor getLocalMediaServerArtistTrackInfo(String artistId, String albumId) {
		return tracks(IS_MUSIC + " AND " + ARTIST_ID + " = ?" + (albumId == null ? "" : " AND " + ALBUM_ID + " = ?"),
				albumId == null ? new String[]{artistId} : new String[]{artistId, albumId}, ALBUM + ", " + TRACK + ", " + TITLE);
	}

	/** The track whose _ID is id. */
	public Cursor getLocalMediaServerTrackInfoByID(String id) {
		return tracks(_ID + " = ?", new String[]{id}, null);
	}

	/** _ID (the album's id) and ALBUM_ART (a file path or null) of every album. */
	public Cursor getAlbumArtUri() {
		return resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART}, null, null, null);
	}

	private Cursor tracks(String selection, String[] args, String order) {
		return resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, TRACK_COLUMNS, selection, args, order);
	}

	/** Copies the cursor's three columns under the names given, and closes it. */
	private static Cursor copy(Cursor c, String... names) {
		MatrixCursor m = new MatrixCursor(names);
		if (c == null) {
			return m;
		}
		while (c.moveToNext()) {
			m.addRow(new Object[]{c.getString(0), c.getString(1), c.getInt(2)});
		}
		c.close();
		return m;
	}

	private static int count(Cursor c) {
		if (c == null) {
			return 0;
		}
		int n = c.getCount();
		c.close();
		return n;
	}
}
