/*
 * Holds shared static state and helpers for local music. scanMusic starts a thread that opens the
 * local music database helper, broadcasts SCAN_MUSIC_FIN and only then fills m_musicMap from
 * musicExtension. The other helpers turn album-art URIs into links, decode bytes to bitmaps, read
 * streams into byte arrays and filter file paths by size and extension against m_musicMap. All
 * fields are static, so every caller shares one set of lists and one database helper.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dravovex.KEF_Remote.DataBase.LocalMusicDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.teleal.cling.support.model.container.Container;

public class ScanMusicImpl {

    // Album directory level barrier
    private static final String AlbumID = "0@1@1";
    // Artist directory level barrier
    private static final String ArtistID = "0@1@2";
    // Playlist directory level barrier
    private static final String PlaylistsID = "0@1@3";
    private static final String AllTracksID = "0@1@4";
    private static final int FIRST_TIME_MAX_LOAD = 500;
    private static final int MAX_LOAD = 2000;
    // music in phones
    private static String[] musicExtension = {"", "", "", "", "", ""};

    private static final String TAG = ScanMusicImpl.class.getSimpleName();

    // All Tracks
    public static ArrayList<HashMap> AllTrackInfo = new ArrayList();
    // Album List
    public static HashSet<String> AlbumIDSet = new HashSet();
    // Artist List
    public static HashSet<String> ArtistIDSet = new HashSet();
    public static ArrayList<Container> AlbumTrackInfo = new ArrayList();
    public static ArrayList<Container> ArtistTrackInfo = new ArrayList();
    // Match for valid files
    public static List<String> m_musicMap = null;


    /**
     * Null until the thread started by scanMusic has run.
     */
    public static LocalMusicDBHelper localMusicDBHelper;
    // Mediaserver sharePref
    public static String LocalMediaServerList = "LocalMediaServerList";

    public static long loadAllMusicTime = 0;

    public static ArrayList<String> AlbumArtUriArrayList = new ArrayList();
    
    /**
     * Holds the context from the latest scanMusic call. The scan thread reads it, not the
     * argument.
     */
    public static Context context = null;

    /**
     * Receivers of SCAN_MUSIC_FIN run while m_musicMap may not be filled yet, because the list is
     * built after the broadcast on the same thread.
     */
    public static void scanMusic(final Context con) {

        context = con;

        Thread scanThread = new Thread() {
            public void run() {

                localMusicDBHelper = new LocalMusicDBHelper(context);

                Intent intent = new Intent();
                intent.setAction("SCAN_MUSIC_FIN");
                con.sendBroadcast(intent);

                /* Add musical files extension */
                m_musicMap = new ArrayList<String>();
                for (String music_ext : musicExtension) {
                    m_musicMap.add(music_ext);
                }
            }
        };

        scanThread.start();
    }

    /**
     * A null URI gives null. Otherwise the URI is appended to AlbumArtUriArrayList on every call,
     * repeats included, and Utility's link for it is returned.
     */
    public static String getAlbumArt(String albumArtUri) {
        String album_art;

        if (albumArtUri == null) {
            album_art = null;
        } else {

            album_art = Utility.createAlbumArtLink(albumArtUri);
            AlbumArtUriArrayList.add(albumArtUri);

        }

        return album_art;
    }

    /**
     * Android convert bytes to Bitmap
     *
     * @param bytes
     * @param opts
     * @return
     */
    public static Bitmap getPicFromBytes(byte[] bytes,
                                         BitmapFactory.Options opts) {

        // Null bytes give null. The options are passed to the decoder only when given.
        if (bytes != null) {
            if (opts != null) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
                        opts);
            } else {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        }

        return null;
    }

    /**
     * Convert InputStream toByte
     *
     * @param inStream
     * @return
     * @throws Exception
     */
    public static byte[] readStream(InputStream inStream) throws Exception {

        byte[] buffer = new byte[1024];

        int len = -1;

        ByteArrayOutputStream outStream = new ByteArrayOutputStream();

        try {
            // Copies in 1 KB chunks until read returns -1. The input stream is closed even if a
            // read throws, and the whole content is held in memory.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
        } finally {
            inStream.close();
        }
        byte[] data = outStream.toByteArray();

        outStream.close();

        return data;
    }

    /**
     * Strings converted to match valid address music files
     *
     * @param FilePath
     * @return
     */
    private static String getFileUri(String FilePath) {
        File file = new File(FilePath);
        String fileUri = "";

        // Files under 50 KB (51200 bytes) give an empty string. A missing file reports length 0,
        // so it also ends here.
        if (file.length() < 50 * 1024) {
            return fileUri;
        }

        String FileType = null;
        String fileName = file.getName();

        // The extension is the text after the last dot, lower-cased, so "Song.MP3" gives "mp3". A
        // name with no dot yields no link.
        int dotPos = file.getName().lastIndexOf(".");

        if (dotPos != -1) {
            FileType = fileName.substring(dotPos);
        }

        if (FileType != null) {
            FileType = FileType.toLowerCase().replace(".", "");
        }

        // m_musicMap must already be filled by scanMusic. A link is made only when the extension
        // is in that list.
        if (FileType != null && m_musicMap.contains(FileType)) {
            fileUri = Utility.createLink(file);
        }
        return fileUri;
    }

    /**
     * Returns the local music database helper
     *
     * @return
     */
    public static LocalMusicDBHelper getLocalMusicDBHelper() {
        return localMusicDBHelper;
    }


}
