/*
 * Runs as a foreground Android service that sits between the app's screens and UPnP media devices,
 * using the cling control point to drive a chosen renderer and read from a chosen media server.
 * Screens send named broadcasts; the receiver turns most of them into handler messages, and the
 * handler issues UPnP actions whose callbacks post further messages. Starting a track therefore
 * follows a chain: SEND_CUR_PLAY_LIST, then setTransportURI, Browse, SetAVTransportURI, Stop,
 * Play, then GetMediaInfo and GetTransportInfo, with results broadcast back to the UI at each
 * step. Most state is held in public static fields read by the activities (device lists, page
 * lists, the play queue, volume and position), and the ResponseFlag array keeps at most one
 * request of each action kind in flight. Several Timers poll the renderer for position, media info
 * and device lists, and each must be cancelled when its screen closes, its device disappears or
 * the service is destroyed.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravovex.KEF_Remote.DataBase.MusicListDBHelper;
import com.dravovex.KEF_Remote.GUI.ChooseDevice;
import com.dravovex.KEF_Remote.GUI.MainActivity;
import com.dravovex.KEF_Remote.GUI.MemoryCache;
import com.dravovex.KEF_Remote.GUI.MusicList;
import com.dravovex.KEF_Remote.GUI.R;
import com.dravovex.KEF_Remote.Http.HTTPServerData;
import com.dravovex.KEF_Remote.System.mLog;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.teleal.cling.UpnpService;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpRequest;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Icon;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.avtransport.callback.GetCurrentTransportActions;
import org.teleal.cling.support.avtransport.callback.GetMediaInfo;
import org.teleal.cling.support.avtransport.callback.GetPositionInfo;
import org.teleal.cling.support.avtransport.callback.GetTransportInfo;
import org.teleal.cling.support.avtransport.callback.Pause;
import org.teleal.cling.support.avtransport.callback.Play;
import org.teleal.cling.support.avtransport.callback.Seek;
import org.teleal.cling.support.avtransport.callback.SetAVTransportURI;
import org.teleal.cling.support.avtransport.callback.SetNextAVTransportURI;
import org.teleal.cling.support.avtransport.callback.Stop;
import org.teleal.cling.support.contentdirectory.DIDLParser;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.MediaInfo;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.SeekMode;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.TransportAction;
import org.teleal.cling.support.model.TransportInfo;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.AudioBroadcast;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.renderingcontrol.callback.GetVolume;
import org.teleal.cling.support.renderingcontrol.callback.SetVolume;

/**
 * Implementing PlayerCallback lets the MultiPlayer created in startPlay report exceptions and
 * buffer levels back to the callbacks at the end of the class.
 */
public class UPNPPlayerServer extends Service implements PlayerCallback{

	private final String TAG = UPNPPlayerServer.class.getSimpleName();
	private UpnpService upnpService;
	/**
	 * Filled once in onCreate with readable message names; index 0 holds the placeholder "null" so
	 * the first real name sits at index 1.
	 */
	private ArrayList<String> MsgCode = new ArrayList<String>();
	
	private MultiPlayer multiPlayer;
	/**
	 * True means the next startPlay call creates a player and starts it; startPlay flips it to
	 * false, and a later call or playerException sets it back to true.
	 */
	private boolean isStart = true;
	
	public static String NEWLINE = "\r\n";
	public static Notification notification = null;
	/**
	 * Indexed by LoadingPageActivity through PlayMusicGUIActivity (0 to 3); this class sets an
	 * entry to true when the matching screen's start broadcast arrives and never resets one.
	 */
	public static boolean isActivityStart[] = new boolean[4];
	/**
	 * Each map carries the keys UDN, Type_Urn, Type_Name, Model_Name, Friendly_Name, Image_Uri and
	 * change; LoadDeviceInfo rebuilds both lists, but in this list it keeps any entry whose
	 * Type_Name is "Internet Radio" or "Online Music".
	 */
	public static ArrayList<HashMap> DMSArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> DMRArrayList = new ArrayList<HashMap>();
	/**
	 * Set to MediaRenderer (0) or MediaServer (1) by the SET_CHOOSE_DEVICE_DMR and
	 * SET_CHOOSE_DEVICE_DMS broadcasts so the device screen knows which list to show.
	 */
	public static int set_device_page = 0;
	public static MemoryCache memoryCache = new MemoryCache();
	
	/**
	 * Compared against "MediaServer", "Internet Radio" and "Online Music"; only "MediaServer"
	 * leads setTransportURI to send a track, and only "Internet Radio" turns on stall detection in
	 * the position poll.
	 */
	public static String SERVER_TYPE = "";
	public static String MusicContainerID;
	public static String albumContainerID;
	public static String artistContainerID;
	public static String playlistContainerID;
	public static String allContainerID;
	public static String curContainerID;
	public static int albumContainerChildcount = 0;
	public static int artistContainerChildcount = 0;
	public static int playlistContainerChildcount = 0;
	public static int allContainerChildcount = 0;
	/**
	 * Paging offsets for the list loaders; initMusicList resets the five browse offsets to 0, and
	 * MSG_LOAD_AND_SAVE_ALL_LIST_FIN resets loadAllToDBPostion.
	 */
	public static long loadPostion = 0;
	public static long loadAlbumListPostion = 0;
	public static long loadArtistListPostion = 0;
	public static long loadPlayListPostion = 0;
	public static long loadAllPostion = 0;
	public static long loadAllToDBPostion = 0;
	/**
	 * Page sizes for how many entries are fetched per request; this class only declares them.
	 */
	public static long MAX_ALBUM_LIST_LOAD = 25;
	public static long MAX_ARTIST_LIST_LOAD = 25;
	public static long MAX_PLAY_LIST_LOAD = 10;
	public static long MAX_ALL_LIST_LOAD = 250;
	public static long MAX_ALL_LIST_DB_LOAD = 250 ;
	/**
	 * Set to false together in initMusicList and to true together when
	 * MSG_LOAD_AND_SAVE_ALL_LIST_FIN arrives, whether the library came from the cache or was just
	 * saved.
	 */
	public static boolean albumLoadFin = false;
	public static boolean artistLoadFin = false;
	public static boolean playlistLoadFin = false;
	public static boolean allLoadFin = false;
	public static boolean loadMusicListThreadAlive = false;
	private static long loadAllMusicListToDBThreadTime = 0;
	private static long LoadMusicListTempTime = 0;
	public static ArrayList<HashMap> AlbumArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> ArtistArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> PlayArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> AllArrayList = new ArrayList<HashMap>();
	/**
	 * Holds two lists built in onCreate: index 0 is the recently played list fed by
	 * AddToRecentlyPlay and index 1 is the user's list fed by ADD_MUSIC_TO_PLAY_LIST. Element 0 of
	 * each is a header map (ID "MyPlayList0" or "MyPlayList1"), so songs start at index 1, and
	 * both size caps count the header.
	 */
	public static ArrayList<ArrayList> MyPlayArrayList = new ArrayList<ArrayList>();
	/**
	 * Filled in onCreate with the very list objects AlbumArrayList, ArtistArrayList, PlayArrayList
	 * and AllArrayList, in that order, so it is indexed by AlbumsPage..AllPage and any change to a
	 * page list shows through here.
	 */
	public static ArrayList<ArrayList> FOURPAGEArrayList = new ArrayList<ArrayList>();
	/**
	 * playInfoIDList is the active play queue: each entry is "<trackID>/BfytfDFDaad/<albumArtUri
	 * or the text null>", curPosition indexes it, and setLocalTransportURI splits each entry on
	 * that separator.
	 */
	public static ArrayList<HashMap> playInfoList = new ArrayList<HashMap>();
	public static ArrayList<String> playInfoIDList = new ArrayList<String>();
	public static ArrayList<HashMap> albumArtInfoList =  new ArrayList<HashMap>();
	/**
	 * Rebuilt with the plain track IDs, in cursor order, whenever a queue is built from the
	 * database in SEND_CUR_PLAY_LIST.
	 */
	public static String[] IDArgs = null;
	public static ArrayList<HashMap> AlbumTempArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> ArtistTempArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> PlayTempArrayList = new ArrayList<HashMap>();
	public static ArrayList<HashMap> AllTempArrayList = new ArrayList<HashMap>();
	public static ArrayList<String> AlbumArrayListID = new ArrayList<String>();
	public static ArrayList<String> ArtistArrayListID = new ArrayList<String>();
	public static ArrayList<String> PlayArrayListID = new ArrayList<String>();
	public static ArrayList<String> AllArrayListID = new ArrayList<String>();
	public static ArrayList<ArrayList> FOURPAGEArrayListID = new ArrayList<ArrayList>();
	/**
	 * One entry per page: true when that page's list holds tracks rather than containers.
	 * refleshMyPlayList sets the PlayListsPage entry to true, and LoadMyPlayList adds the two
	 * header rows only while it is false.
	 */
	public static boolean[] isITEM = new boolean[4];
	/**
	 * Indices into ResponseFlag, one per action kind; the 13 values 0 to 12 match its length of
	 * 13.
	 */
	public static final int
	stopRe = 0,
	playRe = 1,
	pauseRe = 2,
	setUriRe = 3,
	getVolRe = 4,
	setVolRe = 5,
	seekRe = 6,
	getPosRe = 7,
	getTraRe = 8,
	setMute = 9,
	getMute = 10,
	getCurAct = 11,
	getCurInfo = 12;
	public static int curPlayListNum = 0;
	public static String curFilterString = null;
	public static int curPosition = 0;
	public static String curAlbumArtUri = "";
	/**
	 * True while this app is not the one driving playback: set when the renderer reports a URI
	 * other than curPlayURI, when the renderer is removed, or when the list ends;
	 * setLocalTransportURI clears it. While it is true, STOPPED or NO_MEDIA_PRESENT does not
	 * advance to the next song, and shutdown skips sending Stop.
	 */
	public static boolean hasBeenControl = true;
	public static boolean isPlaying = false;
	public static boolean needRefleshMusicList = true;
	public static String curBrowsePlayListID = null;
	public static boolean hasSendMusicBefore = false;
	
	/**
	 * Takes REPEAT_OFF (0), REPEAT_ON (1) or REPEAT_ONE (2) and starts as REPEAT_ON; nextSong and
	 * previousSong branch on it.
	 */
	public static int RepeatMode = 1;
	public static int REPEAT_OFF = 0;
	public static int REPEAT_ON = 1;
	public static int REPEAT_ONE = 2;
	public static boolean isListOver = false;
	public static boolean ismodeShuffleOn = false;
	/**
	 * Last valid queue index, kept equal to size minus one; for an empty queue it is -1, so the
	 * "curPosition < songNum" checks in nextSong are false.
	 */
	public static int songNum = 0;
	public static int curPlayListSize = 0;
	public static String song_name_text = null;
	public static String song_artists_text = null;
	/**
	 * Display strings for the track length and the elapsed time, written by the position poll and
	 * set to "" by closeGetPosInfoTimer.
	 */
	public static String trackDuration = " ";
	public static String playTime = " ";
	public static int PlayProcess = 0;
	public static int curVolume = 0;
	/**
	 * Time of the last SetVolume sent; setVolume drops any call made within MAX_TIME_SET_VOLUME
	 * (200 ms) of it.
	 */
	public static long volumeTempTime = 0;
	private static final String PlaylistCriteria = "upnp:class derivedfrom \"object.container.playlistContainer\" and @refID exists false ";
	private static final String AlbumCriteria = "upnp:class derivedfrom \"object.container.album.musicAlbum\" and @refID exists false ";
    private static final String ArtistCriteria = "upnp:class derivedfrom \"object.container.person.musicArtist\" and @refID exists false ";
    private static final String AllCriteria = "upnp:class derivedfrom \"object.item.audioItem.musicTrack\" and @refID exists false ";
    private static final int MAX_RECENTLY_PLAY_NUM = 50;
	private static final int MAX_MY_PLAY_LIST_NUM = 50;
	/**
	 * Property filter passed to Browse in setLocalTransportURI, so the returned DIDL carries only
	 * title, album, creator, art, duration, size, resource and track number.
	 */
	private static final String FILTER = "dc:title,upnp:album,dc:creator,upnp:albumArtURI,res@duration,res@size,res,upnp:originalTrackNumber";
	
	/**
	 * Maps a 0 to 100 UI level (the index) to the raw level sent to renderers whose model name
	 * contains the string checked in setVolume; index 0 keeps Java's default of 0. Setting UI
	 * level 50 sends 70, and level 100 sends 95. Reading back, getVolume scans from 100 down and
	 * takes the first index whose value equals the raw level or is one below it, so raw 70 matches
	 * index 50 before index 49.
	 */
	public static int[] volumeChangeValue = new int[101];
	static{
		volumeChangeValue[1] = 3;
		volumeChangeValue[2] = 6;
		volumeChangeValue[3] = 9;
		volumeChangeValue[4] = 12;
		volumeChangeValue[5] = 14;
		volumeChangeValue[6] = 16;
		volumeChangeValue[7] = 18;
		volumeChangeValue[8] = 20;
		volumeChangeValue[9] = 22;
		volumeChangeValue[10] = 24;
		volumeChangeValue[11] = 26;
		volumeChangeValue[12] = 28;
		volumeChangeValue[13] = 30;
		volumeChangeValue[14] = 32;
		volumeChangeValue[15] = 34;
		volumeChangeValue[16] = 36;
		volumeChangeValue[17] = 38;
		volumeChangeValue[18] = 40;
		volumeChangeValue[19] = 42;
		volumeChangeValue[20] = 43;
		volumeChangeValue[21] = 44;
		volumeChangeValue[22] = 45;
		volumeChangeValue[23] = 46;
		volumeChangeValue[24] = 47;
		volumeChangeValue[25] = 48;
		volumeChangeValue[26] = 49;
		volumeChangeValue[27] = 50;
		volumeChangeValue[28] = 51;
		volumeChangeValue[29] = 52;
		volumeChangeValue[30] = 53;
		volumeChangeValue[31] = 54;
		volumeChangeValue[32] = 55;
		volumeChangeValue[33] = 56;
		volumeChangeValue[34] = 57;
		volumeChangeValue[35] = 58;
		volumeChangeValue[36] = 59;
		volumeChangeValue[37] = 60;
		volumeChangeValue[38] = 61;
		volumeChangeValue[39] = 62;
		volumeChangeValue[40] = 63;
		volumeChangeValue[41] = 64;
		volumeChangeValue[42] = 65;
		volumeChangeValue[43] = 66;
		volumeChangeValue[44] = 67;
		volumeChangeValue[45] = 68;
		volumeChangeValue[46] = 68;
		volumeChangeValue[47] = 69;
		volumeChangeValue[48] = 69;
		volumeChangeValue[49] = 70;
		volumeChangeValue[50] = 70;
		volumeChangeValue[51] = 71;
		volumeChangeValue[52] = 71;
		volumeChangeValue[53] = 72;
		volumeChangeValue[54] = 72;
		volumeChangeValue[55] = 73;
		volumeChangeValue[56] = 73;
		volumeChangeValue[57] = 74;
		volumeChangeValue[58] = 74;
		volumeChangeValue[59] = 75;
		volumeChangeValue[60] = 75;
		volumeChangeValue[61] = 76;
		volumeChangeValue[62] = 76;
		volumeChangeValue[63] = 77;
		volumeChangeValue[64] = 77;
		volumeChangeValue[65] = 78;
		volumeChangeValue[66] = 78;
		volumeChangeValue[67] = 79;
		volumeChangeValue[68] = 79;
		volumeChangeValue[69] = 80;
		volumeChangeValue[70] = 80;
		volumeChangeValue[71] = 81;
		volumeChangeValue[72] = 81;
		volumeChangeValue[73] = 82;
		volumeChangeValue[74] = 82;
		volumeChangeValue[75] = 83;
		volumeChangeValue[76] = 83;
		volumeChangeValue[77] = 84;
		volumeChangeValue[78] = 84;
		volumeChangeValue[79] = 85;
		volumeChangeValue[80] = 85;
		volumeChangeValue[81] = 86;
		volumeChangeValue[82] = 86;
		volumeChangeValue[83] = 87;
		volumeChangeValue[84] = 87;
		volumeChangeValue[85] = 88;
		volumeChangeValue[86] = 88;
		volumeChangeValue[87] = 89;
		volumeChangeValue[88] = 89;
		volumeChangeValue[89] = 90;
		volumeChangeValue[90] = 90;
		volumeChangeValue[91] = 91;
		volumeChangeValue[92] = 91;
		volumeChangeValue[93] = 92;
		volumeChangeValue[94] = 92;
		volumeChangeValue[95] = 93;
		volumeChangeValue[96] = 93;
		volumeChangeValue[97] = 94;
		volumeChangeValue[98] = 94;
		volumeChangeValue[99] = 95;
		volumeChangeValue[100] = 95;
	}
	
	/**
	 * Same layout as volumeChangeValue, a 0 to 100 index with index 0 left at 0; here entries 99
	 * and 100 both hold 100.
	 */
	public static int[] volumeChangeValue1 = new int[101];
	static{
		volumeChangeValue1[1] = 2;
		volumeChangeValue1[2] = 4;
		volumeChangeValue1[3] = 6;
		volumeChangeValue1[4] = 8;
		volumeChangeValue1[5] = 10;
		volumeChangeValue1[6] = 12;
		volumeChangeValue1[7] = 14;
		volumeChangeValue1[8] = 16;
		volumeChangeValue1[9] = 18;
		volumeChangeValue1[10] = 20;
		volumeChangeValue1[11] = 22;
		volumeChangeValue1[12] = 24;
		volumeChangeValue1[13] = 26;
		volumeChangeValue1[14] = 28;
		volumeChangeValue1[15] = 30;
		volumeChangeValue1[16] = 32;
		volumeChangeValue1[17] = 34;
		volumeChangeValue1[18] = 36;
		volumeChangeValue1[19] = 38;
		volumeChangeValue1[20] = 40;
		volumeChangeValue1[21] = 42;
		volumeChangeValue1[22] = 44;
		volumeChangeValue1[23] = 46;
		volumeChangeValue1[24] = 48;
		volumeChangeValue1[25] = 50;
		volumeChangeValue1[26] = 51;
		volumeChangeValue1[27] = 52;
		volumeChangeValue1[28] = 54;
		volumeChangeValue1[29] = 55;
		volumeChangeValue1[30] = 56;
		volumeChangeValue1[31] = 57;
		volumeChangeValue1[32] = 58;
		volumeChangeValue1[33] = 60;
		volumeChangeValue1[34] = 61;
		volumeChangeValue1[35] = 62;
		volumeChangeValue1[36] = 63;
		volumeChangeValue1[37] = 64;
		volumeChangeValue1[38] = 66;
		volumeChangeValue1[39] = 67;
		volumeChangeValue1[40] = 68;
		volumeChangeValue1[41] = 69;
		volumeChangeValue1[42] = 70;
		volumeChangeValue1[43] = 72;
		volumeChangeValue1[44] = 73;
		volumeChangeValue1[45] = 74;
		volumeChangeValue1[46] = 75;
		volumeChangeValue1[47] = 76;
		volumeChangeValue1[48] = 78;
		volumeChangeValue1[49] = 79;
		volumeChangeValue1[50] = 80;
		volumeChangeValue1[51] = 80;
		volumeChangeValue1[52] = 81;
		volumeChangeValue1[53] = 81;
		volumeChangeValue1[54] = 82;
		volumeChangeValue1[55] = 82;
		volumeChangeValue1[56] = 82;
		volumeChangeValue1[57] = 83;
		volumeChangeValue1[58] = 83;
		volumeChangeValue1[59] = 84;
		volumeChangeValue1[60] = 84;
		volumeChangeValue1[61] = 84;
		volumeChangeValue1[62] = 85;
		volumeChangeValue1[63] = 85;
		volumeChangeValue1[64] = 86;
		volumeChangeValue1[65] = 86;
		volumeChangeValue1[66] = 86;
		volumeChangeValue1[67] = 87;
		volumeChangeValue1[68] = 87;
		volumeChangeValue1[69] = 88;
		volumeChangeValue1[70] = 88;
		volumeChangeValue1[71] = 88;
		volumeChangeValue1[72] = 89;
		volumeChangeValue1[73] = 89;
		volumeChangeValue1[74] = 90;
		volumeChangeValue1[75] = 90;
		volumeChangeValue1[76] = 90;
		volumeChangeValue1[77] = 91;
		volumeChangeValue1[78] = 91;
		volumeChangeValue1[79] = 92;
		volumeChangeValue1[80] = 92;
		volumeChangeValue1[81] = 92;
		volumeChangeValue1[82] = 93;
		volumeChangeValue1[83] = 93;
		volumeChangeValue1[84] = 94;
		volumeChangeValue1[85] = 94;
		volumeChangeValue1[86] = 94;
		volumeChangeValue1[87] = 95;
		volumeChangeValue1[88] = 95;
		volumeChangeValue1[89] = 96;
		volumeChangeValue1[90] = 96;
		volumeChangeValue1[91] = 96;
		volumeChangeValue1[92] = 97;
		volumeChangeValue1[93] = 97;
		volumeChangeValue1[94] = 98;
		volumeChangeValue1[95] = 98;
		volumeChangeValue1[96] = 98;
		volumeChangeValue1[97] = 99;
		volumeChangeValue1[98] = 99;
		volumeChangeValue1[99] = 100;
		volumeChangeValue1[100] = 100;
	}
	
