/*
 * Serves a local music library to UPnP control points as a read-only content directory tree,
 * answering Browse and Search with DIDL-Lite built from database cursors. browse splits the object
 * ID on "@" and hands it, by segment count, to one helper per level: root, the Music folder, the
 * Album, Artist and All Tracks lists, one album's or artist's tracks, or a single track. search
 * looks for class names in the criteria and maps them onto the same list helpers. Every track
 * helper turns rows into items through getMusicTrackByMediaStoreCursor. That method shares an
 * album-art map, filled once per instance, and passes each art value to
 * ScanMusicImpl.AlbumArtUriArrayList.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import android.database.Cursor;

import com.dravovex.KEF_Remote.DataBase.LocalMusicDBHelper;
import com.dravovex.KEF_Remote.Http.HTTPRequestHandler;
import com.dravovex.KEF_Remote.System.mLog;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.teleal.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.teleal.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.teleal.cling.support.contentdirectory.ContentDirectoryException;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.BrowseResult;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.common.io.IO;

/**
 * Object IDs encode the path through the tree, each level adding one "@" segment, as in 0, 0@1,
 * 0@1@1 and 0@1@1@<album id>. Single tracks are the exception: they are addressed as 0@1@4I<track
 * id>, so the track id stays inside the third segment instead of becoming a fourth.
 */
public class ContentDirectory extends AbstractContentDirectoryService {

    public static String LocalMediaServerList = "LocalMediaServerList";

    private final String TAG = ContentDirectory.class.getSimpleName();
    //Object IDs served by this content directory.
    private final String RootRootID = "-1";
    /**
     * The only ID that browseRoot answers to; RootRootID is reported as its parent.
     */
    private final String RootID = "0";
    /**
     * Each child ID below extends its parent by one "@" segment. browse dispatches on the segment
     * count and the digit in the third segment, so changing these strings means changing that
     * dispatch as well.
     */
    final private String MusicID = "0@1";//0@1
    final private String AlbumID = "0@1@1";//0@1@1
    final private String ArtistID = "0@1@2";//0@1@2
    final private String PlaylistsID = "0@1@3";//0@1@3
    final private String AllTracksID = "0@1@4";//0@1@4
    /**
     * Display titles sent with the matching containers.
     */
    final private String Root = "root";
    final private String Music = "Music";
    final private String Album = "Album";
    final private String Artist = "Artist";
    final private String Playlists = "Playlists";
    final private String AllTracks = "All Tracks";
    /**
     * Separates the fields in the multi-line debug messages written by browse and search.
     */
    static public String NEWLINE = "\r\n";
    /**
     * One shared empty list is passed as both class lists of every container built here, so no
     * container advertises any create or search classes.
     */
    final private List<DIDLObject.Class> emptyClassList = new ArrayList<DIDLObject.Class>();

    /**
     * Maps an album id to its album-art value. loadAlbumArtToHashMap fills it, and the track
     * builders receive this same map object.
     */
    private HashMap<String, String> AlbumArtValue = new HashMap<String, String>();
    /**
     * Once true, the map is not reloaded for the life of this instance, so art added to the
     * database afterwards is not picked up.
     */
    private boolean hasLoadAlbumArtValue = false;

    public ContentDirectory() {
    }

