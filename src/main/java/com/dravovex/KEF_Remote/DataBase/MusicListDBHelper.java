/*
 * Stores music track metadata in a single SQLite table and serves it back as cursors for list
 * screens. The helper opens a database named after its table and creates the table when that
 * database is first created. It keeps one shared database handle that each method opens lazily and
 * close() releases. Rows arrive either as prepared value arrays or parsed from UPnP DIDL content,
 * and the DIDL path also computes a one-character index for title, album and creator. The query
 * methods then page, group by album or creator, or look tracks up by ID, some ordering results to
 * follow a caller-supplied ID list.
 */
package com.dravovex.KEF_Remote.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.ScanMusicImpl;
import com.dravovex.KEF_Remote.UPNPServer.Utility;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;

public class MusicListDBHelper extends SQLiteOpenHelper {
	private final String	TAG					= MusicListDBHelper.class.getSimpleName();
	private Cursor			c					= null;
	private String			TAB_NAME			= "";
	private String			CREATE_TAB			= null;
	private String			DROP_TAB			= null;
	/**
	 * Shared handle: set by onCreate, otherwise opened on demand by each method via
	 * getWritableDatabase, and set back to null by close() so the next call reopens it.
	 */
	private SQLiteDatabase	db					= null;

	/**
	 * These column names serve as SQL identifiers, ContentValues keys and HashMap keys alike, so
	 * renaming one changes all three.
	 */
	private final String	ID					= "ID";
	private final String	Title				= "Title";
	private final String	Creator				= "Creator";
	private final String	Album				= "Album";
	private final String	AlbumArtUri			= "AlbumArtUri";
	private final String	Value				= "Value";
	private final String	Duration			= "Duration";
	private final String	Size				= "Size";
	private final String	Bitrate				= "Bitrate";
	private final String	OriginalTrackNumber	= "OriginalTrackNumber";
	private final String	MimeType			= "MimeType";
	private final String	ArtistDirID			= "ArtistDirID";
	private final String	AlbumDirID			= "AlbumDirID";

	/**
	 * Single-character sort keys filled only by insertAllListItem from getFirstString; the display
	 * queries order by them.
	 */
	private final String	TitleIndex			= "TitleIndex";
	private final String	AlbumIndex			= "AlbumIndex";
	private final String	CreatorIndex		= "CreatorIndex";

	private char			testChar			= 0;

	public MusicListDBHelper( Context context, String TableName ) {
		// The database file takes the table's name and schema version 1, so onCreate runs only
		// when that file does not yet exist.
		super(context, TableName, null, 1);
		TAB_NAME = TableName;
		DROP_TAB = "DROP TABLE IF EXISTS " + TAB_NAME;
		// Besides the autoincrement _id, columns are text except Size (declared Long),
		// OriginalTrackNumber (integer) and the three index columns (char); the insert statements
		// name their columns, so this order does not bind them.
		CREATE_TAB = "CREATE TABLE " + TAB_NAME + "(" + "_id integer primary key autoincrement,"
			+ ID + " text," + Title + " text," + Creator + " text," + Album + " text,"
			+ AlbumArtUri + " text," + Value + " text," + Duration + " text," + Size
			+ " Long," + Bitrate + " text," + OriginalTrackNumber + " integer," + MimeType
			+ " text," + ArtistDirID + " text," + AlbumDirID + " text," + TitleIndex + " char,"
			+ AlbumIndex + " char," + CreatorIndex + " char)";
	}

