/*
 * Keeps playlists in a local SQLite database with two tables: a header table with each list's id,
 * name and a flag, and a track table with title, creator, album, owning list id, play order and
 * the same flag. Every method opens the database lazily through the shared db field, and most end
 * with close(), which closes and nulls both db and the shared cursor c so the next call reopens
 * it. Track details arrive as one string split on a fixed separator into title, creator, album
 * and, for some methods, a play order. Tables are created by initPlayList, not onCreate, so it has
 * to run first.
 */
package com.dravovex.KEF_Remote.DataBase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dravovex.KEF_Remote.System.mLog;

import java.util.ArrayList;

public class PlayListDBHelper extends SQLiteOpenHelper {
    private final String TAG = PlayListDBHelper.class.getSimpleName();
    /**
     * Shared by all methods. db is opened on demand when null. c holds the latest query result, so
     * a close() on this helper while c still refers to a cursor handed to a caller also closes
     * that caller's cursor.
     */
    private SQLiteDatabase db = null;
    private Cursor c = null;

    private final String ID = "ID";

    private final String AlbumArtUri = "AlbumArtUri";
    private final String Value = "Value";
    private final String Duration = "Duration";

    private final String Size = "Size";
    private final String Bitrate = "Bitrate";

    private final String OriginalTrackNumber = "OriginalTrackNumber";

    private final String MimeType = "MimeType";

    private final String ArtistDirID = "ArtistDirID";
    private final String AlbumDirID = "AlbumDirID";

    /**
     * Names of the two built-in lists: initPlayList adds them when missing, and
     * checkPlayListRemoveAble never reports them as removable.
     */
    private final String Recently_played = "Recently played";
    private final String My_playlist = "My playlist";
    public static final String Play_List = "Play_List";
    public static final String Play_List_View_Tab_Name = "Play_List_View";
    public static final String Play_List_Map_Tab_Name = "Play_List_Map";
    /**
     * Playlist ids are declared as text, so a numeric id is stored as its decimal text; lookups
     * therefore pass String.valueOf(id) as the argument.
     */
    private final String play_list_id = "play_list_id";
    private final String play_list_name = "play_list_name";
    private final String is_my_play_list = "is_my_play_list";
    private final String Title = "Title";
    private final String Creator = "Creator";
    private final String Album = "Album";
    private final String play_order = "play_order";
    /**
     * Header table with one row per playlist. The boolean flag is stored as 1 or 0, and the
     * filters below compare it with "1" or "0".
     */
    private final String CREATE_PLAY_LIST_VIEW_TAB = "CREATE TABLE IF NOT EXISTS " + Play_List_View_Tab_Name
            + "(_id integer primary key autoincrement" + "," + play_list_id + " text," + play_list_name + " text,"
            + is_my_play_list + " boolean" + ")";
    /**
     * Track rows link to a header only through play_list_id, with no foreign key, so deleting a
     * header with removePlayListView leaves its tracks in place.
     */
    private final String CREATE_PLAY_LIST_MAP_TAB = "CREATE TABLE IF NOT EXISTS " + Play_List_Map_Tab_Name
            + "(_id integer primary key autoincrement" + "," + Title + " text," + Creator + " text," + Album
            + " text," + play_list_id + " text," + play_order + " integer," + is_my_play_list + " boolean" + ")";
    private final String DROP_PLAY_LIST_VIEW_TAB = "DROP TABLE IF EXISTS " + Play_List_View_Tab_Name;
    private final String DROP_PLAY_LIST_MAP_TAB = "DROP TABLE IF EXISTS " + Play_List_Map_Tab_Name;


