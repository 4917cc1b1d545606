/*
 * Browses a media server's music in four swipeable pages: albums, artists, playlists and all
 * tracks, each a ListView showing a list of string maps through MusicListAdapter. Rows for the
 * album, artist and all-tracks pages come from a per-server table through MusicListDBHelper, in
 * windows of at most 100 rows. loadMoreList reads rows into a per-page temp list, and
 * refleshListData merges them into the shown list while keeping the scroll position. The playlist
 * page instead shows two in-memory lists, recently played and a user list, each capped at 50
 * entries. Other components drive the screen through broadcasts handled by MusicListBro, which
 * mostly posts messages to mHandler to reload lists, update the title and close the refresh
 * dialog.
 */
package com.dravovex.KEF_Remote.GUI;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dravovex.KEF_Remote.CrashReport.CrashHandler;
import com.dravovex.KEF_Remote.DataBase.MusicListDBHelper;
import com.dravovex.KEF_Remote.DataBase.PlayListDBHelper;
import com.dravovex.KEF_Remote.System.MyAppList;
import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One activity owns all four pages. Parallel arrays indexed 0 to 3 (album, artist, playlist, all)
 * hold each page's navigation and window state, so every index used below must follow that page
 * order.
 */
public class MusicList extends Activity 
{
	/**
	 * TAG is the log tag and also the SharedPreferences key for the duplicate-instance flag, so
	 * renaming the class changes the stored key.
	 */
	private final String TAG = MusicList.class.getSimpleName();
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// CrashHandler is initialised before the duplicate-instance check, which may end the
		// process.
		CrashHandler.getInstance().init(this);
		// checkActivityCreat exits the process when the stored flag says another instance is still
		// live, so it runs before this instance registers itself with MyAppList or builds any
		// views.
		checkActivityCreat();
		MyAppList.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// 获取PowerManager.WakeLock对象,最后的参数是LogCat里用的Tag                
		powerManager=(PowerManager) getSystemService(Context.POWER_SERVICE); 
		// The partial wake lock is only created here. onResume acquires it and onPause releases
		// it, so the CPU stays awake only while this screen is in front.
		wakeLock= powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"LOCK");
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// density converts dp values to pixels in addMusicToPlayListAnim.
		density = dm.density;
		// list_num comes from an integer resource, so it can differ by screen configuration. It
		// selects the layout below, and InitImageView1 divides the screen width by it to size the
		// tab indicator.
		list_num = Integer.valueOf(getResources().getInteger(R.integer.list_num));
		mLog.wtf(TAG,"list_num "+getResources().getInteger(R.integer.list_num));
		decorView = getWindow().getDecorView();
		
		// A value of 3 selects browse_music_list1 and 4 selects browse_music_list. Every
		// findViewById below looks its view up in whichever layout was set here.
		if(list_num == 3)
			setContentView(R.layout.browse_music_list1);
		else if(list_num == 4)
			setContentView(R.layout.browse_music_list);
		
		// tabBar is hidden by changeTitle while a page shows a sub-list, and shown again at top
		// level.
		tabBar = (FrameLayout) findViewById(R.id.Tab_Bar);
		// 将各个列表的忙碌 Flag 设为 false
		musicListBusyFlag[0] = false;
		musicListBusyFlag[1] = false;
		musicListBusyFlag[2] = false;
		musicListBusyFlag[3] = false;
		// 将各个列表是否处于最顶层的 Flag 设置为 true
		isTOP[0] = true;
		// At top level each page shows its root list. Item clicks set the page's flag false, and
		// back navigation or an init broadcast sets it true again.
		isTOP[1] = true;
		isTOP[2] = true;
		isTOP[3] = true;
		
		// A true isListTop hides that page's header load-more container, through
		// setLoadMoreHeaderView, until a window that starts past row 0 is loaded.
		isListTop[0] = true;
		isListTop[1] = true;
		isListTop[2] = true;
		isListTop[3] = true;
		
		isListBtm[0] = false;
		isListBtm[1] = false;
		// Page 2 starts out marked as at its bottom, so its footer container stays hidden. The
		// playlist page's scroll listener never runs the footer check.
		isListBtm[2] = true;
		isListBtm[3] = false;
		
		// curListPos holds the cursor index of the last row in each page's current window.
		// loadMoreList reads it to choose where the next read starts.
		curListPos[0] = 0;
		curListPos[1] = 0;
		curListPos[2] = 0;
		curListPos[3] = 0;
		
		// lastListPos and lastListIndex are saved when the user drills into a container and read
		// back on return. A lastListIndex of 0 means refleshListData restores no position.
		lastListPos[0] = 0;
		lastListPos[1] = 0;
		lastListPos[2] = 0;
		lastListPos[3] = 0;
		
		lastListIndex[0] = 0;
		lastListIndex[1] = 0;
		lastListIndex[2] = 0;
		lastListIndex[3] = 0;
		// 各个列表当前的筛选条件设置为 null
		curFilter[0] = null;
		// A null filter makes getCursor return the page's root query. A non-null filter makes it
		// return the tracks of that album or artist.
		curFilter[1] = null;
		curFilter[2] = null;
		curFilter[3] = null;
		// 各个列表内的最大数目限制。
		// 即列表内最多放 MAX_LIST_LIMIT 个item , 多余的item不得不丢弃啦
		MAX_LIST_LIMIT[0] = 100;
		MAX_LIST_LIMIT[1] = 100;
		MAX_LIST_LIMIT[2] = 100;
		MAX_LIST_LIMIT[3] = 100;
		// 将四个列表分别放入一个 FourList 总列表内 ,方便后面统一访问与列表处理
		FourList.clear();
		// The position in FourList must equal the page index, because loadMoreList,
		// refleshListData and setLoadMoreFooterView pick a page's list with FourList.get(pageNum).
		FourList.add(AlbumArrayList);
		FourList.add(ArtistArrayList);
		FourList.add(PlayArrayList);
		FourList.add(AllArrayList);
		// 将四个列表分别放入一个 FourTempList 总列表内 ,方便后面统一访问与列表处理
		FourTempList.clear();
		// FourTempList follows the same page order. Each temp list only holds rows between
		// loadMoreList's read and refleshListData's merge.
		FourTempList.add(AlbumTempArrayList);
		FourTempList.add(ArtistTempArrayList);
		FourTempList.add(PlayTempArrayList);
		FourTempList.add(AllTempArrayList);
		// 将播放列表的默认内容先加入列表
		HashMap<String, String> ItemInfo = new HashMap<String,String>();
		ItemInfo.put("Title", "Recently played");
		ItemInfo.put("Creator","");
		ItemInfo.put("ID","MyPlayList0");
		ItemInfo.put("AlbumArtUri", null);
		ItemInfo.put("NUM","0");
		// Index 0 of TopMyPlayArrayList is the recently played list. playListItemLongClickListener
		// and addToRecentPlay read its ID from this slot.
		TopMyPlayArrayList.add(ItemInfo);
		
		HashMap<String, String> ItemInfo1 = new HashMap<String,String>();
		ItemInfo1.put("Title", "My playlist");
		ItemInfo1.put("Creator","");
		ItemInfo1.put("ID","MyPlayList1");
		ItemInfo1.put("AlbumArtUri", null);
		ItemInfo1.put("NUM","0");
		TopMyPlayArrayList.add(ItemInfo1);
		// 将 MyPlayArrayList0 和 MyPlayArrayList1 分别加入 MyPlayArrayList
		MyPlayArrayList.clear();
		// MyPlayArrayList must keep the same order as TopMyPlayArrayList, since
		// refleshPlayListData uses one list's index to read the other.
		MyPlayArrayList.add(MyPlayArrayList0);
		MyPlayArrayList.add(MyPlayArrayList1);
		// 清理数据
		MyPlayArrayList0.clear();
		MyPlayArrayList1.clear();
		
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD);
		subPlayStuBar = (FrameLayout)findViewById(R.id.sub_play_stu_bar);
		sub_play_stu_pic = (ImageView)findViewById(R.id.musiclist_sub_play_stu);
		sub_play_info = (TextView)findViewById(R.id.musiclist_sub_info);
		sub_play_info.setText("");
		// The mini player bar stays hidden until a SET_SONG_INFO broadcast reports a playing or
		// paused state.
		subPlayStuBar.setVisibility(View.GONE);
		
		title_back_btn = (Button)findViewById(R.id.title_back_btn);
		title_info = (TextView)findViewById(R.id.title_info);
		title_back_img = (ImageView)findViewById(R.id.title_back_img);
		title_item_img = (ImageView)findViewById(R.id.title_item_img);
		title_default = (ImageView)findViewById(R.id.title);
		
		// All title parts start invisible. changeTitle shows the proper set once an init-finished
		// or browse message arrives.
		title_back_btn.setVisibility(View.INVISIBLE);
		title_info.setVisibility(View.INVISIBLE);
		title_default.setVisibility(View.INVISIBLE);
		title_back_img.setVisibility(View.INVISIBLE);
		title_item_img.setVisibility(View.INVISIBLE);
		// 設置各個列表的上拉加載外觀
		{
			// Each page gets its own header and footer instance, because one View can only sit in
			// one ListView. The click listeners identify these rows by equality with the stored
			// instances.
			footerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			footerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			footerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			footerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			// The progress bars start hidden. setLoadMoreFooterView later makes them visible, and
			// checkFooterView only starts a load when the progress bar is shown.
			footerViewList.get(0).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
			footerViewList.get(1).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
			footerViewList.get(2).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
			footerViewList.get(3).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
		}
		// 設置各個列表的下拉加載外觀
		{
			headerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			headerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			headerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			headerViewList.add(getLayoutInflater().inflate(R.layout.music_list_load_more, null));
			headerViewList.get(0).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
			headerViewList.get(1).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
			headerViewList.get(2).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
			headerViewList.get(3).findViewById(R.id.loading_music_list_progress).setVisibility(View.INVISIBLE);
		}
        
		// The order matters. InitImageView1 sets offset and bmpW, which MyOnPageChangeListener
		// reads when InitViewPager constructs it, and InitViewPager needs the header and footer
		// views built above.
		InitImageView1();
		InitTextView();
		InitViewPager();
		aboutDialog = new AboutDialog(MusicList.this);
		
		title_menu_button = (Button)findViewById(R.id.title_menu_btn);
		ButtonChanged.setButtonFocusChanged(title_menu_button,BTN_CHANGE_STYLE_1);
		title_menu_button.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						setMenuWindow();
					}
				});
		
		title_reflesh_button = (Button)findViewById(R.id.title_reflesh_btn);
		ButtonChanged.setButtonFocusChanged(title_reflesh_button,BTN_CHANGE_STYLE_1);
		title_reflesh_button.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The refresh dialog appears at once. At top level the full reload is
						// requested by broadcast, and the dialog closes when an init-finished or
						// GO_ON_LOAD_ALL_LIST_FIN broadcast is handled.
						showRefleshDialog();

						if(isTOP[currIndex])
						{	
							sendBRO("REFLESH_MUSIC_LIST");
						}else
						{
							// Inside a sub-list nothing is reloaded. A daemon timer closes the
							// dialog after 500 ms by posting MSG_DISMISS_REFLESH_DIALOG, because
							// TimerTask runs off the UI thread. Cancelling inside run ends the
							// timer thread after its single use.
							final Timer timer = new Timer(true);
							timer.schedule(
									new TimerTask() {
										@Override
										public void run() {
											sendMSG(MSG_DISMISS_REFLESH_DIALOG);
											timer.cancel();
										}
									}, 500);
						}
					}
				});
		
		sub_play_button = (Button)findViewById(R.id.musiclist_sub_play_btn);
		ButtonChanged.setButtonFocusChanged(sub_play_button,BTN_CHANGE_STYLE_2);
		sub_play_button.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The mini-bar button opens the player screen, using the same slide
						// animation as the other screen changes.
						startActivity(new Intent(getApplication(), PlayMusicGUI.class));
						overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
					}
				});
		ButtonChanged.setButtonFocusChanged(title_back_btn,BTN_CHANGE_STYLE_1);
		title_back_btn.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This duplicates the KEYCODE_BACK branch of onKeyUp, so any change to
						// back navigation has to be made in both places.
						if(!isTOP[currIndex])
						{
							// The page's ID list is used as a stack. Back removes the last ID, and
							// a list holding one ID or none means this step returns the page to
							// top level and empties it.
							ArrayList<String> IDList = UPNPPlayerServer.FOURPAGEArrayListID.get(currIndex);
							int IDListLong = IDList.size();
							if(IDList.size()<=1){
								isTOP[currIndex] = true;
								getPageLoadID(currIndex);
								IDList.clear();
							}else
							{
								String s = IDList.get(IDListLong-1);// 取出列表的最后一个ID
								IDList.remove(IDListLong-1);// 并将最后一个ID删除
							}
							// The dialog stays up until MSG_BACK_BROWSE_EVENT finishes the reload
							// and posts MSG_BROWSE_FIN_AND_CHANGE_TITLE.
							showRefleshDialog();

							// The reload runs in a later message instead of inline, so the dialog
							// is shown before the database read starts.
							Message msg = Message.obtain();
							msg.what = MSG_BACK_BROWSE_EVENT;
							Bundle data = new Bundle();
							data.putInt("pageNum",currIndex);
							msg.setData(data);
							mHandler.sendMessage(msg);
						}
					}
				});
		
	}
	private void showToast(String title1,String title2,String title3){
	    // Builds a custom toast from toast_layout's three title fields.
	    Toast toast = new Toast(getApplication());
	    View toastView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.toast_layout, null);// 使用自定义生成一个view
	    TextView toast_title1 = (TextView)toastView.findViewById(R.id.toast_title1);
	    TextView toast_title2 = (TextView)toastView.findViewById(R.id.toast_title2);
	    TextView toast_title3 = (TextView)toastView.findViewById(R.id.toast_title3);
	    toast_title1.setText(title1);
	    toast_title2.setText(title2);
	    toast_title3.setText(title3);
	    toast.setDuration(Toast.LENGTH_SHORT);
	    toast.setText(toast_title1+"\n\r"+toast_title2+"\n\r"+toast_title3);//设置toast提示信息
	    toast.show();    
	}

	private void showToast(String title1){
	    // Short plain-text toast, used by addToPlayList for the duplicate and full-list notices.
	    Toast.makeText(getApplication(), title1, Toast.LENGTH_SHORT).show();    
	}
	
	/*-----------------检查是否有重复创建Activity-----------------------
	--------------------------------------------------------------------------*/
	private void checkActivityCreat(){
		// The flag is stored under TAG in the "Activity Create STU" preferences: YES after a
		// successful check and NO in onDestroy. Any stored value other than NO makes this method
		// log the value and end the process with System.exit(0).
		if(checkActivityCreatError().equals("NO"))
		{
			mLog.wtf(TAG,TAG+" \u7ecb\u5b2a\u7c2d\u9354\u72ba\u6d47\u93b4\u612c\u59db ");
		}else
		{
			mLog.wtf(TAG,TAG+" \u7ecb\u5b2a\u7c2d\u9354\u72ba\u6d47\u95bf\u6b12\ue1e4 "+checkActivityCreatError());
			System.exit(0);
		}
		// commit writes synchronously, so the YES value is stored before onCreate goes on.
		setActivityCreat("YES");
	}
	
	private String checkActivityCreatError(){
		// The same preference file and key are used by setActivityCreat. Both must change
		// together.
		SharedPreferences prefs = getSharedPreferences("Activity Create STU",Context.MODE_PRIVATE);
		String isActivityCreate = prefs.getString(TAG,"\u93c8\u3126\u6e41\u93c1\u7248\u5d41");
		return isActivityCreate;
	}
	
	private void setActivityCreat(String isCreate){
		SharedPreferences.Editor editor = getSharedPreferences("Activity Create STU",
				Context.MODE_PRIVATE).edit();
		editor.putString(TAG,isCreate);
		editor.commit();
	}
	/*---------------------------------------------------------------------------*/
	
	// 一键关闭系统,退出时调用
	@Override
	protected void onDestroy() {
		// Storing NO lets the next launch pass checkActivityCreat. Cancelling the timer stops any
		// pending five-minute shutdown.
		super.onDestroy();
		mLog.wtf(TAG, TAG+"  ShutDown !!!!!!!!");
		setActivityCreat("NO");// 设置是否有重复创建Activity  Flag
		if(wifiDisConnectShutdownTimer != null){
			wifiDisConnectShutdownTimer.cancel();
			wifiDisConnectShutdownTimer = null;
		}
		// 注销广播接收器
		getApplicationContext().unregisterReceiver(MusicListBro);
	}
	
	/**
	 * Dispatches on the intent action. The receiver is registered without a handler, so onReceive
	 * runs on the main thread. Most branches either update views directly or post a message to
	 * mHandler.
	 */
	private BroadcastReceiver MusicListBro = new BroadcastReceiver() 
	{

		public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("SET_SONG_INFO"))
			{
				// SongInfo fields are joined by the same separator string that addToIDList writes.
				// They are rebuilt here with " - " between them: three fields A, B and C become "A
				// - B - C". A missing extra leaves the text empty.
				String songInfo = intent.getExtras().getString("SongInfo");
				String mSonngInfo = "";
				if(songInfo != null)
				{
					String[] mSonngInfoArray = songInfo.split("/BfytfDFDaad/");
					for(int i = 0;i<mSonngInfoArray.length;i++)
					{
						mSonngInfo += mSonngInfoArray[i];
						if(i != mSonngInfoArray.length-1)
						{
							mSonngInfo += " - ";
						}
					}
				}
				
				sub_play_info.setText(mSonngInfo);
				// The bar is shown only for PLAYING (3) or PAUSED (2), with the icon matching that
				// state. Any other player state hides it.
				if(UPNPPlayerServer.PlayerState == PLAYING || UPNPPlayerServer.PlayerState == PAUSED)
				{
					if(UPNPPlayerServer.PlayerState == PLAYING)
					{
						sub_play_stu_pic.setBackgroundResource(R.drawable.playing_music_play_btn);
					}else if(UPNPPlayerServer.PlayerState == PAUSED)
					{
						sub_play_stu_pic.setBackgroundResource(R.drawable.playing_music_pause_btn);
					}
					subPlayStuBar.setVisibility(View.VISIBLE);
				}
				else 
				{
					subPlayStuBar.setVisibility(View.GONE);
				}
			} else if(intent.getAction().equals("GIVE_THE_URI_AND_POS")) 
			{
				// Replies with the page and position last stored by SendURItoPlay, so the
				// requester learns what was chosen most recently.
				Intent sendUriIntent = new Intent();
				sendUriIntent.setAction("SendURItoPlay");
				sendUriIntent.putExtra("whichpage", curIntentPageNum);
				sendUriIntent.putExtra("pos",curIntentPos);
				sendBroadcast(sendUriIntent);
			}
			else if(intent.getAction().equals("INIT_MUSIC_LIST_FIN"))
			{
				// The init-finished branches below only forward a message code. The handler then
				// updates the title and closes the refresh dialog.
				Message msg = Message.obtain();
				msg.what = MSG_INIT_MUSIC_LIST_FIN;
				mHandler.sendMessage(msg);
			}
			else if(intent.getAction().equals("INIT_ALBUM_LIST_FIN"))
			{
				Message msg = Message.obtain();
				msg.what = MSG_INIT_ALBUM_LIST_FIN;
				mHandler.sendMessage(msg);
			}
			else if(intent.getAction().equals("INIT_ARTIST_LIST_FIN"))
			{
				Message msg = Message.obtain();
				msg.what = MSG_INIT_ARTIST_LIST_FIN;
				mHandler.sendMessage(msg);
			}
			else if(intent.getAction().equals("INIT_PLAY_LIST_FIN"))
			{
				Message msg = Message.obtain();
				msg.what = MSG_INIT_PLAY_LIST_FIN;
				mHandler.sendMessage(msg);
			}
			else if(intent.getAction().equals("INIT_ALL_LIST_FIN"))
			{
				Message msg = Message.obtain();
				msg.what = MSG_INIT_ALL_LIST_FIN;
				mHandler.sendMessage(msg);
			}
			else if(intent.getAction().equals("LOAD_CONTAINER_FIN"))
			{
				Message msg = Message.obtain();
				// currIndex plus RELOAD maps the current page to its init-finished code: page 0
				// gives 2 (album), 1 gives 3, 2 gives 4 and 3 gives 5. The handler then refreshes
				// the title and closes the dialog.
				msg.what = currIndex+RELOAD;
				mHandler.sendMessage(msg);
			}
			else if(intent.getAction().equals("ADD_MUSIC_TO_PLAY_LIST"))
			{
				// The location extra is the animation's starting screen point, given as an x and y
				// pair. All four adapters are notified, not only the current page's.
				addMusicToPlayListAnim(intent.getExtras().getIntArray("location"));
				if (albumsListAdapter != null) 
				{
					albumsListAdapter.notifyDataSetChanged();
				}
				if (artistsListAdapter != null)
				{
					artistsListAdapter.notifyDataSetChanged();
				}
				if (playListAdapter != null)
				{
					playListAdapter.notifyDataSetChanged();
				}
				if (allListAdapter != null)
				{
					allListAdapter.notifyDataSetChanged();
				}
			}
			else if(intent.getAction().equals("DEL_MUSIC_TO_PLAY_LIST"))
			{
				// Deletion redraws all four pages the same way as addition, but without the
				// animation.
				if (albumsListAdapter != null) 
				{
					albumsListAdapter.notifyDataSetChanged();
				}
				if (artistsListAdapter != null)
				{
					artistsListAdapter.notifyDataSetChanged();
				}
				if (playListAdapter != null)
				{
					playListAdapter.notifyDataSetChanged();
				}
				if (allListAdapter != null)
				{
					allListAdapter.notifyDataSetChanged();
				}
			}
			else if(intent.getAction().equals("REFLESH_ALBUM_LIST"))
			{
				// Each REFLESH_*_LIST action redraws only its own page from the rows already held.
				// Nothing is read again.
				if (albumsListAdapter != null) 
				{
					albumsListAdapter.notifyDataSetChanged();
				}
			}
			else if(intent.getAction().equals("REFLESH_ARTIST_LIST"))
			{
				if (artistsListAdapter != null)
				{
					artistsListAdapter.notifyDataSetChanged();
				}
			}
			else if(intent.getAction().equals("REFLESH_PLAY_LIST"))
			{
				if (playListAdapter != null)
				{
					playListAdapter.notifyDataSetChanged();
				}
			}
			else if(intent.getAction().equals("REFLESH_ALL_LIST"))
			{
				if (allListAdapter != null)
				{
					allListAdapter.notifyDataSetChanged();
				}
			}
			else if(intent.getAction().equals("NO_NETWORK_FOUND"))
			{
				// Losing the network shows a dialog that swallows every key and starts the
				// five-minute shutdown countdown. FOUND_NETWORK_CONNECT undoes both.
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
				// DMS_HAS_REMOTE and DMR_HAS_REMOTE pick the server or renderer text and the
				// matching chooser for showDeviceRemoteDialog.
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
			else if(intent.getAction().equals("LIST_PLAY_OVER")) 
			{
				// Only the mini-bar text is cleared. The bar's visibility is left as it was.
				sub_play_info.setText("");
			}
			else if(intent.getAction().equals("CHOOSE_DEVICE_DMS_CHANCE")) 
			{
				// 将是否播放过音乐的标志置为 false
				UPNPPlayerServer.hasSendMusicBefore = false;
				// 清空列表内容
				sub_play_info.setText("");
			}
			else if(intent.getAction().equals("MUSICLIST_LOAD_MORE"))
			{
			}
			else if(intent.getAction().equals("SHOW_NO_RE_DIALOG")) 
			{
				showNoResponseDialog();
			}
			else if(intent.getAction().equals("DISMISS_NO_RE_DIALOG"))
			{
				dissmissNoResponseDialog();
			}
			else if(intent.getAction().equals("GO_ON_LOAD_ALL_LIST_FIN"))
			{
				mLog.wtf("GO_ON_LOAD_ALL_LIST_FIN","start load data ......");
				// Only pages still at top level are reloaded, so a page the user has drilled into
				// keeps its sub-list. Page 2 is rebuilt from memory, and pages 0, 1 and 3 are read
				// again from the database with RELOAD.
				long startTime = System.currentTimeMillis();
				if(isTOP[0]){
					loadMoreList(0,RELOAD,null);
				}
				if(isTOP[1]){
					loadMoreList(1,RELOAD,null);
				}
				if(isTOP[3]){
					loadMoreList(3,RELOAD,null);
				}
				if(isTOP[2]){
					refleshPlayListData(null);
				}
				changeTitle(currIndex,isTOP);
				if(Reflesh_Dialog!=null){
					Reflesh_Dialog.dismiss();
				}
				mLog.wtf("GO_ON_LOAD_ALL_LIST_FIN","load data fin , use time = "+(System.currentTimeMillis()-startTime));
			}else if(intent.getAction().equals("ADD_TO_RECENTLY_PLAY"))
			{
				// The value uses addToIDList's format. addToRecentPlay ignores any value that does
				// not split into exactly five fields.
				String value = intent.getStringExtra("value");// 获取要加入要近期播放列表 的音乐资源
				if(value != null){
					addToRecentPlay(value);
				}
			}
		}
	};
	// 在onStart()中注册接收器
	@Override
	protected void onStart() {
		// Every action here must have a branch in MusicListBro. An action missing from this filter
		// never reaches onReceive.
		IntentFilter filter = new IntentFilter();
		filter.addAction("SET_SONG_INFO");
		filter.addAction("GIVE_THE_URI_AND_POS");
		filter.addAction("INIT_MUSIC_LIST_FIN");
		filter.addAction("INIT_ALBUM_LIST_FIN");
		filter.addAction("INIT_ARTIST_LIST_FIN");
		filter.addAction("INIT_PLAY_LIST_FIN");
		filter.addAction("INIT_ALL_LIST_FIN");
		filter.addAction("LOAD_CONTAINER_FIN");
		filter.addAction("ADD_MUSIC_TO_PLAY_LIST");
		filter.addAction("DEL_MUSIC_TO_PLAY_LIST");
		filter.addAction("REFLESH_ALBUM_LIST");
		filter.addAction("REFLESH_ARTIST_LIST");
		filter.addAction("REFLESH_PLAY_LIST");
		filter.addAction("REFLESH_ALL_LIST");
		filter.addAction("NO_NETWORK_FOUND");
		filter.addAction("FOUND_NETWORK_CONNECT");
		filter.addAction("DMS_HAS_REMOTE");
		filter.addAction("DMR_HAS_REMOTE");
		filter.addAction("DISMISS_DMR_REMOTE_DIALOG");
		filter.addAction("LIST_PLAY_OVER");
		filter.addAction("CHOOSE_DEVICE_DMS_CHANCE");
		filter.addAction("MUSICLIST_LOAD_MORE");
		filter.addAction("SHOW_NO_RE_DIALOG");
		filter.addAction("DISMISS_NO_RE_DIALOG");
		filter.addAction("GO_ON_LOAD_ALL_LIST_FIN");
		filter.addAction("ADD_TO_RECENTLY_PLAY");
		
		// The receiver is registered once per instance on the application context, so it keeps
		// receiving while the activity is stopped, until onDestroy unregisters it.
		if(!isReceiverRegistered)
		{
			getApplicationContext().registerReceiver(MusicListBro, filter);
			isReceiverRegistered = true;
		}
		
		super.onStart();
		// 根据刷新标志是否启动刷新
		sendBRO("MUSIC_LIST_START");
		if (UPNPPlayerServer.needRefleshMusicList) 
		{
			// When a refresh is pending, all pages are emptied and the dialog stays up until a
			// finish broadcast arrives or the user presses cancel.
			clearData();
			showRefleshDialog();
		}
	}
	// 清空各个列表的内容
	private void clearData()
	{
		// Each list is cleared before its adapter is notified, so the ListView never draws rows
		// that are gone. A null adapter only means initListView has not run yet.
		AlbumArrayList.clear();
		if (albumsListAdapter != null) 
		{
			albumsListAdapter.notifyDataSetChanged();
		}
		ArtistArrayList.clear();
		if (artistsListAdapter != null)
		{
			artistsListAdapter.notifyDataSetChanged();
		}
		PlayArrayList.clear();
		if (playListAdapter != null)
		{
			playListAdapter.notifyDataSetChanged();
		}
		AllArrayList.clear();
		if (allListAdapter != null)
		{
			allListAdapter.notifyDataSetChanged();
		}
		// The stored playlists are emptied too, which drops recently played and user list entries.
		MyPlayArrayList0.clear();
		MyPlayArrayList1.clear();

		// These flags are reset to the same values as in onCreate, so every page returns to an
		// empty root list.
		isTOP[0] = true;
		isTOP[1] = true;
		isTOP[2] = true;
		isTOP[3] = true;

		isListTop[0] = true;
		isListTop[1] = true;
		isListTop[2] = true;
		isListTop[3] = true;

		isListBtm[0] = false;
		isListBtm[1] = false;
		isListBtm[2] = true;
		isListBtm[3] = false;

		curListPos[0] = 0;
		curListPos[1] = 0;
		curListPos[2] = 0;
		curListPos[3] = 0;

		lastListPos[0] = 0;
		lastListPos[1] = 0;
		lastListPos[2] = 0;
		lastListPos[3] = 0;

		curFilter[0] = null;
		curFilter[1] = null;
		curFilter[2] = null;
		curFilter[3] = null;

		// With empty lists, setLoadMoreFooterView hides every footer container, because its rule
		// hides the footer when a page's list is empty.
		setLoadMoreFooterView(0);
		setLoadMoreFooterView(1);
		setLoadMoreFooterView(2);
		setLoadMoreFooterView(3);
	}
	
	@Override
	protected void onStop() {
		isFirstTimeKeyDowm = true;
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Wake locks are reference counted by default, so this acquire must stay paired with the
		// release in onPause.
		wakeLock.acquire();// 程序在前台运行,保持CPU运行,使程序不会被休眠
		// 若有一个设备断开标志为false,关闭正在显示的设备断开提示框
		if((!UPNPPlayerServer.dialogShowDMR) || (!UPNPPlayerServer.dialogShowDMS)){
			if(DeviceRemote_Dialog!=null && DeviceRemote_Dialog.isShowing()){
				DeviceRemote_Dialog.dismiss();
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
		// The release matches the acquire in onResume.
		wakeLock.release();// 释放休眠锁
	}

	/**
	 * These static fields outlive the instance. The adapters and currIndex are static so that
	 * refleshAlbumArt can reach them without an activity reference.
	 */
	private static View decorView=null;
	/**
	 * Set only by refleshPlayListDataByDB: true when stepping from the local playlist list into
	 * one of its playlists.
	 */
	private static boolean isBrowseMyPhoneList = false;
	private static MusicListAdapter albumsListAdapter = null;
	private static MusicListAdapter artistsListAdapter = null;
	private static MusicListAdapter playListAdapter = null;
	private static MusicListAdapter allListAdapter = null;

	// 各个列表是否处于快速滑动状态  true 为快速滑动
	public static boolean[] musicListBusyFlag = new boolean[4];
	
	// 根据屏幕参数确定列表的横向尺寸
	private int list_num;
	
	/**
	 * Both view lists are indexed by page number and filled once in onCreate.
	 */
	private ArrayList<View> headerViewList = new ArrayList<View>();
	private ArrayList<View> footerViewList = new ArrayList<View>();
	
	private boolean isFirstTimeKeyDowm = true;
	// 广播接收器只注册一次, 在onDestroy中注销
	private boolean isReceiverRegistered = false;
	// 判断所有列表是否都处于初始界面的 标志
	// 数组的 0 1 2 3 分别表示：专辑 艺术家 播放列表 所有 这四个列表的界面位置
	// true 为最一级列表
	private boolean[] isTOP = new boolean[4];
	// 判断列表是否处于顶端的 标志
	private boolean[] isListTop = new boolean[4];
	// 判断列表是否处于底部的 标志
	private boolean[] isListBtm = new boolean[4];
	// 列表滚动时记录当前列表第一个可见项的位置
	private int[] listScollPos = new int[4];
	// 四个列表当前在全部列表中的最后一行位置
	private int[] curListPos = new int[4];
	// 四个列表在进入下一级列表时，记录当前列表的 curListPos 值
	private int[] lastListPos = new int[4];
	// 四个列表在进入下一级列表时，记录点击的那个item的位置值
	private int[] lastListIndex = new int[4];
	// 各个列表的总数
	private int[] listTotalCount = new int[4];
	// 各个列表在 AlbumArrayList 中的最大数目限制。
	private int[] MAX_LIST_LIMIT = new int[4];
	// 当前滑过的界面位置
	private static int currIndex = 0;
	// 当前滑过界面的 条件过滤 包含 null值
	private String[] curFilter = new String[4];
	
	private float density = 0;
	
	/**
	 * Modes for showAddToPlayListDialog: 1 adds the row to the user list and 2 removes it.
	 */
	private final int ADDTOLIST=1;
	private final int DELTOLIST=2;
	
	/**
	 * Load directions for loadMoreList and refleshListData: DOWN appends rows after the window, UP
	 * inserts rows before it, and RELOAD rebuilds the whole window.
	 */
	private final int DOWN=1;
	private final int UP=0;
	
	/**
	 * MediaRenderer and MediaServer select the disconnect dialog's text and which chooser it
	 * opens.
	 */
	private int MediaRenderer=0;
	private int MediaServer=1;
	
	/**
	 * Player state codes are compared with UPNPPlayerServer.PlayerState, and only PLAYING and
	 * PAUSED are used here. RELOAD shares the value 2 with PAUSED but is a load mode, compared
	 * only against the upOrDowm argument.
	 */
	private final int NO_MEDIA_PRESENT=0;
	private final int RELOAD=2;
	private final int PAUSED=2;
	private final int STOPPED=5;
	private final int PLAYING=3;
	private final int SENDING_PAUSE=1;
	private final int SENDING_PLAY=4;
	private final int SENDING_STOP=6;
	private final int TRANSITIONING=7;
	
	// 初始化各个列表完成
	private int MSG_INIT_MUSIC_LIST_FIN = 1;
	private int MSG_INIT_ALBUM_LIST_FIN = 2;
	private int MSG_INIT_ARTIST_LIST_FIN = 3;
	private int MSG_INIT_PLAY_LIST_FIN = 4;
	private int MSG_INIT_ALL_LIST_FIN = 5;
	private int MSG_ALBUM_LIST_BROWSE_EVENT = 6;
	private int MSG_ARTIST_LIST_BROWSE_EVENT = 7;
	private int MSG_BACK_BROWSE_EVENT = 8;
	private int MSG_BROWSE_FIN_AND_CHANGE_TITLE = 9;
	private int MSG_DISMISS_REFLESH_DIALOG = 10;
	
	/**
	 * A Handler built without a Looper argument binds to the creating thread's looper. Here that
	 * is the main thread, so every handleMessage branch may touch views.
	 */
	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if(msg.what == MSG_INIT_MUSIC_LIST_FIN)
			{
				mLog.wtf(TAG, "\u93c1\u7248\u5d41\u93c7\u5b58\u67ca\u7459\u509a\u7642  INIT_MUSIC_LIST_FIN");
				// A finished full initialisation returns every page to top level and empties the
				// server's per-page ID lists, so stale IDs cannot drive back navigation.
				isTOP[0] = true;
				isTOP[1] = true;
				isTOP[2] = true;
				isTOP[3] = true;
				
				changeTitle(currIndex,isTOP);
				
				mLog.wtf(TAG, "\u93c1\u7248\u5d41\u93c7\u5b58\u67ca\u7459\u509a\u7642  INIT_MUSIC_LIST_FIN fin");
				// 将UPNPPlayerServer.xxxxArrayListID各个列表里的内容清空
				UPNPPlayerServer.AlbumArrayListID.clear();
    			UPNPPlayerServer.ArtistArrayListID.clear();
    			UPNPPlayerServer.PlayArrayListID.clear();
    			UPNPPlayerServer.AllArrayListID.clear();
    			
    			if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}else if(msg.what == MSG_INIT_ALBUM_LIST_FIN)
			{
				changeTitle(currIndex,isTOP);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}
			else if(msg.what == MSG_INIT_ARTIST_LIST_FIN)
			{
				changeTitle(currIndex,isTOP);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}
			else if(msg.what == MSG_INIT_PLAY_LIST_FIN)
			{
				changeTitle(currIndex,isTOP);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}
			else if(msg.what == MSG_INIT_ALL_LIST_FIN)
			{
				changeTitle(currIndex,isTOP);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}else if(msg.what == MSG_ALBUM_LIST_BROWSE_EVENT)
			{
				String album = msg.getData().getString("filter");
				int pageNum = msg.getData().getInt("pageNum");
				// The album click has already set isTOP[0] false, so the first changeTitle
				// switches to the sub-list title. The window is then reset to start at row 0 with
				// the album name as the filter.
				isListTop[pageNum] = true;
				isListBtm[pageNum] = false;
				changeTitle(pageNum,isTOP);
				// 修改标题已经就绪，现在去加载数据
				// 先清空 列表的当前位置
				curListPos[pageNum] = 0;
				// 记住当前的筛选条件
				curFilter[pageNum] = album;
				// 根据页面和命令开始加载列表
				loadMoreList(pageNum,RELOAD,album);
				// 加载列表结束，再次更新标题
				changeTitle(pageNum,isTOP);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}else if(msg.what == MSG_ARTIST_LIST_BROWSE_EVENT)
			{
				String artist = msg.getData().getString("filter");
				int pageNum = msg.getData().getInt("pageNum");
				// Same steps as the album browse, using the artist name as the filter, but without
				// the second title update.
				isListTop[pageNum] = true;
				isListBtm[pageNum] = false;
				changeTitle(pageNum,isTOP);
				// 修改标题已经就绪，现在去加载数据
				// 先清空 列表的当前位置
				curListPos[pageNum] = 0;
				// 记住当前的筛选条件
				curFilter[pageNum] = artist;
				// 根据页面和命令开始加载列表
				loadMoreList(pageNum,RELOAD,artist);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}else if(msg.what == MSG_BACK_BROWSE_EVENT)
			{
				int pageNum = msg.getData().getInt("pageNum");
				// Page 2 is rebuilt from the stored in-memory lists. The other pages return to the
				// root query with the window ending at lastListPos, so RELOAD reads back the same
				// rows shown before drilling in.
				if(pageNum == 2){
					// 播放列表单独刷新
					refleshPlayListData(null);
				}else
				{
					isTOP[pageNum] = true;

					curFilter[pageNum] = null;

					// Example: the user drilled in from index 30 of a window ending at row 149.
					// The reload reads rows 50 to 149, and refleshListData selects position 31,
					// counting the header row.
					curListPos[pageNum] = lastListPos[pageNum];
					mLog.wtf(TAG,"MSG_BACK_BROWSE_EVENT 3 "+lastListPos[pageNum]+" : "+lastListIndex[pageNum]);

					loadMoreList(pageNum,RELOAD,null);

					// Zeroing lastListIndex keeps later reloads of this page from jumping back to
					// the saved row.
					lastListIndex[pageNum] = 0;
				}
				// The title update goes through its own message, which also closes the refresh
				// dialog.
				sendMSG(MSG_BROWSE_FIN_AND_CHANGE_TITLE);
			}else if(msg.what == MSG_BROWSE_FIN_AND_CHANGE_TITLE)
			{
				changeTitle(currIndex,isTOP);
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}else if(msg.what == MSG_DISMISS_REFLESH_DIALOG)
			{
				if(Reflesh_Dialog!=null){
    				Reflesh_Dialog.dismiss();
    			}
			}
		}	
	};
	
	/**
	 * Sends a broadcast carrying only the action, with no extras and no permission.
	 */
	private void sendBRO(String action){
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}
	
	AboutDialog aboutDialog;
	
	private ViewPager mPager;// 页卡内容
	/**
	 * listViews is the same List object that MyPagerAdapter reads. changeTitle clears and refills
	 * it to change how many pages the pager shows.
	 */
	private List<View> listViews; // Tab页面列表
	private View AlbumPageLayout = null;
	private View ArtistPageLayout = null;
	private View PlayListPageLayout = null;
	private View AllPageLayout = null;
	private ImageView page_anim;// 动画图片
	private TextView albumsTab, artistsTab, playlistsTab, allTab;// 页卡头标
	private ListView artistsListView;
	private ListView albumsListView;
	private ListView allListView;
	private ListView playListView;
	
	/**
	 * offset and bmpW are set by InitImageView1 and read by MyOnPageChangeListener when it is
	 * constructed.
	 */
	private int offset = 0;// 动画图片偏移量
	private int bmpW;// 动画图片宽度
	// 记录发送给播放界面的页面与位置
	private int curIntentPageNum;
	private int curIntentPos;
	
	// 单列
	public ArrayList<HashMap> AlbumArrayList = new ArrayList<HashMap>();// 专辑列表
	/**
	 * The temp lists receive rows from loadMoreList and are emptied again by refleshListData.
	 */
	public ArrayList<HashMap> AlbumTempArrayList = new ArrayList<HashMap>();
	public ArrayList<HashMap> ArtistArrayList = new ArrayList<HashMap>();// 艺术家列表
	public ArrayList<HashMap> ArtistTempArrayList = new ArrayList<HashMap>();
	public ArrayList<HashMap> PlayArrayList = new ArrayList<HashMap>();// 播放列表
	public ArrayList<HashMap> PlayTempArrayList = new ArrayList<HashMap>();
	public ArrayList<HashMap> AllArrayList = new ArrayList<HashMap>();// 所有列表
	public ArrayList<HashMap> AllTempArrayList = new ArrayList<HashMap>();
	
	// 双列
	public ArrayList<ArrayList> MyPlayArrayList = new ArrayList<ArrayList>();
	/**
	 * Both stored playlists are capped at 50 entries, by addToRecentPlay and addToPlayList.
	 */
	public ArrayList<HashMap> MyPlayArrayList0 = new ArrayList<HashMap>();
	public ArrayList<HashMap> MyPlayArrayList1 = new ArrayList<HashMap>();
	// 四列
	public ArrayList<ArrayList> FourList = new ArrayList<ArrayList>();
	public ArrayList<ArrayList> FourTempList = new ArrayList<ArrayList>();
	// 播放列表的默认内容
	public ArrayList<HashMap> TopMyPlayArrayList = new ArrayList<HashMap>();
	// 暂存生成数据Map的临时变量
	public HashMap<String, String> myPhonePlayListValue = new HashMap<String, String>();
	/**
	 * Static. addToIDList refills it when a playlist track is clicked, with one entry per row of
	 * the playlist then shown.
	 */
	public static ArrayList<String> MyPlayArrayList1ID = new ArrayList<String>();
	// 本地播放列表的ID与标题
	private static final String myPhonePlayListID = "myPhonePlayListID";
	private static final String myPhonePlayListTitle = "myPhonePlayList";
	// 当前浏览的播放列表的ID
	private static String curPlayListID = "";
	
	private TimerTask wifiDisConnectShutdown;// 定时关闭程序任务
	/**
	 * The true argument makes the timer thread a daemon. wifiDisConnectShutdownTimer replaces this
	 * timer with a new one whenever it schedules a shutdown.
	 */
	private Timer wifiDisConnectShutdownTimer = new Timer(true);// 定时关闭任务计时器
	/* 页卡头标的点击事件监听类 */
	public class MyOnClickListener implements View.OnClickListener 
	{
		private int index = 0;

		public MyOnClickListener(int i) 
		{
			index = i;
		}

		@Override
		public void onClick(View v) 
		{
			mPager.setCurrentItem(index);
		}
	};
	/* 点除页面头标发生变化时的事件监听类 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener 
	{

		/**
		 * one is the distance between tab positions. For a 1080-pixel-wide screen with four tabs,
		 * bmpW is 270 and offset 0, so one is 270, two is 540 and three is 810.
		 */
		int one = offset * 2 + bmpW;
		int two = one * 2;
		int three = one * 3;

		@Override
		public void onPageScrollStateChanged(int arg0) 
		{
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) 
		{
		}

		@Override
		public void onPageSelected(int position) 
		{
			// Only while all four pages are present does the pager position equal the page index.
			// While a single sub-page is shown, the position is 0 and currIndex must keep the real
			// page.
			if (listViews.size() == 4)
			{
				// Slides the indicator from the old tab to the new one. For example, moving from
				// page 0 to page 2 with one at 270 goes from x 0 to x 540.
				Animation animation = new TranslateAnimation(one * currIndex
						+ offset, one * position + offset, 0, 0);
				currIndex = position;
				if (animation != null) 
				{
					// fillAfter keeps the indicator at the end point, because a view animation
					// does not move the view itself.
					animation.setFillAfter(true);
					animation.setDuration(300);
					page_anim.startAnimation(animation);
				}
			} 
		}

	}
	/**
	 * Wires each page's ListView to its adapter, header, footer and listeners. Headers and footers
	 * are added before setAdapter, as older platform versions require.
	 */
	private void initListView( List<View> mListViews)
	{
		albumsListView = (ListView) mListViews.get(0).findViewById(
				R.id.musiclist);
		albumsListAdapter = new MusicListAdapter(MusicList.this,
				AlbumArrayList, 0);
		// 加载头部 footer
		albumsListView.addHeaderView(headerViewList.get(0));
		albumsListView.addFooterView(footerViewList.get(0));
		setLoadMoreFooterView(0);
		setLoadMoreHeaderView(0);
		albumsListView.setAdapter(albumsListAdapter);
		// Restores the scroll position saved by the scroll listener. The playlist page has no such
		// restore.
		albumsListView.setSelection(listScollPos[0]);
		albumsListView.setOnItemClickListener(new albumsListItemClickListener());
		albumsListView
				.setOnItemLongClickListener(new albumsListItemLongClickListener());
		albumsListView.setOnScrollListener(new albumsListOnScrollListener());

		artistsListView = (ListView) mListViews.get(1).findViewById(
				R.id.musiclist);
		artistsListAdapter = new MusicListAdapter(MusicList.this,
				ArtistArrayList, 1);
		// 加载头部 footer
		artistsListView.addHeaderView(headerViewList.get(1));
		artistsListView.addFooterView(footerViewList.get(1));
		setLoadMoreFooterView(1);
		setLoadMoreHeaderView(1);
		
		artistsListView.setAdapter(artistsListAdapter);
		artistsListView.setSelection(listScollPos[1]);
		artistsListView
				.setOnItemClickListener(new artistsListItemClickListener());
		artistsListView
				.setOnItemLongClickListener(new artistsListItemLongClickListener());
		artistsListView
				.setOnScrollListener(new artistsListOnScrollListener());

		playListView = (ListView) mListViews.get(2)
				.findViewById(R.id.musiclist);
		playListAdapter = new MusicListAdapter(MusicList.this, PlayArrayList,
				2);
		// 加载头部 footer
		playListView.addHeaderView(headerViewList.get(2));
		playListView.addFooterView(footerViewList.get(2));
		setLoadMoreFooterView(2);
		setLoadMoreHeaderView(2);
		
		playListView.setAdapter(playListAdapter);
		playListView.setOnItemClickListener(new playListItemClickListener());
		playListView
				.setOnItemLongClickListener(new playListItemLongClickListener());
		playListView.setOnScrollListener(new playListOnScrollListener());
		
		allListView = (ListView) mListViews.get(3).findViewById(R.id.musiclist);
		allListAdapter = new MusicListAdapter(MusicList.this, AllArrayList, 3);
		// 加载头部 footer
		allListView.addHeaderView(headerViewList.get(3));
		allListView.addFooterView(footerViewList.get(3));
		setLoadMoreFooterView(3);
		setLoadMoreHeaderView(3);
		
		allListView.setAdapter(allListAdapter);
		allListView.setSelection(listScollPos[3]);
		allListView.setOnItemClickListener(new allListItemClickListener());
		allListView
				.setOnItemLongClickListener(new allListItemLongClickListener());
		allListView.setOnScrollListener(new allListOnScrollListener());
	}
	private void InitTextView() 
	{
		albumsTab = (TextView) findViewById(R.id.albums_btn);
		artistsTab = (TextView) findViewById(R.id.artists_btn);
		playlistsTab = (TextView) findViewById(R.id.Playlists_btn);
		allTab = (TextView) findViewById(R.id.All_btn);
		
		albumsTab.setOnClickListener(new MyOnClickListener(0));
		artistsTab.setOnClickListener(new MyOnClickListener(1));
		playlistsTab.setOnClickListener(new MyOnClickListener(2));
		allTab.setOnClickListener(new MyOnClickListener(3));
	}
	/**
	 * All four pages inflate the same song_page_layout, so each page's ListView is looked up
	 * inside that page's own view by the shared id musiclist.
	 */
	private void InitViewPager() 
	{
		mPager = (ViewPager) findViewById(R.id.vPager);

		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		AlbumPageLayout = mInflater.inflate(R.layout.song_page_layout, null);
		ArtistPageLayout = mInflater.inflate(R.layout.song_page_layout, null);
		PlayListPageLayout = mInflater.inflate(R.layout.song_page_layout, null);
		AllPageLayout = mInflater.inflate(R.layout.song_page_layout, null);
		
		listViews.add(AlbumPageLayout);
		listViews.add(ArtistPageLayout);
		listViews.add(PlayListPageLayout);
		listViews.add(AllPageLayout);
		
		// The lists are wired before the adapter is built, so each page already has its header,
		// footer and listeners when it first appears.
		initListView(listViews);
		
		// myPagerAdapter must exist before changeTitle runs, because changeTitle calls
		// notifyDataSetChanged on it.
		myPagerAdapter = new MyPagerAdapter(this,listViews);
		mPager.setAdapter(myPagerAdapter);

		// Page 0 is selected before the change listener is attached, so no indicator animation
		// runs for this first selection.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	private void InitImageView() 
	{
		page_anim = (ImageView) findViewById(R.id.tab_page_inv);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.tab_page_inv).getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		// 计算偏移量
		offset = (screenW / 4 - bmpW + 1) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		page_anim.setImageMatrix(matrix);// 设置动画初使位置
	}
	private void InitImageView1() 
	{
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenW = dm.widthPixels;
		
		page_anim = (ImageView) findViewById(R.id.tab_page_inv);
		page_anim.setBackgroundColor(getResources().getColor(R.color.blue2));
		
		FrameLayout.LayoutParams imagebtn_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		// The indicator is 6 dp tall: 18 pixels at density 3, for example.
		imagebtn_params.height = (int) (6*dm.density);
		// Each tab's indicator width leaves one pixel per gap between tabs. With 1080 pixels and
		// four tabs that is 1077 / 4 = 269.
		imagebtn_params.width = (dm.widthPixels-(list_num-1))/list_num;
		
		int top = (int) (90*dm.density);
		if(90*dm.density > top){
			top = top+1;
		}
		
		imagebtn_params.gravity = Gravity.BOTTOM;
		mLog.w(TAG, "density "+dm.density+" imagebtn_params topMargin "+imagebtn_params.topMargin);
		page_anim.setLayoutParams(imagebtn_params);
		
		// With 1080 pixels and four tabs, bmpW is 1082 / 4 = 270 and offset is (270 - 270 + 1) / 2
		// = 0 in integer division.
		bmpW = (dm.widthPixels+2)/list_num;
		// 计算偏移量
		offset = ((screenW / list_num) - bmpW + 1) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		page_anim.setImageMatrix(matrix);// 设置动画初使位置
	}
	// 检测是否需要加载更多
	private void checkFooterView(AbsListView view, int pageNum) 
	{
		if (view.getLastVisiblePosition() == view.getCount() - 1) 
		{
			View footerView = footerViewList.get(pageNum);
			// isShown is false while the footer's container is GONE, so a page at its bottom or
			// with an empty list never starts a load here.
			if (footerView.isShown()) 
			{
				ProgressBar loadProgress = (ProgressBar) footerView
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) footerView.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					// Swapping the text for the progress bar marks the load as started. The next
					// setLoadMoreFooterView restores the same state.
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					loadMoreList(pageNum, DOWN,
							curFilter[pageNum]);
				}
			}
		}
	}
	// 检测是否需要加载更多
	private void checkHeaderView(AbsListView view, int pageNum) 
	{
		// Position 0 is the header row, so the header check runs only when the list is scrolled to
		// its very top.
		if (view.getFirstVisiblePosition() == 0) 
		{
			View headerView = headerViewList.get(pageNum);
			if (headerView.isShown()) 
			{
				ProgressBar loadProgress = (ProgressBar) headerView
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) headerView.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					loadMoreList(pageNum, UP,curFilter[pageNum]);
				}
			}
		}
	}
	
	/**
	 * Stores the page and position, broadcasts them as whichpage and pos, and then opens the
	 * player.
	 */
	private void SendURItoPlay(int whichpage,int pos) 
	{
		curIntentPageNum = whichpage;
		curIntentPos = pos;
		// 发送信息选择的歌曲的列表
		Intent sendCurPlayIntent = new Intent();
		sendCurPlayIntent.setAction("SEND_CUR_PLAY_LIST");
		sendCurPlayIntent.putExtra("whichpage", curIntentPageNum);
		sendCurPlayIntent.putExtra("pos",curIntentPos);
		sendBroadcast(sendCurPlayIntent);
		UPNPPlayerServer.hasSendMusicBefore = true;
		
		Intent playIntent = new Intent(MusicList.this, PlayMusicGUI.class);
		startActivity(playIntent);
	}
	

	/**
	 * Opens the player first, then broadcasts the chosen page, track ID and filter under keys
	 * different from the int variant. Only curIntentPageNum is updated, so curIntentPos keeps its
	 * previous value.
	 */
	private void SendURItoPlay(int pageNum,String ID,String filter) 
	{
		curIntentPageNum = pageNum;
		
		Intent playIntent = new Intent(MusicList.this, PlayMusicGUI.class);
		startActivity(playIntent);
		overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
		// 发送信息选择的歌曲的列表
		Intent sendCurPlayIntent = new Intent();
		sendCurPlayIntent.setAction("SEND_CUR_PLAY_LIST");
		sendCurPlayIntent.putExtra("pageNum", pageNum);
		sendCurPlayIntent.putExtra("ID",ID);
		sendCurPlayIntent.putExtra("filter",filter);
		sendBroadcast(sendCurPlayIntent);
		UPNPPlayerServer.hasSendMusicBefore = true;
	}
	
	/**
	 * Filled by the item clicks with the name of the container just opened. changeTitle shows it
	 * in the sub-list title.
	 */
	private String[] title_info_text = new String[4];
	private FrameLayout tabBar = null;
	private ImageView title_back_img = null;
	private ImageView title_item_img = null;
	private ImageView title_default = null;
	// 调整title显示
	// 参数是当前界面标识索引，与列表表示数组
	private void changeTitle(int index , boolean[] isTop)
	{
		// 0  albumsList
		// 1  artistsList
		// 2  PlayList
		// 3  allList
		
		switch(index)
		{
		case 0:
			if(isTop[index])
			{
				title_back_btn.setVisibility(View.INVISIBLE);
				title_back_img.setVisibility(View.INVISIBLE);
				title_item_img.setVisibility(View.INVISIBLE);
				title_info.setVisibility(View.INVISIBLE);
				title_default.setVisibility(View.VISIBLE);
				tabBar.setVisibility(View.VISIBLE);
				// Clearing and refilling the shared page list, then notifying the adapter,
				// rebuilds every page because getItemPosition returns POSITION_NONE.
				listViews.clear();
				listViews.add(AlbumPageLayout);
				listViews.add(ArtistPageLayout);
				listViews.add(PlayListPageLayout);
				listViews.add(AllPageLayout);
				myPagerAdapter.notifyDataSetChanged();
				// After the rebuild the pager shows page 0 unless told otherwise, so each
				// top-level case selects its own page again.
				mPager.setCurrentItem(0);
			}else{
				title_back_btn.setVisibility(View.VISIBLE);
				title_back_img.setVisibility(View.VISIBLE);
				title_item_img.setVisibility(View.VISIBLE);
				title_item_img.setBackgroundResource(R.drawable.title_album_back_img);
				title_info.setVisibility(View.VISIBLE);
				title_default.setVisibility(View.INVISIBLE);
				title_info.setText(title_info_text[index]);
				tabBar.setVisibility(View.GONE);
				// In a sub-list the pager holds only this page, so the user cannot swipe to other
				// tabs until back navigation restores all four.
				listViews.clear();
				listViews.add(AlbumPageLayout);
				myPagerAdapter.notifyDataSetChanged();
			}
			break;
		case 1:
			if(isTop[index])
			{
				title_back_btn.setVisibility(View.INVISIBLE);
				title_back_img.setVisibility(View.INVISIBLE);
				title_item_img.setVisibility(View.INVISIBLE);
				title_info.setVisibility(View.INVISIBLE);
				title_default.setVisibility(View.VISIBLE);
				tabBar.setVisibility(View.VISIBLE);
				listViews.clear();
				listViews.add(AlbumPageLayout);
				listViews.add(ArtistPageLayout);
				listViews.add(PlayListPageLayout);
				listViews.add(AllPageLayout);
				myPagerAdapter.notifyDataSetChanged();
				mPager.setCurrentItem(1);
			}else{
				title_back_btn.setVisibility(View.VISIBLE);
				title_back_img.setVisibility(View.VISIBLE);
				title_item_img.setVisibility(View.VISIBLE);
				title_item_img.setBackgroundResource(R.drawable.title_artist_back_img);
				title_info.setVisibility(View.VISIBLE);
				title_default.setVisibility(View.INVISIBLE);
				title_info.setText(title_info_text[index]);
				tabBar.setVisibility(View.GONE);
				listViews.clear();
				listViews.add(ArtistPageLayout);
				myPagerAdapter.notifyDataSetChanged();
			}
			
			break;
		case 2:
			if(isTop[index])
			{
				title_back_btn.setVisibility(View.INVISIBLE);
				title_back_img.setVisibility(View.INVISIBLE);
				title_item_img.setVisibility(View.INVISIBLE);
				title_info.setVisibility(View.INVISIBLE);
				title_default.setVisibility(View.VISIBLE);
				tabBar.setVisibility(View.VISIBLE);
				listViews.clear();
				listViews.add(AlbumPageLayout);
				listViews.add(ArtistPageLayout);
				listViews.add(PlayListPageLayout);
				listViews.add(AllPageLayout);
				myPagerAdapter.notifyDataSetChanged();
				mPager.setCurrentItem(2);
			}else{
				title_back_btn.setVisibility(View.VISIBLE);
				title_back_img.setVisibility(View.VISIBLE);
				title_item_img.setVisibility(View.VISIBLE);
				title_item_img.setBackgroundResource(R.drawable.title_playlist_back_img);
				title_info.setVisibility(View.VISIBLE);
				title_default.setVisibility(View.INVISIBLE);
				title_info.setText(title_info_text[index]);
				tabBar.setVisibility(View.GONE);
				listViews.clear();
				listViews.add(PlayListPageLayout);
				myPagerAdapter.notifyDataSetChanged();
			}
			break;
			
		// Page 3 only resets the title views. Its pager pages and back button stay as they are,
		// whatever isTop holds.
		case 3:
			title_back_btn.setVisibility(View.INVISIBLE);
			title_back_img.setVisibility(View.INVISIBLE);
			title_item_img.setVisibility(View.INVISIBLE);
			title_info.setVisibility(View.INVISIBLE);
			title_default.setVisibility(View.VISIBLE);
			tabBar.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	// 发送消息到消息处理器
	public void sendMSG(int What){
		// Posts a message with only a code, for branches that need no data.
		Message msg = Message.obtain();
		msg.what = What;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Swaps the server-side album or artist lists, or this activity's all-tracks list, with their
	 * temp lists. The old list is cloned first so its maps can be emptied after the shown list
	 * holds the new ones.
	 */
	private void refleshListData(int pageNum,String ID){
		
			ArrayList<HashMap> clearTempArrayList = new ArrayList<HashMap>();
		
			switch(pageNum)
			{
			case 0:
				clearTempArrayList = (ArrayList<HashMap>) UPNPPlayerServer.AlbumArrayList.clone();
				// 交换内容，方便紧接着对clearTempArrayList清空
				UPNPPlayerServer.AlbumArrayList.clear();
				UPNPPlayerServer.AlbumArrayList.addAll(UPNPPlayerServer.AlbumTempArrayList);
				// Clearing the old maps after the swap leaves them empty, so only the new rows
				// keep their data.
				for(HashMap maphash : clearTempArrayList){
					maphash.clear();
				}
				clearTempArrayList.clear();
				UPNPPlayerServer.AlbumTempArrayList.clear();
				if (albumsListAdapter != null) 
				{
					setLoadMoreFooterView(pageNum);
					albumsListAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				clearTempArrayList = (ArrayList<HashMap>) UPNPPlayerServer.ArtistArrayList.clone();
				// 交换内容，方便紧接着对clearTempArrayList清空
				UPNPPlayerServer.ArtistArrayList.clear();
				UPNPPlayerServer.ArtistArrayList.addAll(UPNPPlayerServer.ArtistTempArrayList);
				for(HashMap maphash : clearTempArrayList){
					maphash.clear();
				}
				clearTempArrayList.clear();
				UPNPPlayerServer.ArtistTempArrayList.clear();
				if (artistsListAdapter != null) 
				{
					setLoadMoreFooterView(pageNum);
					artistsListAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				// Page 2 has no swap here and is only redrawn.
				if (playListAdapter != null) 
				{
					playListAdapter.notifyDataSetChanged();
				}
				break;
			case 3:
				clearTempArrayList = (ArrayList<HashMap>) AllArrayList.clone();
				// 交换内容，方便紧接着对clearTempArrayList清空
				AllArrayList.clear();
				AllArrayList.addAll(AllTempArrayList);
				for(HashMap maphash : clearTempArrayList){
					maphash.clear();
				}
				clearTempArrayList.clear();
				AllTempArrayList.clear();
				if (allListAdapter != null) 
				{
					setLoadMoreFooterView(pageNum);
					setLoadMoreHeaderView(pageNum);
					allListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
	}
	// 根据当前播放列表 的编号更新播放列表的UI界面
	private void refleshPlayListDataByDB(String ID){
		// 标记现在是否在浏览本地播放列表
		isBrowseMyPhoneList = false;
		if(ID == null)
		{
			curPlayListID = "";
			isTOP[2] = true;
			PlayArrayList.clear();
			// PlayArrayList still holds the map objects from the last addAll, so it is emptied
			// first. clearList then wipes those maps.
			clearList(PlayTempArrayList);
			
			myPhonePlayListValue.clear();
			myPhonePlayListValue.put("Title", myPhonePlayListTitle);
			myPhonePlayListValue.put("Creator", "");
			myPhonePlayListValue.put("ID", myPhonePlayListID);
			myPhonePlayListValue.put("AlbumArtUri", null);
			myPhonePlayListValue.put("NUM", "0");
			
			// The local entry is always first at top level. Its non-null NUM makes a click open it
			// as a container.
			PlayTempArrayList.add(myPhonePlayListValue);

			PlayListDBHelper playListDBHelper = new PlayListDBHelper(getApplicationContext());
			Cursor c = playListDBHelper.getUserPlayListViewInfo();
			// A null or empty cursor leaves only the local entry on the top-level page.
			if (c != null && c.getCount() != 0) 
			{
				c.moveToFirst();
				do
				{
					String MyPlayListID = c.getString(c.getColumnIndex("play_list_id"));
					String Title = c.getString(c.getColumnIndex("play_list_name"));
					HashMap<String, String> ItemInfo = new HashMap<String,String>();
					ItemInfo.put("Title", Title);
					ItemInfo.put("Creator","");
					ItemInfo.put("ID",MyPlayListID);
					ItemInfo.put("AlbumArtUri", null);
					ItemInfo.put("NUM","0");

					// Playlist rows get NUM "0", so a click opens them rather than playing them.
					PlayTempArrayList.add(ItemInfo);
				} while (c.moveToNext());
				c.close();
			}
			playListDBHelper.close();

			PlayArrayList.addAll(PlayTempArrayList);
		}
		else if(ID.equals(myPhonePlayListID))
		{
			curPlayListID = myPhonePlayListID;
			
			isTOP[2] = false;
			
			PlayArrayList.clear();
			
			clearList(PlayTempArrayList);
			
			PlayListDBHelper playListDBHelper = new PlayListDBHelper(getApplicationContext());
			Cursor c = playListDBHelper.getLocalPlayListViewInfo();
			if (c != null && c.getCount() != 0) 
			{
				c.moveToFirst();
				do
				{
					String MyPlayListID = c.getString(c.getColumnIndex("play_list_id"));
					String Title = c.getString(c.getColumnIndex("play_list_name"));
					HashMap<String, String> ItemInfo = new HashMap<String,String>();
					ItemInfo.put("Title", Title);
					ItemInfo.put("Creator","");
					ItemInfo.put("ID",MyPlayListID);
					ItemInfo.put("AlbumArtUri", null);
					ItemInfo.put("NUM","0");

					PlayTempArrayList.add(ItemInfo);
				} while (c.moveToNext());
				c.close();
			}
			playListDBHelper.close();

			PlayArrayList.addAll(PlayTempArrayList);
		}
		else
		{
			// 判断是否需刷新当前列表
			if(curPlayListID.equals(myPhonePlayListID)){
				isBrowseMyPhoneList = true;
			}
			curPlayListID = ID;
			isTOP[2] = false;

			PlayArrayList.clear();

			clearList(PlayTempArrayList);
			PlayListDBHelper playListDBHelper = new PlayListDBHelper(getApplicationContext());
			Cursor c = playListDBHelper.getPlayListItems(ID,false);
			if (c != null && c.getCount() != 0) 
			{
				c.moveToFirst();
				do
				{
					String Title = c.getString(c.getColumnIndex("Title"));
					String Creator = c.getString(c.getColumnIndex("Creator"));
					String Album = c.getString(c.getColumnIndex("Album"));
					HashMap<String, String> ItemInfo = new HashMap<String,String>();
					
					ItemInfo.put("Title", Title);
					ItemInfo.put("Creator", Creator);
					ItemInfo.put("Album", Album);
					// Track rows carry an empty ID and no NUM, so a click plays them instead of
					// opening them.
					ItemInfo.put("ID", "");
					ItemInfo.put("AlbumArtUri", null);
					
					PlayTempArrayList.add(ItemInfo);
				} while (c.moveToNext());
				c.close();
			}
			playListDBHelper.close();
			// The table name is built the same way as in loadMoreList: T followed by the current
			// server's UDN identifier without dashes.
			MusicListDBHelper musicListDBHelper = new MusicListDBHelper(getApplicationContext(),"T"+MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity().getUdn().getIdentifierString().replace("-",""));
			// The loaded items are passed to checkMusicExists against the current server's table
			// before they are shown.
			musicListDBHelper.checkMusicExists(PlayTempArrayList);
			musicListDBHelper.close();

			PlayArrayList.addAll(PlayTempArrayList);
		}

		if (playListAdapter != null) 
		{
			playListAdapter.notifyDataSetChanged();
		}
		// The title is redrawn only when the playlist page is the current one.
		if(currIndex == 2){
			changeTitle(2,isTOP);
		}
		if(Reflesh_Dialog!=null){
			Reflesh_Dialog.dismiss();
		}
	}
	
	/**
	 * Empties each map and then the list. Any other list that still holds references to these maps
	 * will see them emptied too.
	 */
	private void clearList(ArrayList<HashMap> list){
		for(HashMap map : list){
			map.clear();
		}
		list.clear();
	}
	
	/**
	 * Shows a stored in-memory playlist, or the two top-level entries when ID is null. An ID that
	 * matches neither entry leaves PlayArrayList unchanged but still marks the page as below top
	 * level.
	 */
	private void refleshPlayListData(String ID){
		if(ID != null)
		{
			curPlayListID = ID;
			
			isTOP[2] = false;
			
			// The loop walks a shallow copy of the top-level entries, so changes to
			// TopMyPlayArrayList during the loop cannot disturb it.
			ArrayList<HashMap> listClone = (ArrayList<HashMap>)TopMyPlayArrayList.clone();
			for(int index = 0;index < listClone.size();index++)
			{
				
				String id = (String)listClone.get(index).get("ID");
				if(id!=null && id.equals(ID)){
					PlayArrayList.clear();
					// addAll copies references, so the page shows the stored playlist's own maps
					// rather than copies.
					PlayArrayList.addAll(MyPlayArrayList.get(index));
					break;
				}
			}
			
		}else
		{
			curPlayListID = "";
			
			isTOP[2] = true;
			
			PlayArrayList.clear();
			PlayArrayList.addAll(TopMyPlayArrayList);
		}
		
		if (playListAdapter != null) 
		{
			playListAdapter.notifyDataSetChanged();
		}
		if(currIndex == 2){
			changeTitle(2,isTOP);
		}
		if(Reflesh_Dialog!=null){
			Reflesh_Dialog.dismiss();
		}
	}
	
	/**
	 * Merges the page's temp rows into its shown list for one load direction. It trims the list
	 * back to MAX_LIST_LIMIT and keeps the row under the user's finger in place.
	 */
	private void refleshListData(int pageNum,int upOrDowm){
			ArrayList<HashMap> clearTempArrayList = new ArrayList<HashMap>();
			int maxLimit = MAX_LIST_LIMIT[pageNum];
			ArrayList<HashMap> mArrayList = FourList.get(pageNum);
			ArrayList<HashMap> mTempArrayList = FourTempList.get(pageNum);
			MusicListAdapter mAdapter = getAdapter(pageNum);
			ListView mListView = getListView(pageNum);
			if(upOrDowm == UP){// 下拉之后，往上追加数据
				// UP prepends rows: the new list is temp rows followed by the old rows. For
				// example, a 100-row window plus 50 new rows gives 150, so cutSize is 50 and the
				// 50 rows at the end are dropped.
				clearTempArrayList = (ArrayList<HashMap>) mArrayList.clone();
				mArrayList.clear();
				mArrayList.addAll(mTempArrayList);
				mArrayList.addAll(clearTempArrayList);
				int cutSize = mArrayList.size() - maxLimit;// 需要截掉的数目
				int addSize = mTempArrayList.size();// 增加的数目
				if(cutSize > 0){
					for(int i = 0;i < cutSize;i++)
					{
						int size = mArrayList.size();
						// Each dropped map is emptied as it leaves the list.
						mArrayList.get(size-1).clear();
						mArrayList.remove(size-1);
					}
				}
				mTempArrayList.clear();
				if (mAdapter != null) 
				{
					// Transcript mode is disabled so the data change does not auto-scroll the list
					// to its bottom.
					mListView.setTranscriptMode(mListView.TRANSCRIPT_MODE_DISABLED);
					// The first visible position and its pixel offset are saved before notifying,
					// so the same row can be put back at the same place.
					int i = mListView.getFirstVisiblePosition();
					int y = 0;
					if(mListView.getChildAt(0) != null){
						 y = mListView.getChildAt(0).getTop();
					}
					setLoadMoreFooterView(pageNum);
					setLoadMoreHeaderView(pageNum);
					int headerIndex = 1;
					if(isListTop[pageNum]){
						headerIndex = 1;// 在列表的首端追加数据，需要补充高度
					}else
					{
						headerIndex = 0;
					}
					mAdapter.notifyDataSetChanged();
					// The saved row has moved down by the inserted count. For example, first
					// visible 0 with 50 rows added and isListTop true gives a selection of 51 at
					// the same offset.
					i = i + addSize+headerIndex;
					if (i >= 0) {
						mListView.setSelectionFromTop(i,y);
					}
				}
			}else if(upOrDowm == DOWN){// 上拉之后，往下追加数据
				// DOWN appends rows, then drops the oldest rows from the front. For example, 100
				// rows plus 50 gives cutSize 50, so rows are removed from index 0 fifty times.
				mArrayList.addAll(mTempArrayList);
				int cutSize = mArrayList.size() - maxLimit;// 需要截掉的数目
				if(cutSize > 0){
					for(int i = 0;i < cutSize;i++)
					{
						mArrayList.get(0).clear();
						mArrayList.remove(0);
					}
				}
				mTempArrayList.clear();
				if (mAdapter != null) 
				{
					mListView.setTranscriptMode(mListView.TRANSCRIPT_MODE_DISABLED);
					int firstPos = mListView.getFirstVisiblePosition();
					int y = 0;
					if(mListView.getChildAt(0) != null){
						y = mListView.getChildAt(0).getTop();
					}else
					{
						mLog.wtf("loadMoreAllList"," loadMoreAllList mListView.getChildAt(0) null");
					}
					setLoadMoreFooterView(pageNum);
					setLoadMoreHeaderView(pageNum);
					mAdapter.notifyDataSetChanged();
					// The saved row has moved up by the number of rows dropped: first visible 95
					// with cutSize 50 gives 45. A negative result skips the repositioning.
					int pos = firstPos - cutSize;
					if (pos >= 0) {
						mListView.setSelectionFromTop(pos,y);
					}
					mLog.wtf("loadMoreAllList"," loadMoreAllList i2 "+firstPos+" y "+y);
				}
			}else if(upOrDowm == RELOAD){
				// equals compares the maps element by element by their contents. When the fresh
				// rows equal the shown ones, only the temp copies are emptied and the adapter is
				// not notified.
				if(mArrayList.equals(mTempArrayList)){
					clearTempArrayList = (ArrayList<HashMap>) mTempArrayList.clone();
					for(HashMap hmap : clearTempArrayList){
						hmap.clear();
					}
					mTempArrayList.clear();
					return ;
				}
				// The old maps are emptied after the list has dropped them, then the fresh rows
				// are moved in and the temp list is emptied.
				clearTempArrayList = (ArrayList<HashMap>) mArrayList.clone();
				mArrayList.clear();
				for(HashMap hmap : clearTempArrayList){
					hmap.clear();
				}
				clearTempArrayList.clear();
				mArrayList.addAll(mTempArrayList);// 追加临时数据
				mTempArrayList.clear();// 清空临时数据
				int headerIndex = 0;// 列表开头带有更多选项
				if (mAdapter != null) 
				{
					setLoadMoreFooterView(pageNum);
					// setLoadMoreHeaderView always returns 1, which counts the header row at
					// position 0.
					headerIndex = setLoadMoreHeaderView(pageNum);
					mAdapter.notifyDataSetChanged();
				}
				// After a return to top level the saved index plus the header is selected, for
				// example index 30 gives position 31. After drilling into a sub-list, isTOP is
				// false and row 0 is selected.
				if(lastListIndex[pageNum] != 0){// 设置刷新列表后的位置: 返回时回到点击的项目, 进入下一级列表时从头开始
					int currentItem = isTOP[pageNum] ? lastListIndex[pageNum]+headerIndex : 0;
					mListView.setSelection(currentItem);
					mLog.wtf(TAG,"MSG_BACK_BROWSE_EVENT 2 "+lastListPos[pageNum]+" : "+lastListIndex[pageNum]+" : "+headerIndex);
				}
			}
	}

	// 将列表中各项的ID与封面地址写入IDList
	private void addToIDList(ArrayList<String> IDList,ArrayList<HashMap> arrayList){
		IDList.clear();
		ArrayList<HashMap> arrayListClone = (ArrayList<HashMap>) arrayList.clone();
		for(HashMap item : arrayListClone)
		{
			String AlbumArtUri = (String)item.get("AlbumArtUri");
			String id = (String)item.get("ID");
			if(AlbumArtUri == null || AlbumArtUri.isEmpty()){
				AlbumArtUri = "null";
			}
			IDList.add(id+"/BfytfDFDaad/"+AlbumArtUri);
		}
		arrayListClone.clear();
	}

	private MyPagerAdapter myPagerAdapter=null;
	/**
	 * Serves the views in the shared page list. changeTitle edits that list, so the page count
	 * follows the title state.
	 */
	public class MyPagerAdapter extends PagerAdapter 
	{
		public List<View> mListViews;
		public Context myCon;

		public MyPagerAdapter(Context con, List<View> mListViews) 
		{
			this.mListViews = mListViews;
			this.myCon = con;
		}

		@Override
		public void destroyItem(View container, int position, Object object) 
		{
			// Removes the page view from the pager when the pager drops the page.
			mLog.wtf(TAG,"MyPagerAdapter destroyItem position : "+position);
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View container) 
		{
		}

		@Override
		public int getCount() 
		{
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View pageview, int pagenum) 
		{
			mLog.wtf(TAG,"MyPagerAdapter instantiateItem pagenum : "+pagenum);
			mLog.wtf(TAG,"MyPagerAdapter instantiateItem mListViews : "+mListViews.size());
			// A page view is added at child index 0 only while pagenum is in range. The view
			// itself is returned as the page key, which isViewFromObject compares by identity.
			if (pagenum < mListViews.size()) 
			{
				((ViewPager) (pageview)).addView(mListViews.get(pagenum), 0);
			}
			return mListViews.get(pagenum);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) 
		{
			return (view == object);
		}
		
		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and re-create all pages.
			// changeTitle depends on this when it swaps the page list.
			return POSITION_NONE;
		}
		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) 
		{
		}

		@Override
		public Parcelable saveState() 
		{
			// Returning null means the pager saves no state of its own.
			return null;
		}

		@Override
		public void startUpdate(View container) 
		{
		}

	}

	/**
	 * Maps a page index to its adapter. Any value outside 0 to 3 returns null, and refleshListData
	 * checks for null before using the list view.
	 */
	private MusicListAdapter getAdapter(int pageNum)
	{
		MusicListAdapter retAdapter = null;
		switch (pageNum) 
		{
		case 0:
			retAdapter = MusicList.albumsListAdapter;
			break;
		case 1:
			retAdapter = artistsListAdapter;
			break;
		case 2:
			retAdapter = playListAdapter;
			break;
		case 3:
			retAdapter = allListAdapter;
			break;
		default:
			break;
		}
		return retAdapter;
	}
	
	/**
	 * Same page mapping for the ListViews. All four are null until initListView runs.
	 */
	private ListView getListView(int pageNum)
	{
		ListView retListView = null;
		switch (pageNum) 
		{
		case 0:
			retListView = albumsListView;
			break;
		case 1:
			retListView = artistsListView;
			break;
		case 2:
			retListView = playListView;
			break;
		case 3:
			retListView = allListView;
			break;
		default:
			break;
		}
		return retListView;
	}
	
	/**
	 * Puts the footer in its ready state, with the progress bar visible and the text hidden. The
	 * container is hidden while the page is at its bottom or its list is empty. The return value
	 * is always 1.
	 */
	private int setLoadMoreFooterView(int pageNum) 
	{
		View view = footerViewList.get(pageNum);
		view.findViewById(R.id.loading_music_list_progress).setVisibility(
				View.VISIBLE);
		view.findViewById(R.id.load_more).setVisibility(View.INVISIBLE);
		View loadMoreContainer = view.findViewById(R.id.load_more_container);
		// Before initListView has run, the container's visibility is left as it was.
		if (getListView(pageNum) != null) 
		{
			// 检查是否已到底部或列表为空
			if (isListBtm[pageNum] || FourList.get(pageNum).isEmpty())
			{
				loadMoreContainer.setVisibility(View.GONE);
			} else 
			{
				loadMoreContainer.setVisibility(View.VISIBLE);
			}
		}
		return 1;
	}
	
	/**
	 * Same idea for the header: the container is hidden while the window starts at row 0. The
	 * return value is always 1, which refleshListData uses as the header row count.
	 */
	private int setLoadMoreHeaderView(int pageNum) 
	{
		mLog.w(TAG, "setLoadMoreHeaderView "+pageNum);
		View view = headerViewList.get(pageNum);
		view.findViewById(R.id.loading_music_list_progress).setVisibility(View.VISIBLE);
		view.findViewById(R.id.load_more).setVisibility(View.INVISIBLE);
		View loadMoreContainer = view.findViewById(R.id.load_more_container);
		if (getListView(pageNum) != null) 
		{
			// 检查是否设置到头部
			if(isListTop[pageNum]){
				loadMoreContainer.setVisibility(View.GONE);
			}
			else
			{
				loadMoreContainer.setVisibility(View.VISIBLE);
			}
		}
		return 1;
	}
	
	private View menuView;
	private PopupWindow MenuWindow;
	private Button menu_chance_server;
	private Button menu_chance_speaker;
	private Button menu_about;
	private Button menu_exit;
	private Button title_menu_button;
	private Button title_reflesh_button;
	/**
	 * Inflates a new full-screen popup on every call and shows it below the menu button. A
	 * background drawable is set so outside touches can dismiss it on older platform versions.
	 */
	public void setMenuWindow()
	{ 
		menuView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_layout, null);
		MenuWindow = new PopupWindow(menuView,  ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		
		MenuWindow.setFocusable(true);// 获取焦点
        MenuWindow.setOutsideTouchable(true);//监听菜单的外部物体的触摸事件  
        MenuWindow.setBackgroundDrawable(new BitmapDrawable());
        MenuWindow.setAnimationStyle(0);
        MenuWindow.showAsDropDown(title_menu_button);
          
		menu_chance_server = (Button) menuView.findViewById(R.id.menu_chance_server);
		menu_chance_server.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						if (MenuWindow != null) 
						{
							MenuWindow.dismiss();
						}
						// The broadcast names the device type to choose, and ChooseDevice is then
						// opened.
						sendBRO("SET_CHOOSE_DEVICE_DMS");
						startActivity(new Intent(getApplication(), ChooseDevice.class));
						overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
					}
				});
		
		menu_chance_speaker = (Button) menuView.findViewById(R.id.menu_chance_speaker);
		menu_chance_speaker.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						if (MenuWindow != null) 
						{
							MenuWindow.dismiss();
						}
						sendBRO("SET_CHOOSE_DEVICE_DMR");
						startActivity(new Intent(getApplication(), ChooseDevice.class));
						overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
					}
				});

		menu_about = (Button) menuView.findViewById(R.id.menu_about);
		menu_about.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						if (MenuWindow != null) 
						{
							MenuWindow.dismiss();
						}
						aboutDialog.show();
					}
				});


		menu_exit = (Button) menuView.findViewById(R.id.menu_exit);
		menu_exit.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						if(MenuWindow != null)
						{
							MenuWindow.dismiss();
						}
						showExitDialog();
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items. The menu key opens the popup from onKeyUp instead.
		return true;
	}
	
	Dialog Add_Dialog;
	private TextView add_dialog_ok_button;
	private Button add_dialog_cancel_button;
	
	Dialog Reflesh_Dialog;
	private Button reflesh_dialog_cancel_button;
	private TextView reflesh_dialog_title;
	
	Dialog About_Dialog;
	private Button about_dialog_ok_button;

	Dialog Exit_Dialog;
	private Button exit_dialog_ok_button;
	private Button exit_dialog_cancel_button;
	private TextView dialog_title;
	
	// wifi断开网络提示框
	private Dialog WifiDisconDialog;
	private Button dialog_button_1;
	private Button dialog_button_2;
	
	// 关闭程序提示框
	Dialog ShutDown_Dialog;
	private TextView shutDown_dialog_title;
	
	// DMS设备断掉后弹出提示框
	Dialog DeviceRemote_Dialog;
	private TextView DeviceRemote_dialog_title;
	private Button DeviceRemote_dialog_ok_button;
	
	Dialog DeviceNoResponse_Dialog;
	private TextView DeviceNoResponse_dialog_title;
	private Button DeviceNoResponse_dialog_ok_button;
	
	/*--Dialog按钮的点击效果样式-------*/
	private int BTN_CHANGE_STYLE_1 = 1;
	private int BTN_CHANGE_STYLE_2 = 2;
	private int BTN_CHANGE_STYLE_3 = 3;
	
	/**
	 * Builds a new dialog only when none is showing, so repeated SHOW_NO_RE_DIALOG broadcasts do
	 * not stack dialogs.
	 */
	public void showNoResponseDialog()
	{
		if(DeviceNoResponse_Dialog ==null ||!DeviceNoResponse_Dialog.isShowing()){
		DeviceNoResponse_Dialog = new Dialog(MusicList.this, R.style.dialog_style);
        DeviceNoResponse_Dialog.setContentView(R.layout.dialog_reflesh);
		DeviceNoResponse_Dialog.setCanceledOnTouchOutside(false);
		DeviceNoResponse_dialog_title = (TextView)DeviceNoResponse_Dialog.findViewById(R.id.dialog_title);
		DeviceNoResponse_dialog_title.setText(R.string.dialog_NoResponse);
		
		ProgressBar DeviceNoResponsePro = (ProgressBar) DeviceNoResponse_Dialog.findViewById(R.id.reflesh_progressBar);
		// 不显示刷新进度条
		DeviceNoResponsePro.setVisibility(View.GONE);

		DeviceNoResponse_dialog_ok_button =
				(Button) DeviceNoResponse_Dialog.findViewById(R.id.dialog_reflesh_button);
		DeviceNoResponse_dialog_ok_button .setText(R.string.dialog_ok);
			
		DeviceNoResponse_dialog_ok_button .setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The dialog is not dismissed here. Dismissal goes through
							// DISMISS_NO_RE_DIALOG, which this activity's receiver handles.
							sendBRO("DISMISS_NO_RE_DIALOG");
						}
					});
		
		DeviceNoResponse_Dialog.setOnKeyListener(
				   new Dialog.OnKeyListener(){ 
					   @Override
					   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					    if(keyCode == KeyEvent.KEYCODE_BACK){
					    	sendBRO("DISMISS_NO_RE_DIALOG");
					    }
					    // The key listener consumes every key, so only the back key, through the
					    // broadcast, or the OK button can close the dialog.
					    return true;
					   } 
					   });
		
		
		DeviceNoResponse_Dialog.show();
		}
	}
	
	private void dissmissNoResponseDialog()
	{
		if (DeviceNoResponse_Dialog != null && DeviceNoResponse_Dialog.isShowing()) 
		{
			DeviceNoResponse_Dialog.dismiss();
		}
	}
	
	public void showExitDialog()
	{
		if(Exit_Dialog == null || !Exit_Dialog.isShowing()){
		Exit_Dialog = new Dialog(this, R.style.dialog_style);
		Exit_Dialog.setContentView(R.layout.dialog_layout);
		Exit_Dialog.setCanceledOnTouchOutside(false);
		dialog_title = (TextView) Exit_Dialog.findViewById(R.id.dialog_title);
		dialog_title.setText(R.string.exit_dialog_title);

		exit_dialog_ok_button = (Button) Exit_Dialog
				.findViewById(R.id.dialog_button_1);
		exit_dialog_ok_button.setText(R.string.dialog_ok);
		exit_dialog_ok_button.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) {
						// The exit dialog closes first. The shutdown dialog then also sends the
						// user to the home screen, and SHUT_DOWN_ALL is broadcast last.
						Exit_Dialog.dismiss();
						showShutDownDialog();
						sendBRO("SHUT_DOWN_ALL");
					}
				});

		exit_dialog_cancel_button = (Button) Exit_Dialog
				.findViewById(R.id.dialog_button_2);
		exit_dialog_cancel_button.setText(R.string.dialog_cancel);
		exit_dialog_cancel_button
				.setOnClickListener(
						new View.OnClickListener() 
						{

							@Override
							public void onClick(View v) 
							{
								Exit_Dialog.dismiss();
							}
						});
		
		Exit_Dialog.show();
		}

	}

	// 1 为添加
	// 2 为删除
	public void showAddToPlayListDialog(final int addOrDel,final HashMap value) 
	{
		if(Add_Dialog == null || !Add_Dialog.isShowing()){
		Add_Dialog = new Dialog(this, R.style.dialog_style);
		Add_Dialog.setContentView(R.layout.dialog_addplaylist);
		Add_Dialog.setCanceledOnTouchOutside(false);

		add_dialog_ok_button = (Button) Add_Dialog
				.findViewById(R.id.dialog_add_button);

		String okBtnStr = "";
		if(addOrDel == ADDTOLIST){
			okBtnStr = "Add to playlist";
		}else if(addOrDel == DELTOLIST){
			okBtnStr = "Remove from playlist";
		}
		add_dialog_ok_button.setText(okBtnStr);// 添加到播放列表
		add_dialog_ok_button.setOnClickListener(
				new View.OnClickListener() 
				{

					@Override
					public void onClick(View v) 
					{
						if(addOrDel == ADDTOLIST){
							addToPlayList(value);
						}else if(addOrDel == DELTOLIST){
							delToPlayList(value);
						}
						
						Add_Dialog.dismiss();
					}
				});

		add_dialog_cancel_button = (Button) Add_Dialog
				.findViewById(R.id.dialog_reflesh_button);
		add_dialog_cancel_button.setText(R.string.dialog_cancel);
		add_dialog_cancel_button
				.setOnClickListener(
						new View.OnClickListener() 
						{

							@Override
							public void onClick(View v) 
							{
								Add_Dialog.dismiss();
							}
						});
		
		Add_Dialog.show();
		}

	}
	
	/**
	* 向我的播放列表添加歌曲，最多 50 首
	* @param value 要添加的歌曲信息
	*/
	private void addToPlayList(HashMap value)
	{	
			// 读取本地菜单列表
			ArrayList<HashMap> arrayList = MyPlayArrayList1;
			// The ID of the user list entry, MyPlayList1, is used to check whether that list is
			// the one open.
			String id = (String)TopMyPlayArrayList.get(1).get("ID");
			
			// The stored copy is independent of the shown row, so clearing row maps in
			// refleshListData or clearList leaves the stored entry intact.
			HashMap<String, String> valueCopy = (HashMap<String, String>) value.clone();
			
			// contains uses HashMap.equals, so a row with the same keys and values counts as
			// already added.
			if(arrayList.contains(value))
			{
				String toastString1 = "\""+(String)value.get("Title")+"\"";
				showToast(toastString1+"\n\r"+" have been added to My Play List !");
			}else
			{
				arrayList.add(valueCopy);// 双列
				
				// With 50 entries already stored, the add makes 51, so the copy is removed again
				// and the full-list toast is shown.
				if(arrayList.size()>50){
					arrayList.remove(valueCopy);
					showToast("My Play List is Full !\n\rMax Size is 50.");
				}
				// The page is redrawn only at top level or while the user list is the one open.
				if(isTOP[2])
				{
					refleshPlayListData(null);
				}else if(curPlayListID.equals(id)){
					refleshPlayListData(id);// 刷新当前编辑的播放列表
				}
			}
	}

	private void delToPlayList(HashMap value)
	{	
		ArrayList<HashMap> arrayList = MyPlayArrayList1;
		String id = (String)TopMyPlayArrayList.get(1).get("ID");
		HashMap<String,String> maphash = (HashMap<String, String>) value;
		// indexOf matches by content, so a map taken from PlayArrayList finds its stored entry.
		// When no match is found, nothing changes.
		int index = arrayList.indexOf(maphash);
		if(index != -1){
			arrayList.remove(index);
			int List1Size = arrayList.size();
			
			if(isTOP[2])
			{
				refleshPlayListData(null);
			}
			else if(curPlayListID.equals(id)){
				refleshPlayListData(id);// 刷新当前编辑的播放列表
			}
		}
	}
	
	// 添加到近期播放
	private void addToRecentPlay(String value){
		// 更新近期播放列表
		ArrayList<HashMap> arrayList = MyPlayArrayList0;
		String id = (String)TopMyPlayArrayList.get(0).get("ID");
		
		
		String[] songFields = value.split("/BfytfDFDaad/");
		// The five fields are, in order, ID, Title, Creator, Album and AlbumArtUri. The text null
		// in the last field becomes a real null, undoing addToIDList's encoding.
		if(songFields.length == 5){
			HashMap<String, String> songInfo = new HashMap<String,String>();
			if(songFields[4].equals("null")){
				songFields[4] = null;
			}
			songInfo.put("ID", songFields[0]);
			songInfo.put("Title", songFields[1]);
			songInfo.put("Creator", songFields[2]);
			songInfo.put("Album", songFields[3]);
			songInfo.put("AlbumArtUri", songFields[4]);
			
			// An equal entry is moved to the end: with [A, B, C], playing B gives [A, C, B].
			int index = arrayList.indexOf(songInfo);
			if(index != -1)
			{
				arrayList.get(index).clear();
				arrayList.remove(index);
			}
			arrayList.add(songInfo);
			// Past 50 entries, the oldest entry at index 0 is dropped.
			if(arrayList.size()>50){
				arrayList.remove(0);
			}
			// The page is redrawn only while the recently played list itself is open.
			if(isTOP[2] != true)
			{
				if(curPlayListID.equals(id)){
					refleshPlayListData(id);// 刷新当前编辑的播放列表
				}
			}
		}
	}
	
	/**
	 * The cancel button only closes the dialog. Any load already started keeps running.
	 */
	public void showRefleshDialog()
	{
		if(Reflesh_Dialog == null || !Reflesh_Dialog.isShowing()){
		Reflesh_Dialog = new Dialog(MusicList.this, R.style.dialog_style);
		Reflesh_Dialog.setContentView(R.layout.dialog_reflesh);
		Reflesh_Dialog.setCanceledOnTouchOutside(false);
		ProgressBar refleshPro = (ProgressBar) Reflesh_Dialog
				.findViewById(R.id.reflesh_progressBar);
		refleshPro.setVisibility(View.VISIBLE);

		reflesh_dialog_title = (TextView) Reflesh_Dialog
				.findViewById(R.id.dialog_title);
		reflesh_dialog_title.setText(R.string.dialog_reflesh_music);

		reflesh_dialog_cancel_button = (Button) Reflesh_Dialog
				.findViewById(R.id.dialog_reflesh_button);
		reflesh_dialog_cancel_button.setText(R.string.dialog_cancel);
		reflesh_dialog_cancel_button
				.setOnClickListener(
						new View.OnClickListener() 
						{

							@Override
							public void onClick(View v) 
							{
								Reflesh_Dialog.dismiss();
							}
						});

		Reflesh_Dialog.show();
		}

	}

	public void showWifiDisconDialog()
	{
		if(WifiDisconDialog == null || !WifiDisconDialog.isShowing()){
		WifiDisconDialog = new Dialog(this, R.style.dialog_style);
		WifiDisconDialog.setContentView(R.layout.dialog_layout);
		dialog_title = (TextView) WifiDisconDialog.findViewById(R.id.dialog_title);
		dialog_title.setText(R.string.wifi_dialog_title);

		dialog_button_1 = (Button) WifiDisconDialog
				.findViewById(R.id.dialog_button_1);
		dialog_button_1.setText(R.string.wifi_dialog_button_1);
		dialog_button_1.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the system Wi-Fi settings screen. The dialog stays up behind it.
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
				});

		dialog_button_2 = (Button) WifiDisconDialog
				.findViewById(R.id.dialog_button_2);
		dialog_button_2.setText(R.string.wifi_dialog_button_2);
		dialog_button_2.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showShutDownDialog();
						sendBRO("SHUT_DOWN_ALL");
					}
				});
		
		// 屏蔽所有按键
		WifiDisconDialog.setOnKeyListener(
				 new Dialog.OnKeyListener(){ 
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
		if (WifiDisconDialog != null && WifiDisconDialog.isShowing()) 
		{
			WifiDisconDialog.dismiss();
		}
	}
	
	/**
	 * Schedules the shutdown only when no task is pending, so repeated NO_NETWORK_FOUND broadcasts
	 * do not restart the countdown.
	 */
	private void wifiDisConnectShutdownTimer()
	{
		if(wifiDisConnectShutdown == null)
		{
			// 如果定时关闭任务计时器存在，则将其停止
			if(wifiDisConnectShutdownTimer!=null)
			{
				// A cancelled Timer cannot schedule again, so a new one is created below.
				wifiDisConnectShutdownTimer.cancel();
				wifiDisConnectShutdownTimer = null;
			}

			// 新建定时关闭程序任务
			wifiDisConnectShutdown = new TimerTask() 
			{

				@Override
				public void run()
				{
					// TimerTask runs on the timer thread, so the dialog work is moved to the UI
					// thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							WifiDisconDialog.dismiss();
							showShutDownDialog();
							sendBRO("SHUT_DOWN_ALL");
						}
					});
				}
			};
			wifiDisConnectShutdownTimer = new Timer(true);
			// 5 * 60 * 1000 = 300000 ms, that is five minutes without a network before shutdown.
			wifiDisConnectShutdownTimer.schedule(wifiDisConnectShutdown, 5*60*1000);
		}
	}
	
	/**
	 * Cancels the countdown and clears the task, so the next disconnect schedules a fresh one.
	 */
	private void closeWifiDisConnectShutdownTimer()
	{
		if(wifiDisConnectShutdownTimer != null){
			wifiDisConnectShutdownTimer.cancel();
			wifiDisConnectShutdownTimer = null;
		}
		wifiDisConnectShutdown = null;
	}
	
	private TextView sub_play_info;
	private FrameLayout subPlayStuBar;
	private ImageView sub_play_stu_pic;
	private Button sub_play_button;
	private Button title_back_btn;
	private TextView title_info;
	// 准备关闭程序并回到桌面
	public void showShutDownDialog()
	{
		if(ShutDown_Dialog == null || !ShutDown_Dialog.isShowing()){
		ShutDown_Dialog = new Dialog(this, R.style.dialog_style);
		ShutDown_Dialog.setContentView(R.layout.shuting_down_dialog);
		ShutDown_Dialog.setCanceledOnTouchOutside(false);
		View shotDownPro = ShutDown_Dialog
				.findViewById(R.id.reflesh_progressBar);
		shotDownPro.setVisibility(2);

		shutDown_dialog_title = (TextView) ShutDown_Dialog
				.findViewById(R.id.dialog_title);
		shutDown_dialog_title.setText(R.string.dialog_shuting_down);
		ShutDown_Dialog.show();

		// 隐藏程序
		Intent MainIntent = new Intent(Intent.ACTION_MAIN);
		MainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MainIntent.addCategory(Intent.CATEGORY_HOME);
		startActivity(MainIntent);
		overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
		}
	}

	// DMS设备断掉后弹出提示框
	public void showDeviceRemoteDialog(final int listID) 
	{
		if(DeviceRemote_Dialog == null || !DeviceRemote_Dialog.isShowing()){
		DeviceRemote_Dialog = new Dialog(this, R.style.dialog_style);
		DeviceRemote_Dialog.setContentView(R.layout.dialog_reflesh);
		DeviceRemote_Dialog.setCanceledOnTouchOutside(false);
		DeviceRemote_dialog_title = (TextView) DeviceRemote_Dialog
				.findViewById(R.id.dialog_title);
		if(listID == MediaRenderer)
		{
			DeviceRemote_dialog_title.setText(R.string.dialog_DMR_remote);
		}else if(listID == MediaServer)
		{
			DeviceRemote_dialog_title.setText(R.string.dialog_DMS_remote);
		}

		ProgressBar DeviceRemotePro = (ProgressBar) DeviceRemote_Dialog
				.findViewById(R.id.reflesh_progressBar);
		// 不显示刷新进度条
		DeviceRemotePro.setVisibility(View.INVISIBLE);

		DeviceRemote_dialog_ok_button =
				(Button) DeviceRemote_Dialog.findViewById(R.id.dialog_reflesh_button);
		DeviceRemote_dialog_ok_button .setText(R.string.dialog_ok);
		DeviceRemote_dialog_ok_button .setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Clearing the flag before leaving stops onResume from showing the dialog
						// again.
						DeviceRemote_Dialog.dismiss();
						// 打开选择设备页面
						if(listID == MediaRenderer)
						{
							UPNPPlayerServer.dialogShowDMR = false;
							sendBRO("SET_CHOOSE_DEVICE_DMR");
							startActivity(new Intent(getApplication(), ChooseDevice.class));
							overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
							MusicList.this.finish();
						}
						else if(listID == MediaServer)
						{
							UPNPPlayerServer.dialogShowDMS = false;
							sendBRO("SET_CHOOSE_DEVICE_DMS");
							startActivity(new Intent(getApplication(), ChooseDevice.class));
							overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
							MusicList.this.finish();
						}

					}
				});

		DeviceRemote_Dialog.setOnKeyListener(
				 new Dialog.OnKeyListener(){ 
				   @Override
				   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				    if(keyCode == KeyEvent.KEYCODE_BACK){
				    	DeviceRemote_Dialog.dismiss();
						// 打开选择设备页面
						if(listID == MediaRenderer)
						{
							UPNPPlayerServer.dialogShowDMR = false;
							sendBRO("SET_CHOOSE_DEVICE_DMR");
							startActivity(new Intent(getApplication(), ChooseDevice.class));
							overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
							MusicList.this.finish();
						}
						else if(listID == MediaServer)
						{
							UPNPPlayerServer.dialogShowDMS = false;
							sendBRO("SET_CHOOSE_DEVICE_DMS");
							startActivity(new Intent(getApplication(), ChooseDevice.class));
							overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
							MusicList.this.finish();
						}
				    }
				    // Every key is consumed, so only back or OK can close the dialog.
				    return true;
				   } 
				   });
		
		DeviceRemote_Dialog.show();
		}
	}
	
	/**
	 * Only the renderer flag is cleared here, even when the dialog was shown for the server.
	 */
	private void dismissDeviceRemoteDialog()
	{
		if (DeviceRemote_Dialog != null && DeviceRemote_Dialog.isShowing()) 
		{
			DeviceRemote_Dialog.dismiss();
			UPNPPlayerServer.dialogShowDMR = false;
		}
	}
	
	/**
	 * The close button in about_dialog has the id title_back_btn.
	 */
	public void showAboutDialog()
	{
		if(About_Dialog == null || !About_Dialog.isShowing()){
		About_Dialog = new Dialog(this, R.style.dialog_style);
		About_Dialog.setContentView(R.layout.about_dialog);
		About_Dialog.setCanceledOnTouchOutside(false);

		about_dialog_ok_button = (Button) About_Dialog
				.findViewById(R.id.title_back_btn);
		about_dialog_ok_button.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						About_Dialog.dismiss();

					}
				});
		
		About_Dialog.show();
		}
	}
	
	/**
	 * Back at top level asks to exit. Below top level it goes up one step, the same as
	 * title_back_btn.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(isTOP[currIndex]){
				showExitDialog();
			}
			else
			{
				ArrayList<String> IDList = UPNPPlayerServer.FOURPAGEArrayListID.get(currIndex);
				int IDListLong = IDList.size();
				if(IDList.size()<=1){
					isTOP[currIndex] = true;
					getPageLoadID(currIndex);
					IDList.clear();
				}else
				{
					String s = IDList.get(IDListLong-1);// 取出列表的最后一个ID
					IDList.remove(IDListLong-1);// 并将最后一个ID删除
				}
				showRefleshDialog();
				
				Message msg = Message.obtain();
				msg.what = MSG_BACK_BROWSE_EVENT;
				Bundle data = new Bundle();
				data.putInt("pageNum",currIndex);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		}
		else if(keyCode == KeyEvent.KEYCODE_HOME)
		{

		}
		else if(keyCode == KeyEvent.KEYCODE_MENU)
		{
			setMenuWindow();
			// Returning false leaves the menu key unconsumed after the popup is shown.
			return false;
		}
		
		// Back, home and any other key are reported as handled.
		return true;
	}
	
	// 获取各个页面对应的容器ID
	private String getPageLoadID(int index)
	{
		String ID = "";
		if(index == 0)
		{
			ID = UPNPPlayerServer.albumContainerID;
		}else if(index == 1)
		{
			ID = UPNPPlayerServer.artistContainerID;
		}else if(index == 2)
		{
			ID = UPNPPlayerServer.playlistContainerID;
		}else if(index == 3)
		{
			ID = UPNPPlayerServer.allContainerID;
		}
		return ID;
	}
	
	// 刷新当前页面的列表以更新封面
	public static void refleshAlbumArt()
	{
		if(currIndex == 0)
		{
			if (albumsListAdapter != null) 
			{
				albumsListAdapter.notifyDataSetChanged();
			}
		}else if(currIndex == 1)
		{
			if (artistsListAdapter != null) 
			{
				artistsListAdapter.notifyDataSetChanged();
			}
		}else if(currIndex == 2)
		{
			if (playListAdapter != null) 
			{
				playListAdapter.notifyDataSetChanged();
			}
		}else if(currIndex == 3 && allListAdapter != null)
		{
			allListAdapter.notifyDataSetChanged();
		}
	}
	
	// albumsList项目的单击事件监听器
	class albumsListItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			// Header and footer rows are recognised by identity with this page's stored views, not
			// by position.
			if(view.equals(headerViewList.get(0)))
			{
				ProgressBar loadProgress = (ProgressBar) view
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) view.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					// 加载更多
					loadMoreList(0, UP,curFilter[0]);
				}
			}
			else if(view.equals(footerViewList.get(0)))
			{
				
				ProgressBar loadProgress = (ProgressBar) view
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) view.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					// 加载更多
					loadMoreList(0, DOWN,curFilter[0]);
				}
			}
			else
			{
				// Subtracting the header count turns the ListView position into an index into
				// AlbumArrayList.
				position = position - albumsListView.getHeaderViewsCount();

				String childNum = (String) AlbumArrayList.get(position).get("NUM");
				if(childNum == null){
					// A track is sent for playback with the album name as its filter.
					SendURItoPlay(0,(String) AlbumArrayList.get(position).get("ID"), (String) AlbumArrayList.get(position).get("Album"));
				}else{
					String title = (String) AlbumArrayList.get(position).get("Album");
					title_info_text[0] = title;
					showRefleshDialog();
					isTOP[0] = false;
					// The window end and the clicked index are saved so back navigation can reload
					// the same rows and scroll to this album.
					lastListPos[0] = curListPos[0];// 记录当前在列表的位置   返回时用到
					lastListIndex[0] = position;// 记录点击查看下一级目录的项目位置  返回时用到
					mLog.wtf(TAG, "MSG_BACK_BROWSE_EVENT 1 "+lastListPos[0]+" : "+lastListIndex[0]);
					Message msg = Message.obtain();
					msg.what = MSG_ALBUM_LIST_BROWSE_EVENT;
					Bundle data = new Bundle();
					data.putString("filter",title);
					data.putInt("pageNum", 0);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		}
	}

	// albumsList项目的长按事件监听器
	class albumsListItemLongClickListener implements
			AdapterView.OnItemLongClickListener 
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			// Header and footer rows are ignored. Returning true consumes the long press, so no
			// click follows.
			if(view.equals(headerViewList.get(0)) || view.equals(footerViewList.get(0)))
			{

			}
			else
			{
				view.setFocusable(false);

				position = position - albumsListView.getHeaderViewsCount();


				String childNum = (String) AlbumArrayList.get(position).get("NUM");
				// Only tracks, rows with a null NUM, offer the add-to-playlist dialog.
				if(childNum == null){
					showAddToPlayListDialog(ADDTOLIST,AlbumArrayList.get(position));
				}
			}

			return true;
		}
	}

	class albumsListOnScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// Saves the first visible row for initListView to restore.
			listScollPos[0] = firstVisibleItem;
			
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			switch (scrollState) 
			{
			// 当不滚动时---空闲状态
			case SCROLL_STATE_IDLE:
				// The load-more checks run only once scrolling stops, so a fling past the edges
				// does not start several loads.
				musicListBusyFlag[0] = false;
				checkFooterView(view,0);
				checkHeaderView(view,0);
				break;
			// 触摸滚动状态---手指在屏幕上滑动
			case SCROLL_STATE_TOUCH_SCROLL:
				musicListBusyFlag[0] = false;
				break;
			// 惯性滚动状态---手指离开屏幕，但是屏幕还在滚动
			case SCROLL_STATE_FLING:
				// The busy flag is true only during a fling and false in every other state.
				musicListBusyFlag[0] = true;
				break;
			default:
				break;
			}
		}
		
	}
	
	// artistsList项目的点击事件监听器
	class artistsListItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			if(view.equals(headerViewList.get(1)))
			{
				ProgressBar loadProgress = (ProgressBar) view
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) view.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					// 加载更多
					loadMoreList(1, UP,curFilter[1]);
				}
			}
			else if(view.equals(footerViewList.get(1)))
			{
				
				ProgressBar loadProgress = (ProgressBar) view
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) view.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					// 加载更多
					loadMoreList(1, DOWN,curFilter[1]);
				}
			}
			else 
			{
				position = position - artistsListView.getHeaderViewsCount();

				String childNum = (String) ArtistArrayList.get(position).get("NUM");
				if(childNum == null){
					// Artists use the Creator field both as the playback filter and as the
					// sub-list title.
					SendURItoPlay(1,(String) ArtistArrayList.get(position).get("ID"), (String) ArtistArrayList.get(position).get("Creator"));
				}else{
					String title = (String) ArtistArrayList.get(position).get("Creator");
					title_info_text[1] = title;
					showRefleshDialog();
					isTOP[1] = false;
					lastListPos[1] = curListPos[1];// 记录当前在列表的位置   返回时用到
					lastListIndex[1] = position;// 记录点击查看下一级目录的项目位置  返回时用到
					Message msg = Message.obtain();
					msg.what = MSG_ARTIST_LIST_BROWSE_EVENT;
					Bundle data = new Bundle();
					data.putString("filter",title);
					data.putInt("pageNum", 1);
					msg.setData(data);
					mHandler.sendMessage(msg);
				}
			}
		}

	}

	// artistsList项目的长按事件监听器
	class artistsListItemLongClickListener implements
			AdapterView.OnItemLongClickListener 
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			if(view.equals(headerViewList.get(1)) || view.equals(footerViewList.get(1)))
			{
				
			}else
			{
				view.setFocusable(false);


				position = position - artistsListView.getHeaderViewsCount();

				String childNum = (String) ArtistArrayList.get(position).get("NUM");
				if (childNum == null) 
				{
					showAddToPlayListDialog(ADDTOLIST,ArtistArrayList.get(position));
				}
			}
			return true;
		}

	}
	
	class artistsListOnScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			listScollPos[1] = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			switch (scrollState) 
			{
			// 当不滚动时
			case SCROLL_STATE_IDLE:
				musicListBusyFlag[1] = false;
				checkFooterView(view,1);
				checkHeaderView(view,1);
				break;
			// 滚动时
			case SCROLL_STATE_TOUCH_SCROLL:
				musicListBusyFlag[1] = false;
				break;
			// 触摸后滚动
			case SCROLL_STATE_FLING:
				musicListBusyFlag[1] = true;
				break;
			default:
				break;
			}
		}
		
	}
	
	// playList项目的点击事件监听器
	class playListItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			// This listener does not test for the header or footer rows. It subtracts the header
			// count and indexes PlayArrayList directly.
			int pos = position - playListView.getHeaderViewsCount();

				String childNum = (String) PlayArrayList.get(pos).get("NUM");
				String itemID = (String) PlayArrayList.get(pos).get("ID");
				Boolean  isExists = false;
				if (PlayArrayList.get(pos).get("isExists") != null) {
					isExists = true;
				}
				if(childNum == null){
					// 记录当前的所有id资源项目
					addToIDList(MyPlayArrayList1ID, PlayArrayList);
					SendURItoPlay(2,itemID,null);
				}else{
					String title = (String) PlayArrayList.get(pos).get("Title");
					title_info_text[2] = title;
					showRefleshDialog();
					isTOP[2] = false;
					// 根据当前播放列表 的编号更新播放列表的UI界面
					refleshPlayListData(itemID);
				}

		}

	}
	
	// playList项目的长按事件监听器
	class playListItemLongClickListener implements AdapterView.OnItemLongClickListener 
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			int pos = position - playListView.getHeaderViewsCount();

			view.setFocusable(false);

			String childNum = (String) PlayArrayList.get(pos).get("NUM");
			String itemID = (String) PlayArrayList.get(pos).get("ID");
			Boolean  isExists = false;
			if (PlayArrayList.get(pos).get("isExists") != null) {
				isExists = true;
			}
			if(childNum == null){
				// 近期播放列表中显示添加项，其余显示移除项
				if(curPlayListID.equals(TopMyPlayArrayList.get(0).get("ID"))){
					showAddToPlayListDialog(ADDTOLIST,PlayArrayList.get(pos));
				}else{
					showAddToPlayListDialog(DELTOLIST,PlayArrayList.get(pos));
				}
			}

			return true;
		}

	}
	
	class playListOnScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			switch (scrollState) 
			{
			// The playlist page runs no load-more checks, since it holds its whole list in memory.
			case SCROLL_STATE_IDLE:
				musicListBusyFlag[2] = false;
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				musicListBusyFlag[2] = false;
				break;
			case SCROLL_STATE_FLING:
				musicListBusyFlag[2] = true;
				break;
			default:
				break;
			}
		}
		
	}
	
	// allList项目的点击事件监听器
	class allListItemClickListener implements AdapterView.OnItemClickListener 
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			if(view.equals(headerViewList.get(3)))
			{
				ProgressBar loadProgress = (ProgressBar) view
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) view.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					// 加载更多
					loadMoreList(3, UP,null);
				}
			}
			else if(view.equals(footerViewList.get(3)))
			{
				
				ProgressBar loadProgress = (ProgressBar) view
						.findViewById(R.id.loading_music_list_progress);
				TextView loadMore = (TextView) view.findViewById(R.id.load_more);
				if (loadProgress.isShown()) 
				{
					loadProgress.setVisibility(View.VISIBLE);
					loadMore.setVisibility(View.INVISIBLE);
					// 加载更多
					loadMoreList(3, DOWN,null);
				}
			}
			else
			{
				view.setFocusable(false);

				position = position - allListView.getHeaderViewsCount();
				String childNum = (String) AllArrayList.get(position).get("NUM");
				if(childNum == null){
					// A track is sent for playback with its own title as the filter.
					SendURItoPlay(3,(String) AllArrayList.get(position).get("ID"), (String) AllArrayList.get(position).get("Title"));
					mLog.w("MusicList", "wocao : "+(String) AllArrayList.get(position).get("Title"));
				}else{
					title_info_text[3] = (String) AllArrayList.get(position).get("Title");
					showRefleshDialog();
					isTOP[3] = false;
					// Opening a container on this page is left to whoever handles
					// ALL_LIST_BROWSE_EVENT. Only the row index is sent.
					Intent intent = new Intent();
					intent.setAction("ALL_LIST_BROWSE_EVENT");
					intent.putExtra("position", position);
					sendBroadcast(intent);
				}
			}
		}
	}
	
	// allList项目的长按事件监听器
	class allListItemLongClickListener implements AdapterView.OnItemLongClickListener 
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long id) 
		{
			if(view.equals(headerViewList.get(3)) || view.equals(footerViewList.get(3)))
			{

			}else
			{
				view.setFocusable(false);

				position = position - allListView.getHeaderViewsCount();

				String childNum = (String) AllArrayList.get(position).get("NUM");
				// As on the other pages, only tracks offer the add dialog.
				if(childNum == null){
					showAddToPlayListDialog(ADDTOLIST,AllArrayList.get(position));
				}
			}
			return true;
		}

	}
	
	class allListOnScrollListener implements AbsListView.OnScrollListener
	{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// Saves the first visible row, as the album and artist pages do.
			listScollPos[3] = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
			switch (scrollState) 
			{
			// 当不滚动时---空闲状态
			case SCROLL_STATE_IDLE:
				musicListBusyFlag[3] = false;
				checkFooterView(view,3);
				checkHeaderView(view,3);
				break;
			// 触摸滚动状态---手指在屏幕上滑动
			case SCROLL_STATE_TOUCH_SCROLL:
				musicListBusyFlag[3] = false;
				break;
			// 惯性滚动状态---手指离开屏幕，但是屏幕还在滚动
			case SCROLL_STATE_FLING:
				musicListBusyFlag[3] = true;
				break;
			default:
				break;
			}
		}
		
	}
	
	// *************************** 上拉刷新/下拉刷新  引起的内容追加时调用 *************************//
	// 1、从数据库中读取需要加入当前列表的数据到 FourTempList
	// 2、调用refleshListData()刷新列表
	private void loadMoreList(int pageNum, int upOrDowm,String filter) 
	{
		// The table name is T followed by the server UDN's identifier with dashes removed: ab-cd
		// gives Tabcd.
		String tableName = "T"+MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity().getUdn().getIdentifierString().replace("-","");
		MusicListDBHelper musicListDBHelper = new MusicListDBHelper(getApplicationContext(),tableName);
		// A null or empty cursor loads nothing and leaves the lists untouched, but both are still
		// closed at the end.
		Cursor c = getCursor(pageNum,musicListDBHelper,tableName,filter);
		if (c != null && c.getCount() != 0) 
		{
			int cursorCount = c.getCount();
			listTotalCount[pageNum] = cursorCount;
			int maxLimit = MAX_LIST_LIMIT[pageNum];
			int halfLimit = MAX_LIST_LIMIT[pageNum] / 2;
			ArrayList<HashMap> mTempArrayList = FourTempList.get(pageNum);
			
			// A window end past the last row, which happens if the result set shrank, returns
			// early without loading.
			if(curListPos[pageNum] + 1 > cursorCount){
				mLog.wtf("loadMoreAllList","loadMoreAllList \u9367\u612d\u7223\u74d2\u546d\u56ad\u947c\u51a8\u6d3f " + pageNum
						+ " " + curListPos[pageNum]);
				c.close();
				musicListDBHelper.close();
				return;
			}
			
			if(upOrDowm == UP)
			{
				// UP reads only when the window does not begin at row 0, that is when curListPos
				// is 100 or more.
				if(curListPos[pageNum] >= maxLimit)
				{
					// With a limit of 100, movePos is curListPos minus 149. Window end 199 gives
					// 50: rows 50 to 99 are read and the end moves to 149. End 149 gives 0: rows 0
					// to 49 are read and the end becomes 99.
					int movePos = curListPos[pageNum] - (maxLimit+halfLimit-1);// 获取当前列表要加载的起始位置
					int i = 0;
					int loadCount = halfLimit;// 默认追加 一半item的高度
					if(movePos > 0)// 当movePos > 0 表示前方有空间以供加载数据
					{
						isListTop[pageNum] = false;// 表示加载这次数据后列表并未回到最顶端
						curListPos[pageNum] = curListPos[pageNum] - halfLimit;
					}else if(movePos == 0)// 当movePos == 0 说明前方刚好可以加载一半的数据
					{
						loadCount = halfLimit;
						curListPos[pageNum] = maxLimit-1;// 下拉加载后列表回到头部
						mLog.wtf("loadMoreAllList","loadMoreAllList \u9352\u6c2c\u30bd\u9352\u4f34\u300a\u95ae\ufffd ");
						isListTop[pageNum] = true;
					}else if(movePos < 0)// 当movePos < 0 表明前方的数据必须通过截取来完成
					{
						// Window end 120 gives movePos -29: loadCount becomes 21 and rows 0 to 20
						// are read. The merge then drops 21 rows from the end, leaving rows 0 to
						// 99.
						loadCount = loadCount + movePos;
						movePos = 0;// 从0开始加载
						curListPos[pageNum] = maxLimit-1;// 下拉加载后列表回到头部
						mLog.wtf("loadMoreAllList","loadMoreAllList \u9352\u4f34\u300a\u95ae\ue7d2\u7d19\u7f02\u2544\u7e58\u951b\ufffd");
						isListTop[pageNum] = true;
					}
					c.moveToPosition(movePos);
					do {
						mTempArrayList.add(getHashMapFromCursor(c));
						i++;
						if (i >= loadCount) {
							break;
						}
					} while (c.moveToNext());
				}
			}else if(upOrDowm == DOWN)
			{
				// The read starts after the window's last row. curListPos 99 reads rows 100 to
				// 149.
				if(c.moveToPosition(curListPos[pageNum])){
					int i = 0;
					if(curListPos[pageNum] == 0){// 从 0 开始
						c.moveToPosition(-1);// 让指针回到原点，即列表头部前方的一个位置处
						// 那么  即使 第一个位置 已经有数据，但是使用下面的moveToNext函数时，会将读取的数据添加到列表中
						// 并且移动指针到 0 处
					}
					while (c.moveToNext()) {// moveToNext 是先移动指针再取值的
						mTempArrayList.add(getHashMapFromCursor(c));
						i++;
						if(i >= halfLimit){
							break;
						}
					}
					// i >= halfLimit   说明 下方列表已经加载了一半的数据
					// 便可以修改记录位置的 curListPos[pageNum] 值
					if(i >= halfLimit){
						// Reading one row past the batch tells whether more data exists. With a
						// row count of 250 and an end of 99, row 150 exists, so the new end is
						// 149.
						if(c.moveToNext())// 判断后面是否还有数据
						{
							i = i + 1;
						}
						if(i > halfLimit){
							curListPos[pageNum] = c.getPosition()-1;
							isListBtm[pageNum] = false;
						}else if(i == halfLimit){
							// The branch where exactly 50 rows remained, and the branch where
							// fewer did, both set the end to the last row. The general rule below
							// then marks the page as at its bottom.
							curListPos[pageNum] = cursorCount-1;
							mLog.wtf("loadMoreAllList","loadMoreAllList \u9352\u6c2c\u30bd\u9352\u677f\u7c33\u95ae\ufffd ");
							isListBtm[pageNum] = false;
						}
					}else if(i < halfLimit){
						curListPos[pageNum] = cursorCount-1;
						mLog.wtf("loadMoreAllList","loadMoreAllList \u9352\u677f\u7c33\u95ae\ue7d2\u7d19\u7f02\u2544\u7e58\u951b\ufffd");
						isListBtm[pageNum] = false;
					}
				}
			}else if(upOrDowm == RELOAD)
			{
				int i = 0;
				// 如果curPos大于或等于maxLimit-1 那么从curPos - maxLimit + 1开始往后取maxLimit条数
				// 否则从0 开始往后取maxLimit 条数
				int movePos = 0;
				// The window ends at curListPos and spans at most 100 rows. End 149 reads rows 50
				// to 149, while end 0 reads from row 0.
				if(curListPos[pageNum] - maxLimit + 1 >= 0){
					movePos = curListPos[pageNum] - maxLimit + 1;
				}
				c.moveToPosition(movePos);// 移动到起始位置
				do {
					mTempArrayList.add(getHashMapFromCursor(c));
					i++;
					if(i >= maxLimit){
						break;
					}
				} while (c.moveToNext());
				// After a full batch the cursor rests on the last row read. A short batch leaves
				// it one past the end, hence the minus 1: 30 rows give an end of 29.
				if(i >= maxLimit){
					curListPos[pageNum] = c.getPosition();
				}else
				{
					curListPos[pageNum] = c.getPosition() - 1;// 当前最后一个item的位置
				}
			}
			// This general rule replaces the flags set in the branches above. An end of 100 or
			// more means the window does not start at row 0, and an end before the last row means
			// more rows follow.
			if(curListPos[pageNum] - maxLimit >= 0){
				isListTop[pageNum] = false;// 是否处于列表最顶端
			}else
			{
				isListTop[pageNum] = true;
			}
			if(curListPos[pageNum] < cursorCount-1){
				isListBtm[pageNum] = false;// 是否处于列表最底端
			}else
			{
				isListBtm[pageNum] = true;
			}

			mLog.wtf("loadMoreAllList", "loadMoreAllList curPos=" + curListPos[pageNum] + " isListTop[pageNum] "+isListTop[pageNum]+" isListBtm[pageNum] "+isListBtm[pageNum]+" cursorCount "+cursorCount);
			// The merge runs only when the cursor held rows, so an empty result never clears the
			// shown list.
			refleshListData(pageNum, upOrDowm);
		}
		c.close();
		musicListDBHelper.close();
	}
	// ***********************************************************************************//
	private HashMap getHashMapFromCursor(Cursor c){
		HashMap retHash = new HashMap();
		String[] dataNames = c.getColumnNames();
		for(String name : dataNames){
			if(!name.equals("_id")){
				retHash.put(name,c.getString(c.getColumnIndex(name)));
			}
		}
		return retHash;
	}
	/**
	 * Picks the query for a page and filter. Page 2 gets no cursor: its callers shown fill the
	 * playlist page through refleshPlayListData instead.
	 */
	private Cursor getCursor(int pageNum,MusicListDBHelper musicListDBHelper,String tableName,String filter){
		Cursor c = null;
		switch(pageNum)
		{
		case 0:
			if(filter == null)
			{
				c = musicListDBHelper.getAlbumDisplayInfo(tableName);
			}else
			{
				c = musicListDBHelper.getAlbumMusicInfo(tableName, filter);
			}
			break;
		case 1:
			if(filter == null)
			{
				c = musicListDBHelper.getArtistDisplayInfo(tableName);
			}else
			{
				c = musicListDBHelper.getArtistMusicInfo(tableName, filter);
			}
			break;
		case 2:
			break;
		case 3:
			c = musicListDBHelper.getMusicDisplayInfo(tableName,0,null);
			break;
		default:
			break;
		}
		return c;
	}

	/**
	* 动画效果，绘制歌曲从点击位置移动到"播放列表"页卡头标处
	* @param location 动画起点位置的数组
	*/
	private void addMusicToPlayListAnim(int[] location)
	{
		int loc[] = new int[2];
		playlistsTab.getLocationOnScreen(loc);

		Animation moveAnimation = new TranslateAnimation(location[0], loc[0] + 10
				* density, location[1] - 24 * density, loc[1]);// 动画
		moveAnimation.setDuration(250);
		moveAnimation.setRepeatCount(0);

		Animation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		rotateAnimation.setDuration(300);
		rotateAnimation.setRepeatCount(10);
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.addAnimation(moveAnimation);

		animationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				
			}

		});
		animationSet.setStartOffset(100);// 动画开始时间
		animationSet.start();
	}
	
	private PowerManager powerManager=null;
	/**
	 * Created in onCreate, acquired in onResume and released in onPause.
	 */
	private PowerManager.WakeLock wakeLock=null; 
}
