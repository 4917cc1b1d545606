/*
 * Runs the now-playing screen for a UPnP speaker: album art in a three-page ViewPager, song text,
 * a progress bar, a volume panel, menus, dialogs and a paged queue-list dialog. The activity does
 * not talk to the device itself. Each user action becomes an action-only broadcast (sendBRO) for
 * UPNPPlayerServer. Results come back as broadcasts, which PlayMusicGUIBro maps onto view changes,
 * often through mHandler messages. Playback state is read straight from UPNPPlayerServer's static
 * fields (PlayerState, curVolume, curMute, RepeatMode, playInfoIDList). Swiping to page 0 or 2
 * asks for the previous or next song, and refleshAlbumArt refills the neighbour pages and
 * recentres the pager on page 1. Cover images are fetched on a worker thread, kept as bytes in
 * albumArtBodys and decoded into bitmaps held in albumArtBitMap.
 */
package com.dravovex.KEF_Remote.GUI;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dravovex.KEF_Remote.CrashReport.CrashHandler;
import com.dravovex.KEF_Remote.DataBase.MusicListDBHelper;
import com.dravovex.KEF_Remote.System.MyAppList;
import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.message.StreamRequestMessage;
import org.teleal.cling.model.message.StreamResponseMessage;
import org.teleal.cling.model.message.UpnpRequest;

public class PlayMusicGUI extends Activity 
{
	/**
	 * Used as the log tag and also as the key under which checkActivityCreat and setActivityCreat
	 * store this activity's create flag.
	 */
	private final String TAG = PlayMusicGUI.class.getSimpleName();
	
	/**
	 * Volume change applied on each repeated key-down event while a volume key is held; onKeyDown
	 * clamps the result to the range 0 to 100.
	 */
	private static final int VOLUM_LONG_PRESS_SETP = 5;
	
	Dialog About_Dialog 			= null;
	
	Dialog About_Dialog1 			= null;
	
	private ImageView AlbumArtPage0;
	
	private ImageView AlbumArtPage1;
	
	private ImageView AlbumArtPage2;
	
	private int AlbumArtHeight		= 0;
	
	private Button AlbumArtPauseBtn	= null;
	
	private int AlbumArtWidth			= 0;
	
	/**
	 * Style codes passed to ButtonChanged.setButtonFocusChanged; which code a button gets is its
	 * only use here.
	 */
	private int BTN_CHANGE_STYLE_1 	= 1; 
		
	private int BTN_CHANGE_STYLE_2 	= 2; 
		
	private int BTN_CHANGE_STYLE_3 	= 3; 
	
	/**
	 * Together with TOP_AREA_HEIGHT this is subtracted from the screen height in onCreate to get
	 * ScreenLessHeight, the pixel height left for art and info bar.
	 */
	private float BUTTOM_AREA_HEIGHT = 86; // dip

	private Button Cover_SoundbarView = null;
	
	private ImageView Cover_AlbumArtView = null;

	/**
	 * Milliseconds the volume panel stays open after the last interaction; setVolTimer restarts
	 * this delay on every volume change, so the panel closes 4 s after the latest one.
	 */
	private final int DISSMISS_VOL_TIME = 4000;
	
	/**
	 * DOWN, UP and RELOAD are the direction codes shared by loadNowPlayList and refleshListData.
	 */
	private final int DOWN = 1;
		
	private float Density = 0;

	Dialog DeviceNoResponse_Dialog = null;
	
	private Button DeviceNoResponse_dialog_ok_button = null;
	
	private TextView DeviceNoResponse_dialog_title = null;
	
	Dialog DeviceRemote_Dialog = null;
	
	private Button DeviceRemote_dialog_ok_button = null;
	
	private TextView DeviceRemote_dialog_title = null;
	
	Dialog Exit_Dialog = null;
		
	private ProgressBar Loading_ProcessBar = null;
	
	private ImageView Loading_bg = null;
	
	/**
	 * Upper bound on rows held in NowPlayArrayList; RELOAD reads up to 100 rows, while UP and DOWN
	 * fetch half of that (50) and refleshListData trims back to 100.
	 */
	private final int MAX_LIST_LIMIT = 100;
	
	/**
	 * Message codes switched on in mHandler.handleMessage; sendMSG posts them so the work runs on
	 * the main looper.
	 */
	private int MSG_INIT_NOW_PLAY_LIST = 4;
	
	private int MSG_REFLESH_PLAY_POS_UI = 3;
	
	private int MSG_REFLESH_PLAY_UI = 2;
	
	private int MSG_SET_VOL_MISS = 1;
	
	/**
	 * listID values passed to showDeviceRemoteDialog to choose the dialog title and which
	 * dialogShow flag to clear.
	 */
	private int MediaRenderer = 0;
	
	private int MediaServer = 1;
	
	private final int NO_MEDIA_PRESENT = 0;

	/**
	 * Backing list of queueListAdapter; every edit to it must be followed by notifyDataSetChanged,
	 * which refleshListData does.
	 */
	public ArrayList<HashMap> NowPlayArrayList = new ArrayList<HashMap>();

	/**
	 * Staging list: loadNowPlayList fills it from the cursor, and refleshListData merges it into
	 * NowPlayArrayList and empties it.
	 */
	public ArrayList<HashMap> NowPlayArrayListTemp = new ArrayList<HashMap>();

	/**
	 * Last cover URI applied by SET_SONG_INFO; an empty string stands for no cover, and the cover
	 * is only re-decoded when an incoming URI differs from this value.
	 */
	private static String curAlbumArtUri = "";

	/**
	 * Bitmaps handed out by getBitmap, in insertion order; recycleBitMap keeps at most 10 and
	 * recycles the oldest when an 11th is added.
	 */
	private static ArrayList<Bitmap> albumArtBitMap = new ArrayList<Bitmap>();
	
	// 广播接收器只注册一次, 在onDestroy中注销
	private boolean isReceiverRegistered = false;
	
	// 已下载的封面数据 (下载中为空数组)
	private static LruCache<String, byte[]> albumArtBodys = new LruCache<String, byte[]>(10);
 
	/**
	 * Repeat codes; refleshAlbumArt compares UPNPPlayerServer.RepeatMode with this class's
	 * REPEAT_ONE, while the buttons use UPNPPlayerServer's own constants.
	 */
	public static int REPEAT_OFF = 0;
	
	public static int REPEAT_ON = 1;
	
	public static int REPEAT_ONE = 2;
	
	private ImageView hasBeenControl = null;
	
	private Button info_play_btn;
	
	/**
	 * PlayerState codes compared with UPNPPlayerServer.PlayerState; the SENDING_* codes,
	 * TRANSITIONING and STOPPED all lead to the loading overlay.
	 */
	private final int PAUSED = 2;
	
	private final int PLAYING = 3;
	