    public PlayListDBHelper(Context context) {
        // Database file named by Play_List, at schema version 1, with the default cursor factory.
        super(context, Play_List, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Creates both tables if absent and reads every header name. It then adds the two built-in
     * lists when missing and deletes all header and track rows whose flag is 0, ending with
     * close().
     */
    public void initPlayList() {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            mLog.wtf(TAG, "CREATE_TAB : " + CREATE_PLAY_LIST_VIEW_TAB);
            db.execSQL(CREATE_PLAY_LIST_VIEW_TAB);
            mLog.wtf(TAG, "CREATE_TAB : " + CREATE_PLAY_LIST_MAP_TAB);
            db.execSQL(CREATE_PLAY_LIST_MAP_TAB);
        } catch (Exception e) {
            mLog.w(TAG, "onCreate CREATE_PLAY_LIST Exception: " + e);
        }

        try {
            String table = Play_List_View_Tab_Name;
            String[] columns = new String[]{"_id", play_list_id, play_list_name, is_my_play_list};
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            ArrayList<String> idList = new ArrayList<>();
            ArrayList<String> nameList = new ArrayList<>();
            // Rows with a null id or name are skipped, so they do not count as a built-in list
            // being present.
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                do {
                    String id = c.getString(c.getColumnIndex(play_list_id));
                    String name = c.getString(c.getColumnIndex(play_list_name));
                    if (id != null && name != null) {
                        idList.add(id);
                        nameList.add(name);
                    }
                } while (c.moveToNext());
            }
            // Each insertPlayListView call closes the database in its finally block; every later
            // call here reopens it because db is null again.
            if (!nameList.contains(Recently_played)) {
                insertPlayListView(Recently_played, true);
            }
            if (!nameList.contains(My_playlist)) {
                insertPlayListView(My_playlist, true);
            }
            // Flag-0 lists and flag-0 tracks are cleared on every init, so only rows written with
            // flag 1 are kept.
            removeLocalPlayListView();
            deleteLocalPlayListTrackItems();
        } catch (Exception e) {
            mLog.w(TAG, "initPlayList Exception: " + e);
        } finally {
            close();
        }
    }

    /**
     * Adds a header row with a freshly generated id and returns that id, or 0 when the insert
     * throws. Names are not checked for duplicates, so two lists can share a name, and
     * getPlayListViewID then returns whichever matching row the query yields first.
     */
    public long insertPlayListView(String listName, boolean isMyPlayList) {
        if (db == null) {
            db = getWritableDatabase();
        }
        long id = 0;
        try {
            String table = Play_List_View_Tab_Name;
            id = getRamdomID();

            ContentValues value = new ContentValues();
            // The long goes into a text column, so an id of 50999 is stored as "50999".
            value.put(play_list_id, id);
            value.put(play_list_name, listName);
            value.put(is_my_play_list, isMyPlayList);
            db.insert(table, null, value);
        } catch (Exception e) {
            mLog.w(TAG, "insertPlayListView Exception: " + e);
            return 0L;
        } finally {
            close();
        }
        return id;
    }