	/**
	 * Same layout as volumeChangeValue, a 0 to 100 index with index 0 left at 0; here entries 99
	 * and 100 both hold 100.
	 */
	public static int[] volumeChangeValue2 = new int[101];
	static{
		volumeChangeValue2[1] = 3;
		volumeChangeValue2[2] = 6;
		volumeChangeValue2[3] = 9;
		volumeChangeValue2[4] = 12;
		volumeChangeValue2[5] = 15;
		volumeChangeValue2[6] = 18;
		volumeChangeValue2[7] = 21;
		volumeChangeValue2[8] = 24;
		volumeChangeValue2[9] = 26;
		volumeChangeValue2[10] = 28;
		volumeChangeValue2[11] = 30;
		volumeChangeValue2[12] = 32;
		volumeChangeValue2[13] = 34;
		volumeChangeValue2[14] = 36;
		volumeChangeValue2[15] = 38;
		volumeChangeValue2[16] = 40;
		volumeChangeValue2[17] = 42;
		volumeChangeValue2[18] = 44;
		volumeChangeValue2[19] = 46;
		volumeChangeValue2[20] = 48;
		volumeChangeValue2[21] = 50;
		volumeChangeValue2[22] = 51;
		volumeChangeValue2[23] = 53;
		volumeChangeValue2[24] = 54;
		volumeChangeValue2[25] = 55;
		volumeChangeValue2[26] = 56;
		volumeChangeValue2[27] = 57;
		volumeChangeValue2[28] = 58;
		volumeChangeValue2[29] = 59;
		volumeChangeValue2[30] = 60;
		volumeChangeValue2[31] = 61;
		volumeChangeValue2[32] = 62;
		volumeChangeValue2[33] = 63;
		volumeChangeValue2[34] = 64;
		volumeChangeValue2[35] = 65;
		volumeChangeValue2[36] = 66;
		volumeChangeValue2[37] = 67;
		volumeChangeValue2[38] = 68;
		volumeChangeValue2[39] = 69;
		volumeChangeValue2[40] = 70;
		volumeChangeValue2[41] = 71;
		volumeChangeValue2[42] = 72;
		volumeChangeValue2[43] = 73;
		volumeChangeValue2[44] = 74;
		volumeChangeValue2[45] = 75;
		volumeChangeValue2[46] = 76;
		volumeChangeValue2[47] = 77;
		volumeChangeValue2[48] = 78;
		volumeChangeValue2[49] = 79;
		volumeChangeValue2[50] = 80;
		volumeChangeValue2[51] = 80;
		volumeChangeValue2[52] = 81;
		volumeChangeValue2[53] = 81;
		volumeChangeValue2[54] = 82;
		volumeChangeValue2[55] = 82;
		volumeChangeValue2[56] = 82;
		volumeChangeValue2[57] = 83;
		volumeChangeValue2[58] = 83;
		volumeChangeValue2[59] = 84;
		volumeChangeValue2[60] = 84;
		volumeChangeValue2[61] = 84;
		volumeChangeValue2[62] = 85;
		volumeChangeValue2[63] = 85;
		volumeChangeValue2[64] = 86;
		volumeChangeValue2[65] = 86;
		volumeChangeValue2[66] = 86;
		volumeChangeValue2[67] = 87;
		volumeChangeValue2[68] = 87;
		volumeChangeValue2[69] = 88;
		volumeChangeValue2[70] = 88;
		volumeChangeValue2[71] = 88;
		volumeChangeValue2[72] = 89;
		volumeChangeValue2[73] = 89;
		volumeChangeValue2[74] = 90;
		volumeChangeValue2[75] = 90;
		volumeChangeValue2[76] = 90;
		volumeChangeValue2[77] = 91;
		volumeChangeValue2[78] = 91;
		volumeChangeValue2[79] = 92;
		volumeChangeValue2[80] = 92;
		volumeChangeValue2[81] = 92;
		volumeChangeValue2[82] = 93;
		volumeChangeValue2[83] = 93;
		volumeChangeValue2[84] = 94;
		volumeChangeValue2[85] = 94;
		volumeChangeValue2[86] = 94;
		volumeChangeValue2[87] = 95;
		volumeChangeValue2[88] = 95;
		volumeChangeValue2[89] = 96;
		volumeChangeValue2[90] = 96;
		volumeChangeValue2[91] = 96;
		volumeChangeValue2[92] = 97;
		volumeChangeValue2[93] = 97;
		volumeChangeValue2[94] = 98;
		volumeChangeValue2[95] = 98;
		volumeChangeValue2[96] = 98;
		volumeChangeValue2[97] = 99;
		volumeChangeValue2[98] = 99;
		volumeChangeValue2[99] = 100;
		volumeChangeValue2[100] = 100;
	}
	
	/**
	 * Same layout as volumeChangeValue, a 0 to 100 index with index 0 left at 0; here entries 99
	 * and 100 both hold 90.
	 */
	public static int[] volumeChangeValue3 = new int[101];
	static{
		volumeChangeValue3[1] = 2;
		volumeChangeValue3[2] = 4;
		volumeChangeValue3[3] = 6;
		volumeChangeValue3[4] = 8;
		volumeChangeValue3[5] = 10;
		volumeChangeValue3[6] = 12;
		volumeChangeValue3[7] = 14;
		volumeChangeValue3[8] = 16;
		volumeChangeValue3[9] = 18;
		volumeChangeValue3[10] = 20;
		volumeChangeValue3[11] = 22;
		volumeChangeValue3[12] = 24;
		volumeChangeValue3[13] = 25;
		volumeChangeValue3[14] = 26;
		volumeChangeValue3[15] = 27;
		volumeChangeValue3[16] = 28;
		volumeChangeValue3[17] = 29;
		volumeChangeValue3[18] = 30;
		volumeChangeValue3[19] = 31;
		volumeChangeValue3[20] = 32;
		volumeChangeValue3[21] = 33;
		volumeChangeValue3[22] = 34;
		volumeChangeValue3[23] = 35;
		volumeChangeValue3[24] = 36;
		volumeChangeValue3[25] = 37;
		volumeChangeValue3[26] = 38;
		volumeChangeValue3[27] = 39;
		volumeChangeValue3[28] = 40;
		volumeChangeValue3[29] = 41;
		volumeChangeValue3[30] = 42;
		volumeChangeValue3[31] = 43;
		volumeChangeValue3[32] = 44;
		volumeChangeValue3[33] = 45;
		volumeChangeValue3[34] = 46;
		volumeChangeValue3[35] = 47;
		volumeChangeValue3[36] = 48;
		volumeChangeValue3[37] = 49;
		volumeChangeValue3[38] = 50;
		volumeChangeValue3[39] = 51;
		volumeChangeValue3[40] = 52;
		volumeChangeValue3[41] = 53;
		volumeChangeValue3[42] = 54;
		volumeChangeValue3[43] = 55;
		volumeChangeValue3[44] = 56;
		volumeChangeValue3[45] = 57;
		volumeChangeValue3[46] = 58;
		volumeChangeValue3[47] = 59;
		volumeChangeValue3[48] = 60;
		volumeChangeValue3[49] = 61;
		volumeChangeValue3[50] = 62;
		volumeChangeValue3[51] = 63;
		volumeChangeValue3[52] = 64;
		volumeChangeValue3[53] = 65;
		volumeChangeValue3[54] = 66;
		volumeChangeValue3[55] = 67;
		volumeChangeValue3[56] = 68;
		volumeChangeValue3[57] = 69;
		volumeChangeValue3[58] = 69;
		volumeChangeValue3[59] = 70;
		volumeChangeValue3[60] = 70;
		volumeChangeValue3[61] = 71;
		volumeChangeValue3[62] = 71;
		volumeChangeValue3[63] = 72;
		volumeChangeValue3[64] = 72;
		volumeChangeValue3[65] = 73;
		volumeChangeValue3[66] = 73;
		volumeChangeValue3[67] = 74;
		volumeChangeValue3[68] = 74;
		volumeChangeValue3[69] = 75;
		volumeChangeValue3[70] = 75;
		volumeChangeValue3[71] = 76;
		volumeChangeValue3[72] = 76;
		volumeChangeValue3[73] = 77;
		volumeChangeValue3[74] = 77;
		volumeChangeValue3[75] = 78;
		volumeChangeValue3[76] = 78;
		volumeChangeValue3[77] = 79;
		volumeChangeValue3[78] = 79;
		volumeChangeValue3[79] = 80;
		volumeChangeValue3[80] = 80;
		volumeChangeValue3[81] = 81;
		volumeChangeValue3[82] = 81;
		volumeChangeValue3[83] = 82;
		volumeChangeValue3[84] = 82;
		volumeChangeValue3[85] = 83;
		volumeChangeValue3[86] = 83;
		volumeChangeValue3[87] = 84;
		volumeChangeValue3[88] = 84;
		volumeChangeValue3[89] = 85;
		volumeChangeValue3[90] = 85;
		volumeChangeValue3[91] = 86;
		volumeChangeValue3[92] = 86;
		volumeChangeValue3[93] = 87;
		volumeChangeValue3[94] = 87;
		volumeChangeValue3[95] = 88;
		volumeChangeValue3[96] = 88;
		volumeChangeValue3[97] = 89;
		volumeChangeValue3[98] = 89;
		volumeChangeValue3[99] = 90;
		volumeChangeValue3[100] = 90;
	}
	
	/**
	 * Seek target as a percentage of the track, set from outside and read by SetPlayProcess; with
	 * a 240 s track, 25 becomes a seek to 60 s.
	 */
	public static int setPlayPro = 0;
	/**
	 * Both come from the latest GetPositionInfo reply; a duration of 0 makes SetPlayProcess skip
	 * the seek.
	 */
	public static long TrackRemainingSeconds = 0;
	public static long TrackDurationSeconds = 0;
	/**
	 * Time of the last seek sent, for the 1000 ms throttle; while it is still 0 (no seek yet), the
	 * seek thread first sleeps 100 ms.
	 */
	public static long processTempTime = 0;
	/**
	 * Counts consecutive radio position polls whose remaining seconds did not change; once it
	 * passes 5, the stream is sent to the renderer again.
	 */
	private static int TrackStopCount = 0;
	
	
	// NO_MEDIA_PRESENT = 0 , SENDING_PAUSE = 1 , PAUSED = 2 , PLAYING = 3 , SENDING_PLAY = 4 , STOPPED = 5 , SENDING_STOP = 6  , TRANSITIONING = 7 
	public static int PlayerState = 0;
	public static boolean wifiDisconnect = false;
	/**
	 * One flag per action index: true means idle and false means a request is in flight. Each
	 * launcher sends only while its flag is true and sets it to false, and the callback sets it
	 * back to true on success or failure, so a missing reply blocks that action until something
	 * resets the flag.
	 */
	public static boolean[] ResponseFlag = new boolean[13];

	
	/**
	 * Set to true when the current server or renderer is reported gone, so a screen can show the
	 * matching dialog.
	 */
	public static boolean dialogShowDMS = false;
	public static boolean dialogShowDMR = false;
	public static boolean curMute = false;
	/**
	 * The 0 to 100 level saved when muting and restored on unmute; a successful unmute resets it
	 * to 0.
	 */
	public static int muteTempVol = 0;
	// 静音/取消静音失败后的重试次数 (最多重试2次)
	private int volumeMuteRetry = 0;
	/**
	 * Resolved from the current renderer each time MUSIC_LIST_START arrives; the two services stay
	 * null until then, and the volume and transport methods use them as given.
	 */
	private Device choosenMediaRendererDevice;
	private org.teleal.cling.model.meta.Service AVTransportServer;
	private org.teleal.cling.model.meta.Service RenderingControl;
	/**
	 * Pseudo-device entries with the same keys as the device maps, a null UDN and a null image,
	 * built once in onCreate.
	 */
	private HashMap internetRadioInfo;
	private HashMap jamendoMusicInfo;
	public static String SongInfo = "";
 	
	private Context myCon;
	
	/**
	 * Message codes handled by mHandler; codes without a case there, such as MSG_LOAD_FOUR_ID_FIN,
	 * reach the default branch and do nothing.
	 */
	final int MSG_INIT_OK = 1;
	final int MSG_START_BROWSE_MUSICLIST = 2;
	final int MSG_INIT_MUSIC_LIST_FIN = 3;
	final int MSG_INIT_ALBUM_LIST_FIN = 4;
	final int MSG_INIT_ARTIST_LIST_FIN = 5;
	final int MSG_INIT_PLAY_LIST_FIN = 6;
	final int MSG_INIT_ALL_LIST_FIN = 7;
	final int MSG_REFLESH_MUSICLIST = 8;
	final int MSG_LOAD_CONTAINER_FIN = 9;
	final int MSG_LOAD_FOUR_ID_FIN = 11;
	final int MSG_GET_UPNP_START = 12;
	final int MSG_PLAY_MUSIC_GUI_START = 13;
	final int MSG_SET_STOP_FIN = 14;
	final int MSG_SEND_URI_FIN = 15;
	final int MSG_SET_PLAY_FIN = 16;
	final int MSG_GET_POS_FIN = 17;
	final int MSG_GET_TRA_INFO_FIN = 18;
	final int MSG_GET_VOL_FIN = 19;
	final int MSG_SET_VOL_FIN = 20;
	final int MSG_PLAY_MUSIC_NEXT_SONG = 21;
	final int MSG_PLAY_MUSIC_PREV_SONG = 22;
	final int MSG_PLAY_MUSIC_PLAY = 23;
	final int MSG_PLAY_MUSIC_PAUSE = 24;
	final int MSG_SET_PAUSE_FIN = 25;
	final int MSG_REFLESH_DEVICE_LIST = 26;
	final int MSG_DEVICE_REFLESH_START = 27;
	final int MSG_PLAY_MUSIC_STOP = 29;
	final int MSG_SHUT_DOWN_MUSIC_PLAYING = 30;
	final int MSG_DMS_REMOTE = 32;
	final int MSG_DMR_REMOTE = 33;
	final int MSG_SCAN_MUSIC_START = 34;
	final int MSG_FINISH_INIT = 35;
	final int MSG_NO_NETWORK_FOUND = 36;
	final int MSG_LOAD_PLAY_LIST_DATA = 39;
	final int MSG_OUT_TIME = 41;
	final int MSG_PLAY_MUSIC_SET_PROGRESS = 42;
	final int MSG_SET_VOL_MUTE_FIN = 43;
	final int MSG_GET_VOL_MUTE_FIN = 44;
	final int MSG_SEARCHMUSIC_ALLLIST_FIN = 46;
	final int MSG_LOADMUSIC_PLAYLIST_FIN = 47;
	final int MSG_LOADMUSIC_ALLLIST_FIN = 48;
	final int MSG_GO_ON_LOAD_ALL_LIST = 49;
	final int MSG_LOAD_AND_SAVE_ALL_LIST_FIN = 50;
	final int MSG_GRT_MEDIA_INFO_FIN = 51;
	final int MSG_SET_JAM_STOP_FIN = 52;
	
	
	/**
	 * Broadcast action names this service registers for in onStart.
	 */
	private final String REFLESH_MUSIC_LIST = "REFLESH_MUSIC_LIST";
	private final String MUSIC_LIST_START = "MUSIC_LIST_START";
	private final String SEND_CUR_PLAY_LIST = "SEND_CUR_PLAY_LIST";
	private final String CHOOSE_DEVICE_START = "CHOOSE_DEVICE_START";
	private final String LOADING_PAGE_START = "LOADING_PAGE_START";
	private final String PLAY_MUSIC_GUI_START = "PLAY_MUSIC_GUI_START";
	private final String PLAY_MUSIC_SET_VOLUME = "PLAY_MUSIC_SET_VOLUME";
	private final String PLAY_MUSIC_GET_VOLUME = "PLAY_MUSIC_GET_VOLUME";
	private final String PLAY_MUSIC_NEXT_SONG = "PLAY_MUSIC_NEXT_SONG";
	private final String PLAY_MUSIC_PREV_SONG = "PLAY_MUSIC_PREV_SONG";
	private final String PLAY_MUSIC_PLAY = "PLAY_MUSIC_PLAY";
	private final String PLAY_MUSIC_PAUSE = "PLAY_MUSIC_PAUSE";
	private final String PLAY_MUSIC_GUI_CLO = "PLAY_MUSIC_GUI_CLO";
	private final String SET_CHOOSE_DEVICE_DMS = "SET_CHOOSE_DEVICE_DMS";
	private final String SET_CHOOSE_DEVICE_DMR = "SET_CHOOSE_DEVICE_DMR";
	private final String CHOOSE_DEVICE_CLO = "CHOOSE_DEVICE_CLO";
	private final String DEVICE_REFLESH_START = "DEVICE_REFLESH_START";
	private final String ADD_MUSIC_TO_PLAY_LIST = "ADD_MUSIC_TO_PLAY_LIST";
	private final String DEL_MUSIC_TO_PLAY_LIST = "DEL_MUSIC_TO_PLAY_LIST";
	private final String SHUT_DOWN_MUSIC_PLAYING = "SHUT_DOWN_MUSIC_PLAYING";
	private final String UPNP_INIT_FIN = "UPNP_INIT_FIN";
	private final String SCAN_MUSIC_FIN = "SCAN_MUSIC_FIN";
	private final String NO_NETWORK_FOUND = "NO_NETWORK_FOUND";
	private final String FOUND_NETWORK_CONNECT = "FOUND_NETWORK_CONNECT";
	private final String PLAY_MUSIC_SET_PROGRESS = "PLAY_MUSIC_SET_PROGRESS";
	private final String START_OUT_TIME_TASK = "START_OUT_TIME_TASK";
	private final String CLOSE_OUT_TIME_TASK = "CLOSE_OUT_TIME_TASK";
	private final String CHOOSE_DEVICE_DMS_CHANCE = "CHOOSE_DEVICE_DMS_CHANCE";
	private final String CHOOSE_DEVICE_DMR_CHANCE = "CHOOSE_DEVICE_DMR_CHANCE";
	private final String PLAY_MUSIC_SET_VOL_MUTE = "PLAY_MUSIC_SET_VOL_MUTE";
	private final String PLAY_MUSIC_GET_VOL_MUTE = "PLAY_MUSIC_GET_VOL_MUTE";
	private final String GET_CUR_ACT_FIN_SEEK_ABLE = "GET_CUR_ACT_FIN_SEEK_ABLE";
	private final String STOP_GET_POSITION = "STOP_GET_POSITION";
	private final String RESTART_GET_POSITION = "RESTART_GET_POSITION";
	private final String PLAY_MUSIC_PLAY_AGAIN = "PLAY_MUSIC_PLAY_AGAIN";
	private final String SHOUTCAST_GET_STATION_PLS_FIN = "SHOUTCAST_GET_STATION_PLS_FIN";
	private final String JAMENDO_SEND_CUR_PALY_LIST = "JAMENDO_SEND_CUR_PALY_LIST";
	private final String PLAY_JAM_RADIO_STOP = "PLAY_JAM_RADIO_STOP";
	
