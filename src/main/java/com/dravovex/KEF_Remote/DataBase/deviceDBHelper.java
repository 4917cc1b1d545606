/*
 * Keeps a local SQLite table of discovered UPnP devices keyed by their UDN text, with insert,
 * update and delete by UDN and two queries that select rows whose Type_Name is MediaServer or
 * MediaRenderer. Each public method opens the writable database lazily into the shared db field,
 * which onCreate may also fill, and the latest query cursor is held in c so close() can release
 * both.
 */
package com.dravovex.KEF_Remote.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class deviceDBHelper extends SQLiteOpenHelper{
	private static final String TAB_NAME = "UPNPDevice";
	private static final  String CREATE_TAB  = "CREATE TABLE "+TAB_NAME+"(_id integer primary key autoincrement,"
			+"UDN String,"+"Type_Urn String,"+"Type_Name String,"+"Model_Name String,"+"Friendly_Name String,"+"Image_Uri String"+")";
	private static final String DEVICE_TYPE_RENDERER = "MediaRenderer";
	private static final String DEVICE_TYPE_SERVER = "MediaServer";
	/**
	 * Only the cursor from the most recent get call is kept here; a new query replaces it, so
	 * callers close any earlier cursor themselves.
	 */
	private Cursor c = null;
	private SQLiteDatabase db = null;

	public deviceDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version){
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(CREATE_TAB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(ContentValues values){
		if(db == null){
			db = this.getWritableDatabase();
		}
		db.insert(TAB_NAME, null, values);
	}

	public void update(ContentValues values,String udn){
		if(db == null){
			db = this.getWritableDatabase();
		}
		// Rows whose UDN column equals udn receive the new values; when none match, nothing
		// changes.
		db.update(TAB_NAME, values, "UDN=?", new String[]{udn});
	}

	public void delete(String udn){
		if(db == null){
			db = this.getWritableDatabase();
		}
		db.delete(TAB_NAME, "UDN=?", new String[]{udn});
	}

	public Cursor getMediaServer(){
		if(db == null){
			db = this.getWritableDatabase();
		}
		c = db.query(TAB_NAME, null, "Type_Name=?", new String[]{DEVICE_TYPE_SERVER}, null, null, null);
		return c;
	}

	public Cursor getMediaRenderer(){
		if(db == null){
			db = this.getWritableDatabase();
		}
		c = db.query(TAB_NAME, null, "Type_Name=?", new String[]{DEVICE_TYPE_RENDERER}, null, null, null);
		return c;
	}

	@Override
	public void close() {
		if(db != null) {
			db.close();
			db = null;
			System.out.println("fuckyou_close_db");
		}
		if(c != null) {
			c.close();
			c = null;
			System.out.println("fuckyou_close_c");
		}
	}
}