    /**
     * Returns true only for an existing list whose name is neither built-in name and whose flag is
     * 1. A missing id, a flag-0 list or a query error gives false. The query stays in c without
     * being closed.
     */
    public boolean checkPlayListRemoveAble(long playListID) {
        boolean isRemoveAble = false;
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_View_Tab_Name;
            String[] columns = new String[]{"_id", play_list_id, play_list_name, is_my_play_list};
            String selection = play_list_id + "=?";
            String[] selectionArgs = new String[]{String.valueOf(playListID)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                c.getString(c.getColumnIndex(play_list_id));
                String name = c.getString(c.getColumnIndex(play_list_name));
                int isMyPlayList = c.getInt(c.getColumnIndex(is_my_play_list));
                if (!name.equals(Recently_played) && !name.equals(My_playlist) && isMyPlayList == 1) {
                    isRemoveAble = true;
                }
            }
        } catch (Exception e) {
            mLog.w(TAG, "removePlayListView Exception: " + e);
            isRemoveAble = false;
        }
        return isRemoveAble;
    }

    /**
     * Deletes every header row with exactly this name and keeps its track rows. The result is true
     * whenever delete does not throw, even if no row matched, and the database stays open.
     */
    public boolean removePlayListView(String listName) {
        if (db == null) {
            db = getWritableDatabase();
        }
        boolean isSuccess;
        try {
            String table = Play_List_View_Tab_Name;
            String whereClause = play_list_name + "=?";
            String[] whereArgs = new String[]{listName,};
            db.delete(table, whereClause, whereArgs);
            isSuccess = true;
        } catch (Exception e) {
            mLog.w(TAG, "removePlayListView Exception: " + e);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Same as the name overload, but matches on the id's decimal text.
     */
    public boolean removePlayListView(long playListID) {
        if (db == null) {
            db = getWritableDatabase();
        }
        boolean isSuccess;
        try {
            String table = Play_List_View_Tab_Name;
            String whereClause = play_list_id + "=?";
            String[] whereArgs = new String[]{String.valueOf(playListID)};
            db.delete(table, whereClause, whereArgs);
            isSuccess = true;
        } catch (Exception e) {
            mLog.w(TAG, "removePlayListView Exception: " + e);
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Deletes all header rows inserted with isMyPlayList false. It leaves the database open so
     * initPlayList can continue and close it at the end.
     */
    public void removeLocalPlayListView() {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_View_Tab_Name;
            String whereClause = is_my_play_list + "=?";
            String[] whereArgs = new String[]{String.valueOf(0)};
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            mLog.w(TAG, "deleteWholePlayListTrackItems Exception" + e);
        }

    }

    /**
     * Returns the shared cursor over all header rows, unsorted, and the caller reads it from
     * there. On error close() nulls c, so null is returned.
     */
    public Cursor getPlayListViewInfo() {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_View_Tab_Name;
            String[] columns = new String[]{"_id", play_list_id, play_list_name, is_my_play_list};
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            mLog.w(TAG, "getPlayListViewInfo Exception: " + e);
            close();
        }
        return c;
    }

    /**
     * Same as getPlayListViewInfo but limited to rows with flag 1; returns null on error.
     */
    public Cursor getUserPlayListViewInfo() {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_View_Tab_Name;
            String[] columns = new String[]{"_id", play_list_id, play_list_name, is_my_play_list};
            String selection = is_my_play_list + "=?";
            String[] selectionArgs = new String[]{String.valueOf(1)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            mLog.w(TAG, "getLocalPlayListViewInfo Exception: " + e);
            close();
        }
        return c;
    }

    /**
     * Same as getPlayListViewInfo but limited to rows with flag 0; returns null on error.
     */
    public Cursor getLocalPlayListViewInfo() {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_View_Tab_Name;
            String[] columns = new String[]{"_id", play_list_id, play_list_name, is_my_play_list};
            String selection = is_my_play_list + "=?";
            String[] selectionArgs = new String[]{String.valueOf(0)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            mLog.w(TAG, "getLocalPlayListViewInfo Exception: " + e);
            close();
        }
        return c;
    }

    /**
     * Looks up a list's id by name and parses its stored text with getLong. Returns 0 when no row
     * matches or on error. The cursor is closed here, while db stays open unless an error occurs.
     */
    public long getPlayListViewID(String playListName) {
        if (db == null) {
            db = getWritableDatabase();
        }
        long id = 0;
        try {
            String table = Play_List_View_Tab_Name;
            String[] columns = new String[]{"_id", play_list_id, play_list_name};
            String selection = play_list_name + "=?";
            String[] selectionArgs = new String[]{playListName};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            if (c != null && c.getCount() != 0) {
                c.moveToFirst();
                id = c.getLong(c.getColumnIndex(play_list_id));
            }
            c.close();
        } catch (Exception e) {
            mLog.w(TAG, "getPlayListViewID Exception: " + e);
            close();
        }
        return id;
    }

    /**
     * Appends one track to the built-in recently played list with the next play order, then trims
     * that list to 50 rows by deleting the lowest orders. Example: with orders 1 to 50 present,
     * the new row gets 51 and order 1 is deleted.
     */
    public void insertRecentlyPlay(String info) {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            // If the built-in list is missing, this is 0 and the track is filed under list id 0.
            long recentlyPlayID = getPlayListViewID(Recently_played);
            long palyOrder = getPlayListOrder("" + recentlyPlayID);
            String sql = "insert into " + Play_List_Map_Tab_Name + "(" + Title + "," + Creator + "," + Album
                    + "," + play_list_id + "," + play_order + "," + is_my_play_list + ")" + " values(?,?,?,?,?,?)";
            // info must hold at least three fields. With fewer, indexing throws, the catch logs it
            // and nothing is inserted.
            String[] songInfo = info.split("/BfytfDFDaad/");
            // true is bound as 1 in the flag column, marking the row as one that initPlayList
            // keeps.
            db.execSQL(sql, new Object[]{songInfo[0], songInfo[1], songInfo[2], recentlyPlayID, (palyOrder + 1), true});
            checkListOutOfLimit(recentlyPlayID, 50);
        } catch (Exception e) {
            mLog.w(TAG, "insertRecentlyPlay Exception" + e);
        } finally {
            close();
        }
    }

    /**
     * Deletes the lowest-ordered rows of a list until at most maxLimit remain. Rows are read
     * ascending by play_order, and each deletion matches list id and order value, so rows sharing
     * an order go together. Example: 53 rows with a limit of 50 deletes the rows holding the three
     * smallest orders. Nothing is closed here; the caller does it.
     */
    private void checkListOutOfLimit(long playListID, int maxLimit) {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String[] columns = new String[]{"_id", play_order};
            String selection = play_list_id + "=?";
            String[] selectionArgs = new String[]{playListID + ""};
            String groupBy = null;
            String having = null;
            String orderBy = play_order;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (c != null && c.getCount() != 0) {
                int count = c.getCount();
                if (count > maxLimit) {
                    // Remove the oldest entries beyond the limit
                    int delteNum = count - maxLimit;
                    c.moveToFirst();
                    for (int i = 0; i < delteNum; i++) {
                        long orderValue = c.getLong(c.getColumnIndex(play_order));
                        String whereClause = play_list_id + " =? and " + play_order + "=?";
                        String[] whereArgs = new String[]{String.valueOf(playListID), String.valueOf(orderValue)};
                        db.delete(table, whereClause, whereArgs);
                        c.moveToNext();
                    }
                }
            }
        } catch (Exception e) {
            mLog.w(TAG, "checkListOutOfLimit Exception" + e);
        }

    }

    /**
     * Appends one track to the given list inside a transaction, using the list's highest order
     * plus one. When the list already holds more than 50 rows, nothing is inserted and true is
     * returned; at 50 or fewer the row is added.
     */
    public boolean insertPlayListTrackItem(String playListID, String info) {
        boolean isFull = false;
        long time = System.currentTimeMillis();
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            // Both reads run before the transaction begins, and both use the shared cursor field
            // c.
            long palyOrder = getPlayListOrder(playListID);
            int playNum = getPlayListNum(playListID);
            db.beginTransaction();
            mLog.wtf(TAG, "insertPlayListTrackItem beginTransaction");
            String sql = "insert into " + Play_List_Map_Tab_Name + "(" + Title + "," + Creator + "," + Album
                    + "," + play_list_id + "," + play_order + "," + is_my_play_list + ")" + " values(?,?,?,?,?,?)";
            String[] songInfo = info.split("/BfytfDFDaad/");
            if (playNum <= 50) {
                db.execSQL(sql, new Object[]{songInfo[0], songInfo[1], songInfo[2], playListID, (palyOrder + 1), true});
            } else {
                isFull = true;
            }
            mLog.wtf(TAG, "insertPlayListTrackItem setTransactionSuccessful");
            // Reached only when nothing threw. endTransaction in the finally block then commits;
            // otherwise it rolls the insert back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            mLog.w(TAG, "Exception" + e);
        } finally {
            mLog.wtf(TAG, "insertPlayListTrackItem endTransaction use time : " + (System.currentTimeMillis() - time));
            db.endTransaction();
            close();
        }
        return isFull;
    }

    /**
     * Appends several tracks in one transaction, numbering them on from the list's highest order:
     * with a top order of 7, three items get 8, 9 and 10. The row count is read once before the
     * loop, so a list over 50 rows inserts nothing and returns true. An item that fails to split
     * aborts the loop, and the whole batch is rolled back.
     */
    public boolean insertPlayListTrackItems(String playListID, ArrayList<String> infos) {
        boolean isFull = false;
        long time = System.currentTimeMillis();
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            long palyOrder = getPlayListOrder(playListID);
            int playNum = getPlayListNum(playListID);
            db.beginTransaction();
            mLog.wtf(TAG, "insertPlayListTrackItems beginTransaction");
            String sql = "insert into " + Play_List_Map_Tab_Name + "(" + Title + "," + Creator + "," + Album
                    + "," + play_list_id + "," + play_order + "," + is_my_play_list + ")" + " values(?,?,?,?,?,?)";
            for (String s : infos) {
                String[] songInfo = s.split("/BfytfDFDaad/");
                palyOrder += 1;
                if (playNum <= 50) {
                    db.execSQL(sql, new Object[]{songInfo[0], songInfo[1], songInfo[2], playListID, palyOrder, true});
                } else {
                    isFull = true;
                    break;
                }
            }
            mLog.wtf(TAG, "insertPlayListTrackItems setTransactionSuccessful");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            mLog.w(TAG, "Exception" + e);
        } finally {
            mLog.wtf(TAG, "insertPlayListTrackItems endTransaction use time : " + (System.currentTimeMillis() - time));
            db.endTransaction();
            close();
        }
        return isFull;
    }

    /**
     * Inserts tracks with flag 0, taking each play order from the fourth field of the info string
     * instead of computing one. No size limit applies, the method never returns true, and
     * initPlayList later deletes these rows.
     */
    public boolean insertLocalPlayListTrackItems(long playListID, ArrayList<String> infos) {
        boolean isFull = false;
        long time = System.currentTimeMillis();
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            db.beginTransaction();
            mLog.wtf(TAG, "insertPlayListTrackItems beginTransaction");
            String sql = "insert into " + Play_List_Map_Tab_Name + "(" + Title + "," + Creator + "," + Album
                    + "," + play_list_id + "," + play_order + "," + is_my_play_list + ")" + " values(?,?,?,?,?,?)";
            for (String s : infos) {
                String[] songInfo = s.split("/BfytfDFDaad/");
                // songInfo[3] is bound as text into the integer order column, where SQLite stores
                // numeric text as an integer.
                db.execSQL(sql, new Object[]{songInfo[0], songInfo[1], songInfo[2], playListID, songInfo[3], false});
            }
            mLog.wtf(TAG, "insertPlayListTrackItems setTransactionSuccessful");
            db.setTransactionSuccessful();
        } catch (Exception e) {
            mLog.w(TAG, "Exception" + e);
        } finally {
            mLog.wtf(TAG, "insertPlayListTrackItems endTransaction use time : " + (System.currentTimeMillis() - time));
            db.endTransaction();
            close();
        }
        return isFull;
    }

    /**
     * Deletes a track by matching title, creator, album, list id and the play order in the fourth
     * field, so only rows with all five values equal are removed. An info string with fewer than
     * four fields throws; the error is logged and nothing is deleted.
     */
    public void deletePlayListTrackItem(String playListID, String info) {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String[] songInfo = info.split("/BfytfDFDaad/");
            String whereClause = Title + "=? and " + Creator + "=? and " + Album + "=? and " + play_list_id + "=? and " + play_order + "=?";
            String[] whereArgs = {songInfo[0], songInfo[1], songInfo[2], playListID, songInfo[3]};
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            mLog.w(TAG, "deletePlayListTrackItem Exception" + e);
        } finally {
            close();
        }
    }

    /**
     * Deletes each item as deletePlayListTrackItem does, but outside a transaction. Deletions made
     * before a failing item stay in effect, and the remaining items are skipped.
     */
    public void deletePlayListTrackItems(String playListID, ArrayList<String> infos) {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            for (String info : infos) {
                String table = Play_List_Map_Tab_Name;
                String[] songInfo = info.split("/BfytfDFDaad/");
                String whereClause = Title + "=? and " + Creator + "=? and " + Album + "=? and " + play_list_id + "=? and " + play_order + "=?";
                String[] whereArgs = {songInfo[0], songInfo[1], songInfo[2], playListID, songInfo[3]};
                db.delete(table, whereClause, whereArgs);
            }
        } catch (Exception e) {
            mLog.w(TAG, "deletePlayListTrackItems Exception" + e);
        } finally {
            close();
        }
    }

    /**
     * Deletes every track row of one list and leaves its header row.
     */
    public void deleteWholePlayListTrackItems(String playListID) {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String whereClause = play_list_id + "=?";
            String[] whereArgs = new String[]{playListID};
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            mLog.w(TAG, "deleteWholePlayListTrackItems Exception" + e);
        } finally {
            close();
        }
    }

    /**
     * Deletes every flag-0 track row, that is, rows from insertLocalPlayListTrackItems. The
     * database stays open for initPlayList's final close.
     */
    public void deleteLocalPlayListTrackItems() {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String whereClause = is_my_play_list + "=?";
            String[] whereArgs = new String[]{String.valueOf(0)};
            db.delete(table, whereClause, whereArgs);
        } catch (Exception e) {
            mLog.w(TAG, "deleteWholePlayListTrackItems Exception" + e);
        }

    }

    /**
     * Returns the shared cursor over one list's tracks, lowest play order first. With needDESC the
     * order clause becomes "play_order desc", so the highest order comes first. On error null is
     * returned, as in getPlayListViewInfo.
     */
    public Cursor getPlayListItems(String playListID, boolean needDESC) {
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String[] columns = new String[]{"_id", Title, Creator, Album, play_list_id, play_order,
                    is_my_play_list};
            String selection = play_list_id + "=?";
            String[] selectionArgs = new String[]{playListID};
            String groupBy = null;
            String having = null;
            String orderBy = play_order;
            if (needDESC) {
                orderBy += " desc";
            }
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

        } catch (Exception e) {
            mLog.w(TAG, "getPlayListItems Exception" + e);
            close();
        }
        return c;
    }

    /**
     * Returns the list's highest play_order, read from the last row of an ascending sort, or 0
     * when the list is empty or the query fails. Appenders add 1 to it, so an empty list starts at
     * 1.
     */
    public long getPlayListOrder(String playListID) {
        long playOrder = 0;
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String[] columns = new String[]{"_id", play_order};
            String selection = play_list_id + "=?";
            String[] selectionArgs = new String[]{playListID};
            String groupBy = null;
            String having = null;
            String orderBy = play_order;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            if (c == null || c.getCount() == 0) {
                playOrder = 0;
            } else {
                c.moveToLast();
                playOrder = c.getLong(c.getColumnIndex(play_order));
            }
            c.close();

        } catch (Exception e) {
            mLog.w(TAG, "getPlayListOrder Exception" + e);
        }
        return playOrder;
    }

    /**
     * Returns how many track rows the list has, or 0 when empty or on error. The cursor stays open
     * in c until the next close().
     */
    public int getPlayListNum(String playListID) {
        int playNum = 0;
        if (db == null) {
            db = getWritableDatabase();
        }
        try {
            String table = Play_List_Map_Tab_Name;
            String[] columns = new String[]{"_id", play_order};
            String selection = play_list_id + "=?";
            String[] selectionArgs = new String[]{playListID};
            String groupBy = null;
            String having = null;
            String orderBy = play_order;
            String limit = null;
            c = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);

            if (c == null || c.getCount() == 0) {
                playNum = 0;
            } else {
                playNum = c.getCount();
            }

        } catch (Exception e) {
            mLog.w(TAG, "getPlayListNum Exception" + e);
        }
        return playNum;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds an id from the current time in milliseconds plus a random offset in [0, 99999),
     * truncated to long. Example: at time 1000 with Math.random() returning 0.5, 1000 + 49999.5
     * truncates to 50999.
     */
    public long getRamdomID() {
        long time = System.currentTimeMillis();
        return (long) ((time) + (Math.random() * 99999));

    }

    @Override
    public void close() {
        if (c != null) {
            c.close();
            c = null;
            mLog.w(TAG, TAG + " close_c");
        }
        if (db != null) {
            db.close();
            db = null;
            mLog.w(TAG, TAG + " close_db");
        }
    }
}