    @Override
    public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
        mLog.d("browse", "containerID = " + objectID + NEWLINE +
                "browseFlag = " + browseFlag + NEWLINE +
                "filter = " + filter + NEWLINE +
                "firstResult = " + firstResult + NEWLINE +
                "maxresult = " + maxResults + NEWLINE +
                "orderby = " + orderby + NEWLINE
        );
        BrowseResult result = null;
        // A request for 0 results is treated as 999. The paging helpers then compare firstResult +
        // 999 against the row count, which normally means reading to the end of the list.
        if (maxResults == 0) {
            maxResults = 999;
        }
        try {
            // Example: "0@1@2@7" gives four segments with "2" in the third slot, so it reaches
            // browseArtistTrackDir. That helper strips the prefix and queries artist 7.
            String[] idSegments = objectID.split("@");
            if (null != idSegments) {
                if (idSegments.length == 1 && idSegments[0].equals("0"))//根目录
                {
                    /**
                     * 0 Root Music
                     * **/
                    result = browseRoot(objectID, browseFlag);

                }
                else if ((idSegments.length == 2 && idSegments[1].equals("1")) || objectID.equals("music"))
                {
                    /**
                     *     0@1 Music Album/Artist/Playlists/All Tracks
                     * **/
                    result = browseMusicDir(objectID, browseFlag);
                    mLog.d("browseMusicDir", "containerID = " + objectID + NEWLINE + "browseFlag = " + browseFlag + NEWLINE);
                } else if (idSegments.length == 3) {
                    //ID由“@”分成3段时，浏览Music子目录：Album Artist Playlists AllTrack
                    if (idSegments[2].equals("1")) {
                        /**
                         *     0@1@1 解析专辑相关信息 Album Album Tracks
                         * **/
                        result = browseAlbumDir(objectID, browseFlag, firstResult, maxResults);
                    } else if (idSegments[2].equals("2")) {
                        /**
                         *     0@1@2 解析艺术家相关信息 Artist Artist Tracks
                         * **/
                        result = browseArtistDir(objectID, browseFlag, firstResult, maxResults);
                    } else if (idSegments[2].equals("3")) {
                        /**
                         *     0@1@3 歌单 Playlist，不返回内容
                         * **/
                    } else if (idSegments[2].equals("4")) {
                        /**
                         *     0@1@4 解析所有歌曲相关信息 All tracks
                         * **/
                        result = browseAllTrackDir(objectID, browseFlag, firstResult, maxResults);
                    }
                } else if (idSegments.length == 4) {
                    // In four-segment IDs the third segment picks the list, and the fourth is the
                    // database id that the helper cuts back out of the full ID.
                    if (idSegments[2].equals("1")) {
                        /**
                         *     0@1@1@1 解析专辑目录子目录下的文件
                         * **/
                        result = browseAlbumTrackDir(objectID, browseFlag);
                    } else if (idSegments[2].equals("2")) {
                        /**
                         *     0@1@2@1 解析艺术家目录子目录下的文件
                         * **/
                        result = browseArtistTrackDir(objectID, browseFlag);
                    } else if (idSegments[2].equals("3")) {
                        /**
                         *     0@1@3@1 Playlist目录子目录，不返回内容
                         * **/

                    }
                }

                //单曲ID形如 0@1@4I<id>
                if (idSegments.length == 3 && idSegments[2].contains("I")) {
                    mLog.i(TAG, "==============================get browseITEM");
                    // This test runs after the chain above. "0@1@4I57" splits into three segments
                    // whose last one is "4I57". That matches none of "1" to "4", so only this test
                    // routes it, to browseITEM.
                    result = browseITEM(objectID, browseFlag);
                }
                // Helpers return null for unknown IDs or flags and for empty tables. In that case
                // the caller still gets a valid, empty DIDL document with zero counts rather than
                // an error.
                if (result == null)
                {
                    result = new BrowseResult(new DIDLParser().generate(new DIDLContent()),
                            0, 0);
                }
            }
        } catch (Exception ex) {
            // Any failure, including a database or URI error from a helper, reaches the control
            // point as CANNOT_PROCESS with the exception text.
            throw new ContentDirectoryException(
                    ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }
        return result;

    }

    /**
     * DMC搜索
     */
    @Override
    public BrowseResult search(String containerId, String searchCriteria, String filter, long firstResult, long maxResults, SortCriterion[] orderBy) throws ContentDirectoryException {
        mLog.d("search", "containerID = " + containerId + NEWLINE +
                "searchCriteria = " + searchCriteria + NEWLINE +
                "filter = " + filter + NEWLINE +
                "firstResult = " + firstResult + NEWLINE +
                "maxresult = " + maxResults + NEWLINE
        );
        // containerId is never consulted. A match returns the direct children of one fixed list
        // container, paged by the given firstResult and maxResults.
        BrowseFlag browseFlag = BrowseFlag.DIRECT_CHILDREN;
        long startTime = System.currentTimeMillis();
        try {
            BrowseResult result = null;
            // A null criteria gives an empty result. Otherwise the first class name found wins, so
            // criteria naming both albums and audio items return albums.
            if (searchCriteria == null) {
                result = new BrowseResult(new DIDLParser().generate(new DIDLContent()),
                        0, 0, 0);
            } else if (searchCriteria.contains("object.container.album.musicAlbum")) {
                result = browseAlbumDir(AlbumID, browseFlag, firstResult, maxResults);
            } else if (searchCriteria.contains("object.container.person.musicArtist")) {
                result = browseArtistDir(ArtistID, browseFlag, firstResult, maxResults);
            } else if (searchCriteria.contains("object.container.playlistContainer")) {
                // Playlists are never listed, matching the empty 0@1@3 branch in browse.
                result = new BrowseResult(new DIDLParser().generate(new DIDLContent()),
                        0, 0, 0);
            } else if (searchCriteria.contains("object.item.audioItem")) {
                result = browseAllTrackDir(AllTracksID, browseFlag, firstResult, maxResults);
            }
            // Reached when the criteria name no supported class, or when the chosen helper found
            // no rows.
            if (result == null) {
                result = new BrowseResult(new DIDLParser().generate(new DIDLContent()),
                        0, 0,0);
            }
            mLog.d("search", "search time = " + (System.currentTimeMillis() - startTime));
            return result;
        } catch (Exception ex) {
            mLog.e("search", "search Exception : " + ex);
            throw new ContentDirectoryException(
                    ContentDirectoryErrorCode.CANNOT_PROCESS, ex.toString());
        }
    }