	/**
	 * Indices into isActivityStart.
	 */
	final int LoadingPageActivity = 0;
	final int ChooseDeviceActivity = 1;
	final int MusicListActivity = 2;
	final int PlayMusicGUIActivity = 3;
	
	/**
	 * Every Timer here is cancelled, set to null and recreated by its start and close helpers,
	 * because a cancelled java.util.Timer cannot schedule another task.
	 */
	private Timer refleshDeviceInfoTimer = new Timer(true);
	private TimerTask refleshDeviceInfo;
	private int MediaRenderer = 0;
	private int MediaServer = 1;
	private UDN curDMSudn = null;
	private UDN curDMRudn = null;
	/**
	 * True from MSG_DEVICE_REFLESH_START until the next device-list rebuild or CHOOSE_DEVICE_CLO;
	 * while it is true, removal messages leave the current devices selected so a manual refresh
	 * does not look like a device loss.
	 */
	private boolean deviceRefleshing = false;
	private Timer deviceRemoteTimer = new Timer(true);
	private TimerTask deviceRemoteTask;
	/**
	 * Grace-period state for a renderer that dropped: deviceRemoteTimer sets isRealRemote to true,
	 * and onDeviceAdded clears both fields if the same UDN returns.
	 */
	private boolean isRealRemote = false;
	private UDN isRealRemoteUdn = null;
	
	/**
	 * Read by LoadPlayListData; BrowseStatus is set to "Loading" while a playlist load is pending
	 * and to "Null" when it is done.
	 */
	private List<Item> browseItem = null;
	private List<Container> browseContainer = null;
	private String BrowseStatus = "Null";
	
	private Thread loadMusicListThread = new Thread();
	private boolean loadMusicListCancel = false;
	private Thread loadAllMusicListToDBThread = new Thread();
	private boolean isLoadingDir = false;
	
	private final int AlbumsPage = 0;
	private final int ArtistsPage = 1;
	private final int PlayListsPage = 2;
	private final int AllPage = 3;
	private final int QueueListPage = 4;
	private String ObjectMusicTrack = "object.item.audioItem.musicTrack";
	/**
	 * Queue index chosen by SEND_CUR_PLAY_LIST and copied into curPosition; when no entry matches,
	 * it keeps its previous value.
	 */
	private int curPlayListPos = 0;
	/**
	 * URI last accepted by the renderer; getMediaInfo treats a different current URI as another
	 * controller having taken over, and getCurrentTransportActions checks it for an mp3 extension.
	 */
	private String curPlayURI = "";
	private Timer getMediaInfoTimer = new Timer(true);
	private TimerTask getMediaInfoTask;
	private final int MyPlayList0 = 0;
	private final int MyPlayList1 = 1;
	
	private Thread loadAlbumArt = new Thread();
	private boolean loadAlbumArtCancel = false;
	
	private final int S_ID = 0;
	private final int S_ALBUMARTURI = 1;
	
	private Timer getPosInfoTimer = new Timer(true);
	private TimerTask getPosInfo;
	private Timer outTimeTimer = new Timer(true);
	private TimerTask outTime;
	private Timer seekFinDelayTimer = new Timer(true);
	private TimerTask seekFinDelayTask;
	private Timer jamendoRadioCallBackTimer = new Timer(true);
	private TimerTask jamendoRadioCallBackTask;
	
	/**
	 * Throttle windows in milliseconds: volume changes at most every 200 ms and seeks at most
	 * every 1000 ms.
	 */
	private final int MAX_TIME_SET_VOLUME = 200;
	private final int MAX_TIME_SET_PROCESS = 1000;
	/**
	 * Transport state text from the last GetTransportInfo reply, such as "PLAYING" or "STOPPED",
	 * mapped by getTraInfoFinImpl.
	 */
	private String curTraState = "";
	/**
	 * True after a queue was just built from a list tap; it keeps a STOPPED or NO_MEDIA_PRESENT
	 * report from the old track from skipping ahead, and is cleared once PLAYING is seen or next
	 * or previous is pressed.
	 */
	private boolean isMusicListClick = false;
	/**
	 * isShutingDownMusic makes a stop finish with SHUT_DOWN_MUSIC_FIN and ends stop retries at
	 * once; isJustShutingDownMusic makes the next stop completion end there instead of sending
	 * Play.
	 */
	private boolean isShutingDownMusic = false;
	private boolean isJustShutingDownMusic = false;
	
	// NO_MEDIA_PRESENT = 0 , SENDING_PAUSE = 1 , PAUSED = 2 , PLAYING = 3 , SENDING_PLAY = 4 , STOPPED = 5 , SENDING_STOP = 6  , TRANSITIONING = 7 
	private final int NO_MEDIA_PRESENT = 0;
	private final int SENDING_PAUSE = 1;
	private final int PAUSED = 2;
	private final int PLAYING = 3;
	private final int SENDING_PLAY = 4;
	private final int STOPPED = 5;
	private final int SENDING_STOP = 6;
	private final int TRANSITIONING = 7;
	
	/**
	 * Consecutive failure counters: Play gives up after 10 with a timeout message, Stop after 10,
	 * the position poll stops after 3, and transport info simply wraps at 3.
	 */
	private int StopRetry = 0;
	private int PlayRetry = 0;
	private int GetPosRetry = 0;
	private int GetTraRetry = 0;
	