	/**
	 * Receives every action added to the filter in onStart. It is registered on the application
	 * context without a handler, so onReceive runs on the main thread and may touch views
	 * directly.
	 */
	private BroadcastReceiver PlayMusicGUIBro = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getAction().equals("REFLESH_PLAY_MUSIC_UI"))
			{
				sendMSG(MSG_REFLESH_PLAY_UI);
			}
			else if(intent.getAction().equals("REFLESH_PLAY_PROGRESS_UI"))
			{
				// Progress updates are dropped while the user drags the seek bar or shortly after
				// (isProcessSeekBarTouch), and while ResponseFlag for getCurAct is false, so the
				// bar does not jump under the finger.
				if(!isProcessSeekBarTouch && UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.getCurAct])
		        {
					sendMSG(MSG_REFLESH_PLAY_POS_UI);
		        }
			}
			else if(intent.getAction().equals("TRA_INFO_PLAYING"))
			{
				// When UPNPPlayerServer.hasBeenControl is set, the play image is shown even during
				// playback; a tap then sends PLAY_MUSIC_PLAY_AGAIN instead of pause.
				if(UPNPPlayerServer.hasBeenControl)
				{
					playBtn.setBackgroundResource(R.drawable.playing_music_play_btn);
				}
				else
				{
					playBtn.setBackgroundResource(R.drawable.playing_music_pause_btn);
				}
				
				if(DeviceNoResponse_Dialog!=null)
				{
					if(DeviceNoResponse_Dialog.isShowing())
					{
						DeviceNoResponse_Dialog.dismiss();
					}
				}
			}
			else if(intent.getAction().equals("TRA_INFO_STOPPED"))
			{
				playBtn.setBackgroundResource(R.drawable.playing_music_play_btn); 
				
				play_process_bar.setProgress(0);
				
				play_process_bar_seekable.setProgress(0);
				
				showSeekableProcess(false);
			}
			else if(intent.getAction().equals("TRA_INFO_PAUSED"))
			{
				playBtn.setBackgroundResource(R.drawable.playing_music_play_btn);
			}
			else if(intent.getAction().equals("TRA_INFO_TRANSITIONING"))
			{
				playBtn.setBackgroundResource(R.drawable.playing_music_pause_btn);
			}
			else if(intent.getAction().equals("REFLESH_VOLUME_UI"))
			{
				// On the first volume report after start the volume is capped once: a reported 65
				// becomes 40 and is sent back with PLAY_MUSIC_SET_VOLUME. Clearing firstTimeStart
				// makes later reports only ask for the mute state.
				if(MainActivity.firstTimeStart)
				{
					if(UPNPPlayerServer.curVolume>40)
					{
						UPNPPlayerServer.curVolume = 40;
						sendBRO("PLAY_MUSIC_SET_VOLUME");
					}
					
					MainActivity.firstTimeStart = false;
				}
				else
				{
					sendBRO("PLAY_MUSIC_GET_VOL_MUTE");
				}
			}
			else if(intent.getAction().equals("SET_PAUSE_FIN"))
			{
				playBtn.setBackgroundResource(R.drawable.playing_music_play_btn);
				
				showSeekableProcess(false);
				
				showPausePage();
			}
			else if(intent.getAction().equals("TRA_INFO_STOP_AND_NEXT_SONG"))
			{
				sendMSG(MSG_REFLESH_PLAY_UI);
				
				play_process_bar.setProgress(0);
				
				play_process_bar_seekable.setProgress(0);
				
				showSeekableProcess(false);
			}
			else if(intent.getAction().equals("NO_NETWORK_FOUND"))
			{
				mLog.i(TAG, "get NO_NETWORK_FOUND");
				
				showWifiDisconDialog();
				
				wifiDisConnectShutdownTimer();
			}
			else if(intent.getAction().equals("FOUND_NETWORK_CONNECT"))
			{
				dismissWifiDisconDialog();
				
				closeWifiDisConnectShutdownTimer();
			}
			else if(intent.getAction().equals("DMS_HAS_REMOTE"))
			{
				showDeviceRemoteDialog(MediaServer);
			}
			else if(intent.getAction().equals("DMR_HAS_REMOTE"))
			{
				showDeviceRemoteDialog(MediaRenderer);
			}
			else if(intent.getAction().equals("DISMISS_DMR_REMOTE_DIALOG"))
			{
				dismissDeviceRemoteDialog();
			}
			else if(intent.getAction().equals("SHOW_NO_RE_DIALOG"))
			{
				showNoResponseDialog();
			}
			else if(intent.getAction().equals("DISMISS_NO_RE_DIALOG"))
			{
				dissmissNoResponseDialog();
			}
			else if(intent.getAction().equals("LIST_PLAY_OVER"))
			{
				// The device has finished the list, so the activity closes itself and returns to
				// the MusicList screen.
				PlayMusicGUI.this.finish();
				PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), MusicList.class));
				PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
			}
			else if(intent.getAction().equals("SET_VOL_MUTE_FIN"))
			{
				if(!isProcessSeekBarTouch)
				{
					soundMutePicImpl();
				}
			}
			else if(intent.getAction().equals("GET_VOL_MUTE_FIN"))
			{
				if(!isProcessSeekBarTouch)
				{
					soundMutePicImpl();
				}
			}
			else if(intent.getAction().equals("SET_SONG_INFO"))
			{
				mLog.wtf(TAG, "get SET_SONG_INFO ");
				
				// SongInfo is three fields joined by the separator token. "A" + sep + "B" + sep +
				// "C" sets title "A", subtitle "B - C" and SongInfo "A - B - C" for the queue
				// footer. Any other field count leaves the text unchanged.
				String albumArtUri 			= intent.getExtras().getString("AlbumArtUri");
				
				String infoString 			= intent.getExtras().getString("SongInfo");
				
				if(infoString!=null && !infoString.isEmpty())
				{
					String[] SongInfoArray 	= infoString.split("/BfytfDFDaad/");
					
					if(SongInfoArray.length==3)
					{
						SongInfo = SongInfoArray[0] + " - " + SongInfoArray[1] + " - " + SongInfoArray[2];
						
						song_name.setText(SongInfoArray[0]);
						
						song_artists.setText(SongInfoArray[1] + " - " + SongInfoArray[2]);
					}
				}
				
				// Null is normalised to "" so the equals check against the static curAlbumArtUri
				// works and a missing cover counts as one stable value.
				if(albumArtUri==null || albumArtUri.isEmpty())
				{
					albumArtUri = "";
				}
				
				if(!curAlbumArtUri.equals(albumArtUri))
				{
					curAlbumArtUri=albumArtUri;
					
					mLog.wtf(TAG, "GetMediaInfo curAlbumArtUri change!!!!!!!!! ");
					
					// If the bytes are not cached yet, getBitmap starts a download and returns the
					// default image; loadAlbumArtBody replaces it when the download ends, provided
					// the URI is still UPNPPlayerServer.curAlbumArtUri.
					Bitmap bitmap = getBitmap(albumArtUri);
					
					AlbumArtPage1.setImageBitmap(bitmap);
					
			        Cover_AlbumArtView.setImageBitmap(bitmap);
			        
			        setInfoBarSize(bitmap);
				}
				
				// Keeps the queue dialog footer in sync; refleshSubInfo does nothing when that
				// dialog is not on screen.
				refleshSubInfo();
			}
			else if(intent.getAction().equals("GET_CUR_ACT_FIN_SEEK_ABLE"))
			{
		        // The draggable progress bar is offered only when hasBeenControl is false;
		        // otherwise the non-seekable bar with its cover button stays in front.
		        if(UPNPPlayerServer.hasBeenControl)
		        {
		        	showSeekableProcess(false);
		        }
		        else
		        {
		        	showSeekableProcess(true);
		        }
			}
			else if(intent.getAction().equals("PLAY_MUSIC_SEEK_FIN"))
			{
				// Closes the seek sequence begun in onStartTrackingTouch. If that step muted the
				// device, a second mute toggle undoes it. Touch blocking ends 1 s later, and
				// position polling resumes.
				if(isNeedRemute)
				{
					sendBRO("PLAY_MUSIC_SET_VOL_MUTE");
					
					isNeedRemute = false;
				}
				
				setIsProcessSeekBarTouch();
				
				sendBRO("RESTART_GET_POSITION");
			}
		}
	};
	
	private final int RELOAD = 2;
	
	private final int SENDING_PAUSE = 1;
	
	// not use yet !
	private final int SENDING_PLAY = 4;
	
	private final int SENDING_STOP = 6;
	
	private final int STOPPED = 5;
	
	private final int S_ALBUMARTURI = 1;
	
	private final int S_ID = 0;
	
	private int ScreenHeight = 0; // px
	
	private float ScreenHeightDip = 0; // dip
	
	private int ScreenLessHeight = 0; // px
	
	private int ScreenWidth = 0; // px
	
	private float ScreenWidthDip = 0; // dip
	
	Dialog ShutDown_Dialog = null;
	
	private String SongInfo 			= "";
	
	private float TOP_AREA_HEIGHT 	= 49; // dip

	private final int TRANSITIONING = 7;

	private final int UP = 0;
	
	private Dialog WifiDisconDialog = null;

	AboutDialog aboutDialog = null;
	
	private Button about_dialog_back_button = null;
	
	private Button about_dialog_back_button1 = null;
	
	private Button about_dialog_licenses_button = null;
	
	private final int albumArtDefault = R.drawable.playing_music_album_art_default;
	
	private Bitmap albumArtPage0Bitmap = null;

	private Bitmap albumArtPage2Bitmap = null;
	
	private final int albumArtShuffle = R.drawable.playing_music_album_art_default;

	private FrameLayout album_art_area = null;
	
	private Button album_art_control_cover = null;
	
	/**
	 * Cursor row index that marks the edge of the window in NowPlayArrayList; RELOAD sets it to
	 * the last row read and UP moves it back by 50.
	 */
	private int curListPos = 0;

	private int currIndex = 0;	
	
	private int defaultAlbumArtHeight = 0;

	private int defaultAlbumArtWidth = 0;

	private Button dialog_button_1 = null;
	
	private Button dialog_button_2 = null;
	
    private TextView dialog_title = null;
    
    private Timer disCoverAlbumArtTimer = new Timer(true);

    private TimerTask disCoverAlbumArt;

	private Timer dismissVolTimer = new Timer(true);

	private TimerTask dismissVol;

	private TextView durationTime = null;
	
	private Button exit_dialog_cancel_button = null;
	
	private Button exit_dialog_ok_button = null;
	
	/**
	 * The pager is kept on the centre page 1 by refleshAlbumArt. Landing on page 0 requests the
	 * previous song and landing on page 2 the next. Any selection, page 1 included, resets the
	 * progress display and shows the loading overlay.
	 */
	public class AlbumArtPageChangeListener implements OnPageChangeListener{

		@Override
		public void onPageSelected(int position) {
			// Before any song request the progress bars, time labels and seek mode are reset, so
			// stale values from the old track are not shown while the device switches.
			currIndex = position;
			
			showLoadingPage();
			
			showSeekableProcess(false);
			
			play_process_bar.setProgress(0);
			
			play_process_bar_seekable.setProgress(0);
			
			playtime.setText("00:00");
			
			durationTime.setText("");
								
			if(currIndex==0)
			{
				song_name.setText("");
				
				song_artists.setText("");
				
				sendBRO("PLAY_MUSIC_PREV_SONG");
				
				// Uses the neighbour bitmap cached by refleshAlbumArt; when it is null (default,
				// shuffle or no cover), setInfoBarSize falls back to the default drawable's size.
				setInfoBarSize(albumArtPage0Bitmap);
			}
			
			if(currIndex==2 )
			{
				song_name.setText("");
				
				song_artists.setText("");
				
				sendBRO("PLAY_MUSIC_NEXT_SONG");
				
				setInfoBarSize(albumArtPage2Bitmap);
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			mLog.i(TAG, "onPageScrollStateChanged   :   " + state);
		}
	}

	private boolean isLoadMusicFin = false;

	private boolean isNeedRemute = false;
	
	/**
	 * True from the start of a seek drag until 1 s after PLAY_MUSIC_SEEK_FIN. While set, progress
	 * broadcasts are dropped and the play, next, previous, sound and volume-key handlers ignore
	 * input.
	 */
	private boolean isProcessSeekBarTouch 	= false;
	
	private Timer isProcessSeekBarTouchTimer = new Timer(true);
	
	private TimerTask isProcessSeekBarTouchTask;
	
	private boolean isSoundBtnPress	= false;
	
	/**
	 * Set while the volume slider is being dragged, so refleshVolumeUI does not move the thumb
	 * under the finger.
	 */
	private boolean isSoundSeekBarTouch	= false;
	
	private Button latestBtn = null;
	
	private ListView listView;

	/**
	 * Row count of the cursor from the last queue load.
	 */
	private int listTotalCount = 0;
	
	private View headerView;
	
	private View footerView;

	/**
	 * isListBtm and isListTop say whether the loaded window reaches the cursor's end or start;
	 * setLoadMoreFooterView and setLoadMoreHeaderView hide the load-more rows when they are true.
	 */
	private boolean isListBtm = false;

	private boolean isListTop = true;
	
	// listView adapter
	private static MusicListAdapter queueListAdapter;
	
	private List<View> iamgeViews; // Tab内容用的View
	
	private Dialog QueueListDialog;
	
	private PopupWindow MenuWindow;
	
	private View menuView;
	
	private ViewPager mPager;
	
	private GestureDetector gestureDetector;
	
	/**
	 * Created during field initialisation on the main thread, so its messages run on the UI
	 * thread. Timer tasks and the receiver route view work through it via sendMSG.
	 */
	public Handler mHandler = new Handler()
	{
		public void handleMessage(final Message msg) 
		{
			// Closes the volume panel and restores the sound button. The timer is cancelled and
			// nulled because a cancelled Timer cannot be scheduled again; setVolTimer builds a new
			// one.
			if (msg.what == MSG_SET_VOL_MISS)
			{
				soundbar.setVisibility(View.INVISIBLE);
				
				soundbar_bg.setVisibility(View.INVISIBLE);
				
				sound_mute.setVisibility(View.INVISIBLE);
				
				Cover_SoundbarView.setVisibility(View.INVISIBLE);
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn);
				
				mPager.setFocusable(true);
				
				isSoundBtnPress = false;
				
				soundMutePicImpl();
				
				if(dismissVolTimer != null)
				{
					dismissVolTimer.cancel();
					dismissVolTimer = null;
				}
			}
			
			if(msg.what == MSG_REFLESH_PLAY_UI)
			{
				refleshPlayingUI();
			}
			
			if(msg.what == MSG_REFLESH_PLAY_POS_UI)
			{
				refleshProgressUI();
			}
			
			if(msg.what == MSG_INIT_NOW_PLAY_LIST)
			{
				initQueueList();
			}
		}
	};
	
	private Button menu_about = null;
	
	private Button menu_chance_server = null;
	
	private Button menu_chance_speaker = null;
	
	private Button menu_exit = null;
	
	private Button modeRepeat = null;
	
	private Button modeShuffle = null;
	
	private Button nextBtn = null;
	
	private Button playBtn = null;
	
	private SeekBar play_process_bar = null;
	
	private Button play_process_bar_cover = null;
	
	private SeekBar play_process_bar_seekable = null;
	
	private TextView playtime = null;
	
	private PowerManager powerManager;

	private Button queueList_sub_botton = null;

	private Button queue_back_btn = null;
	
	private Button queue_title_list_btn = null;
	
	private Button queue_title_menu_btn = null;
	
	/**
	 * Every album art view uses FIT_CENTER, so a cover keeps its aspect ratio; setInfoBarSize
	 * depends on this to size the strip left under the image.
	 */
	private final ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
	
	private FrameLayout info_bar_area = null;

	private ImageView info_bar_area_bg = null;
	
	private LinearLayout seekbar_bg = null;

	private TextView shutDown_dialog_title = null;

	private TextView song_artists = null;
	
	private TextView song_name = null;
	
	private Button soundBtn = null;
	
	private Button sound_mute = null;

	private SeekBar soundbar = null;

	private LinearLayout soundbar_bg = null;

	private Button stopBtn = null;
	
	private TextView sub_play_info = null;
	
	private ImageView sub_play_stu_pic = null;

	private TextView title_info  = null;

	private Button title_back_button = null;

	private Button title_menu_button = null;

	private Button title_queue_list_button = null;

	/**
	 * Partial wake lock, acquired in onResume and released in onPause, so the CPU keeps running
	 * only while the screen is in front.
	 */
	private WakeLock wakeLock = null;
	
	/**
	 * Fires 5 minutes after a network loss and shuts the app down unless FOUND_NETWORK_CONNECT
	 * cancels it first.
	 */
	private Timer wifiDisConnectShutdownTimer = new Timer(true);
	
	private TimerTask wifiDisConnectShutdown;

	/**
	 * Order matters: the crash handler is set up first, then checkActivityCreat (which may end the
	 * process), then layout, screen metrics, view lookup, the pager, initial state from
	 * UPNPPlayerServer, button listeners and, if music was sent before, the queue dialog.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		CrashHandler crashHandler = CrashHandler.getInstance();
		
        crashHandler.init(this);
        
        checkActivityCreat();
        
		MyAppList.getInstance().addActivity(this);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		

		setContentView(R.layout.play_music);
		
		 powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE); 
		 wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LOCK"); 
		
		DisplayMetrics dm = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		Rect rect = new Rect();
		View view = this.getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		
		Density  		= dm.density;
		ScreenHeight  	= dm.heightPixels;
		ScreenWidth   	= dm.widthPixels;
		ScreenHeightDip  	= ScreenHeight / dm.density;
		ScreenWidthDip   	= ScreenWidth / dm.density;
		
		// Pixel height left between the top and bottom bars. On a 1920 px screen with density 3
		// and a 72 px status bar: 1920 - 49*3 - 86*3 - 72 = 1443.
		ScreenLessHeight 	= (int) (ScreenHeight - TOP_AREA_HEIGHT * dm.density - BUTTOM_AREA_HEIGHT * dm.density - getStatusBarHeight());
		
		// Bar height in dip: 205 plus the status bar converted to dip; with a 72 px bar at density
		// 3 this is 205 + 24 = 229.
		int titleBarAndBtmBarHeight = (int) (205 + (getStatusBarHeight()/dm.density));
				
        // The default cover is decoded only to read its size, which setInfoBarSize uses when no
        // bitmap is given; the bitmap is recycled right away.
        Bitmap b=BitmapFactory.decodeResource(getResources(), R.drawable.playing_music_album_art_default);
		
		defaultAlbumArtWidth = b.getWidth();
		
		defaultAlbumArtHeight = b.getHeight();
		
		b.recycle();
		
		if((ScreenHeight/dm.density - titleBarAndBtmBarHeight)<320)
		{
			AlbumArtHeight = (int)((ScreenHeight/dm.density - titleBarAndBtmBarHeight)*dm.density);
		}
		else
		{
			if((((int)(ScreenHeight/dm.density) - titleBarAndBtmBarHeight)*dm.density)>ScreenWidth)
			{
				AlbumArtHeight = ScreenWidth;
			}
			else
			{
				AlbumArtHeight = (int)(((int)(ScreenHeight/dm.density) - titleBarAndBtmBarHeight)*dm.density);
			}
		}
		
		AlbumArtWidth = ScreenWidth;

		// Final AlbumArtHeight is the dip height minus the bars, converted back to pixels: for
		// 1920 px at density 3, (640 - 229) * 3 = 1233.
		AlbumArtHeight = (int)((ScreenHeight/dm.density - titleBarAndBtmBarHeight)*dm.density);
		
		
		mLog.i(TAG, "screen info   " +

				"   AlbumArtHeight  : " + AlbumArtHeight + 
				"   dm.density  : " + dm.density + 
				"   dm.densityDpi : " + dm.densityDpi +
				"   dm.scaledDensity : " + dm.scaledDensity +
				"   xdpi : " + dm.xdpi +
				"   ydpi : " + dm.ydpi +
				"   rect.top : " + getStatusBarHeight()
				);
	
		
		title_menu_button 				= (Button)findViewById(R.id.title_menu_btn);
		
		title_back_button 				= (Button)findViewById(R.id.title_back_btn);
		
		title_queue_list_button 		= (Button)findViewById(R.id.title_queue_list_btn);
		
		soundbar_bg						= (LinearLayout)findViewById(R.id.seekbar_bg);

		sound_mute 						= (Button)findViewById(R.id.sound_mute);

		soundbar 						= (SeekBar)findViewById(R.id.sound_seekbar);
					
		play_process_bar 				= (SeekBar)findViewById(R.id.play_process_seekbar);

		play_process_bar_seekable 		= (SeekBar)findViewById(R.id.play_process_seekbar_seek_able);
		
		play_process_bar_cover			= (Button)findViewById(R.id.play_process_seekbar_cover);

		song_name 						= (TextView)findViewById(R.id.song_title);

		song_artists 					= (TextView)findViewById(R.id.song_sub_title);

		soundBtn 						= (Button)findViewById(R.id.playmusic_sound_btn);

		playtime 						= (TextView)findViewById(R.id.playtime);

		durationTime 					= (TextView)findViewById(R.id.duration);

		modeRepeat 						= (Button)findViewById(R.id.playmusic_repeat_btn);

		latestBtn 						= (Button)findViewById(R.id.playmusic_back_btn);

		playBtn 						= (Button)findViewById(R.id.playmusic_play_btn);

		hasBeenControl 					= (ImageView)findViewById(R.id.has_been_control);
		
		nextBtn 						= (Button)findViewById(R.id.playmusic_seek_btn);

		modeShuffle 					= (Button)findViewById(R.id.playmusic_shuffle_btn);

		Loading_bg 						= (ImageView)findViewById(R.id.loading_music_bg);

		Loading_ProcessBar 				= (ProgressBar)findViewById(R.id.loading_music_progress);

		Cover_AlbumArtView 				= (ImageView)findViewById(R.id.cover_album_art_img);
		
		AlbumArtPauseBtn 				= (Button)findViewById(R.id.album_art_pause_btn);

		Cover_SoundbarView 				= (Button)findViewById(R.id.cover_soundbar);
		
		queue_back_btn 					= (Button)findViewById(R.id.queue_back_btn);
		
		title_info 						= (TextView)findViewById(R.id.title_info);
		
		album_art_area 					= (FrameLayout)findViewById(R.id.album_art_area);
				
		info_bar_area 					= (FrameLayout)findViewById(R.id.info_bar_area);
		
		info_bar_area_bg 				= (ImageView)findViewById(R.id.info_bar_area_bg);	
		
		album_art_control_cover 		= (Button)findViewById(R.id.album_art_control_cover);		
		
		song_name.setSelected(true);
		
		song_artists.setSelected(true);
		
		AlbumArtPage0 = (ImageView) findViewById(R.id.album_pic);

		AlbumArtPage1 = (ImageView) findViewById(R.id.album_pic);

		AlbumArtPage2 = (ImageView) findViewById(R.id.album_pic);
		
		soundbar.setVisibility(View.INVISIBLE);
		
		soundbar_bg.setVisibility(View.INVISIBLE);
		
		sound_mute.setVisibility(View.INVISIBLE);
		
		ButtonChanged.setButtonFocusChanged(sound_mute, BTN_CHANGE_STYLE_3);
		
		hasBeenControl.setVisibility(View.INVISIBLE);

		// The queue button appears only after a song has been sent; until then
		// album_art_control_cover lies over the art area.
		if(UPNPPlayerServer.hasSendMusicBefore)
		{
			title_queue_list_button.setVisibility(View.VISIBLE);
			
			album_art_control_cover.setVisibility(View.INVISIBLE);
		}
		else
		{
			title_queue_list_button.setVisibility(View.INVISIBLE);
			
			album_art_control_cover.setVisibility(View.VISIBLE);
		}
			
		Cover_AlbumArtView.setVisibility(View.INVISIBLE);
		
		Cover_AlbumArtView.setScaleType(scaleType);
		
		Cover_SoundbarView.setVisibility(View.INVISIBLE);
		
		AlbumArtPauseBtn.setVisibility(View.INVISIBLE);
		
		// If the device is mid-command, transitioning or stopped when the screen opens, the
		// loading overlay is shown at once.
		if(UPNPPlayerServer.PlayerState==SENDING_PAUSE || UPNPPlayerServer.PlayerState==SENDING_PLAY || UPNPPlayerServer.PlayerState==SENDING_STOP || UPNPPlayerServer.PlayerState==TRANSITIONING || UPNPPlayerServer.PlayerState==STOPPED)
		{
			showLoadingPage();
		}
		
		InitViewPager();
				
		play_process_bar.setMax(100);
		
		play_process_bar.setProgress(UPNPPlayerServer.PlayProcess);
		
		play_process_bar_seekable.setMax(100);
		
		play_process_bar_seekable.setProgress(UPNPPlayerServer.PlayProcess);
				
		showSeekableProcess(false);
			
		soundbar.setMax(100);
						
		soundbar.setProgress(UPNPPlayerServer.curVolume);
			
		if(UPNPPlayerServer.ismodeShuffleOn)
		{
			modeShuffle.setBackgroundResource(R.drawable.playing_music_shuffle_btn1);
		}
		else
		{
			modeShuffle.setBackgroundResource(R.drawable.playing_music_shuffle_btn);
		}
		
		// REPEAT_ONE also forces the shuffle icon off, matching the repeat handler, which clears
		// ismodeShuffleOn when entering that mode.
		if(UPNPPlayerServer.RepeatMode==UPNPPlayerServer.REPEAT_OFF)
		{
			modeRepeat.setBackgroundResource(R.drawable.playing_music_repeat_btn);
		}
		else if(UPNPPlayerServer.RepeatMode==UPNPPlayerServer.REPEAT_ON)
		{
			modeRepeat.setBackgroundResource(R.drawable.playing_music_repeat_btn1);
		}
		else if(UPNPPlayerServer.RepeatMode==UPNPPlayerServer.REPEAT_ONE)
		{
			modeRepeat.setBackgroundResource(R.drawable.playing_music_repeat_btn2);
			
			modeShuffle.setBackgroundResource(R.drawable.playing_music_shuffle_btn);
		}
		
		// The pause image is shown only when the state is PLAYING and hasBeenControl is false;
		// every other case shows the play image.
		if(UPNPPlayerServer.PlayerState!=PLAYING)
		{
			playBtn.setBackgroundResource(R.drawable.playing_music_play_btn);
		}
		else
		{
			if(UPNPPlayerServer.hasBeenControl)
			{
				playBtn.setBackgroundResource(R.drawable.playing_music_play_btn);
			}
			else
			{
				playBtn.setBackgroundResource(R.drawable.playing_music_pause_btn);
			}
		}
		
		initBtn();
			
		aboutDialog = new AboutDialog(PlayMusicGUI.this); 
		
		// The queue dialog is built through a handler message, so initQueueList runs after
		// onCreate returns and the layout is attached.
		if(UPNPPlayerServer.hasSendMusicBefore)
		{
			sendMSG(MSG_INIT_NOW_PLAY_LIST);
		}
	}
	
	/**
	 * Only logs on SDK levels above 10; it changes no window flags.
	 */
	private void enterLightsOutMode(Window window) {
		
		if (Build.VERSION.SDK_INT > 10) 
		{
			mLog.wtf(TAG, "enterLightsOutMode !!!!!!!");
		}
	}
	
	/**
	 * Reads the status bar dimension id by reflection on the platform's internal R class. Any
	 * failure is caught and 0 is returned, so the layout maths then assumes no status bar.
	 */
	private int getStatusBarHeight() { 
        int statusBarHeight = 0; 
        try { 
            Class<?> c = Class.forName("com.android.internal.R$dimen"); 
            Object dimen = c.newInstance(); 
            Field field = c.getField("status_bar_height"); 
            int statusBarHeightId = Integer.parseInt(field.get(dimen).toString()); 
            statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId); 
        } catch (Exception e1) { 
            e1.printStackTrace(); 
        } 
        return statusBarHeight; 
    } 
	
	/**
	 * onDestroy stores "NO" under TAG. Any other stored value ends the process with
	 * System.exit(0). Otherwise "YES" is written, and it stays until the next onDestroy.
	 */
	private void checkActivityCreat()
	{
		if(checkActivityCreatError().equals("NO"))
		{
			mLog.wtf(TAG, TAG+" \u7ecb\u5b2a\u7c2d\u9354\u72ba\u6d47\u93b4\u612c\u59db ");
		}
		else
		{
			mLog.wtf(TAG, TAG+" \u7ecb\u5b2a\u7c2d\u9354\u72ba\u6d47\u95bf\u6b12\ue1e4 "+checkActivityCreatError());
			
			System.exit(0);
		}
		
		setActivityCreat("YES");
	}
	
	/**
	 * Reads this activity's flag from the private "Activity Create STU" preferences, with a fixed
	 * default when the key is absent.
	 */
	private String checkActivityCreatError()
	{
		return getSharedPreferences("Activity Create STU", MODE_PRIVATE).getString(TAG, "\u93c8\u3126\u6e41\u93c1\u7248\u5d41");
	}
	
	/**
	 * commit writes synchronously, so the flag is on disk before onCreate goes on or onDestroy
	 * returns.
	 */
	private void setActivityCreat(String isCreate)
	{
		SharedPreferences sharedReferences = getSharedPreferences("Activity Create STU", MODE_PRIVATE);
		Editor editor = sharedReferences.edit();// 获取编辑器
		editor.putString(TAG, isCreate);
		editor.commit();// 提交修改
	}
	
	/**
	 * The receiver is registered on the application context, so it keeps receiving while the
	 * activity is stopped. isReceiverRegistered stops a second registration when onStart runs
	 * again, and onDestroy unregisters it.
	 */
	@Override
	protected void onStart()

	{
		super.onStart();
		
		IntentFilter filter = new IntentFilter(); 
		filter.addAction("REFLESH_PLAY_MUSIC_UI");
		filter.addAction("SET_PAUSE_FIN");
		filter.addAction("REFLESH_PLAY_PROGRESS_UI");		
		filter.addAction("TRA_INFO_PLAYING");
		filter.addAction("TRA_INFO_STOPPED");
		filter.addAction("TRA_INFO_PAUSED");	
		filter.addAction("REFLESH_VOLUME_UI");
		filter.addAction("TRA_INFO_TRANSITIONING");
		filter.addAction("TRA_INFO_STOP_AND_NEXT_SONG");
		filter.addAction("NO_NETWORK_FOUND");
		filter.addAction("FOUND_NETWORK_CONNECT");
		filter.addAction("DMS_HAS_REMOTE");
		filter.addAction("DMR_HAS_REMOTE");
		filter.addAction("DISMISS_DMR_REMOTE_DIALOG");
		filter.addAction("SHOW_NO_RE_DIALOG");
		filter.addAction("DISMISS_NO_RE_DIALOG");
		filter.addAction("LIST_PLAY_OVER");
		filter.addAction("SET_VOL_MUTE_FIN");
		filter.addAction("GET_VOL_MUTE_FIN");
		filter.addAction("SET_SONG_INFO");
		filter.addAction("GET_CUR_ACT_FIN_SEEK_ABLE");
		filter.addAction("PLAY_MUSIC_SEEK_FIN");
		if(!isReceiverRegistered)
		{
			this.getApplicationContext().registerReceiver(PlayMusicGUIBro, filter); 	
			
			isReceiverRegistered = true;
		}
		
		// 启动一个广播，通知UPNPPlayerServer
		Intent intent = new Intent();
		// Tells UPNPPlayerServer the player screen is up; onDestroy sends PLAY_MUSIC_GUI_CLO as
		// the matching close.
		intent.setAction("PLAY_MUSIC_GUI_START");
		this.sendBroadcast(intent);
		
		// On first start the current volume and mute state are requested; the reply arrives as
		// REFLESH_VOLUME_UI, where the volume is capped at 40 once.
		if(MainActivity.firstTimeStart)
		{
			sendBRO("PLAY_MUSIC_GET_VOLUME");
			
			sendBRO("PLAY_MUSIC_GET_VOL_MUTE");
		}

	}

	@Override
	protected void onStop()

	{
		super.onStop();
	}
	
	@Override
	protected void onResume() {
				
		super.onResume();
		
		// Balanced by the release in onPause; each resume acquires once and each pause releases
		// once.
		wakeLock.acquire();
        
		// A shown remote dialog is closed when either flag is clear, then reopened from the flags;
		// DMR takes precedence when both are set.
		if(!UPNPPlayerServer.dialogShowDMR || !UPNPPlayerServer.dialogShowDMS)
		{
			if(DeviceRemote_Dialog!=null)
			{
				if(DeviceRemote_Dialog.isShowing())
				{
					DeviceRemote_Dialog.dismiss();
				}
			}
		}
		
		if(UPNPPlayerServer.dialogShowDMR)
		{
			showDeviceRemoteDialog(MediaRenderer);
		}
		else if(UPNPPlayerServer.dialogShowDMS)
		{
			showDeviceRemoteDialog(MediaServer);
		}
	}

	@Override
	protected void onPause() {
		

		super.onPause();
		
		wakeLock.release();
	}

	@Override
	protected void onDestroy()

	{
		super.onDestroy();
		
		// Writing "NO" lets the next onCreate pass checkActivityCreat.
		setActivityCreat("NO");
		
		this.getApplicationContext().unregisterReceiver(PlayMusicGUIBro); 	
		
		// 关闭一个广播，通知UPNPPlayerServer
		sendBRO("PLAY_MUSIC_GUI_CLO");
		
		// Each timer is cancelled so no pending task posts view updates after the activity is
		// gone.
		if(dismissVolTimer != null)
		{
			dismissVolTimer.cancel();
			dismissVolTimer = null;
		}
		
		if(disCoverAlbumArtTimer != null)
		{
			disCoverAlbumArtTimer.cancel();
			disCoverAlbumArtTimer = null;
		}
		
		if(wifiDisConnectShutdownTimer != null)
		{
			wifiDisConnectShutdownTimer.cancel();
			wifiDisConnectShutdownTimer = null;
		}
	}

	/**
	 * Schedules isProcessSeekBarTouch to clear after 1000 ms. Any pending clear is cancelled
	 * first, and a new Timer is made because a cancelled Timer cannot be reused.
	 */
	private void setIsProcessSeekBarTouch()
	{
		closeIsProcessSeekBarTouch();
		
		isProcessSeekBarTouchTask = new TimerTask() {
			
			@Override
			public void run() {
				isProcessSeekBarTouch = false;
			}
		};
		
		isProcessSeekBarTouchTimer = new Timer(true);
		
		isProcessSeekBarTouchTimer.schedule(isProcessSeekBarTouchTask, 1000);
	}
	
	private void closeIsProcessSeekBarTouch()
	{
		if(isProcessSeekBarTouchTimer!=null)
		{
			isProcessSeekBarTouchTimer.cancel();
			
			isProcessSeekBarTouchTimer = null;
		}
	}
	
	/**
	 * Sends a broadcast with only an action and no extras; UPNPPlayerServer and this activity's
	 * own receiver both listen for such actions.
	 */
	private void sendBRO(String action)
    {
    	Intent intent = new Intent();
		intent.setAction(action);
		this.sendBroadcast(intent);
    }
	
	/**
	 * Posts the code to mHandler, so the handled work runs later on the main looper instead of
	 * inside the caller.
	 */
	private void sendMSG(int What)
	{
    	Message msg = Message.obtain();
		msg.what = What;
    	mHandler.sendMessage(msg);
	}
	
	// 刷新上下任一状态 
	private void refleshPlayingUI()
	{
		// Rebuilds the whole screen from UPNPPlayerServer state: art pages first, then song text,
		// then the overlay chosen by PlayerState. Seek mode is switched off until
		// GET_CUR_ACT_FIN_SEEK_ABLE turns it on again.
		showSeekableProcess(false);
		
		refleshAlbumArtUIThread();
				
		refleshSongInfoText();
		
		// Mid-command, transitioning or stopped shows loading with zero progress; PAUSED hides the
		// overlays through showPausePage; any other state hides them through dismissAllPage.
		if(UPNPPlayerServer.PlayerState==SENDING_PAUSE || UPNPPlayerServer.PlayerState==SENDING_PLAY || UPNPPlayerServer.PlayerState==SENDING_STOP || UPNPPlayerServer.PlayerState==TRANSITIONING || UPNPPlayerServer.PlayerState==STOPPED)
		{
			play_process_bar.setProgress(0);
			
			play_process_bar_seekable.setProgress(0);
			
			showLoadingPage();
		}
		else if(UPNPPlayerServer.PlayerState==PAUSED)
		{
			showPausePage();
		}
		else
		{
			dismissAllPage();
		}
			
		mPager.setVisibility(View.VISIBLE);
	}
	
	// 刷新歌曲信息
	private void refleshSongInfoText()
	{
		// Same three-field split as the SET_SONG_INFO branch, but it reads
		// UPNPPlayerServer.SongInfo; a null, empty or wrongly split value leaves the text
		// unchanged.
		if(UPNPPlayerServer.SongInfo!=null && !UPNPPlayerServer.SongInfo.isEmpty())
		{
	    	String[] SongInfoArray 	= UPNPPlayerServer.SongInfo.split("/BfytfDFDaad/");
	    	
	    	if(SongInfoArray.length==3)
	    	{
	    		SongInfo = SongInfoArray[0] + " - " + SongInfoArray[1] + " - " + SongInfoArray[2];
	    		
	    		song_name.setText(SongInfoArray[0]);
		    	
		    	song_artists.setText(SongInfoArray[1] + " - " + SongInfoArray[2]);
	    	}
		}
	}
	
	// 刷新底部 播放进度
	private void refleshProgressUI()
	{
		// Time labels take the server's formatted strings as they are; both bars take PlayProcess
		// as a percent, since their max is 100.
		playtime.setText(UPNPPlayerServer.playTime);
		
		durationTime.setText(UPNPPlayerServer.trackDuration);
		
		play_process_bar.setProgress(UPNPPlayerServer.PlayProcess);
		
		play_process_bar_seekable.setProgress(UPNPPlayerServer.PlayProcess);
	}
	
	/**
	 * Volume updates from the device are skipped while the user drags the slider.
	 */
	private void refleshVolumeUI(int volume)
	{
		if(!isSoundSeekBarTouch)
		{
			soundbar.setProgress(volume);
		}
	}
	
	/**
	 * runOnUiThread runs the Runnable at once when called on the UI thread, which is the case for
	 * handler-driven calls, and posts it otherwise.
	 */
	private void refleshAlbumArtUIThread()
	{
		this.runOnUiThread(new Runnable()
	    {
	    	public void run()
			{
	    		refleshAlbumArt();
			}
	    });
	}
	
	// 刷新背景图
	private void refleshAlbumArt()
	{
		// The cover view is shown over the pager while the pages are refilled and the pager jumps
		// back to page 1; setDisCoverAlbumArtTimer hides it 500 ms later.
		Loading_bg.setVisibility(View.INVISIBLE);
		
		Loading_ProcessBar.setVisibility(View.INVISIBLE);
		
		Cover_AlbumArtView.setVisibility(View.VISIBLE);
		
		// Each playInfoIDList entry is a separator-joined record whose field S_ALBUMARTURI (index
		// 1) is the cover URI; the literal text "null" there means the track has no cover.
		int pos = UPNPPlayerServer.curPosition;
		
		ArrayList<String> playInfoIDList = UPNPPlayerServer.playInfoIDList;
		
		int size = playInfoIDList.size();
		
		String SPLITSTR = "/BfytfDFDaad/";
		String nullStr = "null";
		
		if(UPNPPlayerServer.curAlbumArtUri!=null && !UPNPPlayerServer.curAlbumArtUri.isEmpty())
		{
			Bitmap bitmap = getBitmap(UPNPPlayerServer.curAlbumArtUri);
			
			AlbumArtPage1.setImageBitmap(bitmap);
	        
	        Cover_AlbumArtView.setImageBitmap(bitmap);
	        
	        setInfoBarSize(bitmap);
		}
		else
		{
			AlbumArtPage1.setImageResource(albumArtDefault);
			
			Cover_AlbumArtView.setImageResource(albumArtDefault);
			
			setInfoBarSize(null);
		}
			
			
		// Until a song has been sent, there are no neighbours, so both side pages show the default
		// image and their cached bitmaps are cleared.
		if(!UPNPPlayerServer.hasSendMusicBefore)
		{
			AlbumArtPage0.setImageResource(albumArtDefault);
			
			AlbumArtPage2.setImageResource(albumArtDefault);
			
			albumArtPage0Bitmap = null;
			
			albumArtPage2Bitmap = null;
		}
		else
		{
			// In shuffle mode the next and previous tracks are not known here, so both side pages
			// show the shuffle placeholder.
			if(UPNPPlayerServer.ismodeShuffleOn)
			{
				AlbumArtPage0.setImageResource(albumArtShuffle);
				
				AlbumArtPage2.setImageResource(albumArtShuffle);
				
				albumArtPage0Bitmap = null;
				
				albumArtPage2Bitmap = null;
			}
			else if(UPNPPlayerServer.RepeatMode==REPEAT_ONE)
			{
				// With repeat-one the previous and next swipe both land on the current track, so
				// both side pages show its cover.
				String pic_path = playInfoIDList.get(pos).split(SPLITSTR)[S_ALBUMARTURI];
				
				if(pic_path.equals(nullStr))
				{
					AlbumArtPage0.setImageResource(albumArtDefault);
					
					AlbumArtPage2.setImageResource(albumArtDefault);
					
					albumArtPage0Bitmap = null;
					
					albumArtPage2Bitmap = null;
				}
				else
				{
					Bitmap bitmap = getBitmap(pic_path);
					
					AlbumArtPage0.setImageBitmap(bitmap);

					AlbumArtPage2.setImageBitmap(bitmap);
					
					albumArtPage0Bitmap = bitmap;
					
					albumArtPage2Bitmap = bitmap;
				}
			}
			else
			{
				// A one-track list wraps onto itself, so both neighbours are the current track.
				if(UPNPPlayerServer.curPlayListSize==1)
				{
					String pic_path = playInfoIDList.get(pos).split(SPLITSTR)[S_ALBUMARTURI];
					
					if(pic_path.equals(nullStr))
					{
						AlbumArtPage0.setImageResource(albumArtDefault);
						
						AlbumArtPage2.setImageResource(albumArtDefault);
						
						albumArtPage0Bitmap = null;
						
						albumArtPage2Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
												
						AlbumArtPage0.setImageBitmap(bitmap);
						
						AlbumArtPage2.setImageBitmap(bitmap);
						
						albumArtPage0Bitmap = bitmap;
						
						albumArtPage2Bitmap = bitmap;
					}
				}
				else if(pos==0)
				{
					// At the first track the previous page wraps to the last entry: with 5 entries
					// and pos 0, page 0 shows index 4 and page 2 shows index 1.
					String pic_path = playInfoIDList.get(size-1).split(SPLITSTR)[S_ALBUMARTURI];
					
					if(pic_path.equals(nullStr))
					{
						AlbumArtPage0.setImageResource(albumArtDefault);
						
						albumArtPage0Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
						
						AlbumArtPage0.setImageBitmap(bitmap);
						
						albumArtPage0Bitmap = bitmap;
					}
					
					pic_path = playInfoIDList.get(pos+1).split(SPLITSTR)[S_ALBUMARTURI];
					
					if(pic_path.equals(nullStr))
					{
						AlbumArtPage2.setImageResource(albumArtDefault);
						
						albumArtPage2Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
						
						AlbumArtPage2.setImageBitmap(bitmap);
						
						albumArtPage2Bitmap = bitmap;
					}
				}
				else if(pos==size-1)
				{
					// At the last track the next page wraps to the first entry: with 5 entries and
					// pos 4, page 0 shows index 3 and page 2 shows index 0.
					String pic_path = playInfoIDList.get(pos-1).split(SPLITSTR)[S_ALBUMARTURI];
					
					if(pic_path.equals(nullStr))
					{
						AlbumArtPage0.setImageResource(albumArtDefault);
						
						albumArtPage0Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
						
						AlbumArtPage0.setImageBitmap(bitmap);
						
						albumArtPage0Bitmap = bitmap;
					}
					
					pic_path = playInfoIDList.get(0).split(SPLITSTR)[S_ALBUMARTURI];
					
					if(pic_path.equals(nullStr))
					{
						AlbumArtPage2.setImageResource(albumArtDefault);
						
						albumArtPage2Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
						
						AlbumArtPage2.setImageBitmap(bitmap);
						
						albumArtPage2Bitmap = bitmap;
					}
				}
				else
				{
					// A middle track uses its plain neighbours: pos 2 gives index 1 on page 0 and
					// index 3 on page 2.
					String pic_path = playInfoIDList.get(pos-1).split(SPLITSTR)[S_ALBUMARTURI];
					
					if(pic_path.equals(nullStr))
					{
						AlbumArtPage0.setImageResource(albumArtDefault);
						
						albumArtPage0Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
						
						AlbumArtPage0.setImageBitmap(bitmap);
						
						albumArtPage0Bitmap = bitmap;
					}
					
					pic_path = playInfoIDList.get(pos+1).split(SPLITSTR)[S_ALBUMARTURI];

					if(pic_path.equals(nullStr))
					{
						AlbumArtPage2.setImageResource(albumArtDefault);
						
						albumArtPage2Bitmap = null;
					}
					else
					{
						Bitmap bitmap = getBitmap(pic_path);
						
						AlbumArtPage2.setImageBitmap(bitmap);
						
						albumArtPage2Bitmap = bitmap;
					}
				}
			}
		}
		
		// Recentres the pager so the next swipe either way again means previous or next; the side
		// bitmaps stored above are what onPageSelected passes to setInfoBarSize.
		mPager.setCurrentItem(1);
		
		setDisCoverAlbumArtTimer();
	}
	
	/**
	 * Returns null on a syntax error; getAlbumArtBody treats a null URI as no body, so a malformed
	 * URI ends in the default cover.
	 */
	private URI convertStringToURI(final String uriString) {
        URI uri = null;
        try {
            uri = new URI(uriString);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return uri;
    }
	
	/**
	 * Looks the URI up in albumArtBodys. On a miss a download starts, and this call returns the
	 * default image; an empty placeholder array (download running) also gives the default. Real
	 * bytes are decoded. Every result goes through recycleBitMap, and any exception also yields
	 * the default.
	 */
	private Bitmap getBitmap(String albumArtUri) {
    	
    	Bitmap bitmap = null;
		
		try {
	        // The local variable stays null after loadAlbumArtBody returns, because the download
	        // runs on its own thread; the image arrives later through that thread's UI callback.
	        byte[] AlbumArtBody = albumArtBodys.get(albumArtUri);
	        if (AlbumArtBody == null) {
	        	loadAlbumArtBody(albumArtUri);
	        }
	        bitmap = null;
	        if (AlbumArtBody != null && AlbumArtBody.length > 0) {
	        	bitmap = decodeStreamByte(AlbumArtBody);
	        }
	        if (bitmap == null) {
	        	bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.playing_music_album_art_default);
	        }
	        bitmap = recycleBitMap(bitmap);
	                
	        return bitmap;
		} catch (Exception e) {
			bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.playing_music_album_art_default);
			
			bitmap = recycleBitMap(bitmap);
			
			return bitmap;
		}
		
    }
	
	// 在后台线程中下载封面, 下载完成后再显示当前的封面
	private void loadAlbumArtBody(final String albumArtUri) {
		
		// The empty placeholder marks the URI as in flight, so further getBitmap calls find a
		// non-null entry and do not start a second download.
		albumArtBodys.put(albumArtUri, new byte[0]);
		
		new Thread() {
			@Override
			public void run() {
		        byte[] AlbumArtBody = null;
				try {
			    	URI uri = convertStringToURI(albumArtUri);
			        // Up to five GET attempts, stopping at the first non-null body; an exception
			        // such as a missing UPnP service ends the attempts and is treated as failure.
			        for (int i = 0; i < 5; i++) {
			        	AlbumArtBody = getAlbumArtBody(uri);
			            if (AlbumArtBody != null) break;
			            mLog.wtf("getBitmap", "decodeStreamByte \u95b2\u5d88\u762f " + i);
			        }
				} catch (Exception e) {
				}
		        // On failure the placeholder is removed, so a later getBitmap call for this URI
		        // tries the download again.
		        if (AlbumArtBody == null) {
		        	albumArtBodys.remove(albumArtUri);
		        	return;
		        }
		        // The cache is an LruCache sized by entry count, 10 entries, so an 11th cover
		        // evicts the least recently used one.
		        albumArtBodys.put(albumArtUri, AlbumArtBody);
		        runOnUiThread(new Runnable() {
		        	public void run() {
		        		// A finished download is shown only if it is still the server's current
		        		// cover; bytes for a cover the user has skipped past stay cached but are
		        		// not shown.
		        		if (albumArtUri.equals(UPNPPlayerServer.curAlbumArtUri)) {
		        			Bitmap bitmap = getBitmap(albumArtUri);
		        			AlbumArtPage1.setImageBitmap(bitmap);
		        			Cover_AlbumArtView.setImageBitmap(bitmap);
		        			setInfoBarSize(bitmap);
		        		}
		        	}
		        });
			}
		}.start();
	}
	
	private Bitmap recycleBitMap(Bitmap bitmap)
	{
		if(bitmap!=null)
		{
			if(albumArtBitMap.contains(bitmap))
			{
				int i=0;
				for(Bitmap b : albumArtBitMap)
				{
					if(b.equals(bitmap))
					{
						i = albumArtBitMap.indexOf(b);
					}
				}
				
				bitmap.recycle();
				
				bitmap = albumArtBitMap.get(i);
		        
		        mLog.wtf(TAG, "getBitmap contains "+i);
			}
			else
			{	 	
				// New bitmaps are appended; adding an 11th recycles and drops the one at index 0,
				// so the list holds at most 10.
				albumArtBitMap.add(bitmap);
		           
		        mLog.wtf(TAG, "getBitmap add "+albumArtBitMap.size());
		        
		        if(albumArtBitMap.size()>10){
		        	
		        	albumArtBitMap.get(0).recycle();
		        	
		        	albumArtBitMap.remove(0);
		        	
		        	mLog.wtf(TAG, "getBitmap remove ");
		        }
			}
		}
		
		if(bitmap==null)
		{
			BitmapFactory.decodeResource(this.getResources(), R.drawable.playing_music_album_art_default);
		}
		
		return bitmap;
	}
	
	/**
	 * Blocking HTTP GET through the Cling router of the UpnpService held by
	 * MainActivity.UPNP_PROCESSOR; it must stay off the UI thread, which is why only
	 * loadAlbumArtBody's worker calls it. Returns null for a null URI or no response.
	 */
	private byte[] getAlbumArtBody(URI album_art_uri) {
    	
    	byte[] album_art_body_byte = null;
    	
        if (album_art_uri == null) {
            album_art_body_byte = null;
        } else {
        	
        	UpnpService upnpService = MainActivity.UPNP_PROCESSOR.get();
        	
			StreamResponseMessage responseMsg = upnpService.getRouter()
					.send(new StreamRequestMessage(
							UpnpRequest.Method.GET,
							album_art_uri));
			
			if (responseMsg != null)
			{
				album_art_body_byte = responseMsg.getBodyBytes();
			}
        }
        
		return album_art_body_byte;
	}
	
	private Bitmap decodeStreamByte(byte[] AlbumArtBody) {
		
		BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
		boundsOptions.inJustDecodeBounds = true;
		// First pass reads only the image bounds, so no pixel memory is allocated to find the
		// size.
		BitmapFactory.decodeStream(new ByteArrayInputStream(AlbumArtBody), null, boundsOptions);

		int width_tmp = boundsOptions.outWidth, height_tmp = boundsOptions.outHeight;
		int scale = 1;
		// Halves both sides until the pixel count is at most 1024*1024. A 3000x3000 cover:
		// 9,000,000, then 1500x1500 is 2,250,000, then 750x750 is 562,500, so inSampleSize is 4.
		// Bytes that are not an image report -1 for both sides, pass at scale 1, and the decode
		// returns null.
		while (true) {
			if (width_tmp * height_tmp <= 1024 * 1024) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = scale;
		return BitmapFactory.decodeStream(new ByteArrayInputStream(AlbumArtBody), null, decodeOptions);
	}
	
	/**
	 * Sets the height of the info bar background under the art. With FIT_CENTER, a cover scaled to
	 * the full screen width fills ScreenWidth*bitmapHW pixels of height, and the bar takes the
	 * rest, never less than 70 dip.
	 */
	private void setInfoBarSize(Bitmap b)
	{
		int bitmapHeight;
		
		int bitmapWidth;
		
		if(b!=null)
		{
			bitmapHeight = b.getHeight();
			
			bitmapWidth = b.getWidth();
		}
		else
		{
			bitmapHeight = defaultAlbumArtHeight;
			
			bitmapWidth = defaultAlbumArtWidth;
		}
		
		final int MIN_INFO_BAR_HEIGHT = (int) (70 * Density);
		
		// Height-to-width ratio of the art area once the minimum bar is reserved; a cover flatter
		// than this leaves spare height for the bar.
		double albumArtHW = (double)(ScreenLessHeight-MIN_INFO_BAR_HEIGHT)/(double)ScreenWidth;
		
		double bitmapHW = (double)(bitmapHeight)/(double)bitmapWidth;
		
		mLog.wtf(TAG, "setInfoBarSize bitmapHW "+bitmapHW+" "+bitmapHeight+" "+bitmapWidth);
		
		int infoBarHeight = MIN_INFO_BAR_HEIGHT;
		
		// Example with ScreenLessHeight 1443, width 1080 and density 3: the minimum bar is 210 and
		// the area ratio is 1233/1080, about 1.14. A square cover gives a bar of 1443 - 1080 =
		// 363; a cover with ratio 1.5 gets the minimum 210.
		if(albumArtHW>bitmapHW)
		{
			infoBarHeight = (int) (ScreenLessHeight - ScreenWidth * bitmapHW );
			
			mLog.wtf(TAG, "setInfoBarSize "+ScreenLessHeight+" "+bitmapHW+" "+ScreenWidth+" "+infoBarHeight);
		}
		else if(albumArtHW<bitmapHW)
		{
			infoBarHeight = MIN_INFO_BAR_HEIGHT;
		}
		else
		{
			infoBarHeight = MIN_INFO_BAR_HEIGHT;
		}
		
		// Clamp so rounding never shrinks the bar below the minimum height.
		if(infoBarHeight<MIN_INFO_BAR_HEIGHT)
		{
			infoBarHeight = MIN_INFO_BAR_HEIGHT;
		}
		
		LayoutParams p = new FrameLayout.LayoutParams(ScreenWidth, infoBarHeight);
		
		info_bar_area_bg.setLayoutParams(p);
	}
	
	/**
	 * Schedules the cover view to hide 500 ms after refleshAlbumArt showed it; any earlier pending
	 * hide is cancelled first, so only the latest refresh decides the timing.
	 */
	private void setDisCoverAlbumArtTimer()
	{
		if(disCoverAlbumArtTimer != null)
		{
			disCoverAlbumArtTimer.cancel();
			
			disCoverAlbumArtTimer = null;
		}
		
		// The task runs on the timer thread, so the view change is posted back with runOnUiThread.
		disCoverAlbumArt = new TimerTask() {
			
			@Override
			public void run() {
				
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						Cover_AlbumArtView.setVisibility(View.INVISIBLE);
						
						if(disCoverAlbumArtTimer != null)
						{
							disCoverAlbumArtTimer.cancel();
							disCoverAlbumArtTimer = null;
						}
					}
				});
			}
		};
		 
		disCoverAlbumArtTimer = new Timer(true);
		
		disCoverAlbumArtTimer.schedule(disCoverAlbumArt, 500);
	}

	/**
	 * Wires every control on the main screen. Most playback buttons first check
	 * isProcessSeekBarTouch, hasSendMusicBefore and whether the loading spinner is showing, so no
	 * command is sent while an earlier one is still in progress.
	 */
	@SuppressWarnings("deprecation")
	private void initBtn()
	{
		ButtonChanged.setButtonFocusChanged(title_back_button, BTN_CHANGE_STYLE_1);
		title_back_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back closes the queue dialog when it is open; otherwise it leaves for MusicList,
				// the same as the hardware back key in onKeyUp.
				if(PlayMusicGUI.this.QueueListDialog != null
						&&PlayMusicGUI.this.QueueListDialog.isShowing())
				{
					PlayMusicGUI.this.QueueListDialog.dismiss();
				}
				else
				{
					PlayMusicGUI.this.finish();
					PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
					PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), MusicList.class));
				}
			}
		});
		
		ButtonChanged.setButtonFocusChanged(title_menu_button, BTN_CHANGE_STYLE_1);
		title_menu_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setMenuWindow();
			}
		});
		
		ButtonChanged.setButtonFocusChanged(title_queue_list_button, BTN_CHANGE_STYLE_1);
		title_queue_list_button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// refleshSubInfo runs after show so the footer views pass their isShown checks and
				// get the current song text.
				showQueueListWindow();
				
				refleshSubInfo();
			}
		});
		
		ButtonChanged.setButtonFocusChanged(soundBtn, BTN_CHANGE_STYLE_3);
		soundBtn.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				
				// Toggles the volume panel. Opening it asks the device for fresh volume and mute
				// values and starts the 4 s auto-hide; closing it cancels that timer.
				if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
				{
					isSoundBtnPress = !isSoundBtnPress;

					if (isSoundBtnPress) 
					{
						sendBRO("PLAY_MUSIC_GET_VOLUME");
						
						sendBRO("PLAY_MUSIC_GET_VOL_MUTE");
						
						soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn1);
						
						soundbar.setVisibility(View.VISIBLE);
						
						soundbar_bg.setVisibility(View.VISIBLE);

						sound_mute.setVisibility(View.VISIBLE);
						
						Cover_SoundbarView.setVisibility(View.VISIBLE);
						
						mPager.setFocusable(false);
						
						
						soundMutePicImpl();
						
						setVolTimer();
					} 
					else 
					{
						if (dismissVolTimer != null) 
						{
							dismissVolTimer.cancel();
							dismissVolTimer = null;
						}

						soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn);

						soundbar.setVisibility(View.INVISIBLE);

						soundbar_bg.setVisibility(View.INVISIBLE);

						sound_mute.setVisibility(View.INVISIBLE);
						
						Cover_SoundbarView.setVisibility(View.INVISIBLE);
						
						mPager.setFocusable(true);
						
						soundMutePicImpl();

					}
				}
			}
		});
		
		soundbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// On release, the final value is written and ResponseFlag[setVolRe] is set so the
				// volume keys accept steps again; the panel stays open for another 4 s.
				UPNPPlayerServer.curVolume = seekBar.getProgress();
				UPNPPlayerServer.volumeTempTime = 0;
				UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.setVolRe] = true;
				
				sendBRO("PLAY_MUSIC_SET_VOLUME");
				
				isSoundSeekBarTouch = false;
				
				setVolTimer();
				
				mLog.w(TAG, "setOnSeekBarChangeListener : " + seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				isSoundSeekBarTouch = true;
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Each user step sends its own set-volume broadcast, so dragging from 20 to 30 can
				// send up to ten; the auto-hide timer is restarted on programmatic changes too.
				if(fromUser)
				{
					UPNPPlayerServer.curVolume = progress;
					
					sendBRO("PLAY_MUSIC_SET_VOLUME");
				}
				
				setVolTimer();
			}
		});
	
		play_process_bar_seekable.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Stores the target percent, clears processTempTime and re-enables progress
				// updates; the server answers PLAY_MUSIC_SEEK_FIN, which finishes the sequence in
				// the receiver.
				UPNPPlayerServer.setPlayPro = seekBar.getProgress();
				UPNPPlayerServer.processTempTime = 0;
				UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.getCurAct] = true;
				sendBRO("PLAY_MUSIC_SET_PROGRESS");
				
				mLog.w(TAG, "onStopTrackingTouch : " + seekBar.getProgress());
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
				// Starting a seek cancels a pending unblock, blocks other controls, stops position
				// polling and mutes the device if it is not muted, remembering in isNeedRemute to
				// undo that later.
				closeIsProcessSeekBarTouch();
				
				isProcessSeekBarTouch = true;
				
				sendBRO("STOP_GET_POSITION");
				
				if(!UPNPPlayerServer.curMute)
				{
					isNeedRemute = true;
					
					sendBRO("PLAY_MUSIC_SET_VOL_MUTE");
				}
				
				// An open volume panel is closed so it does not stay in front of the seek bar.
				if(soundbar.isShown())
				{
					isSoundBtnPress = !isSoundBtnPress;
					
					if(dismissVolTimer != null)
					{
						dismissVolTimer.cancel();
						dismissVolTimer = null;
					}
					
					soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn);
					
					soundbar.setVisibility(View.INVISIBLE);
					
					soundbar_bg.setVisibility(View.INVISIBLE);
					
					sound_mute.setVisibility(View.INVISIBLE);
					
					Cover_SoundbarView.setVisibility(View.INVISIBLE);
					
					mPager.setFocusable(true);
					
					soundMutePicImpl();
				}
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
				if(fromUser)
				{
					// Previews the time under the finger without asking the device: a 245 s track
					// at 50 % gives 122 s, shown as "2:02" since the seconds part is padded below
					// 10.
					long nowtime = UPNPPlayerServer.TrackDurationSeconds*progress/100;
					
					String playtimeText;
					
					if((nowtime%60)<10)
					{
						playtimeText = nowtime/60+":0"+nowtime%60;
					}
					else
					{
						playtimeText = nowtime/60+":"+nowtime%60;
					}
					
					playtime.setText(playtimeText);
				}
			}
		});
	
		ButtonChanged.setButtonFocusChanged(modeRepeat, BTN_CHANGE_STYLE_2);
		modeRepeat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Cycles OFF, ON, ONE and back to OFF by incrementing and wrapping past
				// REPEAT_ONE.
				UPNPPlayerServer.RepeatMode++;
				if(UPNPPlayerServer.RepeatMode>UPNPPlayerServer.REPEAT_ONE)
				{
					UPNPPlayerServer.RepeatMode=UPNPPlayerServer.REPEAT_OFF;
				}

				if(UPNPPlayerServer.RepeatMode==UPNPPlayerServer.REPEAT_OFF)
				{
					modeRepeat.setBackgroundResource(R.drawable.playing_music_repeat_btn);
				}
				else if(UPNPPlayerServer.RepeatMode==UPNPPlayerServer.REPEAT_ON)
				{
					modeRepeat.setBackgroundResource(R.drawable.playing_music_repeat_btn1);
				}
				else if(UPNPPlayerServer.RepeatMode==UPNPPlayerServer.REPEAT_ONE)
				{
					modeRepeat.setBackgroundResource(R.drawable.playing_music_repeat_btn2);
					
					// 无法同时 repeat  one 和 shuffle
					UPNPPlayerServer.ismodeShuffleOn = false;
					
					modeShuffle.setBackgroundResource(R.drawable.playing_music_shuffle_btn);
				}
				
			}
		});

		ButtonChanged.setButtonFocusChanged(latestBtn, BTN_CHANGE_STYLE_2);
		latestBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Previous does not send a command itself; moving the pager to page 0 fires
				// onPageSelected, which sends PLAY_MUSIC_PREV_SONG.
				if(!UPNPPlayerServer.hasSendMusicBefore)
				{
					showToast("Please choose a song to PLAY !");
				}
				else
				{
					if(!isProcessSeekBarTouch && !Loading_ProcessBar.isShown())
					{
						if(UPNPPlayerServer.PlayerState!=SENDING_STOP && UPNPPlayerServer.PlayerState!=SENDING_PLAY && UPNPPlayerServer.PlayerState!=SENDING_PAUSE)
						{
							showLoadingPage();
							
							mPager.setCurrentItem(0);
						}
					}
				}
			}
		});
		
		ButtonChanged.setButtonFocusChanged(playBtn, BTN_CHANGE_STYLE_2);
		playBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// With hasBeenControl the tap re-sends the track (PLAY_MUSIC_PLAY_AGAIN);
				// otherwise PLAYING pauses and PAUSED resumes, and any other state does nothing.
				// The loading overlay it shows makes later taps fail the isShown check until the
				// state settles.
				if(!isProcessSeekBarTouch)
				{
					if(!UPNPPlayerServer.hasSendMusicBefore)
					{
						showToast("Please choose a song to PLAY !");
					}
					else
					{	
						if(!Loading_ProcessBar.isShown())
						{
							if(UPNPPlayerServer.hasBeenControl)
							{
								showLoadingPage();
								
								sendBRO("PLAY_MUSIC_PLAY_AGAIN");
							}
							else
							{
								if(UPNPPlayerServer.PlayerState==PLAYING)
								{
									showLoadingPage();
									
									sendBRO("PLAY_MUSIC_PAUSE");
								}
								else if(UPNPPlayerServer.PlayerState==PAUSED)
								{
									showLoadingPage();
									
									sendBRO("PLAY_MUSIC_PLAY");
								}
							}
						}
					}
				}
			}
		});

		ButtonChanged.setButtonFocusChanged(nextBtn, BTN_CHANGE_STYLE_2);
		nextBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {	
				
				if(!UPNPPlayerServer.hasSendMusicBefore)
				{
					showToast("Please choose a song to PLAY !");
				}
				else
				{
					if(!isProcessSeekBarTouch && !Loading_ProcessBar.isShown())
					{
						if(UPNPPlayerServer.PlayerState!=SENDING_STOP && UPNPPlayerServer.PlayerState!=SENDING_PLAY && UPNPPlayerServer.PlayerState!=SENDING_PAUSE)
						{
							showLoadingPage();
							
							// Next moves the pager to page 2, which triggers PLAY_MUSIC_NEXT_SONG
							// in onPageSelected.
							mPager.setCurrentItem(2);
						}
					}
				}
			}
		});

		ButtonChanged.setButtonFocusChanged(modeShuffle, BTN_CHANGE_STYLE_2);
		modeShuffle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Shuffle cannot be switched while repeat-one is active; the tap is ignored.
				if(UPNPPlayerServer.RepeatMode!=UPNPPlayerServer.REPEAT_ONE)
				{
					UPNPPlayerServer.ismodeShuffleOn = !UPNPPlayerServer.ismodeShuffleOn;
					
					if(UPNPPlayerServer.ismodeShuffleOn)
					{
						modeShuffle.setBackgroundResource(R.drawable.playing_music_shuffle_btn1);
					}
					else
					{
						modeShuffle.setBackgroundResource(R.drawable.playing_music_shuffle_btn);
					}
				}
			}
		});
		
		ButtonChanged.setButtonFocusChanged(AlbumArtPauseBtn, BTN_CHANGE_STYLE_1);
		AlbumArtPauseBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				// Tapping the paused art area resumes playback under the same conditions as the
				// play button, but only from PAUSED.
				if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
				{
					if(UPNPPlayerServer.PlayerState==PAUSED)
					{
						showLoadingPage();
						
						sendBRO("PLAY_MUSIC_PLAY");
					}
				}
			}
		});
		
		Loading_bg.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
				{
					if(UPNPPlayerServer.PlayerState==PAUSED)
					{
						showLoadingPage();
						
						sendBRO("PLAY_MUSIC_PLAY");
					}
				}
			}
		});
		
		sound_mute.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Toggles mute on the device; the SET_VOL_MUTE_FIN reply refreshes the icons
				// through soundMutePicImpl.
				sendBRO("PLAY_MUSIC_SET_VOL_MUTE");
				
				setVolTimer();
			}
		});
	}
	
	/**
	 * Uses the application context, so the toast does not hold a reference to this activity.
	 */
	private void showToast(String title)
	{
		Toast.makeText(getApplication(), title, Toast.LENGTH_SHORT).show();
	}
	
	//初始化PageView viewpager显示这个View
	private void InitViewPager() {
		// Three pages are inflated from the same layout; the adapter attaches them, and the pager
		// starts on page 1 before the listener is set, so that first selection sends no song
		// request.
		mPager = (ViewPager) findViewById(R.id.vPager);
		iamgeViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();

		iamgeViews.add(mInflater.inflate(R.layout.album_art_image_layout, null));
		iamgeViews.add(mInflater.inflate(R.layout.album_art_image_layout, null));
		iamgeViews.add(mInflater.inflate(R.layout.album_art_image_layout, null));

		mPager.setAdapter(new MyPagerAdapter(iamgeViews));
		
		mPager.setCurrentItem(1);
		
		mPager.setOnPageChangeListener(new AlbumArtPageChangeListener());
			
	}	
	
	/**
	 * Serves a fixed list of three page views. instantiateItem adds the view and reassigns the
	 * matching AlbumArtPage field with FIT_CENTER; destroyItem removes it.
	 */
	public class MyPagerAdapter extends PagerAdapter
	{
		public List<View> iamgeViews;
		public MyPagerAdapter(List<View> iamgeViews)
		{
			this.iamgeViews = iamgeViews;
		}
		
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager)container).removeView(iamgeViews.get(position));
		}
		@Override
		public void finishUpdate(View arg0) {
			
		}
		@Override
		public int getCount() {
			return iamgeViews.size();
		}
		@Override
		public Object instantiateItem(View pageview, int pagenum) {
			if(pagenum<3)
			{
				((ViewPager)pageview).addView(iamgeViews.get(pagenum % 3), 0);
			}
			
			if(pagenum==0)
			{
				AlbumArtPage0 = (ImageView)PlayMusicGUI.this.findViewById(R.id.album_pic);

				AlbumArtPage0.setScaleType(scaleType);
			}
			else if(pagenum==1)
			{
				AlbumArtPage1 = (ImageView)PlayMusicGUI.this.findViewById(R.id.album_pic);
				
				AlbumArtPage1.setScaleType(scaleType);
				
				AlbumArtPage1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});				
			}
			else if(pagenum==2)
			{
				AlbumArtPage2 = (ImageView)PlayMusicGUI.this.findViewById(R.id.album_pic);
				
				AlbumArtPage2.setScaleType(scaleType);
			}
			
			return iamgeViews.get(pagenum % 3);
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view==object;
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
			
		}
		@Override
		public Parcelable saveState() {
			// Nothing is saved; page state is rebuilt from UPNPPlayerServer by refleshAlbumArt.
			return null;
		}
		@Override
		public void startUpdate(View arg0) {
			
		}
		
	}
	
	/**
	 * Besides the spinner, START_OUT_TIME_TASK asks the server to start its response timeout; the
	 * spinner's visibility also serves as the busy check in the button handlers.
	 */
	private void showLoadingPage()
	{
		AlbumArtPauseBtn.setVisibility(View.INVISIBLE);
		
		Loading_ProcessBar.setVisibility(View.VISIBLE);
		
		Loading_bg.setVisibility(View.VISIBLE);
		
		sendBRO("START_OUT_TIME_TASK");
	}
	
	private void showSeekableProcess(boolean isShow)
	{
		if(isShow)
		{
			play_process_bar.setVisibility(View.INVISIBLE);
			
			play_process_bar_cover.setVisibility(View.INVISIBLE);
			
			play_process_bar_seekable.setVisibility(View.VISIBLE);
		}
		else
		{
			play_process_bar.setVisibility(View.VISIBLE);
			
			play_process_bar_cover.setVisibility(View.VISIBLE);
			
			play_process_bar_seekable.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Same view changes as dismissAllPage; both send CLOSE_OUT_TIME_TASK to stop the timeout
	 * started by showLoadingPage.
	 */
	private void showPausePage()
	{		
		AlbumArtPauseBtn.setVisibility(View.INVISIBLE);
		
		Loading_ProcessBar.setVisibility(View.INVISIBLE);
		
		Loading_bg.setVisibility(View.INVISIBLE);
		
		sendBRO("CLOSE_OUT_TIME_TASK");
	}
	
	private void dismissAllPage()
	{
		AlbumArtPauseBtn.setVisibility(View.INVISIBLE);
		
		Loading_ProcessBar.setVisibility(View.INVISIBLE);
		
		Loading_bg.setVisibility(View.INVISIBLE);
		
		sendBRO("CLOSE_OUT_TIME_TASK");
	}

	/**
	 * Picks icons from curMute and whether the panel is open: muted always shows sound_btn2;
	 * unmuted shows sound_btn1 with the panel open and the plain button when closed. The slider is
	 * synced only while it is visible.
	 */
	private void soundMutePicImpl()
	{
		if(sound_mute.isShown())
		{
			if(UPNPPlayerServer.curMute)
			{
				sound_mute.setBackgroundResource(R.drawable.icon_volume_muted_blue52);
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn2);

			}
			else
			{
				sound_mute.setBackgroundResource(R.drawable.icon_volume_muted_white52);
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn1);
			}
			
			refleshVolumeUI(UPNPPlayerServer.curVolume);
		}
		else
		{
			if(UPNPPlayerServer.curMute)
			{				
				sound_mute.setBackgroundResource(R.drawable.icon_volume_muted_blue52);
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn2);
			}
			else
			{
				sound_mute.setBackgroundResource(R.drawable.icon_volume_muted_white52);
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn);
			}
		}
	}
	
	/**
	 * Restarts the 4 s auto-hide. The task posts MSG_SET_VOL_MISS through mHandler because a Timer
	 * thread may not touch views.
	 */
	private void setVolTimer(){

		if(dismissVolTimer != null)
		{
			dismissVolTimer.cancel();
			dismissVolTimer = null;
		}
		
		dismissVol = new TimerTask() {
			
			@Override
			public void run() {
				
				Message msg = Message.obtain();
		    	
		       	msg.what = MSG_SET_VOL_MISS;
		    	
		    	mHandler.sendMessage(msg);
			}
		};
		 
		dismissVolTimer = new Timer(true);
		dismissVolTimer.schedule(dismissVol, DISSMISS_VOL_TIME);
	}
	
	/**
	 * Closes the queue dialog, then inflates a fresh menu and shows it as a full-screen popup
	 * under the title menu button. Listeners are bound to the new views on each call.
	 */
	public void setMenuWindow()
	{
		if(QueueListDialog != null)
		{
			if(QueueListDialog != null
					&&QueueListDialog.isShowing())
			{
				QueueListDialog.dismiss(); 
			}			
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		//引入窗口配置文件
		menuView = inflater.inflate(R.layout.menu_layout, null);
		
		menu_chance_server 					= (Button) menuView.findViewById(R.id.menu_chance_server);
		
		menu_chance_speaker 				= (Button) menuView.findViewById(R.id.menu_chance_speaker);
		
		menu_about 							= (Button) menuView.findViewById(R.id.menu_about);
		
		menu_exit 							= (Button) menuView.findViewById(R.id.menu_exit);
		
		//创建PopupWindow对象 
		MenuWindow = new PopupWindow(menuView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		
		MenuWindow.setFocusable(true);
		//点击其他地方消失 
		MenuWindow.setOutsideTouchable(true); 
		
		// PopupWindow needs a background drawable on older platform versions for outside touches
		// and back to dismiss it.
		MenuWindow.setBackgroundDrawable(new BitmapDrawable());
		
		MenuWindow.setAnimationStyle(0);
		//在menu父窗口下方显示
		MenuWindow.showAsDropDown(title_menu_button);
		
		menu_chance_server.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(MenuWindow != null)
				{
					MenuWindow.dismiss(); 
				}
				
				// The server is told which device type to choose before ChooseDevice opens; this
				// activity is then finished.
				sendBRO("SET_CHOOSE_DEVICE_DMS");

				PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), ChooseDevice.class));
				
				PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

				PlayMusicGUI.this.finish();
			}
		});
		
		menu_chance_speaker.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MenuWindow != null)
				{
					MenuWindow.dismiss(); 
				}
				
				sendBRO("SET_CHOOSE_DEVICE_DMR");

				PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), ChooseDevice.class));
				
				PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

				PlayMusicGUI.this.finish();
			}
		});
		
		menu_about.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MenuWindow != null)
				{
					MenuWindow.dismiss(); 
				}
				aboutDialog.show();

			}
		});
		
		menu_exit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(MenuWindow != null)
				{
					MenuWindow.dismiss(); 
				}
				
				showExitDialog();
			}
		});

	}
	
	/**
	 * Closes the menu, reloads the visible window, then shows the dialog. QueueListDialog exists
	 * only once initQueueList has run, which onCreate triggers only when a song has been sent, the
	 * same condition that shows the queue button.
	 */
	public void showQueueListWindow()
	{	
		if(MenuWindow != null)
		{
			if(MenuWindow != null
					&& MenuWindow.isShowing())
			{
				MenuWindow.dismiss(); 
			}
		}
		
		loadNowPlayList(RELOAD);
		
		QueueListDialog.show();
	}
	
	/**
	 * Closes the queue dialog if it was ever built.
	 */
	@SuppressWarnings("deprecation")
	private void closeQueueListWindow()
	{	
		if(QueueListDialog!=null)
		{
			QueueListDialog.dismiss();
		}		
	}
	
	/**
	 * Builds the queue dialog: load-more header and footer rows, an adapter over NowPlayArrayList,
	 * click and scroll listeners, and title buttons. The first load is posted back to the UI
	 * thread, so the database read runs on the main thread.
	 */
	private void initQueueList()
	{
		headerView = getLayoutInflater().inflate(R.layout.music_list_load_more, null);
		
		footerView = getLayoutInflater().inflate(R.layout.music_list_load_more, null);
		
		QueueListDialog = new Dialog(this,R.style.about_dialog_style);
		
		QueueListDialog.setContentView(R.layout.queue_list_layout);
		
		QueueListDialog.setCanceledOnTouchOutside(false);
		
		listView = (ListView) QueueListDialog.findViewById(R.id.musiclist);
		
		listView.addHeaderView(headerView);
		
		listView.addFooterView(footerView);
		
		setLoadMoreFooterView();
		
		setLoadMoreHeaderView();
		
		// The adapter holds NowPlayArrayList itself, so refleshListData edits it in place and then
		// calls notifyDataSetChanged.
		queueListAdapter = new MusicListAdapter(this.getApplication(), NowPlayArrayList ,3);
		
		listView.setAdapter(queueListAdapter);
		
		listView.setOnItemClickListener(new queueListItemClickListener());
		
		listView.setOnScrollListener(new queueListOnScrollListener());
		
		sub_play_info 	= (TextView) QueueListDialog.findViewById(R.id.musiclist_sub_info);
		
		sub_play_stu_pic = (ImageView) QueueListDialog.findViewById(R.id.musiclist_sub_play_stu);
		
		queueList_sub_botton 	= (Button) QueueListDialog.findViewById(R.id.queueList_sub_botton);
		
		queue_back_btn 	= (Button) QueueListDialog.findViewById(R.id.queue_back_btn);
		
		title_info 	= (TextView) QueueListDialog.findViewById(R.id.title_info);
		
		queue_title_list_btn 	= (Button) QueueListDialog.findViewById(R.id.queue_title_list_btn);
		
		queue_title_menu_btn 	= (Button) QueueListDialog.findViewById(R.id.queue_title_menu_btn);
		
		ButtonChanged.setButtonFocusChanged(queue_back_btn,BTN_CHANGE_STYLE_1);
		
		ButtonChanged.setButtonFocusChanged(queue_title_list_btn,BTN_CHANGE_STYLE_1);
		
		ButtonChanged.setButtonFocusChanged(queue_title_menu_btn,BTN_CHANGE_STYLE_1);
		
		ButtonChanged.setButtonFocusChanged(queueList_sub_botton,BTN_CHANGE_STYLE_2);
		
		queue_back_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(QueueListDialog!=null)
				{
					QueueListDialog.dismiss();
				}
			}
		});
		
		queue_title_list_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(QueueListDialog!=null)
				{
					QueueListDialog.dismiss();
				}
			}
		});
		
		queue_title_menu_btn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(QueueListDialog!=null)
				{
					QueueListDialog.dismiss();
				}
				
				setMenuWindow();
			}
		});
		
		queueList_sub_botton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(QueueListDialog!=null)
				{
					QueueListDialog.dismiss();
				}
			}
		});
		
		loadNowPlayListThread = new Thread()
		{
			@Override
			public void run()
			{
				PlayMusicGUI.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						loadNowPlayList(RELOAD);
					}
				});
			}
		};
		
		QueueListDialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				// Menu opens the popup, and back is left unconsumed so the dialog's default
				// handling closes it; every other key is consumed.
				if(keyCode==KeyEvent.KEYCODE_MENU)
				{
					setMenuWindow();
					
					return false;
				}
				else if(keyCode==KeyEvent.KEYCODE_BACK)
				{
					return false;
				}
				
				return true;
			}
		}); 
		
		loadNowPlayListThread.start();
	}
	
	private Thread loadNowPlayListThread = new Thread();
	
	/**
	 * Chooses the query for the list the queue came from: 0 albums and 1 artists (the display list
	 * without a filter, tracks matching it with one), 2 the tracks named in playInfoIDList, 3
	 * every track; other numbers give null and nothing loads.
	 */
	private Cursor getCursor(int pageNum,MusicListDBHelper db,String udn,String filter){
		
		Cursor cursor = null;
		
		switch (pageNum) {
		
		case 0:
			if(filter==null){
				cursor = db.getAlbumDisplayInfo(udn);
			}else{
				cursor = db.getAlbumMusicInfo(udn, filter);
			}
			break;
			
		case 1:
			if(filter==null){
				cursor = db.getArtistDisplayInfo(udn);
			}else{
				cursor = db.getArtistMusicInfo(udn, filter);
			}
			break;
			
		case 2:
			cursor = db.getMusicInfo(udn, UPNPPlayerServer.playInfoIDList);
			break;
			
		case 3:
			cursor = db.getMusicDisplayInfo(udn, 0, null);
			break;
			
		default:
			break;
		}
		
		return cursor;
		
	}
	
	private void loadNowPlayList(int upOrDowm){
		
		// The database is named "T" plus the current media server's UDN with dashes removed, so an
		// identifier "ab-cd" becomes "Tabcd".
		String udn = MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity().getUdn().getIdentifierString().replace("-", "");
		
		udn = ("T"+udn);
		
		MusicListDBHelper musicListDBHelper = new MusicListDBHelper(this.getApplicationContext(), udn);
		
		Cursor c = getCursor(UPNPPlayerServer.curPlayListNum, musicListDBHelper, udn, UPNPPlayerServer.curFilterString);
				
		int movePos = 0;
		
		if(c!=null&&c.getCount()!=0)
		{
			int cursorCount = c.getCount();
			
			listTotalCount = cursorCount;
			
			ArrayList<HashMap> mTempArrayList 	= NowPlayArrayListTemp;
			
			// Runs only when curListPos lies inside the cursor; otherwise nothing is read and only
			// a log line is written.
			if((curListPos + 1 <= cursorCount))
			{	
				if(upOrDowm==UP && curListPos>=MAX_LIST_LIMIT)
				{
					// first row of the block shown above the current one
					movePos = curListPos-MAX_LIST_LIMIT-MAX_LIST_LIMIT/2+1;
					
					// Example: curListPos 199 gives movePos 50, so rows 50 to 99 are read and
					// curListPos becomes 149. At 149, movePos is 0 and the window hits the top;
					// below that, movePos is clamped to 0.
					if(movePos>0)
	            	{
	                    curListPos = curListPos-MAX_LIST_LIMIT/2;
	                    
	                    isListTop = false;

	            	}
	            	else if(movePos==0)
	            	{
	            		curListPos = MAX_LIST_LIMIT-1;

	            		mLog.wtf("loadNowPlayList", "loadNowPlayList \u9352\u6c2c\u30bd\u9352\u4f34\u300a\u95ae\ufffd ");
	            		
	            		isListTop = true;

	            	}
	            	else
	            	{
	            		movePos = 0;

	            		curListPos = MAX_LIST_LIMIT-1;

	            		mLog.wtf("loadNowPlayList", "loadNowPlayList \u9352\u4f34\u300a\u95ae\ue7d2\u7d19\u7f02\u2544\u7e58\u951b\ufffd");
	            		
	            		isListTop = true;

	            	}
					
	                c.moveToPosition(movePos);
	                
	                int i = 0;
	                do {
	                	HashMap map = getHashMapFromCursor(c);
	                	
	                	mTempArrayList.add(map);
	                } 
	                while (++i < MAX_LIST_LIMIT/2 && c.moveToNext());
				}
				else if(upOrDowm==DOWN)
				{
					// DOWN reads rows after curListPos. For curListPos 0 the cursor is moved to -1
					// first, so row 0 is read as well.
					if(c.moveToPosition(curListPos))
					{
						int i = 0;
						
						if(curListPos==0)
						{
							c.moveToPosition(-1);
						}
						
						while(c.moveToNext())
						{
							HashMap map = getHashMapFromCursor(c);
							
							mTempArrayList.add(map);
							
							if(++i>=MAX_LIST_LIMIT/2)
							{
								if(c.moveToNext())
								{
									i++;
								}
								
								if(i>MAX_LIST_LIMIT/2)
				            	{
				            		curListPos = c.getPosition()-1;
				            		
				            		isListBtm = false;
				            		
				            	}
								else if(i==MAX_LIST_LIMIT/2)
				            	{
									curListPos = cursorCount-1;
				            		
				            		mLog.wtf("loadNowPlayList", "loadNowPlayList \u9352\u677f\u7c33\u95ae\ue7d2\u7d19\u7f02\u2544\u7e58\u951b\ufffd");
				            		
				            		isListBtm = false;
				            		
				            	}
								else
				            	{
									curListPos = cursorCount-1;
				            		
				            		mLog.wtf("loadNowPlayList", "loadNowPlayList \u9352\u6c2c\u30bd\u9352\u677f\u7c33\u95ae\ufffd ");
				            		
				            		isListBtm = false;
				            		
				            	}
							}
						}
						
						if(i>MAX_LIST_LIMIT/2)
		            	{
		            		curListPos = c.getPosition()-1;
		            		
		            		isListBtm = false;
		            		
		            	}
						else if(i==MAX_LIST_LIMIT/2)
		            	{
							curListPos = cursorCount-1;
		            		
		            		mLog.wtf("loadNowPlayList", "loadNowPlayList \u9352\u6c2c\u30bd\u9352\u677f\u7c33\u95ae\ufffd ");
		            		
		            		isListBtm = false;
		            		
		            	}
						else
		            	{
							curListPos = cursorCount-1;
		            		
		            		mLog.wtf("loadNowPlayList", "loadNowPlayList \u9352\u677f\u7c33\u95ae\ue7d2\u7d19\u7f02\u2544\u7e58\u951b\ufffd");
		            		
		            		isListBtm = false;
		            		
		            	}
					}
				}
				else if(upOrDowm==RELOAD)
				{
					int i = 0;
	                
					// Reads a window of up to 100 rows ending at curListPos. On the first load
					// curListPos is 0, so rows 0 to 99 are read; with 150 rows curListPos then
					// becomes 99.
					if((curListPos-MAX_LIST_LIMIT+1)>=0)
					{
						movePos = curListPos-MAX_LIST_LIMIT+1;
					}
	                else
	                {
	                	movePos = 0;
	                }
					
					
	                c.moveToPosition(movePos);
	                
	                do {
	                	HashMap map = getHashMapFromCursor(c);
	                	
	                	mTempArrayList.add(map);
	                } 
	                while (++i < MAX_LIST_LIMIT && c.moveToNext());
	                
	                curListPos = c.getPosition();
				}
            
				// The top flag is set while curListPos is below 100 and the bottom flag once
				// curListPos reaches the last row; these drive the load-more rows.
				if(curListPos-MAX_LIST_LIMIT>=0)
	            {
	            	isListTop = false;
	            	
	            }
	            else
	            {
	            	isListTop = true;
	            }
				
				if(curListPos<cursorCount-1)
				{
					isListBtm = false;
				}
				else
				{
					isListBtm = true;
				}
				
				mLog.wtf("loadNowPlayList", "loadNowPlayList curPos="+curListPos+" isListTop[pageNum] "+isListTop+" isListBtm[pageNum] "+isListBtm+" cursorCount "+cursorCount);
				
				refleshListData(upOrDowm);						
			}
			else
			{
				mLog.wtf("loadNowPlayList", "loadNowPlayList \u9367\u612d\u7223\u74d2\u546d\u56ad\u947c\u51a8\u6d3f ");
			}						
		}	            
          
		// Cursor and helper are closed after every load; a new MusicListDBHelper is opened each
		// time.
		if(c!=null)
		{
			c.close();
		}
        c = null;
        
        musicListDBHelper.close();
        musicListDBHelper = null;
	}
	
	/**
	 * Merges the staged rows into the adapter list by direction, trims it to MAX_LIST_LIMIT, and
	 * for UP and DOWN keeps the rows on screen still for the user.
	 */
	private void refleshListData(int upOrDowm)
	{
		ArrayList<HashMap> mArrayList	= NowPlayArrayList;
		
		final ArrayList<HashMap> mTempArrayList 	= NowPlayArrayListTemp;
		
		final MusicListAdapter mAdapter =  queueListAdapter;
		
		final ListView mListView = listView;
				
		// UP prepends the staged rows and trims from the tail: 100 rows plus 50 gives 150, and the
		// last 50 are cleared and removed.
		if(upOrDowm==UP)
		{
			ArrayList<HashMap> clearTempArrayList = (ArrayList<HashMap>)mArrayList.clone();
			
			mArrayList.clear();
			
			mArrayList.addAll(mTempArrayList);
			
			mArrayList.addAll(clearTempArrayList);
			
			int cutSize	= mArrayList.size() - MAX_LIST_LIMIT;
			
			int addSize = mTempArrayList.size();
			
			if(cutSize > 0)
			{
				for(int i=0;i<cutSize;i++)
				{
					int size = mArrayList.size();
					
					HashMap map = mArrayList.get(size-1);
					map.clear();
					map = null;
					
					mArrayList.remove(size-1);
				}
			}
			
			mTempArrayList.clear();

			if(mAdapter != null)
			{
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

				int firstVisiblePos = mListView.getFirstVisiblePosition();
				
				int firstVisibleTop = 0;
				
				if (mListView.getChildAt(0) != null)
				{
					firstVisibleTop = mListView.getChildAt(0).getTop();
				}
				
				setLoadMoreFooterView();
				
				setLoadMoreHeaderView();
				
				int headerIndex;
				
				if(isListTop)
				{
					headerIndex = 1;
				}
				else
				{
					headerIndex = 0;
				}
				
				mAdapter.notifyDataSetChanged();
				
				// Shifts the selection by the rows added above, plus one when the header row is
				// hidden, so the same rows stay at the same offset.
				int pos = firstVisiblePos+addSize+headerIndex;
				
				if(pos>=0)
				{
					mListView.setSelectionFromTop(pos, firstVisibleTop);
				}
			}
		}
		else if(upOrDowm==DOWN)
		{
			// DOWN appends the staged rows and trims from the head; the selection moves back by
			// the number removed.
			mArrayList.addAll(mTempArrayList);
			
			int cutSize	= mArrayList.size() - MAX_LIST_LIMIT;

			if(cutSize > 0)
			{
				for(int i=0;i<cutSize;i++)
				{
					HashMap map = mArrayList.get(0);
					map.clear();
					map = null;
					
					mArrayList.remove(0);
				}
			}
			
			mTempArrayList.clear();

			if(mAdapter != null)
			{
				mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);

				int firstVisiblePos = mListView.getFirstVisiblePosition();
				
				int firstVisibleTop = 0;
				
				if (mListView.getChildAt(0) != null)
				{
					firstVisibleTop = mListView.getChildAt(0).getTop();
				}
				else
				{
					mLog.wtf("loadNowPlayList", " loadNowPlayList mListView.getChildAt(0) null");
				}
								
				setLoadMoreFooterView();
				
				setLoadMoreHeaderView();
				
				mAdapter.notifyDataSetChanged();
				
				int pos = firstVisiblePos-cutSize;

				if(pos>=0)
				{
					mListView.setSelectionFromTop(pos, firstVisibleTop);
				}
				
				mLog.wtf("loadNowPlayList", " loadNowPlayList i2 "+ firstVisiblePos + " y " +firstVisibleTop);
			}
		}
		else if(upOrDowm==RELOAD)
		{		
			// RELOAD: if the new window equals the current list, only the staged maps are cleared;
			// otherwise the old maps are cleared and replaced by the staged ones.
			if(mArrayList.equals(mTempArrayList))
			{
				Iterator i = ((ArrayList<HashMap>)mTempArrayList.clone()).iterator(); 
				while(i.hasNext())
				{
					HashMap map = (HashMap) i.next();
					map.clear();
				}
				
				mTempArrayList.clear();
				
			}
			else
			{
				ArrayList<HashMap> clearTempArrayList = (ArrayList<HashMap>)mArrayList.clone();
				
				mArrayList.clear();
				
				for(HashMap item:clearTempArrayList)
				{
					HashMap map = item;
					map.clear();
					map = null;
				}
				
				clearTempArrayList.clear();
				clearTempArrayList = null;
				
				mArrayList.addAll(mTempArrayList);
				
				mTempArrayList.clear();

				if(mAdapter != null)
				{
					setLoadMoreFooterView();
					
					setLoadMoreHeaderView();
					
					mAdapter.notifyDataSetChanged();
				}
			}
		}
		
		mArrayList = null;
	}
	
	/**
	 * Shows the spinner and hides the header container while the window is at the top. The int
	 * returned is always 1 and callers ignore it.
	 */
	private int setLoadMoreHeaderView()
    {
		View view = headerView;
		
		ProgressBar PBar = (ProgressBar) view.findViewById(R.id.loading_music_list_progress);
		
		TextView mLoadMoreView = (TextView) view.findViewById(R.id.load_more);
		
		PBar.setVisibility(View.VISIBLE);
		
		mLoadMoreView.setVisibility(View.INVISIBLE);
		
		View loadMoreContainer = view.findViewById(R.id.load_more_container);
		
		if(listView != null)
		{
			if(isListTop)
			{
				loadMoreContainer.setVisibility(View.GONE);
			}
			else
			{
				loadMoreContainer.setVisibility(View.VISIBLE);
			}
		}
		
		return 1;
    }
	
	/**
	 * Footer version of the header logic, driven by isListBtm and with the "Load More..." text set
	 * when the container is shown.
	 */
	private int setLoadMoreFooterView()
	{
		View view = footerView;
		
		ProgressBar PBar = (ProgressBar) view.findViewById(R.id.loading_music_list_progress);
		
		TextView mLoadMoreView = (TextView) view.findViewById(R.id.load_more);
		
		PBar.setVisibility(View.VISIBLE);
		
		mLoadMoreView.setVisibility(View.INVISIBLE);
		
		View loadMoreContainer = view.findViewById(R.id.load_more_container);
		
		if(listView != null)
		{
			if(isListBtm)
			{
				loadMoreContainer.setVisibility(View.GONE);
			}
			else
			{
				loadMoreContainer.setVisibility(View.VISIBLE);
				
				mLoadMoreView.setText("Load More...");
			}
		}
		
		return 1;
	}
	
	/**
	 * Copies every column except _id into a String map, which the adapter and the click handler
	 * read by column name.
	 */
	private HashMap getHashMapFromCursor(Cursor c){
		
		String[] columnNames = c.getColumnNames();
		
		HashMap ItemInfo;					
		
		ItemInfo = new HashMap<String, String>();
		
		for(String columnName:columnNames){
			
			if(!columnName.equals("_id"))
			{
				ItemInfo.put(columnName, c.getString(c.getColumnIndex(columnName)));
			}
		}
		
		return ItemInfo;
		
	}
	
	/**
	 * Asks the server to play an item by list number, ID and filter, and marks hasSendMusicBefore
	 * so the playback buttons stop showing the choose-a-song toast.
	 */
	private void SendURItoPlay(int pageNum,String ID,String filter)
	{
		Intent sendCurPlayIntent = new Intent();
		
    	sendCurPlayIntent.setAction("SEND_CUR_PLAY_LIST");

    	sendCurPlayIntent.putExtra("pageNum", pageNum);

    	sendCurPlayIntent.putExtra("ID", ID);

    	sendCurPlayIntent.putExtra("filter", filter); 

    	this.sendBroadcast(sendCurPlayIntent);
    	
    	UPNPPlayerServer.hasSendMusicBefore = true;
	}
	
	/**
	 * When the last item, the footer row, is in view with its spinner showing, the next block is
	 * loaded downward.
	 */
	private void checkFooterView(AbsListView view)
	{
		if (view.getLastVisiblePosition() == view.getCount() - 1)
        {
            if (footerView.isShown())
            {
            	View v = footerView;
                
                ProgressBar loadProgress = (ProgressBar) v.findViewById(R.id.loading_music_list_progress);
                
                TextView mLoadMoreText = (TextView) v.findViewById(R.id.load_more);
                
                if(loadProgress.isShown())
                {
                    loadProgress.setVisibility(View.VISIBLE);
                    
                    mLoadMoreText.setVisibility(View.INVISIBLE);
                    
                	loadNowPlayList(DOWN);
                }
            }
        }
	}
	
	/**
	 * When the first item, the header row, is in view with its spinner showing, the previous block
	 * is loaded upward.
	 */
	private void checkHeaderView(AbsListView view)
	{
		if (view.getFirstVisiblePosition() == 0)
        {
            if (headerView.isShown())
            {
            	View v = headerView;
                
                ProgressBar loadProgress = (ProgressBar) v.findViewById(R.id.loading_music_list_progress);
                
                TextView mLoadMoreText = (TextView) v.findViewById(R.id.load_more);
                
                if(loadProgress.isShown())
                {
                    loadProgress.setVisibility(View.VISIBLE);
                    
                    mLoadMoreText.setVisibility(View.INVISIBLE);
                    
                	loadNowPlayList(UP);
                }
            }
        }
	}

	/**
	 * Taps on the header or footer page the list like scrolling does. Other rows are offset by the
	 * header count, and only rows without a NUM column are played, sent with list number 4 and
	 * their ID and Title.
	 */
	class queueListItemClickListener implements OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position,long id)
		{
			if(view.equals(headerView))
			{				
				View v = view;
                
                ProgressBar loadProgress = (ProgressBar) v.findViewById(R.id.loading_music_list_progress);
                
                TextView mLoadMoreText = (TextView) v.findViewById(R.id.load_more);
                
                if(loadProgress.isShown())
                {
                    loadProgress.setVisibility(View.VISIBLE);
                    
                    mLoadMoreText.setVisibility(View.INVISIBLE);
                    
                    loadNowPlayList(UP);
                }
			}
			else if(view.equals(footerView))
			{
				View v = view;
	                
                ProgressBar loadProgress = (ProgressBar) v.findViewById(R.id.loading_music_list_progress);
                
                TextView mLoadMoreText = (TextView) v.findViewById(R.id.load_more);
                
                if(loadProgress.isShown())
                {
                    loadProgress.setVisibility(View.VISIBLE);
                    
                    mLoadMoreText.setVisibility(View.INVISIBLE);
                    
                    loadNowPlayList(DOWN);
                }
			}
			else
			{		
				view.setFocusable(false);
				
				int pos = position - listView.getHeaderViewsCount();
				
				String musicListTitle = (String)NowPlayArrayList.get(pos).get("NUM"); 
				
				if(musicListTitle==null){
					
					SendURItoPlay(4,(String)NowPlayArrayList.get(pos).get("ID"), (String)NowPlayArrayList.get(pos).get("Title"));

					showLoadingPage();
					
					closeQueueListWindow();
					
					mLog.w("MusicList", "wocao : "+((String)NowPlayArrayList.get(pos).get("Title")));
				}				
			}
		}
	}
	
	class queueListOnScrollListener implements OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount)
		{
			
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Paging checks run only when scrolling stops. MusicList.musicListBusyFlag[3] is
			// raised during a fling and lowered otherwise.
			switch (scrollState)
			{
				case OnScrollListener.SCROLL_STATE_IDLE:
					MusicList.musicListBusyFlag[3] = false;
										
					checkFooterView(view);
					
					checkHeaderView(view);
					
					break;
						
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					MusicList.musicListBusyFlag[3] = false;
					
					break;
						
				case OnScrollListener.SCROLL_STATE_FLING:
					MusicList.musicListBusyFlag[3] = true;
					
					break;
						
				default:
					break;
			}
					
		}
	}
	
	/**
	 * Updates the queue dialog footer only while its views are on screen: song text, plus the play
	 * image while PLAYING and the pause image otherwise.
	 */
	private void refleshSubInfo()
	{			
		if(sub_play_info!=null && sub_play_info.isShown() )
    	{
    		sub_play_info.setText(SongInfo);
    	}
		
    	if(sub_play_stu_pic!=null && sub_play_stu_pic.isShown() )
    	{
    		if(UPNPPlayerServer.PlayerState==PLAYING)
    		{
    			sub_play_stu_pic.setBackgroundResource(R.drawable.playing_music_play_btn);
    		}
    		else
    		{
    			sub_play_stu_pic.setBackgroundResource(R.drawable.playing_music_pause_btn);
    		}
    	}
	}
	
	/**
	 * A new dialog is built whenever none is showing. OK shows the shutdown dialog and broadcasts
	 * SHUT_DOWN_ALL; cancel only closes it.
	 */
	public void showExitDialog()
	{
		if(Exit_Dialog==null||!Exit_Dialog.isShowing())
	    {
			Exit_Dialog = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        Exit_Dialog.setContentView(R.layout.dialog_layout);
			
			Exit_Dialog.setCanceledOnTouchOutside(false);
	        
	        dialog_title=(TextView) Exit_Dialog.findViewById(R.id.dialog_title);
	        dialog_title.setText(R.string.exit_dialog_title);
	      
	      //添加按钮
	        exit_dialog_ok_button =(Button)Exit_Dialog.findViewById(R.id.dialog_button_1);
	        exit_dialog_ok_button.setText(R.string.dialog_ok);
	        
	      //为按钮绑定点击事件监听器
	        exit_dialog_ok_button.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {
	            	   
	            	   Exit_Dialog.dismiss();
	                   
	                   showShutDownDialog();
	                   
	                   sendBRO("SHUT_DOWN_ALL");
	               }
	            });
	        //添加按钮
	        exit_dialog_cancel_button =(Button)Exit_Dialog.findViewById(R.id.dialog_button_2);
	        exit_dialog_cancel_button.setText(R.string.dialog_cancel);
	        
	        //为按钮绑定点击事件监听器
	        exit_dialog_cancel_button.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {
	            	   Exit_Dialog.dismiss();
	               }
	            });
	        
	        Exit_Dialog.show();
	    }
	}
	
	public void showShutDownDialog()
	{
		if(ShutDown_Dialog==null||!ShutDown_Dialog.isShowing())
	    {
			ShutDown_Dialog = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        ShutDown_Dialog.setContentView(R.layout.shuting_down_dialog);
			
			ShutDown_Dialog.setCanceledOnTouchOutside(false);
	        
	        ShutDown_Dialog.findViewById(R.id.reflesh_progressBar).setVisibility(2);
	        
	        shutDown_dialog_title=(TextView) ShutDown_Dialog.findViewById(R.id.dialog_title);
	        shutDown_dialog_title.setText(R.string.dialog_shuting_down);
	        ShutDown_Dialog.show();

            // After the shutdown dialog is shown, the home screen is launched, which moves this
            // task to the background.
            Intent intent = new Intent("android.intent.action.MAIN");  
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );  
            intent.addCategory("android.intent.category.HOME");  
            startActivity(intent); 
            overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
	    }
	}
	
	/**
	 * Tells the user the chosen renderer or server was taken over. OK and back both clear the
	 * matching dialogShow flag, ask the server to choose a device again and open ChooseDevice;
	 * other keys are consumed.
	 */
	public void showDeviceRemoteDialog(final int listID)
	{
		if(DeviceRemote_Dialog==null||!DeviceRemote_Dialog.isShowing())
	    {
			DeviceRemote_Dialog = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        DeviceRemote_Dialog.setContentView(R.layout.dialog_reflesh);
			
			DeviceRemote_Dialog.setCanceledOnTouchOutside(false);
	        
	        DeviceRemote_dialog_title=(TextView) DeviceRemote_Dialog.findViewById(R.id.dialog_title);
	        if(listID == MediaRenderer)
	        {
	        	DeviceRemote_dialog_title.setText(R.string.dialog_DMR_remote);
	        }
	        else if(listID == MediaServer)
	        {
	        	DeviceRemote_dialog_title.setText(R.string.dialog_DMS_remote);
	        }
	        ProgressBar PBar = (ProgressBar) DeviceRemote_Dialog.findViewById(R.id.reflesh_progressBar);
	        
	        PBar.setVisibility(View.INVISIBLE);
	        
	      //添加按钮
	        DeviceRemote_dialog_ok_button =(Button)DeviceRemote_Dialog.findViewById(R.id.dialog_reflesh_button);
	        DeviceRemote_dialog_ok_button.setText(R.string.dialog_ok);
	        
	      //为按钮绑定点击事件监听器
	        DeviceRemote_dialog_ok_button.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {
	            	   
	            	   DeviceRemote_Dialog.dismiss();
	                   
	                   if(listID == MediaRenderer)
	                   {
	                	    UPNPPlayerServer.dialogShowDMR = false;
	                	    
	                	    sendBRO("SET_CHOOSE_DEVICE_DMR");

	     				    PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), ChooseDevice.class));
	     					
	     					PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

	     					PlayMusicGUI.this.finish();
	                   }
	                   else if(listID == MediaServer)
	                   {
	                	    UPNPPlayerServer.dialogShowDMS = false;
	                	    
	                	    sendBRO("SET_CHOOSE_DEVICE_DMS");

	     				    PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), ChooseDevice.class));
	     					
	     					PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

	     					PlayMusicGUI.this.finish();
	                   }
	                   
	               }
	            });
	        
	        DeviceRemote_Dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					if(keyCode==KeyEvent.KEYCODE_BACK)
					{
						DeviceRemote_Dialog.dismiss();
						
						if(listID == MediaRenderer)
		                {
		             	    UPNPPlayerServer.dialogShowDMR = false;
		             	    
		             	    sendBRO("SET_CHOOSE_DEVICE_DMR");

		  				    PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), ChooseDevice.class));
		  					
		  					PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

		  					PlayMusicGUI.this.finish();
		                }
		                else if(listID == MediaServer)
		                {
		             	    UPNPPlayerServer.dialogShowDMS = false;
		             	    
		             	    sendBRO("SET_CHOOSE_DEVICE_DMS");

		  				    PlayMusicGUI.this.startActivity(new Intent(PlayMusicGUI.this.getApplication(), ChooseDevice.class));
		  					
		  					PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

		  					PlayMusicGUI.this.finish();
		                }
					}
					
					return true;
				}
			});
	        
	        DeviceRemote_Dialog.show();
	    }
	}
	
	/**
	 * Closes the remote dialog and clears dialogShowDMR; dialogShowDMS is left as it is.
	 */
	private void dismissDeviceRemoteDialog()
	{			
		if(DeviceRemote_Dialog!=null)
		{
			if(DeviceRemote_Dialog.isShowing())
		    {				
				DeviceRemote_Dialog.dismiss();
				
		    	UPNPPlayerServer.dialogShowDMR = false;
		    }
		}
	}
	
	public void showNoResponseDialog()
	{
		if((DeviceNoResponse_Dialog==null||!DeviceNoResponse_Dialog.isShowing()))
	    {
			DeviceNoResponse_Dialog = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        DeviceNoResponse_Dialog.setContentView(R.layout.dialog_reflesh);
			
			DeviceNoResponse_Dialog.setCanceledOnTouchOutside(false);
	        
	        DeviceNoResponse_dialog_title=(TextView) DeviceNoResponse_Dialog.findViewById(R.id.dialog_title);
	        	DeviceNoResponse_dialog_title.setText(R.string.dialog_NoResponse);
	        ProgressBar PBar = (ProgressBar) DeviceNoResponse_Dialog.findViewById(R.id.reflesh_progressBar);
	        
	        PBar.setVisibility(View.GONE);
	        
	      //添加按钮
	        DeviceNoResponse_dialog_ok_button =(Button)DeviceNoResponse_Dialog.findViewById(R.id.dialog_reflesh_button);
	        DeviceNoResponse_dialog_ok_button.setText(R.string.dialog_ok);
	        
	      //为按钮绑定点击事件监听器
	        DeviceNoResponse_dialog_ok_button.setOnClickListener(new OnClickListener(){
	               @Override
				public void onClick(View v) {
	            	   
	                   // This broadcast also reaches this activity's receiver, which closes the
	                   // dialog, before the screen returns to MusicList.
	                   sendBRO("DISMISS_NO_RE_DIALOG");
				
				     PlayMusicGUI.this.finish();
					
					 Intent intent = new Intent(PlayMusicGUI.this.getApplication(), MusicList.class);
					
					 PlayMusicGUI.this.startActivity(intent);
					
					 PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);	
	               }
	            });
	        
	        // Back behaves like OK; every key is consumed, so the dialog cannot be closed without
	        // leaving the screen.
	        DeviceNoResponse_Dialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					if(keyCode==KeyEvent.KEYCODE_BACK)
					{
						sendBRO("DISMISS_NO_RE_DIALOG");
						
						PlayMusicGUI.this.finish();
					
					 	Intent intent = new Intent(PlayMusicGUI.this.getApplication(), MusicList.class);
					
					 	PlayMusicGUI.this.startActivity(intent);
					
					 	PlayMusicGUI.this.overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);	
					}
					
					return true;
				}
			});
	        
	        DeviceNoResponse_Dialog.show();
	    }
	}
	
	private void dissmissNoResponseDialog()
	{
		if((DeviceNoResponse_Dialog!=null && DeviceNoResponse_Dialog.isShowing()))
		{
			DeviceNoResponse_Dialog.dismiss();
		}
	}
	
	/**
	 * Network-loss dialog with buttons for Wi-Fi settings and for exit; it stays up until
	 * FOUND_NETWORK_CONNECT or the shutdown timer closes it.
	 */
	public void showWifiDisconDialog()
	{
		if(WifiDisconDialog==null||!WifiDisconDialog.isShowing())
	    {
			WifiDisconDialog = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        WifiDisconDialog.setContentView(R.layout.dialog_layout);
			
			WifiDisconDialog.setCanceledOnTouchOutside(false);
	        
	        dialog_title=(TextView) WifiDisconDialog.findViewById(R.id.dialog_title);
	        dialog_title.setText(R.string.wifi_dialog_title);
	      
	      //添加按钮
	        dialog_button_1 =(Button)WifiDisconDialog.findViewById(R.id.dialog_button_1);
	        dialog_button_1.setText(R.string.wifi_dialog_button_1);
	        
	      //为按钮绑定点击事件监听器
	        dialog_button_1.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {
	            	   
	            	   startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
	            	   
	               }
	            });
	        
	        //添加按钮
	        dialog_button_2 =(Button)WifiDisconDialog.findViewById(R.id.dialog_button_2);
	        dialog_button_2.setText(R.string.wifi_dialog_button_2);
	        
	      //为按钮绑定点击事件监听器
	        dialog_button_2.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {		               
		               
		               showShutDownDialog();
		               
		               sendBRO("SHUT_DOWN_ALL");
	               }
	            });
	        
		    // Every key is consumed, so back cannot close this dialog.
		    WifiDisconDialog.setOnKeyListener(new OnKeyListener() {
				
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					return true;
				}
			});
		    
	        WifiDisconDialog.show();
	    }
	}
	
	private void dismissWifiDisconDialog()
	{
		if(WifiDisconDialog!=null)
		{
			if(WifiDisconDialog.isShowing())
			{				
				WifiDisconDialog.dismiss();
			}
		}
	}
	
	private void wifiDisConnectShutdownTimer(){
		
		// A non-null task means a countdown is already running, so repeated NO_NETWORK_FOUND
		// broadcasts do not restart it; closeWifiDisConnectShutdownTimer clears the task so the
		// next outage starts a new one.
		if(wifiDisConnectShutdown == null)
		{
			if(wifiDisConnectShutdownTimer != null)
			{
				wifiDisConnectShutdownTimer.cancel();
				
				wifiDisConnectShutdownTimer = null;
			}
			
			wifiDisConnectShutdown = new TimerTask() {
				
				@Override
				public void run() {
					
					runOnUiThread(new Runnable() {
						
						public void run() {
							
							WifiDisconDialog.dismiss();
							
							showShutDownDialog();
		            	   
							sendBRO("SHUT_DOWN_ALL");
						}
					});
				}
			};
			 
			wifiDisConnectShutdownTimer = new Timer(true);
			
			// 300 * 1000 ms is 5 minutes of lost network before the app shuts itself down.
			wifiDisConnectShutdownTimer.schedule(wifiDisConnectShutdown, 300 * 1000);
		}
	}
	
	private void closeWifiDisConnectShutdownTimer(){
		
		if(wifiDisConnectShutdownTimer != null)
		{
			wifiDisConnectShutdownTimer.cancel();
			
			wifiDisConnectShutdownTimer = null;
		}
		
		wifiDisConnectShutdown = null;
	}
	
	/**
	 * About dialog, rebuilt whenever it is not showing; its licenses button opens the second page
	 * from showAboutDialog1.
	 */
	public void showAboutDialog()
	{
		if(About_Dialog==null||!About_Dialog.isShowing())
	    {
			About_Dialog = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        About_Dialog.setContentView(R.layout.about_dialog);
	        
			About_Dialog.setCanceledOnTouchOutside(false);
	     	       
	      //添加按钮
	        about_dialog_back_button =(Button)About_Dialog.findViewById(R.id.title_back_btn);
	        
	      //为按钮绑定点击事件监听器
	        about_dialog_back_button.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {
	            	   
	            	   About_Dialog.dismiss();	                  
	               }
	        });
	        
	      //添加按钮
	        about_dialog_licenses_button =(Button)About_Dialog.findViewById(R.id.about_dialog_licenses_btn);
	        
	      //为按钮绑定点击事件监听器
	        about_dialog_licenses_button.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {

	            	   showAboutDialog1();
	      
	               }
	        });

	        About_Dialog.show();
	    }
	}
	
	public void showAboutDialog1()
	{
		if(About_Dialog1==null||!About_Dialog1.isShowing())
	    {
			About_Dialog1 = new Dialog(PlayMusicGUI.this, R.style.dialog_style);
			
	        //将布局设置给Dialog
	        About_Dialog1.setContentView(R.layout.about_dialog1);
	        
			About_Dialog1.setCanceledOnTouchOutside(false);
	     	       
	      //添加按钮
	        about_dialog_back_button1 =(Button)About_Dialog1.findViewById(R.id.title_back_btn);
	        
	      //为按钮绑定点击事件监听器
	        about_dialog_back_button1.setOnClickListener(new OnClickListener(){
	               @Override
	               public void onClick(View v) {
	            	   
	            	   About_Dialog1.dismiss();	                  
	               }
	        });

	        About_Dialog1.show();
	    }
	}

	/**
	 * Every key-up is consumed. Back closes the queue dialog or returns to MusicList. A short
	 * volume press opens the panel and steps the volume by 1 only while ResponseFlag[setVolRe] is
	 * set: 99 goes to 100, and at 100 nothing is sent.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			if(QueueListDialog != null
					&&QueueListDialog.isShowing())
			{	
				QueueListDialog.dismiss();
			}
			else
			{
				finish();
				
				overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
				
				startActivity(new Intent(PlayMusicGUI.this.getApplication(), MusicList.class));
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_HOME)
		{
			finish();
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
			{
				isSoundBtnPress = true;
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn1);
				
				soundbar.setVisibility(View.VISIBLE);
				
				soundbar_bg.setVisibility(View.VISIBLE);
	
				sound_mute.setVisibility(View.VISIBLE);
				
				Cover_SoundbarView.setVisibility(View.VISIBLE);
				
				soundMutePicImpl();
				
				setVolTimer();
				
				if(UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.setVolRe] && UPNPPlayerServer.curVolume!=100)
				{
					if(UPNPPlayerServer.curVolume<=99)
					{
						UPNPPlayerServer.curVolume++;
					}
					else
					{
						UPNPPlayerServer.curVolume = 100;
					}
					
					sendBRO("PLAY_MUSIC_SET_VOLUME");
				}
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
			{
				isSoundBtnPress = true;
				
				soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn1);
				
				soundbar.setVisibility(View.VISIBLE);
				
				soundbar_bg.setVisibility(View.VISIBLE);
	
				sound_mute.setVisibility(View.VISIBLE);
				
				Cover_SoundbarView.setVisibility(View.VISIBLE);
				
				soundMutePicImpl();
				
				setVolTimer();
				
				// Volume down mirrors volume up: 1 goes to 0, and at 0 nothing is sent.
				if(UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.setVolRe] && UPNPPlayerServer.curVolume!=0)
				{
					if(UPNPPlayerServer.curVolume>=1)
					{
						UPNPPlayerServer.curVolume--;
					}
					else
					{
						UPNPPlayerServer.curVolume = 0;
					}
					
					sendBRO("PLAY_MUSIC_SET_VOLUME");
				}
			}
		}
		
		return true;
	}

	/**
	 * Long presses are made of repeated key-down events: the first only starts tracking, and each
	 * repeat changes the volume by 5, clamped so 97 up gives 100 and 3 down gives 0. The final
	 * key-up in onKeyUp still adds or removes 1.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
			{
				// 监测键盘是否按在长按状态
				if (event.getRepeatCount() == 0) {
					event.startTracking(); 
				} else {
					
					isSoundBtnPress = true;
					
					if(!soundbar.isShown())
					{
						soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn1);
						
						soundbar.setVisibility(View.VISIBLE);
						
						soundbar_bg.setVisibility(View.VISIBLE);
			
						sound_mute.setVisibility(View.VISIBLE);
						
						Cover_SoundbarView.setVisibility(View.VISIBLE);
					
						soundMutePicImpl();
					}
					
					if(UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.setVolRe])
					{
						mLog.wtf(TAG, "curVolume "+UPNPPlayerServer.curVolume);
						
						if(UPNPPlayerServer.curVolume>=VOLUM_LONG_PRESS_SETP)
						{
							UPNPPlayerServer.curVolume = UPNPPlayerServer.curVolume - VOLUM_LONG_PRESS_SETP;
						}
						else
						{
							UPNPPlayerServer.curVolume = 0;
						}
						
						sendBRO("PLAY_MUSIC_SET_VOLUME");
					}
				}
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			if(!isProcessSeekBarTouch && !UPNPPlayerServer.hasBeenControl)
			{
				// 监测键盘是否按在长按状态
				if (event.getRepeatCount() == 0) {
					event.startTracking(); 
				} else {
					
					isSoundBtnPress = true;
					
					if(!soundbar.isShown())
					{
						soundBtn.setBackgroundResource(R.drawable.playing_music_sound_btn1);
						
						soundbar.setVisibility(View.VISIBLE);
						
						soundbar_bg.setVisibility(View.VISIBLE);
			
						sound_mute.setVisibility(View.VISIBLE);
						
						Cover_SoundbarView.setVisibility(View.VISIBLE);
					
						soundMutePicImpl();
					}
					
					if(UPNPPlayerServer.ResponseFlag[UPNPPlayerServer.setVolRe])
					{	
						mLog.wtf(TAG, "curVolume "+UPNPPlayerServer.curVolume);
						
						if(UPNPPlayerServer.curVolume<=95)
						{
							UPNPPlayerServer.curVolume = UPNPPlayerServer.curVolume + VOLUM_LONG_PRESS_SETP;
						}
						else
						{
							UPNPPlayerServer.curVolume = 100;
						}
						
						sendBRO("PLAY_MUSIC_SET_VOLUME");
					}
				}
			}
		}
		
		// Menu opens the popup and returns false; every other key-down is consumed by returning
		// true.
		if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			mLog.wtf(TAG, "KeyEvent.KEYCODE_MENU ");
			
			setMenuWindow();
			
			return false;
		}
		
		return true;
	}
	/**
	 * Long-press events are consumed so the platform takes no default action on them.
	 */
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return true;
	}

}