    /**
     * Reads a class-path resource through the current thread's context class loader and returns
     * its text via IO.readLines. Any failure is rethrown unchecked, and the stream is closed in
     * finally with close errors ignored.
     */
    protected String readResource(String resource) {
        InputStream is = null;
        try {
            is = Thread.currentThread().
                    getContextClassLoader().
                    getResourceAsStream(resource);
            return IO.readLines(is);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) { /* Ignore */
                }
            }
        }
    }

    /**
     * Example: album id "12" becomes "0@1@1@12", a four-segment ID that browse sends to
     * browseAlbumTrackDir.
     */
    private String getAlbumID(String ID) {
        return AlbumID + "@" + ID;
    }

    /**
     * Example: artist id "7" becomes "0@1@2@7", which browse sends to browseArtistTrackDir.
     */
    private String getArtistID(String ID) {
        return ArtistID + "@" + ID;
    }

    /**
     * Answers only ID "0". METADATA describes the root itself with parent "-1". DIRECT_CHILDREN
     * lists its single Music child with a child count of 4. Any other ID or flag returns null.
     */
    private BrowseResult browseRoot(String containerID, BrowseFlag browseFlag) throws Exception {
        BrowseResult result = null;

        if (containerID.equals(RootID) && browseFlag.equals(BrowseFlag.METADATA)) {
            DIDLContent root = new DIDLContent();
            root.addContainer(new Container(RootID, RootRootID, Root,
                    null, new DIDLObject.Class("object.container"), null,
                    true, emptyClassList, emptyClassList, null));

            // Counts are fixed at one returned and one total, with 2 passed as the container
            // update ID.
            result = new BrowseResult(new DIDLParser().generate(root), 1, 1, 2);
        } else if (containerID.equals(RootID) && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
            DIDLContent root = new DIDLContent();
            root.addContainer(new Container(MusicID, RootID, Music,
                    null, new DIDLObject.Class("object.container"), 4,
                    true, emptyClassList, emptyClassList, null));
            result = new BrowseResult(new DIDLParser().generate(root), 1, 1, 2);
        }

        return result;
    }

    /**
     * Accepts both "0@1" and the alias "music". METADATA describes the Music folder;
     * DIRECT_CHILDREN lists its four sub-containers.
     */
    private BrowseResult browseMusicDir(String containerID, BrowseFlag browseFlag) throws Exception {
        BrowseResult result = null;
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        // Called before the three counts are read. Those counts become the child counts shown on
        // the Album, Artist and All Tracks entries.
        dbHelper.loadLocalMusicInfo();
        int TrackNum = dbHelper.getTrackCount();
        int AlbumNum = dbHelper.getAlbumCount();
        int ArtistNum = dbHelper.getArtistCount();

        if ((containerID.equals(MusicID) || containerID.equals("music")) && browseFlag.equals(BrowseFlag.METADATA)) {
            DIDLContent root = new DIDLContent();
            root.addContainer(new Container(MusicID, RootID, Music,
                    null, new DIDLObject.Class("object.container"), null,
                    true, emptyClassList, emptyClassList, null));
            result = new BrowseResult(new DIDLParser().generate(root), 1, 1, 2);
        } else if ((containerID.equals(MusicID) || containerID.equals("music")) && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
            DIDLContent didl = new DIDLContent();
            // Children are emitted in ID order from 0@1@1 to 0@1@4. Playlists always reports zero
            // children, and only All Tracks is typed as a storage folder.
            didl.addContainer(new Container(AlbumID, MusicID, Album,
                    null, new DIDLObject.Class("object.container"), AlbumNum,
                    true, emptyClassList, emptyClassList, null));
            didl.addContainer(new Container(ArtistID, MusicID, Artist,
                    null, new DIDLObject.Class("object.container"), ArtistNum,
                    true, emptyClassList, emptyClassList, null));
            didl.addContainer(new Container(PlaylistsID, MusicID, Playlists,
                    null, new DIDLObject.Class("object.container"), 0,
                    true, emptyClassList, emptyClassList, null));
            didl.addContainer(new Container(AllTracksID, MusicID, AllTracks,
                    null, new DIDLObject.Class("object.container.storageFolder"), TrackNum,
                    true, emptyClassList, emptyClassList, null));
            // Four returned out of four total, with update ID 2.
            result = new BrowseResult(new DIDLParser().generate(didl), 4, 4, 2);
        }
        return result;
    }

    /**
     * Pages the full track cursor. An empty table gives null. METADATA describes the All Tracks
     * container, using the track count for both counts. DIRECT_CHILDREN turns the requested window
     * of rows into MusicTrack items.
     */
    private BrowseResult browseAllTrackDir(String containerID, BrowseFlag browseFlag, long firstResult, long maxResults) throws Exception {
        BrowseResult result = null;
        // Each helper fetches the database helper from ScanMusicImpl on every call instead of
        // keeping it in a field.
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        Cursor c = dbHelper.getLocalMediaServerMusicInfo();
        int TrackNum = 0;
        if (c != null) {
            TrackNum = c.getCount();
            c.moveToFirst();
        }
        if (TrackNum == 0) {
            c.close();
        } else {
            if (containerID.equals(AllTracksID) && browseFlag.equals(BrowseFlag.METADATA)) {
                DIDLContent didl = new DIDLContent();
                didl.addContainer(new Container(AllTracksID, MusicID, AllTracks,
                        null, new DIDLObject.Class("object.container.storageFolder"), null,
                        true, emptyClassList, emptyClassList, null));
                result = new BrowseResult(new DIDLParser().generate(didl), TrackNum, TrackNum, 1);
            } else if (containerID.equals(AllTracksID) && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {

                DIDLContent didl = new DIDLContent();
                HashMap<String, String> valueAlbumArt = loadAlbumArtToHashMap(dbHelper);
                // Paging only runs when firstResult is a valid row index. Otherwise the result has
                // no items but still reports the full track count as total matches.
                if (firstResult + 1 <= TrackNum && firstResult >= 0) {
                    // Worked example with 10 rows: firstResult 2 and maxResults 999 take this
                    // branch and read rows 2 to 9 until moveToNext fails, giving 8 items.
                    // firstResult 2 and maxResults 3 take the else branch, read rows 2, 3 and 4,
                    // and stop once the position reaches 5.
                    if (firstResult + maxResults >= TrackNum) {
                        c.moveToPosition((int) firstResult);
                        do {
                            didl.addItem(getMusicTrackByMediaStoreCursor(c, valueAlbumArt));
                        } while (c.moveToNext());
                    } else {
                        c.moveToPosition((int) firstResult);
                        do {
                            didl.addItem(getMusicTrackByMediaStoreCursor(c, valueAlbumArt));
                            c.moveToNext();
                        }
                        while (c.getPosition() != firstResult + maxResults);
                    }
                }
                // numberReturned is taken from the items actually added, so it matches the
                // document even when the window is cut short by the end of the table.
                long numberReturned = 0;
                if (didl.getItems() != null)
                    numberReturned = didl.getItems().size();

                long totalMatchs = TrackNum;
                result = new BrowseResult(new DIDLParser().generate(didl), numberReturned, totalMatchs, 1);

            }
            // Closed after either flag's branch. Any other ID or flag leaves result null here.
            c.close();
        }
        return result;
    }

    /**
     * Builds one MusicTrack from the current cursor row without moving the cursor. Its ID
     * "0@1@4I<_ID>" is the form that browse routes to browseITEM. Its parent is always the All
     * Tracks container, even when the track is listed under an album or artist.
     */
    private MusicTrack getMusicTrackByMediaStoreCursor(Cursor c, HashMap<String, String> valueAlbumArt) throws URISyntaxException {
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        String TrackID = AllTracksID + "I" + c.getString(c.getColumnIndex(dbHelper._ID));
        String MimeType = c.getString(c.getColumnIndex(dbHelper.MIME_TYPE));
        int OriginalTrackNumber = c.getInt(c.getColumnIndex(dbHelper.TRACK));
        // This local AlbumID holds the row's album id and hides the container-ID field for the
        // rest of the method. It is the key used to look up the album-art map.
        String AlbumID = c.getString(c.getColumnIndex(dbHelper.ALBUM_ID));
        URI AlbumArtUri = null;
        String original = valueAlbumArt.get(AlbumID);
        String AlbumArtLink = Utility.createAlbumArtLink(original);
        // The looked-up value is passed on every call, whether the map had an entry for this album
        // or not.
        ScanMusicImpl.AlbumArtUriArrayList.add(original);
        // When createAlbumArtLink gives null, the track is sent with no art URI.
        if (AlbumArtLink != null) {
            AlbumArtUri = new URI(AlbumArtLink);
        }

        String Title = c.getString(c.getColumnIndex(dbHelper.TITLE));
        String Creator = c.getString(c.getColumnIndex(dbHelper.ARTIST));
        String Album = c.getString(c.getColumnIndex(dbHelper.ALBUM));
        Long Size = c.getLong(c.getColumnIndex(dbHelper.SIZE));

        // The duration in milliseconds is formatted as hours, minutes and seconds, so 245000 ms
        // becomes "0:04:05".
        SimpleDateFormat formatter = new SimpleDateFormat("H:mm:ss");
        // the duration is a time span, not a local time
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        long DurationInt = c.getLong(c.getColumnIndex(dbHelper.DURATION));
        String Duration = formatter.format(DurationInt);

        String Music_data = c.getString(c.getColumnIndex(dbHelper.DATA));
        // The resource URL comes from Utility.createLink, built from the file path stored in the
        // DATA column.
        String ResValue = Utility.createLink(new File(Music_data));

        // The first resource advertises the row's MIME type together with the DLNA header value
        // from HTTPRequestHandler. Size and the formatted Duration are shared with the optional
        // LPCM resource below.
        MusicTrack musicTrack = new MusicTrack(
                TrackID,
                AllTracksID,
                Title,
                Creator,
                Album,
                AlbumArtUri,//图片
                new PersonWithRole(Creator),
                new Res(new ProtocolInfo("http-get:*:" + MimeType + ":" + HTTPRequestHandler.getDLNAHeaderValue(MimeType)),
                        Size, Duration, null, ResValue)
        );
        try {
            // WAV tracks get a second resource offering L16 stereo at 44100 Hz, at the same URL
            // with every "wav" replaced by "lpcm". A null MIME type makes equals throw here; the
            // exception is logged and the track is returned with only its first resource.
            if (MimeType.equals("audio/x-wav"))
                musicTrack.addResource(new Res(new ProtocolInfo("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
                        Size, Duration, null, ResValue.replace("wav", "lpcm")));
        } catch (Exception exp) {
            mLog.e(TAG, "getMusicTrackByMediaStoreCursor " + exp);
        }

        musicTrack.setOriginalTrackNumber(OriginalTrackNumber);

        return musicTrack;

    }

    /**
     * Reads a cursor whose columns already hold the DIDL values, such as "ID", "Duration" and
     * "Value", so nothing is formatted here. Unlike getMusicTrackByMediaStoreCursor, a failure
     * adding the WAV resource is dropped without a log entry.
     */
    private MusicTrack getMusicTrackByCursor(Cursor c) throws URISyntaxException {
        // Here the ID column already holds the full object ID. getMusicTrackByMediaStoreCursor, by
        // contrast, adds the All Tracks prefix itself.
        String TrackID = c.getString(c.getColumnIndex("ID"));
        String MimeType = c.getString(c.getColumnIndex("MimeType"));
        int OriginalTrackNumber = c.getInt(c.getColumnIndex("OriginalTrackNumber"));
        URI AlbumArtUri = null;
        // The art column is used as a ready link. A value that is not a valid URI throws
        // URISyntaxException to the caller.
        String AlbumArtLink = c.getString(c.getColumnIndex("AlbumArtUri"));
        if (AlbumArtLink != null) {
            AlbumArtUri = new URI(AlbumArtLink);
        }

        String Title = c.getString(c.getColumnIndex("Title"));
        String Creator = c.getString(c.getColumnIndex("Creator"));
        String Album = c.getString(c.getColumnIndex("Album"));
        Long Size = c.getLong(c.getColumnIndex("Size"));

        String Duration = c.getString(c.getColumnIndex("Duration"));
        String ResValue = c.getString(c.getColumnIndex("Value"));

        MusicTrack musicTrack = new MusicTrack(
                TrackID,
                AllTracksID,
                Title,
                Creator,
                Album,
                AlbumArtUri,
                new PersonWithRole(Creator),
                new Res(new ProtocolInfo("http-get:*:" + MimeType + ":" + HTTPRequestHandler.getDLNAHeaderValue(MimeType)),
                        Size, Duration, null, ResValue)
        );
        try {
            if (MimeType.equals("audio/x-wav"))
                musicTrack.addResource(new Res(new ProtocolInfo("http-get:*:audio/L16;rate=44100;channels=2:DLNA.ORG_PN=LPCM;DLNA.ORG_OP=01;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=01700000000000000000000000000000"),
                        Size, Duration, null, ResValue.replace("wav", "lpcm")));
        } catch (Exception exp) {
        }
        musicTrack.setOriginalTrackNumber(OriginalTrackNumber);
        return musicTrack;
    }

    /**
     * Lists albums from the album cursor, paged the same way as browseAllTrackDir. Each album
     * becomes a musicAlbum container whose ID is built by getAlbumID and whose child count comes
     * from the NUM column. An empty table, another ID or another flag returns null after the
     * cursor is closed.
     */
    private BrowseResult browseAlbumDir(String containerID, BrowseFlag browseFlag, long firstResult, long maxResults) throws Exception {
        BrowseResult result = null;
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        Cursor c = dbHelper.getLocalMediaServerAlbumInfo();
        int AlbumNum = 0;
        if (c != null) {
            AlbumNum = c.getCount();
            c.moveToFirst();
        }
        if (AlbumNum == 0) {
            c.close();
        } else if (containerID.equals(AlbumID) && browseFlag.equals(BrowseFlag.METADATA)) {
            DIDLContent root = new DIDLContent();
            // The METADATA entry uses the ID string itself as its title, with the album count as
            // both counts.
            root.addContainer(new Container(AlbumID, MusicID, AlbumID,
                    null, new DIDLObject.Class("object.container"), AlbumNum,
                    true, emptyClassList, emptyClassList, null));
            c.close();
            result = new BrowseResult(new DIDLParser().generate(root), AlbumNum, AlbumNum, 1);
        } else if (containerID.equals(AlbumID) && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
            DIDLContent didl = new DIDLContent();
            // Same window rules as browseAllTrackDir. For example, with 5 albums, firstResult 4
            // and maxResults 10 take the first branch and read only row 4.
            if (firstResult + 1 <= AlbumNum && firstResult >= 0) {
                if (firstResult + maxResults >= AlbumNum) {
                    c.moveToPosition((int) firstResult);
                    do {
                        Container container = new Container(getAlbumID(c.getString(c.getColumnIndex(dbHelper.ALBUM_ID))),
                                AlbumID, c.getString(c.getColumnIndex(dbHelper.ALBUM)),
                                null, new DIDLObject.Class("object.container.album.musicAlbum"), c.getInt(c.getColumnIndex(dbHelper.NUM)),
                                true, emptyClassList, emptyClassList, null);
                        didl.addContainer(container);
                    } while (c.moveToNext());

                } else {
                    c.moveToPosition((int) firstResult);
                    do {
                        Container album = new Container(getAlbumID(c.getString(c.getColumnIndex(dbHelper.ALBUM_ID))),
                                AlbumID, c.getString(c.getColumnIndex(dbHelper.ALBUM)),
                                null, new DIDLObject.Class("object.container.album.musicAlbum"), c.getInt(c.getColumnIndex(dbHelper.NUM)),
                                true, emptyClassList, emptyClassList, null);
                        didl.addContainer(album);
                        c.moveToNext();
                    }
                    while (c.getPosition() != firstResult + maxResults);
                }
            }
            long numberReturned = 0;
            if (didl.getContainers() != null)
                numberReturned = didl.getContainers().size();
            long totalMatchs = AlbumNum;
            c.close();
            result = new BrowseResult(new DIDLParser().generate(didl), numberReturned, totalMatchs, 1);
        } else {
            c.close();
        }
        return result;
    }

    /**
     * Lists every track of one album, with no paging. The album id is what remains after removing
     * "0@1@1@", so "0@1@1@12" queries album 12. Both counts equal the number of rows.
     */
    private BrowseResult browseAlbumTrackDir(String containerID, BrowseFlag browseFlag) throws Exception {
        BrowseResult result = null;
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        Cursor c = dbHelper.getLocalMediaServerAlbumTrackInfo(containerID.replace(AlbumID + "@", ""), null);
        int AlbumTrackNum = 0;
        if (c != null) {
            AlbumTrackNum = c.getCount();
            c.moveToFirst();
        }
        if (AlbumTrackNum == 0) {
            c.close();
        } else {
            // The container title for METADATA is read from the first row's album column.
            String ALBUM_NAME = c.getString(c.getColumnIndex(dbHelper.ALBUM));
            if (browseFlag.equals(BrowseFlag.METADATA)) {
                DIDLContent root = new DIDLContent();
                root.addContainer(new Container(containerID, AlbumID, ALBUM_NAME,
                        null, new DIDLObject.Class("object.container.album.musicAlbum"), AlbumTrackNum,
                        true, emptyClassList, emptyClassList, null));

                result = new BrowseResult(new DIDLParser().generate(root), AlbumTrackNum, AlbumTrackNum, 1);
            } else if (browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
                HashMap<String, String> valueAlbumArt = loadAlbumArtToHashMap(dbHelper);
                DIDLContent didl = new DIDLContent();
                // Puts the cursor back on row 0 before reading every row until moveToNext fails.
                c.moveToFirst();
                do {
                    didl.addItem(getMusicTrackByMediaStoreCursor(c, valueAlbumArt));
                }
                while (c.moveToNext());

                result = new BrowseResult(new DIDLParser().generate(didl), AlbumTrackNum, AlbumTrackNum, 1);
            }
            c.close();
        }
        return result;
    }

    /**
     * Lists artists from the artist cursor, with the same paging and null cases as browseAlbumDir.
     * Each artist becomes a musicArtist container whose ID is built by getArtistID and whose child
     * count comes from the NUM column.
     */
    private BrowseResult browseArtistDir(String containerID, BrowseFlag browseFlag, long firstResult, long maxResults) throws Exception {
        BrowseResult result = null;
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        Cursor c = dbHelper.getLocalMediaServerArtistInfo();
        int ArtistNum = 0;
        if (c != null) {
            ArtistNum = c.getCount();
            c.moveToFirst();
        }
        if (ArtistNum == 0) {
            c.close();
        } else if (containerID.equals(ArtistID) && browseFlag.equals(BrowseFlag.METADATA)) {
            DIDLContent didl = new DIDLContent();
            // The METADATA entry uses the ID string itself as its title, with the artist count as
            // both counts.
            didl.addContainer(new Container(ArtistID, MusicID, ArtistID,
                    null, new DIDLObject.Class("object.container"), ArtistNum,
                    true, emptyClassList, emptyClassList, null));
            c.close();
            result = new BrowseResult(new DIDLParser().generate(didl), ArtistNum, ArtistNum, 1);
        } else if (containerID.equals(ArtistID) && browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {

            DIDLContent didl = new DIDLContent();
            // Same window rules as browseAllTrackDir. A firstResult outside the artist rows leaves
            // no containers, while totalMatches still reports every artist.
            if (firstResult + 1 <= ArtistNum && firstResult >= 0) {
                if (firstResult + maxResults >= ArtistNum) {
                    c.moveToPosition((int) firstResult);
                    do {
                        Container container = new Container(getArtistID(c.getString(c.getColumnIndex(dbHelper.ARTIST_ID))),
                                ArtistID, c.getString(c.getColumnIndex(dbHelper.ARTIST)),
                                null, new DIDLObject.Class("object.container.person.musicArtist"), c.getInt(c.getColumnIndex(dbHelper.NUM)),
                                true, emptyClassList, emptyClassList, null);
                        didl.addContainer(container);
                    } while (c.moveToNext());

                } else {
                    c.moveToPosition((int) firstResult);
                    do {
                        Container container = new Container(getArtistID(c.getString(c.getColumnIndex(dbHelper.ARTIST_ID))),
                                ArtistID, c.getString(c.getColumnIndex(dbHelper.ARTIST)),
                                null, new DIDLObject.Class("object.container.person.musicArtist"), c.getInt(c.getColumnIndex(dbHelper.NUM)),
                                true, emptyClassList, emptyClassList, null);
                        didl.addContainer(container);
                        c.moveToNext();
                    } while (c.getPosition() != firstResult + maxResults);
                }
            }
            long numberReturned = 0;
            if (didl.getContainers() != null)
                numberReturned = didl.getContainers().size();
            long totalMatchs = ArtistNum;
            c.close();
            result = new BrowseResult(new DIDLParser().generate(didl), numberReturned, totalMatchs, 1);
        } else {
            c.close();
        }
        return result;
    }

    /**
     * Lists every track of one artist, with no paging. The artist id is what remains after
     * removing "0@1@2@", so "0@1@2@7" queries artist 7. Both counts equal the number of rows.
     */
    private BrowseResult browseArtistTrackDir(String containerID, BrowseFlag browseFlag) throws Exception {
        BrowseResult result = null;
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        Cursor c = dbHelper.getLocalMediaServerArtistTrackInfo(containerID.replace(ArtistID + "@", ""), null);
        int ArtistTrackNum = 0;
        if (c != null) {
            ArtistTrackNum = c.getCount();
            c.moveToFirst();
        }
        if (ArtistTrackNum == 0) {
            c.close();
        } else {
            // The container title for METADATA is read from the first row's artist column.
            String ARTIST_NAME = c.getString(c.getColumnIndex(dbHelper.ARTIST));
            if (browseFlag.equals(BrowseFlag.METADATA)) {
                DIDLContent root = new DIDLContent();
                root.addContainer(new Container(containerID, ArtistID, ARTIST_NAME,
                        null, new DIDLObject.Class("object.container.person.musicArtist"), ArtistTrackNum,
                        true, emptyClassList, emptyClassList, null));
                result = new BrowseResult(new DIDLParser().generate(root), ArtistTrackNum, ArtistTrackNum, 1);
            } else if (browseFlag.equals(BrowseFlag.DIRECT_CHILDREN)) {
                HashMap<String, String> valueAlbumArt = loadAlbumArtToHashMap(dbHelper);
                DIDLContent didl = new DIDLContent();
                c.moveToFirst();
                do {
                    didl.addItem(getMusicTrackByMediaStoreCursor(c, valueAlbumArt));
                }
                while (c.moveToNext());

                result = new BrowseResult(new DIDLParser().generate(didl), ArtistTrackNum, ArtistTrackNum, 1);
            }

            c.close();
        }
        return result;
    }

    /**
     * Fills the map on the first call only, keying each row's _ID to its ALBUM_ART value, and
     * returns the field itself so all callers share one map. The flag is set even when no rows
     * came back, so a library without art at first use keeps an empty map for later calls.
     */
    private HashMap<String, String> loadAlbumArtToHashMap(LocalMusicDBHelper dbHelper) {
        if (!hasLoadAlbumArtValue) {
            AlbumArtValue.clear();
            Cursor albumArtCur = dbHelper.getAlbumArtUri();
            if (albumArtCur != null && albumArtCur.getCount() != 0) {
                albumArtCur.moveToFirst();
                do {
                    // A repeated id keeps the art value of the last row read.
                    AlbumArtValue.put(albumArtCur.getString(albumArtCur.getColumnIndex(dbHelper._ID))
                            , albumArtCur.getString(albumArtCur.getColumnIndex(dbHelper.ALBUM_ART)));
                } while (albumArtCur.moveToNext());
            }

            albumArtCur.close();
            hasLoadAlbumArtValue = true;
        }
        return AlbumArtValue;
    }

    /**
     * Resolves a single track ID: "0@1@4I57" becomes database id "57", and each matching row is
     * built with the shared art map. browseFlag is not consulted, and the result always reports
     * one returned and one total match.
     */
    private BrowseResult browseITEM(String containerID, BrowseFlag browseFlag) throws Exception {
        BrowseResult result = null;
        LocalMusicDBHelper dbHelper = ScanMusicImpl.getLocalMusicDBHelper();
        Cursor c = dbHelper.getLocalMediaServerTrackInfoByID(containerID.replace(AllTracksID + "I", ""));
        // With no matching row the method returns null, which browse turns into an empty result.
        if (c == null || c.getCount() == 0) {
            c.close();
            return result;
        }
        c.moveToFirst();
        HashMap<String, String> valueAlbumArt = loadAlbumArtToHashMap(dbHelper);
        DIDLContent didl = new DIDLContent();
        do {
            didl.addItem(getMusicTrackByMediaStoreCursor(c, valueAlbumArt));
        } while (c.moveToNext());

        c.close();
        result = new BrowseResult(new DIDLParser().generate(didl), 1, 1, 1);
        return result;
    }
}