	private BroadcastReceiver UPNPPlayerServerBro = new BroadcastReceiver()
	{

		// Runs on the main thread, since the receiver is registered without a handler. It
		// dispatches on the action name; most branches only post a handler message, while queue
		// building, the play-list edits and the volume and mute calls are done directly here.
		@Override
		public void onReceive(Context context, Intent intent) {
			mLog.i("Acme_Remote_Log_Type 2", "UPNPPlayerServer BroadcastReceiver : " + intent.getAction());
			if(intent.getAction().equals(UPNP_INIT_FIN))
			{
				// The device listener is attached before the service is read so that later add and
				// remove events reach upnpListener; the music scan then starts through the
				// handler.
				MainActivity.UPNP_PROCESSOR.addDevicesListener(upnpListener);
				upnpService = MainActivity.UPNP_PROCESSOR.get();
				sendMSG(MSG_SCAN_MUSIC_START);
			}
			else if(intent.getAction().equals(SCAN_MUSIC_FIN))
			{
				sendMSG(MSG_FINISH_INIT);
			}
			else if(intent.getAction().equals(MUSIC_LIST_START))
			{
				isActivityStart[MusicListActivity] = true;
				// The renderer and its AVTransport and RenderingControl services are looked up
				// again each time the list screen opens, so a renderer chosen since the last visit
				// is used.
				choosenMediaRendererDevice = MainActivity.UPNP_PROCESSOR.getCurrentDMR();
				if(choosenMediaRendererDevice != null)
				{
					AVTransportServer = choosenMediaRendererDevice.findService(new UDAServiceType("AVTransport"));
					RenderingControl  = choosenMediaRendererDevice.findService(new UDAServiceType("RenderingControl"));
				}
				// Loading is started only once per needRefleshMusicList, and the branch depends on
				// the source type: a media server is browsed here, while radio and online sources
				// are handed to other receivers by broadcast.
				if(needRefleshMusicList)
				{
					if(SERVER_TYPE.equals("MediaServer"))
					{
						sendMSG(MSG_START_BROWSE_MUSICLIST);
					}
					else if(SERVER_TYPE.equals("Internet Radio"))
					{
						sendBRO("START_LOAD_RADIO_LIST");
					}
					else if(SERVER_TYPE.equals("Online Music"))
					{
						Intent i=new Intent();
						i.setAction("START_LOAD_JAM_MUSIC");	
						i.putExtra("needReflesh", false);
						sendBroadcast(i);
					}
					needRefleshMusicList = false;
				}
				
				// Starts media-info polling for whatever the renderer is playing; the try keeps a
				// failure here from ending the receiver.
				try
				{
					getMediaInfo(AVTransportServer);
				}
				catch(Exception e)
				{
					mLog.e(TAG, "MUSIC_LIST_START getMediaInfo " + e);
				}
			}
			else if(intent.getAction().equals(REFLESH_MUSIC_LIST))
			{
				sendMSG(MSG_REFLESH_MUSICLIST);
			}
			else if(intent.getAction().equals(SEND_CUR_PLAY_LIST))
			{
				// Builds the play queue for the page the tap came from and starts playing the
				// tapped track. A tap on the queue page itself (QueueListPage) keeps the earlier
				// page number and filter, so the queue's origin is not lost.
				int pageNum = intent.getExtras().getInt("pageNum");
				String ID = intent.getExtras().getString("ID");
				String filter = intent.getExtras().getString("filter");
				if(pageNum != QueueListPage)
				{
					curPlayListNum = pageNum;
					curFilterString = filter;
				}
				// The user's list is copied from MusicList; entries are matched with startsWith
				// because each one carries the separator and art suffix after the ID.
				if(pageNum == PlayListsPage)
				{
					playInfoIDList.clear();
					playInfoIDList.addAll(MusicList.MyPlayArrayList1ID);
					for(int i = 0;i < playInfoIDList.size();i ++)
					{
						String playInfoID = playInfoIDList.get(i);
						if(playInfoID.startsWith(ID))
						{
							curPlayListPos = i;
							break;
						}
					}
					
				}
				else if(pageNum == QueueListPage)
				{
					for(int i = 0;i < playInfoIDList.size();i ++)
					{
						String playInfoID = playInfoIDList.get(i);
						if(playInfoID.startsWith(ID))
						{
							curPlayListPos = i;
							break;
						}
					}
				}
				else
				{
					// Album, artist and all-track pages are read from this server's database
					// table, whose name is "T" plus the UDN identifier with hyphens removed; for
					// example "1234-abcd" gives "T1234abcd".
					Device MediaServerDevice = MainActivity.UPNP_PROCESSOR.getCurrentDMS();
					UDN udnType = MediaServerDevice.getIdentity().getUdn();
					String UDN = udnType.getIdentifierString();
					UDN = "T" + UDN.replace("-", "");
					MusicListDBHelper musicListDBHelper = new MusicListDBHelper(getApplicationContext(),UDN);
					Cursor c = getCursor(pageNum,musicListDBHelper,UDN,filter);
					playInfoIDList.clear();
					if(c != null)
					{
						if(c.getCount() != 0)
						{
							c.moveToFirst();
							int i = 0;
							IDArgs = new String[c.getCount()];
							do
							{
								String id = c.getString(c.getColumnIndex("ID"));
								String AlbumArtUri = c.getString(c.getColumnIndex("AlbumArtUri"));
								// A missing art URI is stored as the text "null" so the entry
								// always splits into two parts: String.split drops trailing empty
								// strings, so "id/BfytfDFDaad/" would yield only one part and
								// index 1 would throw in setLocalTransportURI.
								if(AlbumArtUri == null || AlbumArtUri.isEmpty())
									AlbumArtUri = "null";
								playInfoIDList.add(id + "/BfytfDFDaad/" + AlbumArtUri);
								// The start position comes from the cursor row whose ID equals the
								// tapped ID exactly; if several rows match, the last one wins.
								if(ID.equals(id))
								{
									curPlayListPos = c.getPosition();
								}
								IDArgs[i] = id;
								i++;
							}
							while(c.moveToNext());
						}
					}
					c.close();
					musicListDBHelper.close();
				}
				// For a queue of 12 tracks, curPlayListSize is 12 and songNum is 11; an empty
				// queue gives 0 and -1, and setLocalTransportURI then sends nothing.
				curPlayListSize = playInfoIDList.size();
				songNum = playInfoIDList.size() - 1;
				curPosition = curPlayListPos;
				// Marking the click keeps the old track's stop report from advancing the new queue
				// before the renderer reports PLAYING.
				isMusicListClick = true;
				setTransportURI();
			}
			else if(intent.getAction().equals(CHOOSE_DEVICE_START))
			{
				isActivityStart[ChooseDeviceActivity] = true;
				sendMSG(MSG_INIT_OK);
				sendBRO("LOADINGPAGE_FIN");
			}
			else if(intent.getAction().equals(LOADING_PAGE_START))
			{
				isActivityStart[LoadingPageActivity] = true;
				sendMSG(MSG_GET_UPNP_START);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_GUI_START))
			{
				isActivityStart[PlayMusicGUIActivity] = true;
				sendMSG(MSG_PLAY_MUSIC_GUI_START);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_SET_VOLUME))
			{
				setVolume(RenderingControl,curVolume);		
			}
			else if(intent.getAction().equals(PLAY_MUSIC_GET_VOLUME))
			{
				getVolume(RenderingControl);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_NEXT_SONG))
			{
				sendMSG(MSG_PLAY_MUSIC_NEXT_SONG);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_PREV_SONG))
			{
				sendMSG(MSG_PLAY_MUSIC_PREV_SONG);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_PLAY))
			{		
				sendMSG(MSG_PLAY_MUSIC_PLAY);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_PAUSE))
			{
				sendMSG(MSG_PLAY_MUSIC_PAUSE);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_GUI_CLO))
			{
				closeGetPosInfoTimer();
			}
			else if(intent.getAction().equals(SET_CHOOSE_DEVICE_DMR))
			{
				set_device_page = MediaRenderer;
			}
			else if(intent.getAction().equals(SET_CHOOSE_DEVICE_DMS))
			{
				set_device_page = MediaServer;
			}
			else if(intent.getAction().equals(CHOOSE_DEVICE_DMS_CHANCE))
			{
				// When the server changes while a renderer is bound and this app is driving it,
				// playback is stopped without restarting: isJustShutingDownMusic makes
				// MSG_SET_STOP_FIN end there. If another controller has the renderer, the flag is
				// cleared and nothing is sent.
				if(MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null && RenderingControl != null)
				{
					isJustShutingDownMusic = true;
					if(!hasBeenControl)
					{
						sendMSG(MSG_PLAY_MUSIC_STOP);
					}
					else
					{
						isJustShutingDownMusic = false;
					}
				}
				// The queue position and the shown play info are reset because the old queue
				// refers to the previous server's tracks.
				curPosition = 0;
				playInfoList.clear();
			}
			else if(intent.getAction().equals(CHOOSE_DEVICE_DMR_CHANCE))
			{
				// Same stop-without-restart handling as for a server change, but the queue
				// position is kept.
				if(MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null && RenderingControl != null)
				{
					isJustShutingDownMusic = true;
					if(!hasBeenControl)
					{
						sendMSG(MSG_PLAY_MUSIC_STOP);
					}
					else
					{
						isJustShutingDownMusic = false;
					}
				}
			}
			else if(intent.getAction().equals(CHOOSE_DEVICE_CLO))
			{
				closeRefleshDeviceInfoTimer();
				deviceRefleshing = false;
			}
			else if(intent.getAction().equals(DEVICE_REFLESH_START))
			{
				sendMSG(MSG_DEVICE_REFLESH_START);
			}
			else if(intent.getAction().equals(ADD_MUSIC_TO_PLAY_LIST))
			{
				// Adds the tapped row of the given page to the user's list, unless a row with the
				// same ID is already there or the list is full.
				int position = intent.getExtras().getInt("position");
				int page = intent.getExtras().getInt("page");
				ArrayList<HashMap> curArrayList = FOURPAGEArrayList.get(page);
				// The row is copied with a shallow clone, so the isITEM and isItemCanAdd keys
				// written below do not change the page's own row.
				HashMap value = (HashMap)(curArrayList.get(position).clone());
				ArrayList<HashMap> tempPlayList = MyPlayArrayList.get(MyPlayList1);
				boolean hasBeenAdd = false;
				for(HashMap tempValue : tempPlayList)
				{
					String tempID = (String)tempValue.get("ID");
					if(tempID != null && tempID.equals(value.get("ID")))
					{
						String toastString1 = "\"" + (String)value.get("Title") + "\"";
						String toastString2 = " have been added to My Play List !";
						String toastString3 = "";
						showToast(toastString1,toastString2,toastString3);
						hasBeenAdd = true;
						break;
					}
				}
				if(!hasBeenAdd)
				{
					// The size includes the header row, so the list is full at 49 songs plus the
					// header.
					if(tempPlayList.size() == MAX_MY_PLAY_LIST_NUM)
					{
						String toastString1 = "My Play List is Full !";
						String toastString2 = "Max Size is " + MAX_MY_PLAY_LIST_NUM + ".";
						String toastString3 = "";
						showToast(toastString1,toastString2,toastString3);
					}
					else
					{
						value.put("isITEM", true);
						value.put("isItemCanAdd", false);
						mLog.w("ADD_MUSIC_TO_PLAY_LIST", "value : " + value.get("Title"));
						tempPlayList.add(value);
					}
				}
				// The playlist page is refreshed only when the user's list is the one being
				// browsed, so other pages are left alone.
				if(curBrowsePlayListID != null && curBrowsePlayListID.equals(tempPlayList.get(0).get("ID")))
				{
					refleshMyPlayList(MyPlayList1);
				}
			}
			else if(intent.getAction().equals(DEL_MUSIC_TO_PLAY_LIST))
			{
				// position counts song rows from 0, and the header sits at index 0, so position +
				// 1 is removed. With a header and 4 songs (size 5), positions 0 to 3 remove
				// indices 1 to 4, and position 4 is skipped by the size check.
				int position = intent.getExtras().getInt("position");
				int page = intent.getExtras().getInt("page");
				ArrayList<HashMap> tempPlayList = MyPlayArrayList.get(MyPlayList1);
				if(position != tempPlayList.size())
				{
					tempPlayList.remove(position + 1);
					if(curBrowsePlayListID != null && curBrowsePlayListID.equals(tempPlayList.get(0).get("ID")) && page == PlayListsPage)
					{
						refleshMyPlayList(MyPlayList1);
					}
				}
			}
			else if(intent.getAction().equals(SHUT_DOWN_MUSIC_PLAYING))
			{
				sendMSG(MSG_SHUT_DOWN_MUSIC_PLAYING);
			}
			else if(intent.getAction().equals(NO_NETWORK_FOUND))
			{
				wifiDisconnect = true;
				sendMSG(MSG_NO_NETWORK_FOUND);
			}
			else if(intent.getAction().equals(FOUND_NETWORK_CONNECT))
			{
				wifiDisconnect = false;
			}
			else if(intent.getAction().equals(PLAY_MUSIC_SET_PROGRESS))
			{
				sendMSG(MSG_PLAY_MUSIC_SET_PROGRESS);
			}
			else if(intent.getAction().equals(START_OUT_TIME_TASK))
			{
				startOutTimeTimer();
			}
			else if(intent.getAction().equals(CLOSE_OUT_TIME_TASK))
			{
				closeOutTimeTimer();
			}
			else if(intent.getAction().equals(Intent.ACTION_PACKAGE_RESTARTED))
			{
				mLog.wtf(TAG, "检测到被关闭");
			}
			else if(intent.getAction().equals(PLAY_MUSIC_SET_VOL_MUTE))
			{
				// Requests the opposite of the current mute state; setVolumeMute does the level
				// save and restore.
				if(curMute)
				{
					setVolumeMute(RenderingControl,!curMute);
				}
				else
				{
					setVolumeMute(RenderingControl,!curMute);
				}
			}
			else if(intent.getAction().equals(PLAY_MUSIC_GET_VOL_MUTE))
			{
				getVolumeMute(RenderingControl);
			}
			else if(intent.getAction().equals(STOP_GET_POSITION))
			{
				closeGetPosInfoTimer();
			}
			else if(intent.getAction().equals(RESTART_GET_POSITION))
			{
				// Restarts position polling with its first poll after 2.5 s.
				GetPositionInfoAction(AVTransportServer,2500);
			}
			else if(intent.getAction().equals(PLAY_MUSIC_PLAY_AGAIN))
			{
				// Position polling is stopped first because setTransportURI re-sends the current
				// queue entry, and the play chain starts polling again when PLAYING is reported.
				closeGetPosInfoTimer();
				setTransportURI();
			}
			else if(intent.getAction().equals(SHOUTCAST_GET_STATION_PLS_FIN))
			{
			}
			else if(intent.getAction().equals(JAMENDO_SEND_CUR_PALY_LIST))
			{
			}
			else if(intent.getAction().equals(PLAY_JAM_RADIO_STOP))
			{
				// Stops media polling and sends Stop with MSG_SET_JAM_STOP_FIN as the completion,
				// which only marks STOPPED; a failed stop with this code is not retried until the
				// 10-failure limit.
				closeGetMediaInfoTimer();
				PlayerState = SENDING_STOP;
				stopSongAction(AVTransportServer,MSG_SET_JAM_STOP_FIN);
			}
		}
	};
	
	public Handler mHandler = new Handler()
	{
		// Runs on the thread that created mHandler, the service's main thread, so callbacks from
		// UPnP and timer threads post here and their state changes happen in one order.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INIT_OK:
				// The device list is first rebuilt after 500 ms and then every 3 s until
				// closeRefleshDeviceInfoTimer or another reschedule.
				refleshDeviceInfo(500,3000);
				sendBRO("SWITCH_DEVICE_LIST");
				break;
			case MSG_START_BROWSE_MUSICLIST:
				initMusicList(MainActivity.UPNP_PROCESSOR.getCurrentDMS());
				break;
			case MSG_INIT_MUSIC_LIST_FIN:
				sendBRO("INIT_MUSIC_LIST_FIN");
				break;
			case MSG_INIT_ALBUM_LIST_FIN:
				sendBRO("INIT_ALBUM_LIST_FIN");
				break;
			case MSG_INIT_ARTIST_LIST_FIN:
				sendBRO("INIT_ARTIST_LIST_FIN");
				break;
			case MSG_INIT_PLAY_LIST_FIN:
				sendBRO("INIT_PLAY_LIST_FIN");
				break;
			case MSG_INIT_ALL_LIST_FIN:
				sendBRO("INIT_ALL_LIST_FIN");
				break;
			case MSG_REFLESH_MUSICLIST:
				// The server's cache log is set to "NO CREAT", which is neither "CREAT FIN" nor
				// "HAVE CREAT", so LoadMusicListPlus skips the cached-library shortcut and starts
				// a new MusicListLoader.
				Device MediaServerDevice = MainActivity.UPNP_PROCESSOR.getCurrentDMS();
				UDN udnType = MediaServerDevice.getIdentity().getUdn();
				String UDN = udnType.getIdentifierString();
				UDN = "T" + UDN.replace("-", "");
				setTableCreat(UDN,"NO CREAT");
				initMusicList(MainActivity.UPNP_PROCESSOR.getCurrentDMS());
				break;
			case MSG_LOAD_CONTAINER_FIN:
				sendBRO("LOAD_CONTAINER_FIN");
				break;
			case MSG_GET_UPNP_START:
				Intent intent = new Intent();
				intent.setAction("SET_CUR_PROCESS");
				intent.putExtra("progress_value", 1);
				sendBroadcast(intent);
				break;
			case MSG_PLAY_MUSIC_GUI_START:
				sendBRO("REFLESH_PLAY_MUSIC_UI");
				if(PlayerState == SENDING_STOP
						&& PlayerState == SENDING_PLAY
						&& PlayerState == SENDING_PAUSE)
				{
					break;
				}
				GetPositionInfoAction(AVTransportServer,1500);
				getVolume(RenderingControl);
				getVolumeMute(RenderingControl);
				break;
			// Stop has finished, and the next step depends on why it was sent: shutdown reports
			// completion, a server or renderer change just ends, and a track change goes on to
			// Play.
			case MSG_SET_STOP_FIN:
				PlayerState = STOPPED;
				closeGetPosInfoTimer();
				if(isShutingDownMusic)
				{
					sendBRO("SHUT_DOWN_MUSIC_FIN");
				}
				else if(isJustShutingDownMusic)
				{
					isJustShutingDownMusic = false;
				}
				else
				{
					playSongAction(AVTransportServer);
				}
				break;
			// After the renderer accepts a new URI, the chain sends Stop, whose completion sends
			// Play; the shown time and progress start again from zero.
			case MSG_SEND_URI_FIN:
				sendMSG(MSG_PLAY_MUSIC_STOP);
				playTime = "00:00";
				PlayProcess = 0;
				break;
			// Play succeeded, so media-info polling starts; its first result leads on to
			// GetTransportInfo.
			case MSG_SET_PLAY_FIN:
				getMediaInfo(AVTransportServer);
				break;
			case MSG_GET_POS_FIN:
				sendBRO("REFLESH_PLAY_PROGRESS_UI");
				break;
			case MSG_GET_TRA_INFO_FIN:
				getTraInfoFinImpl();
				break;
			case MSG_GET_VOL_FIN:
				sendBRO("REFLESH_VOLUME_UI");
				break;
			case MSG_SET_VOL_FIN:
				sendBRO("REFLESH_VOLUME_UI");
				break;
			// A manual skip is not a list tap, so the flag is cleared and the old position poll
			// stops before the new track is chosen.
			case MSG_PLAY_MUSIC_NEXT_SONG:
				isMusicListClick = false;
				closeGetPosInfoTimer();
				nextSong();
				break;
			case MSG_PLAY_MUSIC_PREV_SONG:
				isMusicListClick = false;
				closeGetPosInfoTimer();
				previousSong();
				break;
			case MSG_PLAY_MUSIC_PLAY:
				PlayerState = SENDING_PLAY;
				playSongAction(AVTransportServer);
				break;
			case MSG_PLAY_MUSIC_PAUSE:
				PlayerState = SENDING_PAUSE;
				closeGetPosInfoTimer();
				pauseSongAction(AVTransportServer);
				break;
			case MSG_SET_PAUSE_FIN:
				PlayerState = PAUSED;
				sendBRO("SET_PAUSE_FIN");
				break;
			// After the lists are rebuilt, the server and renderer remembered at
			// MSG_DEVICE_REFLESH_START are selected again so a manual refresh keeps the user's
			// choice, then the saved UDNs are cleared so later periodic rebuilds do not reselect
			// them.
			case MSG_REFLESH_DEVICE_LIST:
				LoadDeviceInfo();
				if(curDMSudn != null)
				{
					MainActivity.UPNP_PROCESSOR.setCurrentDMS(curDMSudn);
					curDMSudn = null;
				}
				if(curDMRudn != null)
				{
					MainActivity.UPNP_PROCESSOR.setCurrentDMR(curDMRudn);
					curDMRudn = null;
				}
				ChooseDevice.refleshDeviceList();
				sendBRO("REFLESH_DEVICE_FIN");
				deviceRefleshing = false;
				break;
			case MSG_PLAY_MUSIC_STOP:
				PlayerState = SENDING_STOP;
				stopSongAction(AVTransportServer,MSG_SET_STOP_FIN);
				break;
			// Finishes at once when there is nothing of ours to stop: no AVTransport service, the
			// player not in PLAYING, or another controller in charge. Otherwise timers are stopped
			// and Stop is sent with isShutingDownMusic set, so its completion reports
			// SHUT_DOWN_MUSIC_FIN.
			case MSG_SHUT_DOWN_MUSIC_PLAYING:
				if(AVTransportServer == null || PlayerState != PLAYING || hasBeenControl)
				{
					sendBRO("SHUT_DOWN_MUSIC_FIN");
				}
				else
				{
					isShutingDownMusic = true;
					closeGetPosInfoTimer();
					closeOutTimeTimer();
					sendMSG(MSG_PLAY_MUSIC_STOP);
				}
				break;
			// The current devices are remembered before cling refreshes its list; the first
			// rebuild waits 10 s to give devices time to answer, then the rebuild repeats every 3
			// s.
			case MSG_DEVICE_REFLESH_START:
				deviceRefleshing = true;
				if(MainActivity.UPNP_PROCESSOR.getCurrentDMS() != null)
					curDMSudn = MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity().getUdn();
				if(MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null)
					curDMRudn = MainActivity.UPNP_PROCESSOR.getCurrentDMR().getIdentity().getUdn();
				MainActivity.UPNP_PROCESSOR.refreshDevicesList();
				refleshDeviceInfo(10000,3000);
				break;
			// Acts only when the removed UDN is the current server and no manual refresh is
			// running; removal of any other server is ignored.
			case MSG_DMS_REMOTE:
				if(!deviceRefleshing && MainActivity.UPNP_PROCESSOR.getCurrentDMS() != null)
				{
					UDN curDMSUdn = MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity().getUdn();
					if(msg.obj.equals(curDMSUdn))
					{
						MainActivity.UPNP_PROCESSOR.clrCurrentDMS();
						closeGetPosInfoTimer();
						closeOutTimeTimer();
						sendBRO("DMS_HAS_REMOTE");
						dialogShowDMS = true;
					}
				}
				break;
			// As for the server, only loss of the current renderer clears it; media-info polling
			// is also stopped here because it targets that renderer.
			case MSG_DMR_REMOTE:
				if(!deviceRefleshing && MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null)
				{
					UDN curDMRUdn = MainActivity.UPNP_PROCESSOR.getCurrentDMR().getIdentity().getUdn();
					if(msg.obj.equals(curDMRUdn))
					{
						MainActivity.UPNP_PROCESSOR.clrCurrentDMR();
						closeGetPosInfoTimer();
						closeOutTimeTimer();
						closeGetMediaInfoTimer();
						sendBRO("DMR_HAS_REMOTE");
						dialogShowDMR = true;
					}
				}
				break;
			case MSG_SCAN_MUSIC_START:
				scanMusic();
				break;
			case MSG_FINISH_INIT:
				sendBRO("FINISH_INIT");
				break;
			case MSG_NO_NETWORK_FOUND:
				closeGetPosInfoTimer();
				closeRefleshDeviceInfoTimer();
				closeOutTimeTimer();
				break;
			case MSG_LOAD_PLAY_LIST_DATA:
				LoadPlayListData();
				LoadMyPlayList();
				break;
			case MSG_PLAY_MUSIC_SET_PROGRESS:
				SetPlayProcess(AVTransportServer);
				break;
			case MSG_OUT_TIME:
				outTimeProcess();
				break;
			case MSG_SET_VOL_MUTE_FIN:
				sendBRO("SET_VOL_MUTE_FIN");
				break;
			case MSG_GET_VOL_MUTE_FIN:
				sendBRO("GET_VOL_MUTE_FIN");
				break;
			case MSG_SEARCHMUSIC_ALLLIST_FIN:
				sendMSG(MSG_LOAD_FOUR_ID_FIN);
				mLog.w("SearchMusicList", "playlistContainerID : " + playlistContainerID);
				mLog.w("SearchMusicList", "allContainerID : " + allContainerID);	
				break;
			case MSG_GO_ON_LOAD_ALL_LIST:
				sendBRO("GO_ON_LOAD_ALL_LIST_FIN");
				break;
			// Reached both when a cached library exists and when saving a freshly loaded one ends,
			// so all four page flags are marked loaded together.
			case MSG_LOAD_AND_SAVE_ALL_LIST_FIN:
				loadAllToDBPostion = 0;
				allLoadFin = true;
				albumLoadFin = true;
				playlistLoadFin = true;
				artistLoadFin = true;
				mLog.wtf("MSG_LOAD_AND_SAVE_ALL_LIST_FIN", "MSG_LOAD_AND_SAVE_ALL_LIST_FIN hahahahahahahahah!!!!!");
				sendBRO("GO_ON_LOAD_ALL_LIST_FIN");
				break;
			// Each media-info result is followed by one GetTransportInfo request, whose reply is
			// mapped in getTraInfoFinImpl.
			case MSG_GRT_MEDIA_INFO_FIN:
				GetTransportInfo(AVTransportServer);
				break;
			// Completion of the PLAY_JAM_RADIO_STOP stop: it marks STOPPED and tells the UI,
			// without starting another track.
			case MSG_SET_JAM_STOP_FIN:
				PlayerState = STOPPED;
				sendBRO("TRA_INFO_STOPPED");
				closeGetPosInfoTimer();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives device add and remove events and turns them into handler messages or the renderer
	 * grace-period timer; the two change callbacks are left empty.
	 */
	public UpnpProcessor.DevicesListener upnpListener = new UpnpProcessor.DevicesListener() {
		
		// Only devices in the "schemas-upnp-org" namespace are handled; servers are reported at
		// once, while renderers go through the grace period below.
		@Override
		public void onDeviceRemoved(Device device) {
			if(device.getType().getNamespace().equals("schemas-upnp-org"))
			{
				if(device.getType().getType().equals("MediaServer"))
				{
					mLog.d("upnpListener", "device remote  :  " + device);
					Message msg = Message.obtain();
					msg.what = MSG_DMS_REMOTE;
					msg.obj = device.getIdentity().getUdn();
					mHandler.sendMessage(msg);
				}
				else if(device.getType().getType().equals("MediaRenderer"))
				{
					mLog.d("upnpListener", "device remote  :  " + device);
					UDN udn = device.getIdentity().getUdn();
					isRealRemoteUdn = udn;
					UDN curDMRUdn = null;
					if(MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null)
					{
						curDMRUdn = MainActivity.UPNP_PROCESSOR.getCurrentDMR().getIdentity().getUdn();
					}
					// Any renderer removal marks playback as no longer ours and clears the shown
					// song, even if the removed renderer is not the current one.
					setControlByOthers();
					// For the current renderer, the removal is reported only if it has not come
					// back within deviceRemoteTimer's 6 s; other renderers are passed straight to
					// MSG_DMR_REMOTE, which ignores them.
					if(udn != null && curDMRUdn != null && udn.equals(curDMRUdn))
					{
						mLog.w("upnpListener", "device remote udn equal udn2 !!");
						deviceRemoteTimer(udn);
						
					}
					else
					{
						mLog.w("upnpListener", "device remote udn Not equal udn2 !!");
						Message msg = Message.obtain();
						msg.what = MSG_DMR_REMOTE;
						msg.obj = udn;
						mHandler.sendMessage(msg);
					}
				}
			}
		}
		
		@Override
		public void onDeviceAdded(Device device) {
			if(device.getType().getNamespace().equals("schemas-upnp-org"))
			{
				if(device.getType().getType().equals("MediaServer"))
				{
					mLog.d("upnpListener", "device add  :  " + device);
				}
				else if(device.getType().getType().equals("MediaRenderer"))
				{
					mLog.d("upnpListener", "device add  :  " + device);
					UDN udn = device.getIdentity().getUdn();
					// A renderer returning with the UDN saved at its removal is selected again,
					// and isRealRemote is cleared so the pending grace timer only logs; the UI is
					// told to close its lost-renderer dialog.
					if(isRealRemoteUdn != null && isRealRemoteUdn.equals(udn))
					{
						mLog.w("upnpListener", "device add udn equal isRealRemoteUdn !!");
						MainActivity.UPNP_PROCESSOR.setCurrentDMR(udn);
						isRealRemote = false;
						isRealRemoteUdn = null;
						sendBRO("DISMISS_DMR_REMOTE_DIALOG");
					}
				}
			}
		}
		
		@Override
		public void onDMSChanged() {
			
		}
		
		@Override
		public void onDMRChanged() {
			
		}
	};
        
	/**
	 * Builds the service's fixed state: foreground notification, message-name table, page and
	 * play-list structures, idle response flags, a cleared cache log and the two pseudo-device
	 * entries.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		mLog.wtf(TAG,"UPNPPlayerServer onCreate !!");
		myCon = this;
		// A permitAll thread policy lifts StrictMode checks on the calling thread, so work such as
		// the synchronous router send in getAlbumArtBody is not flagged there.
		if (Build.VERSION.SDK_INT > 9) 
	    {
	      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	      StrictMode.setThreadPolicy(policy);
	    }
		// Starting in the foreground before other setup keeps the ongoing notification shown for
		// the service's whole life.
		showNotification();
		
		MsgCode.add("null");
		MsgCode.add("MSG_INIT_OK");
		MsgCode.add("MSG_START_BROWSE_MUSICLIST");
		MsgCode.add("MSG_INIT_MUSIC_LIST_FIN");
		MsgCode.add("MSG_INIT_ALBUM_LIST_FIN");
		MsgCode.add("MSG_INIT_ARTIST_LIST_FIN");
		MsgCode.add("MSG_INIT_PLAY_LIST_FIN");
		MsgCode.add("MSG_INIT_ALL_LIST_FIN");
		MsgCode.add("MSG_REFLESH_MUSICLIST");
		MsgCode.add("MSG_LOAD_CONTAINER_FIN");
		MsgCode.add("MSG_LOAD_MUSIC_CON_ID_FIN");
		MsgCode.add("MSG_LOAD_FOUR_ID_FIN");
		MsgCode.add("MSG_GET_UPNP_START");
		MsgCode.add("MSG_PLAY_MUSIC_GUI_START");
		MsgCode.add("MSG_SET_STOP_FIN");
		MsgCode.add("MSG_SEND_URI_FIN");
		MsgCode.add("MSG_SET_PLAY_FIN");
		MsgCode.add("MSG_GET_POS_FIN");
		MsgCode.add("MSG_GET_TRA_INFO_FIN");
		MsgCode.add("MSG_GET_VOL_FIN");
		MsgCode.add("MSG_SET_VOL_FIN");
		MsgCode.add("MSG_PLAY_MUSIC_NEXT_SONG");
		MsgCode.add("MSG_PLAY_MUSIC_PREV_SONG");
		MsgCode.add("MSG_PLAY_MUSIC_PLAY");
		MsgCode.add("MSG_PLAY_MUSIC_PAUSE");
		MsgCode.add("MSG_SET_PAUSE_FIN");
		MsgCode.add("MSG_REFLESH_DEVICE_LIST");
		MsgCode.add("MSG_DEVICE_REFLESH_START");
		MsgCode.add("MSG_UPNP_SERVICE_SHUTDOWN");
		MsgCode.add("MSG_PLAY_MUSIC_STOP");
		MsgCode.add("MSG_SHUT_DOWN_MUSIC_PLAYING");
		MsgCode.add("MSG_DMS_REMOTE");
		MsgCode.add("MSG_DMR_REMOTE");
		MsgCode.add("MSG_SCAN_MUSIC_START");
		MsgCode.add("MSG_FINISH_INIT");
		MsgCode.add("MSG_NO_NETWORK_FOUND");
		MsgCode.add("MSG_LOAD_ALBUM_LIST_DATA");
		MsgCode.add("MSG_LOAD_ARTIST_LIST_DATA");
		MsgCode.add("MSG_LOAD_PLAY_LIST_DATA");
		MsgCode.add("MSG_LOAD_ALL_LIST_DATA");
		MsgCode.add("MSG_OUT_TIME");
		MsgCode.add("MSG_PLAY_MUSIC_SET_PROGRESS");
		MsgCode.add("MSG_SET_VOL_MUTE_FIN");
		MsgCode.add("MSG_GET_VOL_MUTE_FIN");
		MsgCode.add("MSG_SEARCHMUSIC_ALLLIST_FIN");
		MsgCode.add("MSG_LOADMUSIC_PLAYLIST_FIN");
		MsgCode.add("MSG_LOADMUSIC_ALLLIST_FIN");
		MsgCode.add("MSG_GO_ON_LOAD_ALL_LIST");
		MsgCode.add("MSG_LOAD_AND_SAVE_ALL_LIST_FIN");
		MsgCode.add("MSG_GRT_MEDIA_INFO_FIN");
		MsgCode.add("MSG_SET_JAM_STOP_FIN");
		
		// The page lists are added in AlbumsPage, ArtistsPage, PlayListsPage, AllPage order, so
		// that index positions match those constants.
		FOURPAGEArrayList.clear();
		FOURPAGEArrayList.add(AlbumArrayList);
		FOURPAGEArrayList.add(ArtistArrayList);
		FOURPAGEArrayList.add(PlayArrayList);
		FOURPAGEArrayList.add(AllArrayList);
		FOURPAGEArrayListID.clear();
		FOURPAGEArrayListID.add(AlbumArrayListID);
		FOURPAGEArrayListID.add(ArtistArrayListID);
		FOURPAGEArrayListID.add(PlayArrayListID);
		FOURPAGEArrayListID.add(AllArrayListID);
		MyPlayArrayList.clear();
		// Each of the two play lists begins with a header row (isITEM false, isMyList true) that
		// LoadMyPlayList copies into the playlist page; songs are appended after it.
		ArrayList<HashMap> tempPlayList = new ArrayList<HashMap>();
		HashMap ItemInfo = new HashMap();
		String Title = "My Play List - Last Played";
		String MyPlayListID = "MyPlayList0";
		ItemInfo.put("Title", Title);
		ItemInfo.put("Creator", "");
		ItemInfo.put("ID", MyPlayListID);
		ItemInfo.put("AlbumArtUri", null);
		ItemInfo.put("isITEM", false);
		ItemInfo.put("isMyList", true);
		tempPlayList.add(ItemInfo);
		MyPlayArrayList.add(tempPlayList);
		ArrayList<HashMap> tempPlayList1 = new ArrayList<HashMap>();
		HashMap ItemInfo1 = new HashMap();
		Title = "My Play List";
		MyPlayListID = "MyPlayList1";
		ItemInfo1.put("Title", Title);
		ItemInfo1.put("Creator", "");
		ItemInfo1.put("ID", MyPlayListID);
		ItemInfo1.put("AlbumArtUri", null);
		ItemInfo1.put("isITEM", false);
		ItemInfo1.put("isMyList", true);
		tempPlayList1.add(ItemInfo1);
		MyPlayArrayList.add(tempPlayList1);
		
		// All action kinds start idle, so the first request of each kind can be sent.
		for(int i = 0;i < ResponseFlag.length;i ++)
		{
			ResponseFlag[i] = true;
		}
		// Clearing every server's cache log at service start makes LoadMusicListPlus reload each
		// server's library once per service run.
		clearTableCreatLog();
		// Both pseudo-device maps use the same keys as LoadDeviceInfo's maps, with a null UDN and
		// image, so list code can treat them like real devices.
		internetRadioInfo = new HashMap();
		UDN UDN = null;
		String Device_Type_Urn = "Internet Radio";
		String Device_Type_Name = "Internet Radio";
		String Model_Name = "Internet Radio";
		String Device_Friendly_Name = "Internet Radio";
		URI Image_Uri = null;
		internetRadioInfo.put("UDN", UDN);
		internetRadioInfo.put("Type_Urn", Device_Type_Urn);
		internetRadioInfo.put("Type_Name", Device_Type_Name);
		internetRadioInfo.put("Model_Name", Model_Name);
		internetRadioInfo.put("Friendly_Name", Device_Friendly_Name);
		internetRadioInfo.put("Image_Uri", Image_Uri);
		internetRadioInfo.put("change", false);
		jamendoMusicInfo = new HashMap();
		Device_Type_Urn = "Online Music";
		Device_Type_Name = "Online Music";
		Model_Name = "Online Music";
		Device_Friendly_Name = "Online Music";
		Image_Uri = null;
		jamendoMusicInfo.put("UDN", UDN);
		jamendoMusicInfo.put("Type_Urn", Device_Type_Urn);
		jamendoMusicInfo.put("Type_Name", Device_Type_Name);
		jamendoMusicInfo.put("Model_Name", Model_Name);
		jamendoMusicInfo.put("Friendly_Name", Device_Friendly_Name);
		jamendoMusicInfo.put("Image_Uri", Image_Uri);
		jamendoMusicInfo.put("change", false);
	}
	
	/**
	 * Alternates on each call: with isStart true it creates a MultiPlayer and starts asynchronous
	 * playback of a fixed stream, and otherwise it only sets isStart back to true.
	 */
	private void startPlay()
	{
		if(isStart)
		{
			isStart = false;
			multiPlayer = new MultiPlayer(this, 1500, 700);
			multiPlayer.playAsync("mms://alive.rbc.cn/cfm970");
		}
		else
		{
			isStart = true;
		}
	}
	
	/**
	 * Builds an ongoing notification whose tap opens MainActivity as a launcher task, then passes
	 * it to startForeground with R.string.app_name as the notification id.
	 */
	private void showNotification()
	{
		notification = new Notification(R.drawable.notification_icon, "Acme DMC", System.currentTimeMillis());

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,intent, 0);
		notification = new Notification.Builder(this).setSmallIcon(R.drawable.notification_icon).setTicker("Acme DMC").setContentTitle("Acme Digital Media Control").setContentText("Select to enter the program.").setContentIntent(contentIntent).build();
		notification.flags = Notification.FLAG_ONGOING_EVENT;		
		startForeground(R.string.app_name, notification);		
	}
	
	/**
	 * Registers the receiver on the application context for every action handled in onReceive,
	 * then broadcasts UPNP_PLAYER_SERVER_START so the screens know the service is listening.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		mLog.wtf(TAG,"UPNPPlayerServer onStart !!");
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPNP_INIT_FIN);
		filter.addAction(REFLESH_MUSIC_LIST);
		filter.addAction(MUSIC_LIST_START);
		filter.addAction(SEND_CUR_PLAY_LIST);
		filter.addAction(CHOOSE_DEVICE_START);
		filter.addAction(LOADING_PAGE_START);
		filter.addAction(PLAY_MUSIC_GUI_START);
		filter.addAction(PLAY_MUSIC_SET_VOLUME);
		filter.addAction(PLAY_MUSIC_GET_VOLUME);
		filter.addAction(PLAY_MUSIC_NEXT_SONG);
		filter.addAction(PLAY_MUSIC_PREV_SONG);
		filter.addAction(PLAY_MUSIC_PLAY);
		filter.addAction(PLAY_MUSIC_PAUSE);
		filter.addAction(PLAY_MUSIC_GUI_CLO);
		filter.addAction(SET_CHOOSE_DEVICE_DMS);
		filter.addAction(SET_CHOOSE_DEVICE_DMR);
		filter.addAction(CHOOSE_DEVICE_CLO);
		filter.addAction(DEVICE_REFLESH_START);
		filter.addAction(ADD_MUSIC_TO_PLAY_LIST);
		filter.addAction(DEL_MUSIC_TO_PLAY_LIST);
		filter.addAction(SHUT_DOWN_MUSIC_PLAYING);
		filter.addAction(SCAN_MUSIC_FIN);
		filter.addAction(NO_NETWORK_FOUND);
		filter.addAction(FOUND_NETWORK_CONNECT);
		filter.addAction(PLAY_MUSIC_SET_PROGRESS);
		filter.addAction(START_OUT_TIME_TASK);
		filter.addAction(CLOSE_OUT_TIME_TASK);
		filter.addAction(CHOOSE_DEVICE_DMS_CHANCE);
		filter.addAction(CHOOSE_DEVICE_DMR_CHANCE);
		filter.addAction(PLAY_MUSIC_SET_VOL_MUTE);
		filter.addAction(PLAY_MUSIC_GET_VOL_MUTE);
		filter.addAction(STOP_GET_POSITION);
		filter.addAction(RESTART_GET_POSITION);
		filter.addAction(PLAY_MUSIC_PLAY_AGAIN);
		filter.addAction(PLAY_JAM_RADIO_STOP);
		filter.addAction(SHOUTCAST_GET_STATION_PLS_FIN);
		filter.addAction(JAMENDO_SEND_CUR_PALY_LIST);
		filter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
		
		getApplicationContext().registerReceiver(UPNPPlayerServerBro,filter);	
		
		Intent serverStartBro = new Intent();
		serverStartBro.setAction("UPNP_PLAYER_SERVER_START");
		sendBroadcast(serverStartBro);
		
		mLog.wtf(TAG, "UPNPPlayerServer onStart fin !!");
	}
	
	/**
	 * Leaves the foreground, cancels the device, position and media-info timers and unregisters
	 * the receiver; the out-time, seek and grace-period timers are not touched here.
	 */
	@Override
	public void onDestroy() {
		mLog.wtf(TAG, TAG + "  ShutDown !!!!!!!!");
		stopForeground(true);
		closeRefleshDeviceInfoTimer();
		closeGetPosInfoTimer();
		closeGetMediaInfoTimer();
		super.onDestroy();
		getApplicationContext().unregisterReceiver(UPNPPlayerServerBro);
	}
	
	/**
	 * Chooses the database query for a page: with no filter the album and artist pages list their
	 * groups, and with a filter they list the tracks in that group; the all page reads every track
	 * from offset 0. Any other page number returns null.
	 */
	private Cursor getCursor(int pageNum,MusicListDBHelper db,String UDN,String filter)
	{
		Cursor c = null;
		switch (pageNum) 
		{
		case AlbumsPage:
			if(filter == null)
			{
				c = db.getAlbumDisplayInfo(UDN);
			}
			else
			{
				c = db.getAlbumMusicInfo(UDN, filter);
			}
			break;
		case ArtistsPage:
			if(filter == null)
			{
				c = db.getArtistDisplayInfo(UDN);
			}
			else
			{
				c = db.getArtistMusicInfo(UDN, filter);
			}
			break;
		case AllPage:
			c = db.getMusicDisplayInfo(UDN,0,null);
			break;
		}
		return c;
	}
	
	/**
	 * Shows a short toast with the three text lines of toast_layout filled in order.
	 */
	private void showToast(String title1,String title2,String title3)
	{   
		Toast toast = new Toast(getApplication());
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View toastView = inflater.inflate(R.layout.toast_layout, null);
        TextView toast_title1 = (TextView) toastView.findViewById(R.id.toast_title1);
        TextView toast_title2 = (TextView) toastView.findViewById(R.id.toast_title2);
        TextView toast_title3 = (TextView) toastView.findViewById(R.id.toast_title3);
        toast_title1.setText(title1);
        toast_title2.setText(title2);
        toast_title3.setText(title3);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
	}
	
	/**
	 * Empties every map of the old queue in place, so any other holder of those maps sees them
	 * empty, then fills playInfoList with shallow clones of the given list's maps.
	 */
	private void copyToPlayInfoList(ArrayList<HashMap> list)
	{
		ArrayList<HashMap> cloneList = (ArrayList<HashMap>) playInfoList.clone();
		for(HashMap value : cloneList)
		{
			value.clear();
		}
		playInfoList.clear();
		cloneList.clear();
		ArrayList<HashMap> listClone = (ArrayList<HashMap>) list.clone();
		for(HashMap value : listClone)
		{
			playInfoList.add((HashMap)(value.clone()));
		}
		listClone.clear();
	}

	/**
	 * Sends a broadcast that carries only an action and no extras.
	 */
	private void sendBRO(String action)
	{
		Intent intent=new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Posts a message to mHandler; this is how timer, worker and UPnP callback threads hand work
	 * back to the main thread.
	 */
	public void sendMSG(int What)
	{
		Message msg=Message.obtain();
		msg.what = What;
		mHandler.sendMessage(msg);
	}
	
	private void scanMusic()
	{
		ScanMusicImpl.scanMusic(this);
	}
	
	/**
	 * Maps the renderer's transport state onto PlayerState and UI broadcasts; the stopped states
	 * may advance the queue when this app is in control.
	 */
	private void getTraInfoFinImpl()
	{
		// On the first PLAYING report after another state, timeouts are cancelled, position
		// polling restarts after 1.5 s and the list-tap guard is cleared; every PLAYING report
		// also checks whether seeking is allowed.
		if(curTraState.equals("PLAYING"))
		{
			if(PlayerState != PLAYING)
			{
				PlayerState = PLAYING;
				closeOutTimeTimer();
				sendBRO("DISMISS_NO_RE_DIALOG");
				GetPositionInfoAction(AVTransportServer,1500);
				sendBRO("REFLESH_PLAY_MUSIC_UI");
				isMusicListClick = false;
			}
			getCurrentTransportActions(AVTransportServer);
			sendBRO("TRA_INFO_PLAYING");
		}
		else if(curTraState.equals("NO_MEDIA_PRESENT"))
		{
			// No media counts as the end of the track, so the next song is chosen unless another
			// controller is in charge or a list tap is still settling.
			PlayerState = NO_MEDIA_PRESENT;		
			sendBRO("TRA_INFO_STOPPED");
			closeGetPosInfoTimer();
			if(!hasBeenControl && !isMusicListClick)
			{
				nextSong();
			}
		}
		else if(curTraState.equals("STOPPED"))
		{
			// A stop under outside control only cancels the timeout when nothing has been sent
			// before; under our control, outside a list tap, it is treated as the track ending and
			// the next song plays.
			PlayerState = STOPPED;
			sendBRO("TRA_INFO_STOPPED");
			closeGetPosInfoTimer();
			if(hasBeenControl)
			{
				if(!hasSendMusicBefore)
				{
					closeOutTimeTimer();
				}
			}
			else if(!isMusicListClick)
			{
				mLog.w("UPNPPlayerServer", "wocao nextSong ");
				sendBRO("TRA_INFO_STOP_AND_NEXT_SONG");
				nextSong();
			}
		}
		else if(curTraState.equals("PAUSED_PLAYBACK"))
		{
			// Paused and transitioning states stop the position poll so the shown time does not
			// advance.
			PlayerState = PAUSED;
			closeGetPosInfoTimer();
			sendBRO("REFLESH_PLAY_MUSIC_UI");
			sendBRO("TRA_INFO_PAUSED");
		}
		else if(curTraState.equals("TRANSITIONING"))
		{
			PlayerState = TRANSITIONING;
			closeGetPosInfoTimer();
			sendBRO("TRA_INFO_TRANSITIONING");
		}
	}
	
	/**
	 * Replaces any running device-refresh schedule with one that posts MSG_REFLESH_DEVICE_LIST
	 * after delay ms and then every period ms.
	 */
	private void refleshDeviceInfo(long delay,long period)
	{
		if(refleshDeviceInfoTimer != null)
		{
			refleshDeviceInfoTimer.cancel();
			refleshDeviceInfoTimer = null;
		}
		refleshDeviceInfo = new TimerTask() 
		{
			@Override
			public void run() 
			{
				sendMSG(MSG_REFLESH_DEVICE_LIST);
			}
		};
		refleshDeviceInfoTimer = new Timer(true);
		refleshDeviceInfoTimer.schedule(refleshDeviceInfo, delay, period);
	}
	
	/**
	 * Cancels the refresh schedule; refleshDeviceInfo makes a new Timer the next time.
	 */
	private void closeRefleshDeviceInfoTimer()
	{
		if(refleshDeviceInfoTimer != null)
		{
			refleshDeviceInfoTimer.cancel();
			refleshDeviceInfoTimer = null;
		}
	}

	/**
	 * Rebuilds both device lists from cling's current lists. Old maps are removed and cleared in
	 * place, so a screen still holding one sees it emptied; the server list keeps its radio and
	 * online pseudo-devices.
	 */
	public void LoadDeviceInfo() 
	{
		ArrayList<HashMap> cloneDMRArray = (ArrayList<HashMap>) DMRArrayList.clone();
		for(HashMap deviceInfo : cloneDMRArray)
		{
			DMRArrayList.remove(deviceInfo);
			deviceInfo.clear();
		}
		cloneDMRArray.clear();
		for(Device device : MainActivity.UPNP_PROCESSOR.getDMRList())
		{
			UDN Device_UDN = device.getIdentity().getUdn();
			HashMap DeviceInfo = new HashMap();
			String Device_Type_Urn = device.getType().getNamespace();
			String Device_Type_Name = device.getType().getDisplayString();
			String Model_Name = device.getDetails().getModelDetails().getModelName();
			String Device_Friendly_Name = device.getDetails().getFriendlyName();
			URI Image_Uri = getDeviceImageUri(device);
			DeviceInfo.put("UDN", Device_UDN);
			DeviceInfo.put("Type_Urn", Device_Type_Urn);
			DeviceInfo.put("Type_Name", Device_Type_Name);
			DeviceInfo.put("Model_Name", Model_Name);
			DeviceInfo.put("Friendly_Name", Device_Friendly_Name);
			DeviceInfo.put("Image_Uri", Image_Uri);
			DeviceInfo.put("change", false);
			DMRArrayList.add(DeviceInfo);
		}
		ArrayList<HashMap> cloneDMSArray = (ArrayList<HashMap>) DMSArrayList.clone();
		for(HashMap deviceInfo : cloneDMSArray)
		{
			// The pseudo-devices are recognised by Type_Name and kept, so they survive every
			// periodic rebuild.
			if(deviceInfo.get("Type_Name").equals("Internet Radio") || deviceInfo.get("Type_Name").equals("Online Music"))
			{
				continue;
			}
			DMSArrayList.remove(deviceInfo);
			deviceInfo.clear();
		}
		cloneDMSArray.clear();
		for(Device device : MainActivity.UPNP_PROCESSOR.getDMSList())
		{
			UDN Device_UDN = device.getIdentity().getUdn();
			HashMap DeviceInfo = new HashMap();
			String Device_Type_Urn = device.getType().getNamespace();
			String Device_Type_Name = device.getType().getDisplayString();
			String Model_Name = device.getDetails().getModelDetails().getModelName();
			String Device_Friendly_Name = device.getDetails().getFriendlyName();
			URI Image_Uri = getDeviceImageUri(device);
			DeviceInfo.put("UDN", Device_UDN);
			DeviceInfo.put("Type_Urn", Device_Type_Urn);
			DeviceInfo.put("Type_Name", Device_Type_Name);
			DeviceInfo.put("Model_Name", Model_Name);
			DeviceInfo.put("Friendly_Name", Device_Friendly_Name);
			DeviceInfo.put("Image_Uri", Image_Uri);
			DeviceInfo.put("change", false);
			DMSArrayList.add(DeviceInfo);
		}
	}
	
	/**
	 * Returns the URI of the device's largest PNG icon, or null when it has no icons, no PNG, or
	 * the URI cannot be resolved.
	 */
	private URI getDeviceImageUri(Device device)
	{
		URI IconURI = null;
		Icon icon[] = device.getIcons();
		// Non-PNG icons keep size 0, so they lose to any PNG by area. For icons [jpeg 120x120, png
		// 48x48, png 120x120] the sizes are [0, 2304, 14400] and index 2 is chosen.
		int icon_size[] = new int[icon == null ? 0 : icon.length];
		int biggest = 0;
		boolean has_png_pic = false;
		if (icon == null || icon.length == 0);
		else
		{
			// pick the largest PNG icon by area
			for (int n = 0; n < icon.length; n ++) 
			{
				if (icon[n].getMimeType().getSubtype().equals("png")) 
				{
					has_png_pic = true;
					icon_size[n] = icon[n].getHeight() * icon[n].getWidth();
				}
				if (n > 0 && icon_size[n] > icon_size[biggest])
					biggest = n;
			}
			if (has_png_pic) {
				try {
					// A local device is given the icon URI this app's own media server publishes;
					// for any other device the cast fails and the remote branch resolves the
					// chosen icon against the device's base URL.
					LocalDevice localDevice = (LocalDevice) device;
					IconURI = CreatMediaServer.IconURI;
				} catch (Exception e) {
					try {
						RemoteDevice remoteDevice = (RemoteDevice) device;
						URL IconURL = remoteDevice.normalizeURI(icon[biggest].getUri());
						IconURI = IconURL.toURI();
					} catch (Exception ex) {

					}
				}
			}
		}
		return IconURI;
	}
	
	/**
	 * Starts the grace period for a dropped current renderer: after 6000 ms it posts
	 * MSG_DMR_REMOTE only if isRealRemote is still true, that is, only if onDeviceAdded has not
	 * seen the renderer come back.
	 */
	private void deviceRemoteTimer(final UDN udn)
	{
		if(deviceRemoteTimer != null)
		{
			deviceRemoteTimer.cancel();
			deviceRemoteTimer = null;
		}
		isRealRemote = true;
		// report the renderer as gone only if it has not come back within the delay
		deviceRemoteTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				if(isRealRemote)
				{
					mLog.w("upnpListener", "device remote is Real need Remote !!");
					Message msg = Message.obtain();
					msg.what = MSG_DMR_REMOTE;
					msg.obj = udn;
					mHandler.sendMessage(msg);
				}
				else
				{
					mLog.w("upnpListener", "device remote is add again !!");
				}
			}
		};
		deviceRemoteTimer = new Timer(true);
		deviceRemoteTimer.schedule(deviceRemoteTask, 6000);
	}
	
	/**
	 * Marks playback as driven elsewhere and sends song info made of three empty fields, which
	 * clears the shown title, album and artist.
	 */
	private void setControlByOthers()
	{
		hasBeenControl = true;
		isPlaying = false;
		sendPlayInfo("/BfytfDFDaad//BfytfDFDaad/","");
	}
	
	/**
	 * Shows one of the two play lists on the playlist page, skipping its header row; the page gets
	 * the same map objects, not copies.
	 */
	private void refleshMyPlayList(int whichPlayList)
	{
		PlayArrayList.clear();
		isITEM[PlayListsPage] = true;
		ArrayList<HashMap> tempPlayList = MyPlayArrayList.get(whichPlayList);
		for(int j = 1;j < tempPlayList.size();j ++)
		{
			HashMap ItemInfo = tempPlayList.get(j);
			PlayArrayList.add(ItemInfo);
		}
		sendMSG(MSG_INIT_PLAY_LIST_FIN);
	}
	
	/**
	 * Resets all paging offsets, load flags and page lists before loading from the given server,
	 * so nothing from the previous server's browse stays visible.
	 */
	public void initMusicList(Device choosenMediaServerDevice)
	{
		loadPostion = 0;
		loadAlbumListPostion = 0;
		loadArtistListPostion = 0;
		loadPlayListPostion = 0;
		loadAllPostion = 0;
		albumLoadFin = false;
		artistLoadFin = false;
		playlistLoadFin = false;
		allLoadFin = false;
		for(HashMap value : AlbumTempArrayList)
		{
			value.clear();
		}
		for(HashMap value : ArtistTempArrayList)
		{
			value.clear();
		}
		for(HashMap value : PlayArrayList)
		{
			value.clear();
		}
		for(HashMap value : AllArrayList)
		{
			value.clear();
		}
		AlbumTempArrayList.clear();
		ArtistTempArrayList.clear();
		PlayArrayList.clear();
		AllArrayList.clear();
		isITEM[AlbumsPage] = false;
		isITEM[ArtistsPage] = false;
		isITEM[PlayListsPage] = false;
		curBrowsePlayListID = null;
		LoadMusicListPlus(choosenMediaServerDevice);
	}
	
	/**
	 * Chooses how to load a server's library from its cache log: "CREAT FIN" finishes at once from
	 * the cache, "HAVE CREAT" means a load is already running and nothing is started, and any
	 * other value starts a MusicListLoader.
	 */
	private void LoadMusicListPlus(Device MediaServerDevice)
	{
		LoadMyPlayList();
		UDN udnType = MediaServerDevice.getIdentity().getUdn();
		String udnString = udnType.getIdentifierString();
		String udn = "T" + udnString.replace("-", "");
		if(readTableCreatLog(udn).equals("CREAT FIN"))
		{
			mLog.wtf(TAG, TAG + " \u5217\u8868\u5df2\u5b58\u5728 " + readTableCreatLog(udn));
			sendMSG(MSG_LOAD_AND_SAVE_ALL_LIST_FIN);
		}
		else if(!readTableCreatLog(udn).equals("HAVE CREAT"))
		{
			new MusicListLoader(this, mHandler, udnType);
		}
	}
	
	/**
	 * Creates the server's tables only when the log shows neither "HAVE CREAT" nor "CREAT FIN",
	 * and then records "HAVE CREAT" so a second call does not create them again.
	 */
	private void checkTableCreat(MusicListDBHelper db,String udn)
	{
		if(readTableCreatLog(udn).equals("HAVE CREAT"))
		{
			mLog.wtf(TAG, TAG + " \u5217\u8868\u5df2\u521b\u5efa " + readTableCreatLog(udn));
		}
		else if(readTableCreatLog(udn).equals("CREAT FIN"))
		{
			mLog.wtf(TAG, TAG + " \u5217\u8868\u5df2\u521b\u5efa\u5b8c\u6210 " + readTableCreatLog(udn));
		}
		else
		{
			mLog.wtf(TAG, TAG + " \u5217\u8868\u5f00\u59cb\u521b\u5efa ");
			creatMusicListTable(db);
			mLog.wtf(TAG, TAG + " \u5217\u8868\u521b\u5efa\u5b8c\u6210 ");
			setTableCreat(udn,"HAVE CREAT");
			mLog.wtf(TAG, TAG + " \u5217\u8868\u521b\u5efa\u6807\u5fd7\u4f4d\u8bbe\u7f6e\u5b8c\u6210 ");
		}
	}
	
	private void creatMusicListTable(MusicListDBHelper db)
	{
		db.onCreate(db.getWritableDatabase());
	}
	
	/**
	 * Stores a creation state for a server key in the "Music List Creat Log" preferences; hyphens
	 * are removed from the key, matching how readTableCreatLog looks it up.
	 */
	private void setTableCreat(String udn,String isCreate)
	{
		SharedPreferences sp = getSharedPreferences("Music List Creat Log", 3);
		SharedPreferences.Editor editor = sp.edit();
		String key = udn.replace("-", "");
		editor.putString(key, isCreate);
		editor.commit();
	}
	
	/**
	 * Returns the stored state, or a fixed default that equals none of the three states, so a
	 * server never seen before takes the loading path.
	 */
	private String readTableCreatLog(String udn)
	{
		SharedPreferences sp = getSharedPreferences("Music List Creat Log", 3);
		String key = udn.replace("-", "");
		return sp.getString(key, "\u6728\u6709\u6570\u636e");
	}
	
	/**
	 * Removes every server's state from the log at once.
	 */
	private void clearTableCreatLog()
	{
		SharedPreferences sp = getSharedPreferences("Music List Creat Log", 3);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	
	/**
	 * Marks a playlist load as pending; when there is no playlist container ID, only the user's
	 * two header rows are added and the status returns to "Null".
	 */
	public void LoadPlayList(Device MediaServerDevice)
	{
		BrowseStatus = "Loading";
		if(playlistContainerID == null)
		{
			LoadMyPlayList();
			BrowseStatus = "Null";
		}
	}
	
	/**
	 * Fills the playlist page from the last browse: containers only become playlist rows and
	 * register their art, and an empty result clears the page. A result that contains items is
	 * left as it is.
	 */
	public void LoadPlayListData()
	{
		int browseItemSize = browseItem.size();
		int browseContainerSize = browseContainer.size();
		if(browseContainerSize != 0 && browseItemSize == 0)
		{
			PlayArrayList.clear();
			isITEM[PlayListsPage] = false;
			for(int i = 0;i < browseContainerSize;i ++)
			{
				HashMap ItemInfo = new HashMap();
				String Title = browseContainer.get(i).getTitle();
				String Creator = browseContainer.get(i).getCreator();
				String ID = browseContainer.get(i).getId();
				URI AlbumArtUri = browseContainer.get(i).getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
				ItemInfo.put("Title", Title);
				ItemInfo.put("Creator", Creator);
				ItemInfo.put("ID", ID);
				ItemInfo.put("AlbumArtUri", AlbumArtUri);
				ItemInfo.put("isITEM", false);
				ItemInfo.put("isMyList", false);
				PlayArrayList.add(ItemInfo);
				
				addAlbumArtInfoList(ID,AlbumArtUri);
			}
		}
		else if(browseContainerSize == 0 && browseItemSize == 0)
		{
			PlayArrayList.clear();
			isITEM[PlayListsPage] = false;
		}
		BrowseStatus = "Null";
	}
	
	/**
	 * Appends clones of the two header rows unless the page is showing tracks; it does not clear
	 * the page first, so callers clear it when needed.
	 */
	private void LoadMyPlayList()
	{
		if(!isITEM[PlayListsPage])
		{
			for(int i = 0;i < MyPlayArrayList.size();i++)
			{
				HashMap ItemInfo = (HashMap)((HashMap)MyPlayArrayList.get(i).get(0)).clone();
				PlayArrayList.add(ItemInfo);
			}
		}
	}
	
	/**
	 * Fetches the art bytes with a blocking GET through cling's router; returns null when no URI
	 * is given or no response arrives.
	 */
	private byte[] getAlbumArtBody(URI album_art_uri)
	{
		byte[] album_art_body_byte = null;
		if(album_art_uri == null)
		{
			album_art_body_byte = null;
		}
		else
		{
			StreamRequestMessage iconRetrievalMsg = new StreamRequestMessage(UpnpRequest.Method.GET, album_art_uri);
			StreamResponseMessage responseMsg = upnpService.getRouter().send(iconRetrievalMsg);
			if(responseMsg != null)
			{
				album_art_body_byte = responseMsg.getBodyBytes();
			}
		}
		return album_art_body_byte;
	}
	
	/**
	 * Records an ID and art URI pair once per ID; a null URI or an ID already listed leaves the
	 * list unchanged. The search runs over a copy of the list.
	 */
	private void addAlbumArtInfoList(String ID,URI AlbumArtUri)
	{
		HashMap albunArtItemInfo = new HashMap();
		if(AlbumArtUri == null)
		{
			return;
		}
		else
		{
			ArrayList<HashMap> albumArtInfoListClone = (ArrayList<HashMap>) albumArtInfoList.clone();
			for(HashMap value : albumArtInfoListClone)
			{
				if(value.get("ID") != null && value.get("ID").equals(ID))
				{
					albumArtInfoListClone.clear();
					return;
				}
			}
			albumArtInfoListClone.clear();
		}
		albunArtItemInfo.put("ID", ID);
		albunArtItemInfo.put("AlbumArtUri", AlbumArtUri);
		albumArtInfoList.add(albunArtItemInfo);
	}
	
	/**
	 * Returns the "AlbumArtBodyPath" stored for the ID, or null; entries made by
	 * addAlbumArtInfoList carry no such key, so they yield null.
	 */
	private String getAlbumArtBodyPath(String ID)
	{
		String AlbumArtBodyPath = null;
		ArrayList<HashMap> albumArtInfoListClone = (ArrayList<HashMap>) albumArtInfoList.clone();
		for(HashMap value : albumArtInfoListClone)
		{
			if(value.get("ID").equals(ID))
			{
				AlbumArtBodyPath = (String) value.get("AlbumArtBodyPath");
				albumArtInfoListClone.clear();
				break;
			}
		}
		albumArtInfoListClone.clear();
		return AlbumArtBodyPath;
	}
	
	/**
	 * Polls the renderer's media info to learn what it is playing and whether this app still
	 * controls it, shows the song details, and chains to GetTransportInfo.
	 */
	private void getMediaInfo(final org.teleal.cling.model.meta.Service avTransport)
	{
		ActionCallback getMediaInfo = new GetMediaInfo(avTransport)
		{
			@Override
			public void received(ActionInvocation invocation, MediaInfo mediaInfo)
			{
				// A reply that arrives after closeGetMediaInfoTimer has already marked the action
				// idle is dropped, so a late answer for an old track does not overwrite the new
				// one.
				if(!ResponseFlag[getCurInfo])
				{
					ResponseFlag[getCurInfo] = true;
					String currentURI = mediaInfo.getCurrentURI();
					String currentURIMetaData = mediaInfo.getCurrentURIMetaData();
					if(currentURIMetaData != null)
					{
						DIDLParser dp = new DIDLParser();
						try {
							DIDLContent didl = dp.parse(currentURIMetaData);
							String ParentID = didl.getItems().get(0).getParentID();
							// When the current item's parent ID equals the literal checked here,
							// the next URI's metadata is shown instead of the current one.
							if(ParentID.equals("Jamendo Radio"))
							{
								currentURIMetaData = mediaInfo.getNextURIMetaData();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Another controller is detected when the renderer's URI differs from the last
					// URI this app sent; a null URI means nothing is loaded, and the shown song is
					// cleared.
					if(curPlayURI != null && currentURI != null && !curPlayURI.equals(currentURI))
					{
						hasBeenControl = true;
					}
					if(currentURI == null)
					{
						hasBeenControl = true;
						isPlaying = false;
						sendPlayInfo("/BfytfDFDaad//BfytfDFDaad/","");
					}
					else
					{
						isPlaying = true;
						if(currentURIMetaData != null)
						{
							try 
							{
								DIDLParser dp = new DIDLParser();
								DIDLContent didl = dp.parse(currentURIMetaData);
								// The item is read as a MusicTrack first and, failing that, as an
								// AudioBroadcast, whose region is shown in the album slot; each
								// failed cast is only logged.
								MusicTrack track = null;
								try 
								{
									track = (MusicTrack)didl.getItems().get(0);
								} catch (Exception ex) 
								{
									mLog.e(TAG, "is not MusicTrack !!! Exception " + ex);
								}
								AudioBroadcast audioTrack = null;
								if(track == null)
								{
									try 
									{
										audioTrack = (AudioBroadcast)didl.getItems().get(0);
									} catch (Exception ex) 
									{
										mLog.e(TAG, "is not audioTrack !!! Exception " + ex);
									}
								}
								String Album = null;
								String Artist = null;
								String SongName = null;
								URI AlbumArtUri = null;
								if(track != null)
								{						
									Album = track.getAlbum();
									Artist = track.getCreator();
									SongName = track.getTitle();
									AlbumArtUri = track.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
								}
								else if(audioTrack != null)
								{
									Album = audioTrack.getRegion();
									Artist = audioTrack.getCreator();
									SongName = audioTrack.getTitle();
									AlbumArtUri = audioTrack.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
								}
								String AlbumArtUriString = null;
								if(AlbumArtUri != null)
								{
									AlbumArtUriString = AlbumArtUri.toString();
									curAlbumArtUri = AlbumArtUriString;
								}
								else
								{
									curAlbumArtUri = "";
								}
								// Missing fields become "unknow" so the three-part string always
								// has text in each part.
								if(Album == null || Album.isEmpty())
								{
									Album = "unknow";
								}
								if(Artist == null || Artist.isEmpty())
								{
									Artist = "unknow";
								}
								if(SongName == null || SongName.isEmpty())
								{
									SongName = "unknow";
								}
								// The three parts are joined with the same separator the queue
								// entries use, in song, album, artist order.
								String info = SongName + "/BfytfDFDaad/" + Album + "/BfytfDFDaad/" + Artist;
								if(SongInfo != null && info != null)
								{
									if(!SongInfo.equals(info))
									{
										SongInfo = info;
									}
								}
								
								sendPlayInfo(SongInfo,AlbumArtUriString);
							} 
							catch (Exception ex) 
							{
								mLog.e(TAG, "GetMediaInfo error !!! Exception " + ex);
							}
						}
					}
					mLog.wtf(TAG, "GetMediaInfo hasBeenControl " + hasBeenControl);
					// The transport-state query follows every processed reply, but not a failure
					// or a dropped late reply.
					sendMSG(MSG_GRT_MEDIA_INFO_FIN);
				}
			}
			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				ResponseFlag[getCurInfo] = true;
				mLog.wtf(TAG, "GetMediaInfo failure " + defaultMsg);	
			}
		};	
		// The previous schedule is cancelled first so only one media-info poll runs; a new one
		// fires after 1 s and then every 5.3 s, and each tick sends only while the last request
		// has been answered and Wi-Fi is connected.
		closeGetMediaInfoTimer();
		getMediaInfoTask = new TimerTask(){
			public void run(){
				if(!checkWifiImpl() && ResponseFlag[getCurInfo])
				{
					ResponseFlag[getCurInfo] = false;
					mLog.d("getMediaInfo", "@@@@@@@@@ getMediaInfo start");
					upnpService.getControlPoint().execute(getMediaInfo);
				}
			}
		};
		getMediaInfoTimer = new Timer(true);
		getMediaInfoTimer.schedule(getMediaInfoTask, 1000,5300);
		mLog.i(TAG, "Timer getMediaInfoTimer start!!!");
	}
	
	/**
	 * Besides cancelling, this clears SongInfo and marks the action idle, so the next poll can
	 * send at once and a reply still in flight is dropped by the received guard.
	 */
	private void closeGetMediaInfoTimer()
	{
		mLog.i(TAG, "Timer getMediaInfoTimer close!!!");
		SongInfo = "";
		ResponseFlag[getCurInfo] = true;
		if(getMediaInfoTimer != null)
		{
			getMediaInfoTimer.cancel();
			getMediaInfoTimer = null;
		}
	}
	
	/**
	 * Sends a new track URI and its DIDL metadata to the renderer on a worker thread. On success
	 * the URI is kept in curPlayURI and the Stop-then-Play chain starts; on failure
	 * setTransportURI is called again, which browses the same queue entry and retries.
	 */
	private void SetAVTransportURI(final org.teleal.cling.model.meta.Service avTransport,final String uri,final String metadata)
	{
		ActionCallback setAVTransportURI = new SetAVTransportURI(avTransport,uri,metadata)
		{
	        @Override
	        public void success(ActionInvocation invocation) 
	        {
	        	mLog.d("Acme_Remote_Log_Type 3", "send song uri ok");
	    		curPlayURI = uri;
	    		sendMSG(MSG_SEND_URI_FIN);
	    		ResponseFlag[setUriRe] = true;
	        }
	
	        @Override
	        public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	        {
	    		ResponseFlag[setUriRe] = true;
		        sendFailtureMsg(act, response, reason);
	        	setTransportURI();
	        }   
		};
		new Thread()
		{
			@Override
			public void run() 
			{
				if(!checkWifiImpl() && ResponseFlag[setUriRe])
				{
					ResponseFlag[setUriRe] = false;
					mLog.d("SetAVTransportURI", "@@@@@@@@@ SetAVTransportURI start");
					upnpService.getControlPoint().execute(setAVTransportURI);
				}
			}
		}.start();
	}
	
	/**
	 * Sends Play on a worker thread after a 2.5 s pause, giving the renderer time after the
	 * preceding URI change and stop. A failure re-posts MSG_PLAY_MUSIC_PLAY, and the 10th failure
	 * in a row posts MSG_OUT_TIME instead and resets the count.
	 */
	private void playSongAction(final org.teleal.cling.model.meta.Service PlayServer)
	{
		mLog.d("Acme_Remote_Log_Type 3", "start play song");
		ActionCallback playMusic = new Play(PlayServer)
		{
	        @Override
	        public void success(ActionInvocation invocation) 
	        {
	        	mLog.d("Acme_Remote_Log_Type 3", "play song ok");
	        	sendMSG(MSG_SET_PLAY_FIN);
	        	PlayRetry = 0;
	    		ResponseFlag[playRe] = true;
	        }
	
	        @Override
	        public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	        {
	    		ResponseFlag[playRe] = true;
	        	PlayRetry ++;
	        	if(PlayRetry >= 10)
	        	{
	        		sendMSG(MSG_OUT_TIME);
	        		PlayRetry = 0;
	        	}
	        	else
	        	{
	        		sendMSG(MSG_PLAY_MUSIC_PLAY);
	        	}
	        	sendFailtureMsg(act, response, reason);
	        }
	    };
	    new Thread()
		{
			@Override
			public void run() {
				if(!checkWifiImpl() && ResponseFlag[playRe])
				{
					ResponseFlag[playRe] = false;
					mLog.d("playSongAction", "@@@@@@@@@ playSongAction start");
					try {
						Thread.sleep(2500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					upnpService.getControlPoint().execute(playMusic);
				}
			}
		}.start();
	}
	
	/**
	 * Sends Pause on a worker thread; success posts MSG_SET_PAUSE_FIN, and a failure is only
	 * logged.
	 */
	private void pauseSongAction(final org.teleal.cling.model.meta.Service PauseServer)
	{
		Pause pauseMusic = new Pause(PauseServer){
	        @Override
	        public void success(ActionInvocation invocation) 
	        {
	        	mLog.d("Acme_Remote_Log_Type 3", "pause song ok");
	        	sendMSG(MSG_SET_PAUSE_FIN);
	    		ResponseFlag[pauseRe] = true;
	        }
	
	        @Override
	        public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	        {
	        	sendFailtureMsg(act, response, reason);
	    		ResponseFlag[pauseRe] = true;
	        }
	    };
	    new Thread()
		{
			@Override
			public void run() {
				if(!checkWifiImpl() && ResponseFlag[pauseRe])
				{
					ResponseFlag[pauseRe] = false;
					mLog.d("pauseSongAction", "@@@@@@@@@ pauseSongAction start");
					upnpService.getControlPoint().execute(pauseMusic);
				}
			}
		}.start();
	}
	
	/**
	 * Asks which transport actions the renderer allows now, and broadcasts that seeking is
	 * possible only when Seek is listed and the current URI contains ".mp3" or ".MP3".
	 */
	private void getCurrentTransportActions(final org.teleal.cling.model.meta.Service server)
	{
		ActionCallback getCurrentTransportAction = new GetCurrentTransportActions(server) {
			
			@Override
			public void received(ActionInvocation actionInvocation,
					TransportAction[] actions) {
				mLog.d("Acme_Remote_Log_Type 3", "getCurrentTransportActions ok");
				if(actions != null && actions.length != 0)
				{
					for(int i = 0;i < actions.length;i++)
					{
						if(actions[i].equals(TransportAction.Seek) && (curPlayURI.contains(".mp3") || curPlayURI.contains(".MP3")))
						{
							sendBRO("GET_CUR_ACT_FIN_SEEK_ABLE");
						}
					}
				}
				ResponseFlag[getCurAct] = true;
			}
			
			@Override
			public void failure(ActionInvocation act, UpnpResponse response, String reason) {
				sendFailtureMsg(act, response, reason);
				ResponseFlag[getCurAct] = true;
			}
		};
		new Thread()
		{
			@Override
			public void run() {
				if(!checkWifiImpl() && ResponseFlag[getCurAct])
				{
					ResponseFlag[getCurAct] = false;
					mLog.d("getCurrentTransportActions", "@@@@@@@@@ getCurrentTransportActions start");
					upnpService.getControlPoint().execute(getCurrentTransportAction);
				}
			}
		}.start();
	}
	
	/**
	 * Starts a poll of the renderer's position every second after the given delay, updating the
	 * time, duration and progress fields shared with the UI. For internet radio under this app's
	 * control, it also detects a stalled stream and sends it again.
	 */
	public void GetPositionInfoAction(final org.teleal.cling.model.meta.Service Server,long delay)
    {
		ActionCallback getPositionInfo = new GetPositionInfo(Server)
		{
			@Override
			public void received(ActionInvocation invocation, PositionInfo posInfo) 
			{
				// Six polls in a row with the same remaining seconds push the count past 5; the
				// current URI and metadata are then sent again and played, and the count starts
				// over.
				if(!hasBeenControl && SERVER_TYPE.equals("Internet Radio"))
				{
					long tempTime = posInfo.getTrackRemainingSeconds();
					if(tempTime == TrackRemainingSeconds)
					{
						TrackStopCount ++;
					}
					else
					{
						TrackStopCount = 0;
					}
					// a stalled stream is re-sent to the renderer and played again
					if(TrackStopCount > 5)
					{
						sendBRO("CUR_TRACK_IS_BUFFERING");
						ActionCallback setAVTransportURI = new SetAVTransportURI(Server,posInfo.getTrackURI(),posInfo.getTrackMetaData())
						{
							@Override
							public void success(ActionInvocation invocation) 
							{
								ActionCallback playMusic = new Play(Server)
								{
									@Override
									public void success(ActionInvocation invocation) 
									{
										TrackStopCount = 0;
									}
									
									@Override
									public void failure(ActionInvocation act,
											UpnpResponse response, String reason) {
									}
								};
								upnpService.getControlPoint().execute(playMusic);
								TrackStopCount = 0;
							}
							
							@Override
							public void failure(ActionInvocation act,
									UpnpResponse response, String reason) {
							}
						};
						upnpService.getControlPoint().execute(setAVTransportURI);
						TrackStopCount = 0;
					}
					else
					{
						sendBRO("CUR_TRACK_IS_PLAYING");
					}
				}
				// The elapsed time drops its hours part: "00:03:27" becomes "03:27", and any value
				// not split into three parts leaves playTime unchanged.
				posInfo.getTrackDuration().split(":");
				String rel_time = posInfo.getRelTime();
				String[] rel_time_split = rel_time.split(":");
				if(rel_time_split != null && rel_time_split.length == 3)
				{
					UPNPPlayerServer.playTime = rel_time_split[1] + ":"+ rel_time_split[2];
				}
				TrackRemainingSeconds = posInfo.getTrackRemainingSeconds();
				TrackDurationSeconds = posInfo.getTrackDurationSeconds();
				mLog.w(TAG, "TrackRemainingSeconds " + TrackRemainingSeconds + " of " + TrackDurationSeconds);
				// The duration is shown as minutes and zero-padded seconds: 207 s gives "3:27" and
				// 185 s gives "3:05".
				if(TrackDurationSeconds % 60 < 10)
				{
					UPNPPlayerServer.trackDuration = TrackDurationSeconds/60 + ":" + "0" + TrackDurationSeconds % 60;
				}
				else
				{
					UPNPPlayerServer.trackDuration = TrackDurationSeconds/60 + ":" + TrackDurationSeconds % 60;
				}
				PlayProcess = posInfo.getElapsedPercent();
				sendMSG(MSG_GET_POS_FIN);
				GetPosRetry = 0;
				ResponseFlag[getPosRe] = true;
			}
			
			@Override
			public void failure(ActionInvocation act, UpnpResponse response, String reason) 
			{
				sendFailtureMsg(act, response, reason);
				GetPosRetry ++;
				// After the third failure in a row, polling stops until something starts it again.
				if(GetPosRetry >= 3)
				{
					closeGetPosInfoTimer();
					GetPosRetry = 0;
				}
				ResponseFlag[getPosRe] = true;
			}
		};
		closeGetPosInfoTimer();
		getPosInfo = new TimerTask(){
            public void run() {
            	// In effect a poll is sent only while the previous position request has been
            	// answered and Wi-Fi is connected.
            	if(!checkWifiImpl() && (ResponseFlag[getPosRe] || !checkOtherResponseFlag()))
				{
					ResponseFlag[getPosRe] = false;
					mLog.d(TAG, "GetPositionInfoAction start");
					upnpService.getControlPoint().execute(getPositionInfo);
				}
            }
        };
        getPosInfoTimer = new Timer(true);
        getPosInfoTimer.schedule(getPosInfo, delay,1000);
        mLog.d(TAG, "Timer getPosInfoTimer start!!!");
    }
	
	/**
	 * True when any action kind has a request in flight.
	 */
	private boolean checkOtherResponseFlag()
	{
		boolean result = false;
		for(boolean flag : ResponseFlag)
		{
			if(!flag)
				result = true;
		}
		return result;
	}
	
	/**
	 * Besides cancelling, this blanks the time, duration and progress fields so the UI does not
	 * keep showing the old track's values.
	 */
	private void closeGetPosInfoTimer()
	{
		trackDuration = "";
		playTime = "";
		PlayProcess = 0;
		if(getPosInfoTimer != null)
		{
			getPosInfoTimer.cancel();
			getPosInfoTimer = null;
		}
		mLog.d(TAG, "Timer getPosInfoTimer stop!!!");
	}
	
	/**
	 * Converts setPlayPro into a relative-time Seek on a worker thread, at most once per 1000 ms
	 * and only when no seek is in flight. A 240 s track at 25 percent seeks to 60 s.
	 */
	public void SetPlayProcess(final org.teleal.cling.model.meta.Service Server)
	{
		if(!checkWifiImpl() && System.currentTimeMillis() - processTempTime >= MAX_TIME_SET_PROCESS && ResponseFlag[seekRe])
		{
			ResponseFlag[seekRe] = false;
			// With an unknown duration (0), no seek is sent and processTempTime is not updated.
			if(TrackDurationSeconds != 0)
			{
				new Thread()
				{
					@Override
					public void run() 
					{
						int time = (int) (TrackDurationSeconds * setPlayPro / 100);
						String rel_time = ModelUtil.toTimeString(time);
						ActionCallback seek = new Seek(Server,SeekMode.REL_TIME,rel_time) {
							
							@Override
							public void success(ActionInvocation invocation)
							{
								mLog.w("SetPlayProcess", "@@@@@@@@@ SetPlayProcess success");
								startSeekFinDelayTimer();
								ResponseFlag[seekRe] = true;
							}
							
							@Override
							public void failure(ActionInvocation invocation,
									UpnpResponse operation, String defaultMsg) {
								mLog.w("SetPlayProcess", "@@@@@@@@@ SetPlayProcess fail");
								startSeekFinDelayTimer();
								ResponseFlag[seekRe] = true;
							}
						};
						if(processTempTime == 0)
						{
							try 
							{
								Thread.sleep(100);
							} catch (Exception e) 
							{
								e.printStackTrace();
							}
						}
						mLog.w("SetPlayProcess", "@@@@@@@@@ SetPlayProcess start");
						upnpService.getControlPoint().execute(seek);
					}
				}.start();
				// The throttle clock is set when the thread is started, not when the renderer
				// replies.
				processTempTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Broadcasts PLAY_MUSIC_SEEK_FIN 1.5 s after a seek reply, whether the seek succeeded or
	 * failed; a new call replaces any pending one.
	 */
	private void startSeekFinDelayTimer()
	{
		if(seekFinDelayTimer != null)
		{
			seekFinDelayTimer.cancel();
			seekFinDelayTimer = null;
		}
		seekFinDelayTask = new TimerTask() 
		{
			@Override
			public void run() 
			{
				mLog.i(TAG, "@@@@@@@@@ SetPlayProcess send PLAY_MUSIC_SEEK_FIN ");
				sendBRO("PLAY_MUSIC_SEEK_FIN");
			}
		};
		seekFinDelayTimer = new Timer(true);
		seekFinDelayTimer.schedule(seekFinDelayTask, 1500);
		mLog.i(TAG,"Timer seekFinDelayTimer start !!!! ");
	}
	
	/**
	 * Sends one GetTransportInfo request, not a schedule; the state text is stored in curTraState
	 * and mapped on the main thread through MSG_GET_TRA_INFO_FIN.
	 */
	private void GetTransportInfo(final org.teleal.cling.model.meta.Service Server)
    {
		ActionCallback getTransportInfo = new GetTransportInfo(Server)
		{
			public void received(ActionInvocation invocation, TransportInfo info) 
			{
				curTraState = info.getCurrentTransportState().getValue();
				mLog.d("Acme_Remote_Log_Type 3", "curTraState  :  " + curTraState);
				sendMSG(MSG_GET_TRA_INFO_FIN);
				GetTraRetry = 0;
				ResponseFlag[getTraRe] = true;
			}
			
			@Override
			public void failure(ActionInvocation act, UpnpResponse response, String reason) 
			{
				sendFailtureMsg(act, response, reason);
				GetTraRetry ++;
				ResponseFlag[getTraRe] = true;
				if(GetTraRetry >= 3)
				{
					GetTraRetry = 0;
				}
			}
		};
		// While a previous request is still unanswered, this call only logs and sends nothing.
		if(!checkWifiImpl())
		{
			if(!ResponseFlag[getTraRe])
			{
				mLog.d("GetTransportInfo", "@@@@@@@@@ GetTransportInfo TimerTask No ResponseFlag!!!!!!!");
			}
			else
			{
				ResponseFlag[getTraRe] = false;
				mLog.d("GetTransportInfo", "@@@@@@@@@ GetTransportInfo start");
				upnpService.getControlPoint().execute(getTransportInfo);
			}
		}
    }

	/**
	 * Shows the no-response dialog and stops position polling; reached from the 30 s out-time
	 * timer or from the 10th failed Play.
	 */
	private void outTimeProcess()
	{
		sendBRO("SHOW_NO_RE_DIALOG");
		closeGetPosInfoTimer();
	}
	
	/**
	 * Starts a single 30 s countdown that posts MSG_OUT_TIME; getTraInfoFinImpl and other paths
	 * cancel it once the renderer answers.
	 */
	private void startOutTimeTimer()
	{
		closeOutTimeTimer();
		outTime = new TimerTask() 
		{
			@Override
			public void run() 
			{
				sendMSG(MSG_OUT_TIME);
			}
		};
		mLog.i(TAG, "Timer OutTimeTimer  start!!!");
		outTimeTimer = new Timer(true);
		outTimeTimer.schedule(outTime, 30000);
	}
	
	private void closeOutTimeTimer()
	{
		mLog.i(TAG, "Timer OutTimeTimer close!!!");
		if(outTimeTimer != null)
		{
			outTimeTimer.cancel();
			outTimeTimer = null;
		}
	}
	
	/**
	 * Sends Stop on a worker thread and posts the given message when done. Without Wi-Fi, the
	 * message is posted at once so the caller's chain still finishes.
	 */
	private void stopSongAction(final org.teleal.cling.model.meta.Service StopServer,final int MSG)
	{
		ActionCallback stopMusic = new Stop(StopServer)
		{  
	        @Override
	        public void success(ActionInvocation invocation) 
	        {
	        	mLog.d("Acme_Remote_Log_Type 3", "stop song ok");
	        	sendMSG(MSG);
	        	StopRetry = 0;
	    		ResponseFlag[stopRe] = true;
	        }
	
	        @Override
	        public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	        {
	        	sendFailtureMsg(act, response, reason);
	    		ResponseFlag[stopRe] = true;
	        	// During shutdown a failure counts as done; otherwise Stop is tried again, except
	        	// for the radio-stop code, and the 10th failure in a row posts the message anyway.
	        	if(isShutingDownMusic)
	        	{
	        		sendMSG(MSG);
	        	}
	        	else
	        	{
	        		StopRetry ++;
	        		if(StopRetry >= 10)
	        		{
						sendMSG(MSG);
	        			StopRetry = 0;
	        		}
	        		else
	        		{
	        			if(MSG != MSG_SET_JAM_STOP_FIN)
	        			{
	        				sendMSG(MSG_PLAY_MUSIC_STOP);
	        			}
	        		}
	        	}
	        }
	    };
	    new Thread()
		{
			@Override
			public void run() {
				if(checkWifiImpl())
				{
					sendMSG(MSG);
				}
				else if(ResponseFlag[stopRe])
				{
					ResponseFlag[stopRe] = false;
					mLog.d(TAG, "@@@@@@@@@ stopSongAction start");
					upnpService.getControlPoint().execute(stopMusic);
				}
			}
		}.start();
	}
	
	/**
	 * Reads the renderer's volume on a worker thread and stores it as a 0 to 100 level in
	 * curVolume; a level outside 0 to 100 is ignored.
	 */
	private void getVolume(final org.teleal.cling.model.meta.Service server)
    {
		ActionCallback getVolume = new GetVolume(server)
		{
			@Override
			public void received(ActionInvocation invocation, int vol) {
				// map the speaker's raw volume back to the 0-100 scale
				if(server.getDevice().getDetails().getModelDetails().getModelName().contains("KEF X300A Wireless"))
				{
					// For the matched model, the raw value is turned back into a UI level by
					// scanning the table from 100 down; raw 0 stays 0, and a raw value matching no
					// entry is kept as it is.
					if(vol != 0)
					{
						for(int curVol = 100;curVol > 0;curVol--)
						{
							if(vol == volumeChangeValue[curVol] || vol == volumeChangeValue[curVol] + 1)
							{
								vol = curVol;
								break;
							}
						}
					}
					else
					{
						vol = 0;
					}
				}
				if(vol >= 0 && vol <= 100)
				{
					curVolume = vol;
				}
				mLog.d("Acme_Remote_Log_Type 3", "curVolume : " + curVolume);
				sendMSG(MSG_GET_VOL_FIN);
				ResponseFlag[getVolRe] = true;
			}
			
			public void failure(ActionInvocation act, UpnpResponse response, String reason) 
			{
				sendFailtureMsg(act, response, reason);
				ResponseFlag[getVolRe] = true;
			}
		};
		new Thread()
		{
			@Override
			public void run() 
			{
				if(!checkWifiImpl() && ResponseFlag[getVolRe])
				{
					ResponseFlag[getVolRe] = false;
					mLog.d("getVolume", "@@@@@@@@@ getVolume start");
					upnpService.getControlPoint().execute(getVolume);
				}
			}
		}.start(); 
    }
	
	/**
	 * True when any action kind other than the volume read has a request in flight.
	 */
	private boolean checkOtherResponseFlagNoVolRe()
	{
		boolean result = false;
		for(int i = 0;i < ResponseFlag.length;i ++)
		{
			boolean flag = ResponseFlag[i];
			if(i != getVolRe)
			{
				if(!flag)
					result = true;
			}
		}
		return result;
	}
	
	/**
	 * Sends a 0 to 100 volume level, mapped through volumeChangeValue for the matched model; for
	 * example, level 30 sends raw 53. Calls within 200 ms of the previous one are dropped, and
	 * curVolume is updated only after the renderer confirms.
	 */
	private void setVolume(final org.teleal.cling.model.meta.Service server,long volume)
	{
        if(System.currentTimeMillis() - volumeTempTime >= MAX_TIME_SET_VOLUME)
        {
        	volumeTempTime = System.currentTimeMillis();
        	long volumeChange;
        	if(server.getDevice().getDetails().getModelDetails().getModelName().contains("KEF X300A Wireless"))
			{
				volumeChange = volumeChangeValue[(int)volume];
			}
        	else
        	{
        		volumeChange = volume;
        	}
	        ActionCallback setVolume = new SetVolume(server,volumeChange)
	        {
	            @Override
	            public void success(ActionInvocation invocation) 
	            {
	            	curVolume = (int)volume;
	            	sendMSG(MSG_SET_VOL_FIN);
	        		mLog.d("setOnSeekBarChangeListener", "setOnSeekBarChangeListener2 : " + curVolume);
	        		ResponseFlag[setVolRe] = true;
	            }
	
	            @Override
	            public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	            {
	            	sendFailtureMsg(act, response, reason);
	        		ResponseFlag[setVolRe] = true;
	            }
	        };
	        new Thread()
			{
				@Override
				public void run() 
				{
					if(!checkWifiImpl())
					{
						mLog.d("setOnSeekBarChangeListener", "setOnSeekBarChangeListener1 : " + curVolume);
						if(ResponseFlag[setVolRe])
						{
							ResponseFlag[setVolRe] = false;
							mLog.d("setVolume", "@@@@@@@@@ setVolume start");
							upnpService.getControlPoint().execute(setVolume);
						}
					}
				}
			}.start();
        }
	}
	
	/**
	 * Mute reads the current volume, saves it as a UI level in muteTempVol and sets the volume to
	 * 0; unmute sets the saved level back. Both directions retry through the RenderingControl
	 * field rather than the server argument.
	 */
	private void setVolumeMute(final org.teleal.cling.model.meta.Service server,final boolean desiredMute)
	{
		if(desiredMute)
		{
			ActionCallback getVolume = new GetVolume(server)
			{
				public void received(ActionInvocation invocation, int vol) {
					volumeMuteRetry = 0;
					if(server.getDevice().getDetails().getModelDetails().getModelName().contains("KEF X300A Wireless"))
					{
						if(vol != 0)
						{
							for(int curVol = 100;curVol > 0;curVol--)
							{
								if(vol == volumeChangeValue[curVol] || vol == volumeChangeValue[curVol] + 1)
								{
									vol = curVol;
									break;
								}
							}
						}
						else
						{
							vol = 0;
						}
					}
					// The level is saved only while not already muted, so a second mute does not
					// overwrite the level to restore with 0.
					if(!curMute)
					{
						if(vol >= 0 && vol <= 100)
						{
							muteTempVol = vol;
						}
						else
						{
							muteTempVol = 0;
						}
						ActionCallback setVolume = new SetVolume(server,0)
						{
				            @Override
				            public void success(ActionInvocation invocation) 
				            {
				            	curVolume = 0;
				            	curMute = true;
				            	sendMSG(MSG_SET_VOL_MUTE_FIN);
				        		mLog.w("setVolumeMute", "setVolumeMute success !!!! " + muteTempVol);
				            }
				
				            @Override
				            public void failure(ActionInvocation act, UpnpResponse response, String reason) 
				            {
				            	sendMSG(MSG_SET_VOL_MUTE_FIN);
				        		mLog.w("setVolumeMute", "setVolumeMute false !!!! " + muteTempVol);
				            	sendFailtureMsg(act, response, reason);
				            }
						};
						upnpService.getControlPoint().execute(setVolume);
					}
				}
				public void failure(ActionInvocation act, UpnpResponse response, String reason) 
				{
					sendMSG(MSG_SET_VOL_MUTE_FIN);
					if(++volumeMuteRetry < 3) setVolumeMute(RenderingControl, true); else volumeMuteRetry = 0;
					sendFailtureMsg(act, response, reason);
				}
			};
			// Asking to mute while already muted sends nothing, so no MSG_SET_VOL_MUTE_FIN follows
			// either.
			if(!curMute)
			{
				upnpService.getControlPoint().execute(getVolume);
			}
		}
		else
		{
			// For the matched model, the saved UI level is mapped to a raw value; a saved 40, for
			// example, sends 63.
			long tempVolume = muteTempVol;
			long volumeChange;
	    	if(server.getDevice().getDetails().getModelDetails().getModelName().contains("KEF X300A Wireless"))
			{
				volumeChange = volumeChangeValue[muteTempVol];
			}
        	else
        	{
        		volumeChange = tempVolume;
        	}
			ActionCallback setVolume = new SetVolume(server,volumeChange)
			{
	            @Override
	            public void success(ActionInvocation invocation) 
	            {
	        		volumeMuteRetry = 0;
	        		// When the saved level is 0, success leaves curMute true and curVolume
	        		// unchanged, so the UI still shows muted.
	        		if(muteTempVol != 0)
	        		{
	        			curVolume = muteTempVol;
		            	curMute = false;
		            	muteTempVol = 0;
	        		}
	            	sendMSG(MSG_SET_VOL_MUTE_FIN);
	        		mLog.w("setVolumeMute", "setVolume unMute success !!!! " + muteTempVol);
	            }
	
	            @Override
	            public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	            {
	            	sendMSG(MSG_SET_VOL_MUTE_FIN);
	            	sendFailtureMsg(act, response, reason);
	        		mLog.w("setVolumeMute", "setVolume unMute false !!!! " + muteTempVol);
	        		if(++volumeMuteRetry < 3) setVolumeMute(RenderingControl, false); else volumeMuteRetry = 0;
	            }
			};
			upnpService.getControlPoint().execute(setVolume);
		}
	}
	
	/**
	 * Derives the mute state from the volume: after the same mapping as getVolume, level 0, or any
	 * value outside 0 to 100, counts as muted.
	 */
	private void getVolumeMute(final org.teleal.cling.model.meta.Service server)
	{
		ActionCallback getVolume = new GetVolume(server)
		{
			@Override
			public void received(ActionInvocation invocation, int vol) 
			{
				if(server.getDevice().getDetails().getModelDetails().getModelName().contains("KEF X300A Wireless"))
				{
					if(vol != 0)
					{
						for(int curVol = 100;curVol > 0;curVol--)
						{
							if(vol == volumeChangeValue[curVol] || vol == volumeChangeValue[curVol] + 1)
							{
								vol = curVol;
								break;
							}
						}
					}
					else
					{
						vol = 0;
					}
				}
				if(vol < 0 || vol > 100)
				{
					vol = 0;
				}
				if(vol == 0)
				{
					curMute = true;
				}
				else
				{
					curMute = false;
				}
				sendMSG(MSG_GET_VOL_MUTE_FIN);
			}
			
			@Override
			public void failure(ActionInvocation act, UpnpResponse response, String reason) 
			{
				sendMSG(MSG_GET_VOL_MUTE_FIN);
				sendFailtureMsg(act, response, reason);
			}
		};
		upnpService.getControlPoint().execute(getVolume);
	}
	
	/**
	 * Chooses the next queue index from RepeatMode and shuffle, then sends that track, or reports
	 * the end of the list. With 5 tracks (songNum 4) at position 4, repeat on wraps to 0 and
	 * repeat off ends the list; repeat one keeps the index and sends the same track again.
	 */
	private void nextSong()
	{
		if(RepeatMode == REPEAT_OFF)
		{
			if(ismodeShuffleOn)
			{
				curPosition = getRandomNum(curPlayListSize,curPosition);
				isListOver = false;				
			}
			else
			{
				if (curPosition < songNum)
				{
					isListOver = false;
					curPosition++;
				} 
				else 
				{
					isListOver = true;
				}
			}
		}
		else if(RepeatMode == REPEAT_ON)
		{
			if(ismodeShuffleOn)
			{
				curPosition = getRandomNum(curPlayListSize,curPosition);
			}
			else
			{
				if (curPosition < songNum)
				{
					curPosition++;
				} 
				else 
				{
					curPosition = 0;
				}
			}
			isListOver = false;
		}
		else if(RepeatMode == REPEAT_ONE)
		{
			isListOver = false;
		}
		mLog.d("Acme_Remote_Log_Type 3", " curPostion : " + curPosition + " at " + songNum + " ismodeShuffleOn : " + ismodeShuffleOn + " RepeatMode : " + RepeatMode);
		if(!isListOver)
		{
			setTransportURI();
		}
		else
		{
			// At the end of the list, this app gives up control and cancels the timeout, so later
			// stop reports do not advance anything.
			Toast.makeText(getApplication(), "Your Playlist is Over!", Toast.LENGTH_LONG).show();
			hasSendMusicBefore = false;
			hasBeenControl = true;
			closeOutTimeTimer();
			sendBRO("LIST_PLAY_OVER");
		}
	}
	
	/**
	 * Mirror of nextSong that steps backwards: with repeat on, position 0 wraps to songNum, and
	 * with repeat off it ends the list.
	 */
	private void previousSong()
	{
		if(RepeatMode == REPEAT_OFF)
		{
			if(ismodeShuffleOn)
			{
				curPosition = getRandomNum(curPlayListSize,curPosition);
				isListOver = false;				
			}
			else
			{
				if (curPosition > 0) 
				{
					isListOver = false;
					curPosition--;
				} 
				else
				{
					isListOver = true;
				}
			}
		}
		else if(RepeatMode == REPEAT_ON)
		{
			if(ismodeShuffleOn)
			{
				curPosition = getRandomNum(curPlayListSize,curPosition);
			}
			else
			{
				if (curPosition > 0)
				{
					curPosition--;
				} 
				else
				{
					curPosition = songNum;
				}
			}
			isListOver = false;
		}
		else if(RepeatMode == REPEAT_ONE)
		{
			isListOver = false;
		}
		mLog.d("Acme_Remote_Log_Type 3", " curPostion : " + curPosition + " at " + songNum + " ismodeShuffleOn : " + ismodeShuffleOn + " RepeatMode : " + RepeatMode);
		if(!isListOver)
		{
			setTransportURI();
		}
		else
		{
			Toast.makeText(getApplication(), "Your Playlist is Over!", Toast.LENGTH_LONG).show();
			hasSendMusicBefore = false;
			hasBeenControl = true;
			closeOutTimeTimer();
			sendBRO("LIST_PLAY_OVER");
		}
	}
	
	/**
	 * Marks playback as starting and stops the media and radio timers; only a media-server source
	 * then sends a track, while other source types stop here.
	 */
	private void setTransportURI()
	{
		try
		{
			PlayerState = SENDING_PLAY;
			closeGetMediaInfoTimer();
			closeJamRadioCallbackTimer();
			if(SERVER_TYPE.equals("MediaServer"))
			{
				setLocalTransportURI();
			}
		} 
		catch (Exception e) 
		{
			mLog.e(TAG, "setTransportURI error  " + e);
		}
	}
	
	/**
	 * Looks up the queue entry at curPosition on the current server with a metadata Browse. The
	 * Browse reply updates the shown song, records it as recently played and sends its URI to the
	 * renderer. Pause is sent just before the Browse.
	 */
	private void setLocalTransportURI()
	{
		hasBeenControl = false;
		if(!playInfoIDList.isEmpty())
		{
			mLog.wtf(TAG, "getRandomNum curPosition " + curPosition);
			// Each entry is split on the separator: the part before it is the track ID and the
			// part after it is the art URI text.
			String TrackID = playInfoIDList.get(curPosition).split("/BfytfDFDaad/")[0];
			String AlbumArtUriString = playInfoIDList.get(curPosition).split("/BfytfDFDaad/")[1];
			curPlayListSize = playInfoIDList.size();
			songNum = playInfoIDList.size() - 1;
			Device MediaServerDevice = MainActivity.UPNP_PROCESSOR.getCurrentDMS();
			org.teleal.cling.model.meta.Service ContentDirectory = MediaServerDevice.findService(new UDAServiceType("ContentDirectory"));
			// The Browse asks for the track's own metadata only (BrowseFlag.METADATA, at most 1
			// result), limited by FILTER.
			ActionCallback browseItem = new Browse(ContentDirectory,TrackID,BrowseFlag.METADATA,FILTER,0,1L,new SortCriterion[] { SortCriterion.valueOf("+dc:title") } ) {
			    @Override
			    public void received(final ActionInvocation actionInvocation,final DIDLContent didl) {
	    			String metadata = null;
					try {
						metadata = new DIDLParser().generate(didl);
					} catch (Exception e) {
						e.printStackTrace();
					}
	    			if(didl.getItems().size() != 0)
					{
						MusicTrack track = (MusicTrack)didl.getItems().get(0);
						String uri = track.getFirstResource().getValue();
						// When the first resource ends in "wav", the second resource is used if
						// there is one; otherwise the wav URI is kept.
						if(uri != null && uri.endsWith("wav"))
						{
							try
							{
								uri = track.getResources().get(1).getValue();
							}
							catch(Exception e)
							{
								
							}
							
						}
						song_name_text = track.getTitle();//歌名
			    		song_artists_text = track.getCreator();//演唱者
			    		String SongName = track.getTitle();
						String Album = track.getAlbum();
						String Artist = track.getCreator();
						URI AlbumArtUri = track.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
						if(AlbumArtUri != null)
						{
							curAlbumArtUri = AlbumArtUri.toString();
						}
						else
						{
							curAlbumArtUri = "";
						}
						String info = SongName + "/BfytfDFDaad/" + Album + "/BfytfDFDaad/" + Artist;
						if(SongInfo != null && info != null)
						{
							if(!SongInfo.equals(info))
							{
								SongInfo = info;
							}
						}
						sendPlayInfo(SongInfo,curAlbumArtUri);
						// The recently played record joins ID, song, artist, album and art URI
						// with the separator; a null art URI becomes the text "null" through
						// string concatenation.
						String value = TrackID + "/BfytfDFDaad/" + SongName + "/BfytfDFDaad/" + Artist + "/BfytfDFDaad/" + Album + "/BfytfDFDaad/" + AlbumArtUri;
						AddToRecentlyPlay(value);
						// The DIDL generated from this Browse result is sent as metadata, so the
						// renderer gets the same description the server gave.
						SetAVTransportURI(AVTransportServer,uri,metadata);
					}
			    }
    			@Override
    			public void updateStatus(Status status) {
    			}
    			
    			@Override
    			public void failure(ActionInvocation invocation,
    					UpnpResponse operation, String defaultMsg) {			
    			}
    				
			};
			Pause pauseMusic = new Pause(AVTransportServer){
	            @Override
	            public void success(ActionInvocation invocation) 
	            {
	            	
	            }
	
	            @Override
	            public void failure(ActionInvocation act, UpnpResponse response, String reason) 
	            {
	            	sendFailtureMsg(act, response, reason);
	            }
	        };
	        upnpService.getControlPoint().execute(pauseMusic);
			upnpService.getControlPoint().execute(browseItem);
		}
	}
	
	/**
	 * Builds a DIDL string for one MusicTrack with a single MP3 resource of the given duration and
	 * URI and a fixed bitrate of 44000; returns null if generation fails.
	 */
	private String getJamendoMetaData(String ID,String ParentID,String SongName,String Artist,String Album,URI AlbumArtUri,String Duration,String SongUri)
	{
		String metadata = null;
		DIDLContent didl = new DIDLContent();
		long bitrate = 44000;
		
		MusicTrack track = new MusicTrack(ID,ParentID, SongName,
				Artist, Album, AlbumArtUri, new PersonWithRole(Artist),
				new Res(
						new ProtocolInfo("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=01500000000000000000000000000000"),
						0L, Duration, bitrate, SongUri));
		didl.addItem(track);
		try {
			metadata = new DIDLParser().generate(didl);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return metadata;
	}
	
	/**
	 * Queues a following track on the renderer; a null service sends nothing, and the outcome is
	 * only logged on success and ignored on failure.
	 */
	private void SetNextAVTransportURI(final org.teleal.cling.model.meta.Service avTransport,final String uri,final String metadata)
	{
		if(avTransport != null)
		{
			ActionCallback setAVTransportURI = new SetNextAVTransportURI(avTransport,uri,metadata)
			{
				public void success(ActionInvocation invocation) 
				{
					mLog.i(TAG, "SetNextAVTransportURI success !!!!");
				}
		
				@Override
				public void failure(ActionInvocation act, UpnpResponse response, String reason) {
				}   
			};
			mLog.i(TAG, "SetNextAVTransportURI start !!!!");
			upnpService.getControlPoint().execute(setAVTransportURI);
		}
	}
	
	/**
	 * Cancels the radio callback timer if it exists.
	 */
	private void closeJamRadioCallbackTimer()
	{
		if(jamendoRadioCallBackTimer != null)
		{
			jamendoRadioCallBackTimer.cancel();
			jamendoRadioCallBackTimer = null;
		}
	}
	
	/**
	 * Builds a stream request address by inserting the track ID into a fixed query.
	 */
	private String getStreamUri(String TrackID)
	{
		return "http://api.jamendo.com/v3.0/tracks/"
		+ "file?client_id=YOUR_CLIENT_ID&id="
		+ TrackID
		+ "&action=stream"; // 音乐链接
	}
	
	/**
	 * Returns the Location header only for a 302 response; any other status, including other
	 * redirect codes, gives null.
	 */
	private String getJumpUrl(HttpResponse httpResponse)
	{
		String jumpUri = null;
		int statusCode = httpResponse.getStatusLine().getStatusCode();
		mLog.w(TAG, "setJamendoTransportURI jumpUri statusCode " + statusCode);
		if(statusCode == 302)
		{
			Header header = httpResponse.getFirstHeader("Location");
			mLog.w(TAG, "setJamendoTransportURI jumpUri header " + header);
			if( header != null)
			{
				jumpUri = header.getValue();
			}
		}
		mLog.w(TAG, "setJamendoTransportURI jumpUri : " + jumpUri);
		return jumpUri;
	}
	
	/**
	 * Copies every column except "_id" of the cursor's current row into a map, reading each value
	 * as a string.
	 */
	private HashMap getHashMapFromCursor(Cursor c)
	{
		String[] columnNames = c.getColumnNames();
		HashMap<String,String> ItemInfo = new HashMap<String,String>();
		int index;
		String value;
		for(String columnName : columnNames)
		{
			if(columnName.equals("_id"))
			{
				
			}
			else
			{
				index = c.getColumnIndex(columnName);
				value = c.getString(index);
				ItemInfo.put(columnName, value);
			}
		}
		return ItemInfo;
	}
	
	/**
	 * Unlike the two-argument version, this joins title, album and creator of the queue row with "
	 * - " and sends no art URI.
	 */
	private void sendPlayInfo(ArrayList<HashMap> list)
	{
		String SongName = (String) list.get(curPosition).get("Title");
		String Album = (String) list.get(curPosition).get("Album");
		String Artist = (String) list.get(curPosition).get("Creator");
		SongInfo = SongName + " - " + Album + " - " + Artist;
		mLog.w("sendPlayInfo", "wocao sendPlayInfo : " + SongInfo);
		Intent intent = new Intent();
		intent.setAction("SET_SONG_INFO");
		intent.putExtra("SongInfo", SongInfo);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends the separator-joined song text and the art URI to the UI; either may be empty.
	 */
	private void sendPlayInfo(String SongInfo,String AlbumArtUri)
	{
		mLog.w("sendPlayInfo", "wocao sendPlayInfo : " + SongInfo);
		Intent intent = new Intent();
		intent.setAction("SET_SONG_INFO");
		intent.putExtra("SongInfo", SongInfo);
		intent.putExtra("AlbumArtUri", AlbumArtUri);
		sendBroadcast(intent);
	}
	
	/**
	 * Adds the queue row at curPosition to the recently played list unless its ID is already
	 * there. The cap counts the header: at size 51 the oldest song, at index 1, is cleared and
	 * removed.
	 */
	private void AddToRecentlyPlay(ArrayList<HashMap> list)
	{
		HashMap value = (HashMap)list.get(curPosition).clone();
		ArrayList<HashMap> tempPlayList = MyPlayArrayList.get(MyPlayList0);
		boolean hasBeenAdd = false;
		for(HashMap map : tempPlayList)
		{
			String tempID = (String)map.get("ID");
			if(tempID != null && tempID.equals(value.get("ID")))
			{
				hasBeenAdd = true;
				break;
			}
		}
		if(!hasBeenAdd)
		{
			value.put("isITEM", true);
			value.put("isItemCanAdd", true);
			tempPlayList.add(value);
		}
		if(tempPlayList.size() > MAX_RECENTLY_PLAY_NUM)
		{
			HashMap valueClear = tempPlayList.get(1);
			valueClear.clear();
			tempPlayList.remove(1);
		}
		if(curBrowsePlayListID != null && curBrowsePlayListID.equals(tempPlayList.get(0).get("ID")))
		{
			refleshMyPlayList(MyPlayList0);
		}
	}
	
	/**
	 * Hands the separator-joined record to whichever receiver handles ADD_TO_RECENTLY_PLAY; this
	 * class does not store it.
	 */
	private void AddToRecentlyPlay(String value)
	{
		Intent intent = new Intent();
		intent.setAction("ADD_TO_RECENTLY_PLAY");
		intent.putExtra("value", value);
		sendBroadcast(intent);
	}
	
	/**
	 * Logs the failed action, the response and the reason; it does not retry or notify anything.
	 */
	private void sendFailtureMsg(ActionInvocation act, UpnpResponse response, String reason) {
		mLog.w("Acme_Remote_Log_Type 3", "play song failure ActionInvocation : " + act);
		mLog.w("Acme_Remote_Log_Type 3", "play song failure getResponseDetails : " + response);
		mLog.w("Acme_Remote_Log_Type 3", "play song failure reason : " + reason);
	}
	
	/**
	 * Returns a random index in [0, Num) that differs from expectNum whenever Num is above 1,
	 * redrawing until it does. With Num 1 or 0 the result is always 0.
	 */
	private int getRandomNum(int Num,int expectNum)
	{
		int reNum;
		int count = 200;
		int[] randomNums = new int[count];
		String getRandomNum = "getRandomNum : ";
		for(int i = 0;i < count;i ++)
		{
			int randomValue = (int)(Math.random() * Num);
			randomNums[i] = randomValue;
		}
		for(int randomValue : randomNums)
		{
			getRandomNum += randomValue;
			getRandomNum += " , ";
		}
		reNum = (int)(Math.random() * Num);
		if(Num > 1)
		{
			while(reNum == expectNum)
			{
				mLog.wtf(TAG, "getRandomNum " + "shit Same Num!!!!!!! " + reNum);
				reNum = (int)(Math.random() * Num);
			}
		}
		else
		{
			reNum = (int)(Math.random() * Num);
		}
		mLog.wtf(TAG, "getRandomNum expectNum " + expectNum);
		mLog.wtf(TAG, "getRandomNum reNum " + reNum);
		return reNum;
	}
	
	/**
	 * Returns a uniform index in [0, Num), with no exclusion.
	 */
	private int getRandomNum(int Num)
	{
		return (int)(Math.random() * Num);
	}
	
	/**
	 * Returns true when Wi-Fi is treated as lost. It also updates HTTPServerData.HOST to this
	 * device's address, or to null when Wi-Fi is off or not connected.
	 */
	private boolean checkWifiImpl() 
	{
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (wifiManager.isWifiEnabled()
				&& connectivityManager.getNetworkInfo(
						ConnectivityManager.TYPE_WIFI)
						.isConnected()) 
		{
			HTTPServerData.HOST = Utility.intToIp(wifiManager.getDhcpInfo().ipAddress);
		}
		else
		{
			HTTPServerData.HOST = null;
		}
		connectivityManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).isConnected();
		// A missing host sets wifiDisconnect to true; only the FOUND_NETWORK_CONNECT broadcast
		// sets it back to false, so once set, this returns true until then.
		if (HTTPServerData.HOST == null)
			wifiDisconnect = true;
		return wifiDisconnect;
	}

	/**
	 * Resets isStart so the next startPlay call creates a fresh player.
	 */
	@Override
	public void playerException(Throwable t) {
		mLog.wtf("AACPlayer", "playerException error " + t);
		isStart = true;
	}

	@Override
	public void playerMetadata(String key, String value) {
		
	}

	/**
	 * Logs buffer fill as a percentage of capacity; 350 ms filled out of 1400 ms gives 25.0.
	 */
	@Override
	public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs,
			int audioBufferCapacityMs) {
		float per = audioBufferSizeMs * 100.0f / audioBufferCapacityMs;
		mLog.wtf("AACPlayer", "buffer info : " + per + " %");
	}

	@Override
	public void playerStarted() {
		
	}

	@Override
	public void playerStopped(int perf) {
		
	}
}