	@Override
	public void onCreate( SQLiteDatabase db ) {
		// Keeps the handle SQLiteOpenHelper passes in so later methods reuse it instead of
		// reopening.
		this.db = db;
		try {
			mLog.wtf("onCreate", "DROP_TAB : " + DROP_TAB);
			// Dropping first lets creation succeed even if a table of that name is already
			// present; a failure of either statement is only logged.
			db.execSQL(DROP_TAB);
			mLog.wtf("onCreate", "CREATE_TAB : " + CREATE_TAB);
			db.execSQL(CREATE_TAB);
		} catch ( Exception e ) {
			mLog.w("onCreate", "fail: " + e);
		}
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {
	}

	/**
	 * Expects each array to hold exactly 13 values in the column order of the statement below, ID
	 * through AlbumDirID; TitleIndex, AlbumIndex and CreatorIndex stay null for these rows.
	 */
	public void insertLocalTrackItem( ArrayList<Object[]> ItemInfoList ) {
		long sysTime = System.currentTimeMillis();
		if ( db == null )
			db = this.getWritableDatabase();
		try {
			// All rows share one transaction: an exception anywhere skips
			// setTransactionSuccessful, so endTransaction rolls back every row of the batch, and
			// the error is only logged.
			db.beginTransaction();
			mLog.wtf("insertLocalTrackItem", "insertLocalTrackItem beginTransaction");
			String insertLocalTrackItemString = "insert into " + TAB_NAME + "(" + ID + ","
				+ Title + "," + Creator + "," + Album + "," + AlbumArtUri + "," + Value + ","
				+ Duration + "," + Size + "," + Bitrate + "," + OriginalTrackNumber + ","
				+ MimeType + "," + ArtistDirID + "," + AlbumDirID + ")"
				+ " values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
			for ( Object[] objs : ItemInfoList ) {
				db.execSQL(insertLocalTrackItemString, objs);
			}
			mLog.wtf("insertLocalTrackItem", "insertLocalTrackItem setTransactionSuccessful");
			db.setTransactionSuccessful();
		} catch ( Exception e ) {
			mLog.w("insertLocalTrackItem", "Exception" + e);
		} finally {
			// Logs the milliseconds elapsed since sysTime whether the batch committed or not.
			mLog.wtf("insertLocalTrackItem",
				"insertLocalTrackItem endTransaction use time : "
					+ ( System.currentTimeMillis() - sysTime ));
			db.endTransaction();
		}
	}

	/**
	 * Returns up to limitCount rows whose _id exceeds positionId, ordered case-insensitively by
	 * Title; a null limitCount means no limit. The trailing numbers below mark each column's index
	 * in the returned cursor.
	 */
	public Cursor getLocalMediaServerMusicInfo( String TableName, int positionId,
		Integer limitCount ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", // 0
		ID, // 1
		Title, // 2
		Creator, // 3
		Album, // 4
		AlbumArtUri, // 5
		Value, // 6
		Duration, // 7
		Size, // 8
		Bitrate, // 9
		OriginalTrackNumber, // 10
		MimeType, // 11
		ArtistDirID, // 12
		AlbumDirID // 13
		};

		String selection = "_id>?";
		String[] selectionArgs =
		{ String.valueOf(positionId) };

		String groupBy = null;
		String having = null;
		String orderBy = "upper(" + Title + ")";
		String limit = null;
		if ( limitCount != null )
			limit = String.valueOf(limitCount);

		return db.query(table, columns, selection,
			selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Groups rows by Album, giving one row per album with its track count as NUM; ID, AlbumArtUri
	 * and AlbumDirID in each row come from one track of that group as SQLite picks it.
	 */
	public Cursor getLocalMediaServerAlbumInfo( String TableName ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", "count(_id) NUM", ID, Album, AlbumArtUri, AlbumDirID };

		String selection = null;
		String[] selectionArgs = null;

		String groupBy = Album;
		String having = null;
		String orderBy = "upper(" + Album + ")";
		String limit = null;

		return db.query(table, columns, selection,
			selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor getLocalMediaServerAlbumTrackInfo( String TableName, String albumID,
		String AlbumName ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", // 0
		ID, // 1
		Title, // 2
		Creator, // 3
		Album, // 4
		AlbumArtUri, // 5
		Value, // 6
		Duration, // 7
		Size, // 8
		Bitrate, // 9
		OriginalTrackNumber, // 10
		MimeType, // 11
		ArtistDirID, // 12
		AlbumDirID // 13
		};

		String selection = null;
		String[] selectionArgs = null;

		String groupBy = null;
		String having = null;
		String orderBy = OriginalTrackNumber;
		String limit = null;

		// Only a null albumID filters by album name and only a null AlbumName filters by
		// AlbumDirID; when both are non-null, selection stays null and every row of the table is
		// returned, ordered by track number.
		if ( albumID == null ) {
			selection = Album + "=?";
			selectionArgs = new String[]
			{ AlbumName };
		}

		if ( AlbumName == null ) {
			selection = AlbumDirID + "=?";
			selectionArgs = new String[]
			{ albumID };
		}

		return db.query(table, columns, selection,
			selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Same grouping as getLocalMediaServerAlbumInfo but per Creator, with ArtistDirID in place of
	 * the album directory ID.
	 */
	public Cursor getLocalMediaServerArtistInfo( String TableName ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", "count(_id) NUM", ID, Creator, AlbumArtUri, ArtistDirID };

		String selection = null;
		String[] selectionArgs = null;

		String groupBy = Creator;
		String having = null;
		String orderBy = "upper(" + Creator + ")";
		String limit = null;

		return db.query(table, columns, selection,
			selectionArgs, groupBy, having, orderBy, limit);
	}

	public Cursor getLocalMediaServerArtistTrackInfo( String TableName, String artistID,
		String CreatorName ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", // 0
		ID, // 1
		Title, // 2
		Creator, // 3
		Album, // 4
		AlbumArtUri, // 5
		Value, // 6
		Duration, // 7
		Size, // 8
		Bitrate, // 9
		OriginalTrackNumber, // 10
		MimeType, // 11
		ArtistDirID, // 12
		AlbumDirID // 13
		};

		String selection = null;
		String[] selectionArgs = null;

		String groupBy = null;
		String having = null;
		String orderBy = OriginalTrackNumber;
		String limit = null;

		// Mirrors the album case: a null artistID matches on Creator, a null CreatorName matches
		// on ArtistDirID.
		if ( artistID == null ) {
			selection = Creator + "=?";
			selectionArgs = new String[]
			{ CreatorName };
		}

		if ( CreatorName == null ) {
			selection = ArtistDirID + "=?";
			selectionArgs = new String[]
			{ artistID };
		}

		return db.query(table, columns, selection,
			selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Matches on the ID column, not _id, so every row sharing that ID comes back, sorted by title.
	 */
	public Cursor getLocalMediaServerTrackInfo( String TableName, String TrackDirID ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", // 0
		ID, // 1
		Title, // 2
		Creator, // 3
		Album, // 4
		AlbumArtUri, // 5
		Value, // 6
		Duration, // 7
		Size, // 8
		Bitrate, // 9
		OriginalTrackNumber, // 10
		MimeType, // 11
		ArtistDirID, // 12
		AlbumDirID // 13
		};

		String selection = ID + "=?";
		String[] selectionArgs =
		{ TrackDirID };

		String groupBy = null;
		String having = null;
		String orderBy = "upper(" + Title + ")";
		String limit = null;

		return db.query(table, columns, selection,
			selectionArgs, groupBy, having, orderBy, limit);
	}

	/**
	 * Walks the DIDL items in order and stores only music tracks whose first resource value ends
	 * in .mp3, .flac, .wma or .wav written all lower or all upper case; for example song.Mp3 is
	 * skipped. Bitrate, MimeType and both directory IDs are left null.
	 */
	public void insertAllListItem( final DIDLContent didl ) {
		if ( db == null )
			db = this.getWritableDatabase();
		try {
			db.beginTransaction();
			mLog.wtf("insertAllListItem", "insertAllListItem beginTransaction");
			int browseItemSize = didl.getItems().size();
			String insertString = "insert into " + TAB_NAME + "(" + ID + "," + Title + ","
				+ Creator + "," + Album + "," + AlbumArtUri + "," + Value + "," + Duration
				+ "," + Size + "," + OriginalTrackNumber + "," + TitleIndex + ","
				+ AlbumIndex + "," + CreatorIndex + ") values(?,?,?,?,?,?,?,?,?,?,?,?)";
			for ( int i = 0; i < browseItemSize; i++ ) {
				String ItemClassValue = didl.getItems().get(i).getClazz().getValue();
				String Title, Creator, ID, Album, AlbumArtUri, Value, Duration;
				Long Size;
				// Items of any other UPnP class are skipped before the cast to MusicTrack below.
				if ( ItemClassValue.equals("object.item.audioItem.musicTrack") ) {
					MusicTrack track = ( MusicTrack )didl.getItems().get(i);
					Title = track.getTitle();
					// Null strings become "", which also makes getFirstString return "@" for that
					// index column.
					Title = Title == null ? "" : Title;
					Creator = track.getCreator();
					Creator = Creator == null ? "" : Creator;
					ID = track.getId();
					ID = ID == null ? "" : ID;
					Album = track.getAlbum();
					Album = Album == null ? "" : Album;
					URI mAlbumArtUri = track
						.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
					AlbumArtUri = "";
					if ( mAlbumArtUri != null ) {
						AlbumArtUri = mAlbumArtUri.toString();
					}
					Value = track.getFirstResource().getValue();
					Value = Value == null ? "" : Value;
					if ( Value == null || Value.endsWith(".mp3") || Value.endsWith(".MP3")
						|| Value.endsWith(".flac") || Value.endsWith(".FLAC")
						|| Value.endsWith(".wma") || Value.endsWith(".WMA")
						|| Value.endsWith(".wav") || Value.endsWith(".WAV") ) {
						Duration = track.getFirstResource().getDuration();
						Duration = Duration == null ? "" : Duration;
						// Size stays a Long and may be null; a missing track number is stored as
						// 0.
						Size = track.getFirstResource().getSize();
						int val_OriginalTrackNumber = 0;
						if ( track.getOriginalTrackNumber() != null )
							val_OriginalTrackNumber = track.getOriginalTrackNumber();

						// Argument order must match the twelve columns named in insertString.
						Object[] InsertObjectArray = new Object[]
						{ ID,
						Title,
						Creator,
						Album,
						AlbumArtUri,
						Value,
						Duration,
						Size,
						val_OriginalTrackNumber,
						getFirstString(Title),
						getFirstString(Album),
						getFirstString(Creator) };
						db.execSQL(insertString, InsertObjectArray);
					}
				}
			}
			mLog.wtf("insertAllListItem", "insertAllListItem setTransactionSuccessful");
			// Reached only if every insert succeeded; otherwise endTransaction rolls back all
			// tracks of this DIDL batch.
			db.setTransactionSuccessful();
		} catch ( Exception e ) {
			mLog.w("insertAllListItem", "Exception" + e);
		} finally {
			mLog.wtf("insertAllListItem", "insertAllListItem endTransaction");
			db.endTransaction();
		}
	}

	/**
	 * Returns the first character as a one-letter string, shifting codes 92 through 122 down by 32
	 * and 123 through 127 down by 64; for example "abba" gives "A", "Zoo" gives "Z", "{x" gives
	 * ";", and null or "" gives "@". Codes at or below 91 and above 127 pass through unchanged.
	 */
	private String getFirstString( String title ) {
		String rStr = "";

		if ( title == null || title.length() == 0 )
			return "@";

		char arrays[] = title.toCharArray();
		char first = arrays[0];
		if ( first > 91 ) { // above '[' : 91
			if (( first >= 91 ) && ( first <= 122 )) { // '[' ~ 'z' : 91 ~ 122
				first = ( char )( first - 32 );
			} else if (( first >= 123 ) && ( first <= 127 )) { // {, |, }, ~, DEL : 123 ~ 127
				first = ( char )( first - 64 );
			}
		}
		return rStr + first;
	}

	/**
	 * Inserts into TAB_NAME and returns the new row's _id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert( ContentValues values ) {
		if ( db == null )
			db = this.getWritableDatabase();
		long id = db.insert(TAB_NAME, null, values);
		return id;
	}

	/**
	 * Updates every row whose ID column, not _id, equals id.
	 */
	public void update( ContentValues values, String id ) {
		if ( db == null )
			db = this.getWritableDatabase();
		db.update(TAB_NAME, values, ID + "=?", new String[]
		{ id });
	}

	/**
	 * Deletes every row whose ID column, not _id, equals id.
	 */
	public void delete( String id ) {
		if ( db == null )
			db = this.getWritableDatabase();
		db.delete(TAB_NAME, ID + "=?", new String[]
		{ id });
	}

	/**
	 * Pages through rows with _id greater than position, up to LimitCount, ordered by the
	 * TitleIndex letter; rows sharing a letter have no further order key.
	 */
	public Cursor getMusicDisplayInfo( String TableName, int position, Integer LimitCount ) {
		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri, TitleIndex };

		String selection = "_id>?";
		String[] selectionArgs =
		{ String.valueOf(position) };

		String groupBy = null;
		String having = null;
		String orderBy = "upper(" + TitleIndex + ")";
		String limit = null;
		if ( LimitCount != null )
			limit = String.valueOf(LimitCount);

		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * One row per album with its track count as NUM, ordered by AlbumIndex; Creator and the other
	 * plain columns come from one track of the group.
	 */
	public Cursor getAlbumDisplayInfo( String TableName ) {
		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", "count(_id) NUM", ID, Album, Creator, AlbumArtUri, AlbumIndex };

		String selection = null;
		String[] selectionArgs = null;

		String groupBy = Album;
		String having = null;
		String orderBy = "upper(" + AlbumIndex + ")";
		String limit = null;

		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * Exact, case-sensitive match on album name, ordered by track number.
	 */
	public Cursor getAlbumMusicInfo( String TableName, String albumName ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri };

		String selection = "Album=?";
		String[] selectionArgs =
		{ albumName };

		String groupBy = null;
		String having = null;
		String orderBy = OriginalTrackNumber;
		String limit = null;

		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * One row per creator with its track count as NUM, ordered by CreatorIndex.
	 */
	public Cursor getArtistDisplayInfo( String TableName ) {
		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", "count(_id) NUM", ID, Creator, AlbumArtUri, CreatorIndex };

		String selection = null;
		String[] selectionArgs = null;

		String groupBy = Creator;
		String having = null;
		String orderBy = "upper(" + CreatorIndex + ")";
		String limit = null;

		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * Exact match on creator name; unlike the album variant it orders by title, not track number.
	 */
	public Cursor getArtistMusicInfo( String TableName, String creatorName ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri };

		String selection = "Creator=?";
		String[] selectionArgs =
		{ creatorName };

		String groupBy = null;
		String having = null;
		String orderBy = "upper(" + Title + ")";
		String limit = null;

		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * Looks up one track ID and also returns Value, Duration and Size, which the list variants
	 * omit.
	 */
	public Cursor getMusicInfo( String TableName, String searchID ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri, Value, Duration, Size };

		String selection = "ID=?";
		String[] selectionArgs =
		{ searchID };

		String groupBy = null;
		String having = null;
		String orderBy = ID;
		String limit = null;

		return db.query(table, columns, selection, selectionArgs, groupBy,
			having, orderBy, limit);
	}

	/**
	 * Each entry is split on the separator literal and only the part before it is used. For ["a",
	 * "b'c"] the selection becomes ID IN ('a','b''c') and the order clause case when ID='a' then 1
	 * when ID='b''c' then 2 end, so rows come back in list order; quotes are doubled because the
	 * values are written into the SQL rather than bound.
	 */
	public Cursor getMusicInfo( String TableName, ArrayList<String> searchID ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri };

		String selection = "";
		String orderString = " case ";
		String[] selectionArgs = new String[searchID.size()];
		// builds "ID IN ('a','b',...)" and an order clause keeping the list order
		for ( int i = 0; i < searchID.size(); i++ ) {
			String[] s = searchID.get(i).split("/BfytfDFDaad/");
			selectionArgs[i] = s[0];
			selection += "'";
			selection += s[0].replace("'", "''");
			selection += "',";
			orderString += "when " + ID + "=" + "'";
			orderString += s[0].replace("'", "''");
			orderString += "' then ";
			orderString += ( i+1 ) + " ";
		}
		// Appending a marker and removing it together with the preceding comma strips the trailing
		// comma.
		selection = ( selection + "abc123" ).replace(",abc123", "");
		selection = ID + " IN (" + selection + ")";
		// The same trick turns the trailing space after the last position into " end".
		orderString = ( orderString + "abc123" ).replace(" abc123", " end");

		String groupBy = null;
		String having = null;
		String orderBy = orderString;
		String limit = null;

		mLog.wtf("orderString", "orderString " + "selection " + selection);
		mLog.wtf("orderString", "orderString " + "orderString " + orderString);
		return db.query(table, columns, selection, null, groupBy,
			having, orderBy, limit);
	}

	/**
	 * Binds each ID through ID=? or ID=? ... and orders by instr(',a,b,', ','||ID||','), the
	 * position of ",ID," in the comma-joined list, so for ["a","b"] row a sorts before row b.
	 */
	public Cursor getMusicInfo1( String TableName, ArrayList<String> searchID ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri };

		String selection = "";
		String orderString = "instr(',";
		String[] selectionArgs = new String[searchID.size()];
		for ( int i = 0; i < searchID.size(); i++ ) {
			selection += ID + "=? or ";
			String[] s = searchID.get(i).split("/BfytfDFDaad/");
			selectionArgs[i] = s[0];
			orderString += s[0].replace("'", "''");
			orderString += ",";
		}
		// Removes the final " or " left by the loop.
		selection = ( selection + "123" ).replace(" or 123", "");

		orderString = ( orderString + "abc123" ).replace("abc123", "',','||ID||',')");

		String groupBy = null;
		String having = null;
		String orderBy = orderString;
		String limit = null;

		mLog.wtf("", "orderString " + orderString);
		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * Binds the array directly as arguments, one ID=? per entry joined with or, and sorts by Title
	 * rather than by array order.
	 */
	public Cursor getMusicInfo( String TableName, String[] searchID ) {

		if ( db == null )
			db = this.getWritableDatabase();

		String table = TableName;

		String[] columns =
		{ "_id", ID, Title, Creator, Album, AlbumArtUri };

		String selection = "";
		String[] selectionArgs = searchID;
		for ( int i = 0; i < searchID.length; i++ ) {
			selection += ID + "=? or ";
		}
		selection = ( selection + "123" ).replace(" or 123", "");

		String groupBy = null;
		String having = null;
		String orderBy = "Title";
		String limit = null;

		return db.query(table, columns, selection, selectionArgs,
			groupBy, having, orderBy, limit);
	}

	/**
	 * Checks each map's Title, Creator and Album against the table with an exact three-way match.
	 * On a hit the map is replaced in place by the first matching row's columns as strings, minus
	 * _id, plus isExists=true; misses are left unchanged. The same list is returned.
	 */
	public ArrayList<HashMap> checkMusicExists( ArrayList<HashMap> listItem ) {
		if ( db == null )
			db = this.getWritableDatabase();
		try {
			String table = TAB_NAME;

			String[] columns =
			{ "_id", ID, Title, Creator, Album, AlbumArtUri };

			String selection = "Title=? and Creator=? and Album=?";
			// One argument array is reused across iterations and refilled before each query.
			String[] selectionArgs = new String[3];

			String groupBy = null;
			String having = null;
			String orderBy = null;
			String limit = null;

			for ( HashMap ItemInfo : listItem ) {
				String local_Title = ( String )ItemInfo.get(Title);
				String local_Creator = ( String )ItemInfo.get(Creator);
				String local_Album = ( String )ItemInfo.get(Album);

				selectionArgs[0] = local_Title;
				selectionArgs[1] = local_Creator;
				selectionArgs[2] = local_Album;

				Cursor c = db.query(table, columns, selection, selectionArgs, groupBy,
					having, orderBy, limit);
				if ( c != null ) {
					if ( c.getCount() == 0 ) {
						c.close();
						continue;
					} else {
						c.moveToFirst();
						getHashMapFromCursor(c, ItemInfo);
						ItemInfo.put("isExists", true);
						c.close();
					}
				}
			}
		} catch ( Exception e ) {
			mLog.w(TAG, "checkMusicExists Exception" + e);
			// After any failure the handle is closed and every map and the list are emptied, so
			// callers receive an empty list rather than partial results.
			close();
			for ( HashMap ItemInfo : listItem ) {
				ItemInfo.clear();
			}
			listItem.clear();
		}
		return listItem;
	}

	/**
	 * Clears the map first, so keys not among the cursor's columns are dropped; every value is
	 * read with getString.
	 */
	private void getHashMapFromCursor( Cursor c, HashMap ItemInfo ) {
		String[] colNames = c.getColumnNames();
		ItemInfo.clear();
		for ( String colName : colNames ) {
			if ( colName.equals("_id") )
				continue;

			int colIndex = c.getColumnIndex(colName);
			String value = c.getString(colIndex);
			ItemInfo.put(colName, value);
		}
	}

	@Override
	public void close() {
		if ( db != null ) {
			db.close();
			db = null;
			mLog.w(TAG, TAG + " " + "close_c");
		}
		if ( c != null ) {
			c.close();
			c = null;
			mLog.w(TAG, TAG + " " + "close_db");
		}
	}

	/**
	 * Returns "" unless the file is at least 51200 bytes long and its lowercased extension without
	 * the dot is in ScanMusicImpl.m_musicMap; for example Song.FLAC is checked as flac. A missing
	 * file has length 0 and so yields "". Otherwise Utility.createLink builds the link.
	 */
	private static String getFileUri( String FilePath ) {
		String URI = "";
		File f = new File(FilePath);
		if ( f.length() >= 51200L ) {
			String fileName = f.getName();
			int dot = f.getName().lastIndexOf(".");
			String fileType = ( dot == -1 ) ? null : fileName.substring(dot);
			if ( fileType != null )
				fileType = fileType.toLowerCase().replace(".", "");
			if (( fileType != null ) && ( ScanMusicImpl.m_musicMap.contains(fileType) ))
				URI = Utility.createLink(f);
		}
		return URI;
	}

	/**
	 * Passes null through and hands any other path to Utility.createAlbumArtLink.
	 */
	private static String getAlbumArt( String AlbumArt ) {
		String ALBUM_ART = null;
		if ( AlbumArt == null ) {
			ALBUM_ART = null;
		} else if ( AlbumArt != null ) {
			ALBUM_ART = Utility.createAlbumArtLink(AlbumArt);
		}
		return ALBUM_ART;
	}

	/**
	 * Maps audio/ogg to audio/x-ogg and audio/wav to audio/x-wav, returning other types unchanged;
	 * mimeType must be non-null.
	 */
	private static String mimeTypeChange( String mimeType ) {
		if ( mimeType.equals("audio/ogg") )
			mimeType = "audio/x-ogg";
		else if ( mimeType.equals("audio/wav") )
			mimeType = "audio/x-wav";
		return mimeType;
	}
}
