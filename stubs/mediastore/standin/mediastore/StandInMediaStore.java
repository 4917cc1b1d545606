package standin.mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for Android's media store (the "media" authority) under Robolectric, written for this
 * project's LocalMusicDBHelper: audio rows inserted at content://media/external/audio/media are kept
 * in an in-memory SQLite table; .../albums and .../artists are views derived from them with their
 * counts. A row without album_id/artist_id gets the id of its album/artist name. A track's
 * album_art value (a file path) stands for its album's art. Register it with
 * Robolectric.setupContentProvider(StandInMediaStore.class, "media").
 */
public class StandInMediaStore extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, artist TEXT, album TEXT,"
				+ " album_id INTEGER, artist_id INTEGER, duration INTEGER, _size INTEGER, track INTEGER, mime_type TEXT,"
				+ " _data TEXT, album_art TEXT, is_music INTEGER DEFAULT 1)");
		db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, artist, MAX(album_art) AS album_art,"
				+ " COUNT(*) AS numsongs FROM media WHERE is_music != 0 GROUP BY album_id");
		db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
				+ " COUNT(*) AS number_of_tracks FROM media WHERE is_music != 0 GROUP BY artist_id");
		return true;
	}

	/** The table of content://media/external/audio/{media,albums,artists}. */
	private static String table(Uri uri) {
		return uri.getPathSegments().get(2);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = new ContentValues(values);
		idOf(v, "album_id", "album");
		idOf(v, "artist_id", "artist");
		return ContentUris.withAppendedId(uri, db.insert("media", null, v));
	}

	/** Sets v's idColumn, when absent, to the id the name already has, else to a new one. */
	private void idOf(ContentValues v, String idColumn, String nameColumn) {
		if (v.containsKey(idColumn)) {
			return;
		}
		String name = String.valueOf(v.getAsString(nameColumn));
		Cursor c = db.rawQuery("SELECT IFNULL((SELECT " + idColumn + " FROM media WHERE IFNULL(" + nameColumn
				+ ", 'null') = ? LIMIT 1), (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM media))", new String[]{name});
		c.moveToFirst();
		v.put(idColumn, c.getLong(0));
		c.close();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("media", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("media", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
