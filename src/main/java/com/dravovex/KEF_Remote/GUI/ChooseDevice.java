/*
 * Lets the user pick a media renderer and then a media server (or the "Internet Radio" / "Online
 * Music" sources) from device lists held by UPNPPlayerServer, and records each choice in
 * MainActivity.UPNP_PROCESSOR and SharedPreferences. The two lists sit on pages of a ViewPager;
 * currIndex tracks the page, and checkChoosenDevice moves between pages or on to MusicList once
 * both choices are made. A BroadcastReceiver registered in onStart handles page switches, refresh
 * completion and network loss. Network loss arms a timer that shuts the app down after five
 * minutes unless the network returns. Dialogs for exit, refresh, about and shutdown are rebuilt on
 * demand, and a new one is never stacked over one that is showing.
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
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravovex.KEF_Remote.CrashReport.CrashHandler;
import com.dravovex.KEF_Remote.System.MyAppList;
import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.model.types.UDN;

public class ChooseDevice extends Activity {
	/**
	 * Also serves as the key under which the create/destroy flag is stored in the "Activity Create
	 * STU" preferences.
	 */
	private final String TAG = ChooseDevice.class.getSimpleName();

	private TextView title_text = null;
	private Button title_reflesh_button = null;
	private Button title_back_button = null;
	private Button title_menu_button = null;
	
	private Button menu_chance_server = null;
	private Button menu_chance_speaker = null;
	private Button menu_about = null;
	private Button menu_exit = null;
	
	Dialog Exit_Dialog = null;
	private TextView dialog_title = null;
	private Button exit_dialog_ok_button = null;
	private Button exit_dialog_cancel_button = null;
	
	Dialog Reflesh_Dialog = null;
	private TextView reflesh_dialog_title = null;
	private Button reflesh_dialog_cancel_button = null;

	Dialog SetDevice_Dialog = null;
	private TextView setdevice_dialog_title = null;
	private Button setdevice_dialog_ok_button = null;

	Dialog About_Dialog = null;
	private Button about_dialog_ok_button = null;
	AboutDialog aboutDialog = null;

	Dialog ShutDown_Dialog = null;
	private TextView shutDown_dialog_title = null;
	
	private PopupWindow MenuWindow;

	private ListView DMRListView;
	private ListView DMSListView;
	/**
	 * Static so that refleshDeviceList can be called without an instance; both are replaced each
	 * time initListView runs.
	 */
	private static DeviceListAdapter DMRListAdapter;
	private static DeviceListAdapter DMSListAdapter;

	private ViewPager mPager;
	private List<View> listViews;

	private Dialog WifiDisconDialog = null;
	private Button dialog_button_1 = null;
	private Button dialog_button_2 = null;

	private TimerTask wifiDisConnectShutdown;
	/**
	 * The true argument makes the timer thread a daemon. The field is cancelled and replaced
	 * whenever the shutdown countdown is armed or cancelled, and it is null after onDestroy.
	 */
	private Timer wifiDisConnectShutdownTimer = new Timer(true);
	/**
	 * Stops a second registration when onStart runs again after onStop.
	 */
	private boolean isReceiverRegistered = false;
	
	private MyPagerAdapter myPagerAdapter = null;
	/**
	 * Index of the visible page: 0 for the renderer list, 1 for the server list.
	 */
	private int currIndex = 0;

	private View DMRPageLayout = null;
	private View DMSPageLayout = null;

	/**
	 * These two values serve as page indices, as device-type codes for DeviceListAdapter and
	 * SaveChooseDevice, and as listID values for the dialogs.
	 */
	private int MediaRenderer = 0;
	private int MediaServer = 1;

	/**
	 * Row last chosen in this activity, or -1 for none; tapping that row again clears the choice
	 * instead of setting it.
	 */
	private int curDMSpos = -1;
	private int curDMRpos = -1;

	/**
	 * Name of the preferences file that holds the chosen devices under the keys "MediaServer" and
	 * "MediaRenderer".
	 */
	private String SaveChooseDevice = "SaveChooseDevice";

	private int BTN_CHANGE_STYLE_1 = 1;
	private int BTN_CHANGE_STYLE_2 = 2;
	private int BTN_CHANGE_STYLE_3 = 3;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(this);

		mLog.wtf(TAG, TAG + " onCreate ");
		// Runs before any layout work, because a failed check ends the process at once.
		checkActivityCreat();
		MyAppList.getInstance().addActivity(this);
		// Window features must be requested before setContentView adds content, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_device);
		
		// Builds mPager and the lists; the setCurrentItem call and the title logic below depend on
		// it.
		InitViewPager();
		
		mPager.setCurrentItem(currIndex);
		
		title_text = (TextView) findViewById(R.id.title_text);
		if (currIndex ==  MediaRenderer) {
			title_text.setText(R.string.Choose_MediaRenderer);
		} else if (currIndex ==  MediaServer) {
			title_text.setText(R.string.Choose_MediaServer);
		}

		aboutDialog = new AboutDialog(this);
		
		title_menu_button = (Button) findViewById(R.id.title_menu_btn);
		ButtonChanged.setButtonFocusChanged(title_menu_button, BTN_CHANGE_STYLE_1);
		title_menu_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMenuWindow();
			}
		});

		title_reflesh_button = (Button) findViewById(R.id.title_reflesh_btn);
		ButtonChanged.setButtonFocusChanged(title_reflesh_button, BTN_CHANGE_STYLE_1);
		title_reflesh_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes when the receiver gets REFLESH_DEVICE_FIN or the user cancels;
				// the broadcast below asks another component to start the search.
				showRefleshDialog(currIndex);

				sendBRO("DEVICE_REFLESH_START");
			}
		});

		title_back_button = (Button) findViewById(R.id.title_back_btn);
		ButtonChanged.setButtonFocusChanged(title_back_button, BTN_CHANGE_STYLE_1);
		title_back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkChoosenDevice();
			}
		});
	}

    /**
     * Hides the navigation bar only on API levels above GINGERBREAD_MR1 (10), because
     * setSystemUiVisibility appeared after that level.
     */
    private void enterLightsOutMode(Window window) {   
        int currentApiVersion = Build.VERSION.SDK_INT;   
		if (currentApiVersion > Build.VERSION_CODES.GINGERBREAD_MR1){
			mLog.wtf(TAG, "enterLightsOutMode !!!!!!!");
       		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);   
       }   
    }   

	/**
	 * Decides where the back action leads from the current page. Renderer page: with a renderer
	 * chosen, go to the server page unless a server or a radio/online source is already chosen, in
	 * which case open MusicList; with no renderer, offer to exit. Server page: with no server and
	 * no radio/online source, go back to the renderer page; otherwise open MusicList if a renderer
	 * exists, else return to the renderer page.
	 */
	private void checkChoosenDevice() {
		if (currIndex ==  MediaRenderer) {
			if (MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null) {
				// "Internet Radio" and "Online Music" need no DMS, so either counts as a server
				// choice here.
				if ((MainActivity.UPNP_PROCESSOR.getCurrentDMS() == null) && !(UPNPPlayerServer.SERVER_TYPE.equals("Internet Radio") || UPNPPlayerServer.SERVER_TYPE.equals("Online Music"))) {
					currIndex =  MediaServer;
					mPager.setCurrentItem(currIndex);
					changeTitle(currIndex);
				} else {
					// CHOOSE_DEVICE_CLO tells listeners this screen is closing, and finish()
					// removes it from the back stack before the transition is overridden.
					startActivity(new Intent(getApplication(), MusicList.class));
					sendBRO("CHOOSE_DEVICE_CLO");
					finish();
					overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
				}
			} else {
				showExitDialog();
			}
		} else if (currIndex ==  MediaServer) {
			if ((MainActivity.UPNP_PROCESSOR.getCurrentDMS() == null) && !(UPNPPlayerServer.SERVER_TYPE.equals("Internet Radio") || UPNPPlayerServer.SERVER_TYPE.equals("Online Music"))) {
				currIndex = MediaRenderer;
				mPager.setCurrentItem(currIndex);
				changeTitle(currIndex);
			} else if (MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null) {
				startActivity(new Intent(getApplication(), MusicList.class));
				sendBRO("CHOOSE_DEVICE_CLO");
				finish();
				overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
			} else {
				currIndex = MediaRenderer;
				mPager.setCurrentItem(currIndex);
				changeTitle(currIndex);
			}
		}
	}

	/**
	 * onCreate writes "YES" and onDestroy writes "NO", so on the next create any stored value
	 * other than "NO" makes this call exit the process.
	 */
	private void checkActivityCreat() {
		if (!checkActivityCreatError().equals("NO")) {
			mLog.wtf(TAG, TAG + " 程序加载错误 " + checkActivityCreatError());
			System.exit(0);
		} else {
			mLog.wtf(TAG, TAG + " 程序加载成功 ");
		}
		// Written after the check, so the value checked is always the one left by the previous
		// instance.
		setActivityCreat("YES");
	}
	private String checkActivityCreatError() {
		SharedPreferences sp = getSharedPreferences("Activity Create STU", Context.MODE_PRIVATE);
    	// The second argument is the value returned when nothing is stored under TAG.
    	return sp.getString(TAG, "木有数据");
	} 
	private void setActivityCreat(String isCreate) {
		SharedPreferences sp = getSharedPreferences("Activity Create STU", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(TAG, isCreate);
		// commit() writes synchronously, so the flag is on disk before the following lifecycle
		// step runs.
		editor.commit();
    } 

	@Override
	protected void onDestroy() {
		mLog.wtf(TAG, TAG + "  ShutDown !!!!!!!!");
		setActivityCreat("NO");
		if (wifiDisConnectShutdownTimer != null) {
			// Cancelling stops any pending shutdown task, so it cannot touch this activity after
			// it is destroyed.
			wifiDisConnectShutdownTimer.cancel();  
			wifiDisConnectShutdownTimer = null;
		}
		mLog.wtf(TAG, TAG + "   unregisterReceiver start  !!!!!!!!");
		// The receiver is registered on the first onStart and unregistered only here.
		unregisterReceiver(ChooseDeviceBro);
		mLog.wtf(TAG, TAG + "   unregisterReceiver fin  !!!!!!!!");
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.wtf(TAG, TAG + " onStart ");

		IntentFilter filter = new IntentFilter();
		filter.addAction("SWITCH_DEVICE_LIST");
		filter.addAction("REFLESH_DEVICE_FIN");
		filter.addAction("NO_NETWORK_FOUND");
		filter.addAction("FOUND_NETWORK_CONNECT");
		filter.addAction("android.intent.action.PACKAGE_RESTARTED");
		
		// Registered once, on the first start; this pairs with unregisterReceiver in onDestroy.
		if (!isReceiverRegistered) {
			registerReceiver(ChooseDeviceBro, filter);
			isReceiverRegistered = true;
		}

		// Sent on every start, not only the first one, so listeners learn each time the screen
		// returns to the foreground.
		Intent intent = new Intent();
        intent.setAction("CHOOSE_DEVICE_START");  
        sendBroadcast(intent);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLog.wtf(TAG, TAG + " onResume ");
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs on the main thread, so it can change the pager and dialogs directly.
	 */
	private BroadcastReceiver ChooseDeviceBro = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
        	mLog.i(TAG, "口口口口口口ChooseDeviceBro  ："+ i.getAction() );
            if (i.getAction().equals("SWITCH_DEVICE_LIST")) {
				// The page index comes from the shared field UPNPPlayerServer.set_device_page,
				// which onPageSelected also writes.
				currIndex = UPNPPlayerServer.set_device_page;
				mPager.setCurrentItem(currIndex);
				changeTitle(currIndex);
			}
            else if (i.getAction().equals("REFLESH_DEVICE_FIN")) {
				if (Reflesh_Dialog != null) {
					Reflesh_Dialog.dismiss();
				}
			} else if (i.getAction().equals("NO_NETWORK_FOUND")) {
				showWifiDisconDialog();
				// wifiDisConnectShutdownTimer only arms a countdown when none is pending, so
				// repeated NO_NETWORK_FOUND broadcasts do not restart it.
				wifiDisConnectShutdownTimer();
			} else if (i.getAction().equals("FOUND_NETWORK_CONNECT")) {
				dismissWifiDisconDialog();
				closeWifiDisConnectShutdownTimer();
			} else if (i.getAction().equals("android.intent.action.PACKAGE_RESTARTED")) {
				mLog.wtf(TAG, "检测到被关闭");
			}
		}
    };

	private void sendBRO(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * Builds a two-page pager (index 0 renderers, index 1 servers) and wires the lists before
	 * attaching the adapter.
	 */
	private void InitViewPager() {
		mPager = (ViewPager) findViewById(R.id.vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		// The same layout is inflated twice, so each page has its own R.id.musiclist ListView.
		DMRPageLayout = mInflater.inflate(R.layout.song_page_layout, null);
		DMSPageLayout = mInflater.inflate(R.layout.song_page_layout, null);

		listViews.add(DMRPageLayout);
		listViews.add(DMSPageLayout);
		
		initListView(listViews);
		myPagerAdapter = new MyPagerAdapter(this,listViews);
		mPager.setAdapter(myPagerAdapter);
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new DevicePageChangeListener());
	}
	public class DevicePageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
            // Only updates while both pages are present; after changeTitle cuts the list to one
            // page, swipes no longer change currIndex or set_device_page.
            if (listViews.size()==2) {
                currIndex = position;
                UPNPPlayerServer.set_device_page = currIndex;
            }
		}
	}

	/**
	 * Pages are the views themselves: instantiateItem returns the view as its key, and
	 * isViewFromObject compares by identity.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;
		public Context myCon;

		public MyPagerAdapter(Context con, List<View> mListViews) {
			this.mListViews = mListViews;
			myCon = con;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View pageview, int pagenum) {
			// Adds the page at child index 0 only when it exists; the return below still indexes
			// the list.
			if (pagenum < mListViews.size()) {
				((ViewPager) pageview).addView(mListViews.get(pagenum), 0);
			}
			return mListViews.get(pagenum);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		/**
		 * POSITION_NONE makes every notifyDataSetChanged remove and re-create all pages, which
		 * changeTitle relies on to swap pages.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	private void initListView(List<View> mListViews) {
		int pagenum = 0;
		DMRListView = (ListView) mListViews.get(pagenum).findViewById(R.id.musiclist);
		// The adapters read the shared UPNPPlayerServer lists directly, so later changes show
		// after notifyDataSetChanged.
		DMRListAdapter = new DeviceListAdapter(this, UPNPPlayerServer.DMRArrayList, MediaRenderer);
		DMRListView.setAdapter(DMRListAdapter);
		DMRListView.setOnItemClickListener(new DMRListItemClickListener());

		pagenum = 1;
		DMSListView = (ListView) mListViews.get(pagenum).findViewById(R.id.musiclist);
		DMSListAdapter = new DeviceListAdapter(this, UPNPPlayerServer.DMSArrayList, MediaServer);
		DMSListView.setAdapter(DMSListAdapter);
		DMSListView.setOnItemClickListener(new DMSListItemClickListener());
	}

	class DMRListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// The row position indexes UPNPPlayerServer.DMRArrayList, so the adapter must list
			// that array in order.
			UDN udn = (UDN) UPNPPlayerServer.DMRArrayList.get(position).get("UDN");
	
			// A second tap on the same row clears the renderer and resets curDMRpos to -1.
			if (curDMRpos == position) {
				MainActivity.UPNP_PROCESSOR.clrCurrentDMR();
				curDMRpos = -1;
			} else {
				MainActivity.UPNP_PROCESSOR.setCurrentDMR(udn);
				sendBRO("CHOOSE_DEVICE_DMR_CHANCE");
	
				SaveChooseDevice(udn, MediaRenderer);
	
				curDMRpos = position;
				// May start MusicList and finish this activity, or move to the server page, so the
				// code below can run on a finishing activity.
				checkChoosenDevice();
			}
	
			// Only the map at index 0 gets "change" set to true, and only when the list is not
			// empty.
			if (UPNPPlayerServer.DMRArrayList.size() != 0) {
				HashMap value = UPNPPlayerServer.DMRArrayList.get(0);
				value.put("change", true);
			}
			mLog.i(TAG, "choose dmr :  " + MainActivity.UPNP_PROCESSOR.getCurrentDMR());
	
			DMRListAdapter.notifyDataSetChanged();
			// Flags the music list for reloading, since the chosen device has changed.
			UPNPPlayerServer.needRefleshMusicList = true;
		}
	}
	
	class DMSListItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
			// value is the live map from the list, so the "change" flags put into it show on the
			// next adapter refresh.
			HashMap value = UPNPPlayerServer.DMSArrayList.get(position);
			UDN udn = (UDN) value.get("UDN");
			String type = (String) value.get("Type_Name");			

			// clone() copies only the list, so the loop clears "change" on the same maps the
			// adapter shows.
			ArrayList<HashMap> cloneArray = (ArrayList<HashMap>) UPNPPlayerServer.DMSArrayList.clone();
			
			for (HashMap v : cloneArray) {
				v.put("change", false);
			}
		
			// Tapping the selected row again clears the server, empties SERVER_TYPE and unmarks
			// the row.
			if (curDMSpos == position) {
				MainActivity.UPNP_PROCESSOR.clrCurrentDMS();
				curDMSpos = -1;
				UPNPPlayerServer.SERVER_TYPE = "";
				value.put("change", false);
			} else {
				// Radio and online entries have no UDN; they clear any DMS and are stored by type
				// name instead.
				if (udn == null && (type.equals("Internet Radio"))) {
					MainActivity.UPNP_PROCESSOR.clrCurrentDMS();
					value.put("change", true);
					UPNPPlayerServer.SERVER_TYPE = "Internet Radio";
					
					SaveChooseDevice("Internet Radio");
					checkChoosenDevice();
				} else if (udn == null && (type.equals("Online Music"))) {
					MainActivity.UPNP_PROCESSOR.clrCurrentDMS();
					value.put("change", true);
					UPNPPlayerServer.SERVER_TYPE = "Online Music";

					SaveChooseDevice("Online Music");
					checkChoosenDevice();
				} else {
					UPNPPlayerServer.SERVER_TYPE = "MediaServer";
					MainActivity.UPNP_PROCESSOR.setCurrentDMS(udn);
	
					// Only this branch stores a UDN; the radio and online branches store their
					// type name under the same "MediaServer" key.
					SaveChooseDevice(udn, MediaServer);
	
					checkChoosenDevice();
					mLog.i(TAG, "choose dms :  " + MainActivity.UPNP_PROCESSOR.getCurrentDMS());
				}
				// Runs for every new selection, after checkChoosenDevice may already have finished
				// the activity.
				sendBRO("CHOOSE_DEVICE_DMS_CHANCE");
				curDMSpos = position;
			}
	
			DMSListAdapter.notifyDataSetChanged();
			UPNPPlayerServer.needRefleshMusicList = true;
		}
	}

	/**
	 * Stores the UDN's identifier string under "MediaServer" or "MediaRenderer"; any other
	 * deviceType writes nothing, though the empty edit is still committed.
	 */
	private void SaveChooseDevice(UDN udn, int deviceType) {
		SharedPreferences sp = getSharedPreferences(SaveChooseDevice, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (deviceType == MediaServer)
			editor.putString("MediaServer", udn.getIdentifierString());
		else if (deviceType == MediaRenderer)
			editor.putString("MediaRenderer", udn.getIdentifierString());
		editor.commit();
	}
	
	/**
	 * Overwrites the stored server UDN with a source name such as "Online Music".
	 */
	private void SaveChooseDevice(String deviceType) {
		SharedPreferences sp = getSharedPreferences(SaveChooseDevice, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString("MediaServer", deviceType);

		editor.commit();
	}

	/**
	 * Besides the title, replaces the pager's contents with the single chosen page; with
	 * POSITION_NONE the pager rebuilds, so only that list stays reachable by swiping.
	 */
	private void changeTitle(int Index) {
		if (Index == MediaRenderer) {
			title_text.setText(R.string.Choose_MediaRenderer);
			listViews.clear();
			listViews.add(DMRPageLayout);
			myPagerAdapter.notifyDataSetChanged();
		} else if (Index == MediaServer){
			title_text.setText(R.string.Choose_MediaServer);
			listViews.clear();
			listViews.add(DMSPageLayout);
			myPagerAdapter.notifyDataSetChanged();
		}
	}
	
	public class refleshListTask extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
	
	/**
	 * Needs an instance to have run initListView first; before that both static adapters are null.
	 */
	public static void refleshDeviceList() {
		DMRListAdapter.notifyDataSetChanged();
		DMSListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Inflates a new menu view and popup on every call, shown full screen and anchored below the
	 * menu button.
	 */
	public void setMenuWindow() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		menuView = inflater.inflate(R.layout.menu_layout, null);

		menu_chance_server = (Button) menuView.findViewById(R.id.menu_chance_server);
		menu_chance_speaker = (Button) menuView.findViewById(R.id.menu_chance_speaker);
		menu_about = (Button) menuView.findViewById(R.id.menu_about);
		menu_exit = (Button) menuView.findViewById(R.id.menu_exit);

		MenuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		MenuWindow.setFocusable(true);
		MenuWindow.setOutsideTouchable(true);

		// An empty background drawable lets the focusable, outside-touchable popup close on
		// outside touches and Back.
		MenuWindow.setBackgroundDrawable(new BitmapDrawable());
		MenuWindow.setAnimationStyle(0); // 动画， style

		MenuWindow.showAsDropDown(title_menu_button);

		menu_chance_server.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MenuWindow != null){
					MenuWindow.dismiss();
				}
				
				// Switching is blocked only when the current page still lacks its own device.
				// Example: on page 0 with no DMR, the first test passes (currIndex is not 1) but
				// the second fails, so the page stays.
				if ((MainActivity.UPNP_PROCESSOR.getCurrentDMS() != null) || currIndex !=  MediaServer) {
					if ((MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null) || currIndex !=  MediaRenderer) {
						currIndex =  MediaServer;
						mPager.setCurrentItem(currIndex);
						changeTitle(currIndex);
					}
				}
			}
		});
		menu_chance_speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MenuWindow != null)
					MenuWindow.dismiss();
				if ((MainActivity.UPNP_PROCESSOR.getCurrentDMS() != null) || currIndex !=  MediaServer) {
					if ((MainActivity.UPNP_PROCESSOR.getCurrentDMR() != null) || currIndex !=  MediaRenderer) {
						currIndex =  MediaRenderer;
						mPager.setCurrentItem(currIndex);
						changeTitle(currIndex);
					}
				}
			}
		});
		menu_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MenuWindow != null){
					MenuWindow.dismiss();
				}
				aboutDialog.show();
			}
		});
		menu_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (MenuWindow != null){
					MenuWindow.dismiss();
				}
				showExitDialog();
			}
		});
	}

	/**
	 * Builds a new dialog only when none is showing, so repeated calls never stack dialogs.
	 */
	public void showExitDialog() {
		if (Exit_Dialog == null || !Exit_Dialog.isShowing()) {
			Exit_Dialog = new Dialog(this, R.style.dialog_style);
			Exit_Dialog.setContentView(R.layout.dialog_layout);
			Exit_Dialog.setCanceledOnTouchOutside(false);
			
			dialog_title = (TextView) Exit_Dialog.findViewById(R.id.dialog_title);
			dialog_title.setText(R.string.exit_dialog_title);
			
			exit_dialog_ok_button = (Button) Exit_Dialog.findViewById(R.id.dialog_button_1);
			exit_dialog_ok_button.setText(R.string.dialog_ok);
			exit_dialog_ok_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Exit_Dialog.dismiss();
					// The shutdown dialog also sends the app to the home screen; SHUT_DOWN_ALL
					// asks other components to stop.
					showShutDownDialog();

					sendBRO("SHUT_DOWN_ALL");
				}
			});
			exit_dialog_cancel_button = (Button) Exit_Dialog.findViewById(R.id.dialog_button_2);
			exit_dialog_cancel_button.setText(R.string.dialog_cancel);
			exit_dialog_cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Exit_Dialog.dismiss();
				}
			});
			Exit_Dialog.show();
		}
	}

	/* 0----DMR, 1----DMS */
	public void showRefleshDialog(int listID) {
		// Dismissed from the receiver on REFLESH_DEVICE_FIN or by its cancel button.
		if (Reflesh_Dialog == null || !Reflesh_Dialog.isShowing()) {
			Reflesh_Dialog = new Dialog(this, R.style.dialog_style);
			Reflesh_Dialog.setContentView(R.layout.dialog_reflesh);
			Reflesh_Dialog.setCanceledOnTouchOutside(false);

			ProgressBar pr = (ProgressBar) Reflesh_Dialog.findViewById(R.id.reflesh_progressBar);
			pr.setVisibility(2);
			reflesh_dialog_title = (TextView) Reflesh_Dialog.findViewById(R.id.dialog_title);
			if (listID == MediaRenderer)
				reflesh_dialog_title.setText(R.string.dialog_reflesh_renderer);
			else if (listID == MediaServer)
				reflesh_dialog_title.setText(R.string.dialog_reflesh_server);
			
			reflesh_dialog_cancel_button = (Button) Reflesh_Dialog.findViewById(R.id.dialog_reflesh_button);
			reflesh_dialog_cancel_button.setText(R.string.dialog_cancel);
			reflesh_dialog_cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Reflesh_Dialog.dismiss();
				}
			});
			Reflesh_Dialog.show();
		}
	}

	/* 0----DMR, 1----DMS */
	public void showSetDevciceDialog(int listID) {
		// Reuses the refresh layout with the progress bar hidden, as a plain notice with an OK
		// button.
		if (SetDevice_Dialog == null || !SetDevice_Dialog.isShowing()) {
			SetDevice_Dialog = new Dialog(this, R.style.dialog_style);
			SetDevice_Dialog.setContentView(R.layout.dialog_reflesh);
			SetDevice_Dialog.setCanceledOnTouchOutside(false);
			
			setdevice_dialog_title = (TextView) SetDevice_Dialog.findViewById(R.id.dialog_title);
			if (listID == MediaRenderer)
				setdevice_dialog_title.setText(R.string.dialog_setdevice_renderer);
			else if (listID == MediaServer)
				setdevice_dialog_title.setText(R.string.dialog_setdevice_server);
			
			ProgressBar pr = (ProgressBar) SetDevice_Dialog.findViewById(R.id.reflesh_progressBar);
			pr.setVisibility(View.INVISIBLE);
			setdevice_dialog_ok_button = (Button) SetDevice_Dialog.findViewById(R.id.dialog_reflesh_button);
			setdevice_dialog_ok_button.setText(R.string.dialog_ok);
			setdevice_dialog_ok_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SetDevice_Dialog.dismiss();
				}
			});
			SetDevice_Dialog.show();
		}
	}

	public void showAboutDialog() {
		if (About_Dialog == null || !About_Dialog.isShowing()) {
			About_Dialog = new Dialog(this, R.style.dialog_style);
			About_Dialog.setContentView(R.layout.about_dialog);
			About_Dialog.setCanceledOnTouchOutside(false);
			
			
			// The close button reuses the id title_back_btn from the about layout.
			about_dialog_ok_button = (Button) About_Dialog.findViewById(R.id.title_back_btn);
			about_dialog_ok_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					About_Dialog.dismiss();
				}
			});
			About_Dialog.show();
		}
	}
	
	/**
	 * Shares the dialog_title field with the exit dialog, so the field holds whichever dialog was
	 * built last.
	 */
	public void showWifiDisconDialog() {
		if (WifiDisconDialog == null || !WifiDisconDialog.isShowing()) {
			WifiDisconDialog = new Dialog(this, R.style.dialog_style);
			WifiDisconDialog.setContentView(R.layout.dialog_layout);
			WifiDisconDialog.setCanceledOnTouchOutside(false);
			
			dialog_title = (TextView) WifiDisconDialog.findViewById(R.id.dialog_title);
			dialog_title.setText(R.string.wifi_dialog_title);
			
			dialog_button_1 = (Button) WifiDisconDialog.findViewById(R.id.dialog_button_1);
			dialog_button_1.setText(R.string.wifi_dialog_button_1);
			dialog_button_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
			});
			dialog_button_2 = (Button) WifiDisconDialog.findViewById(R.id.dialog_button_2);
			dialog_button_2.setText(R.string.wifi_dialog_button_2);
			dialog_button_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showShutDownDialog();
					sendBRO("SHUT_DOWN_ALL");
				}
			});
			
			// Consuming every key, Back included, keeps the dialog open; only
			// FOUND_NETWORK_CONNECT, the countdown or a shutdown ends it.
			WifiDisconDialog.setOnKeyListener(new DialogInterface.OnKeyListener(){     
			    @Override    
			    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {     
			        return  true; //默认返回 false  
			    }    
			}); 
			WifiDisconDialog.show();
		}
	}

	private void dismissWifiDisconDialog() {
		// Dismisses only when a dialog exists and is showing.
		if (!(WifiDisconDialog == null || !WifiDisconDialog.isShowing())) {
			WifiDisconDialog.dismiss();
		}
	}

	/**
	 * Arms a single five-minute countdown; while wifiDisConnectShutdown is non-null, later calls
	 * do nothing. Any old timer is cancelled first, because a cancelled Timer cannot schedule
	 * again.
	 */
	private void wifiDisConnectShutdownTimer() {
		if (wifiDisConnectShutdown == null) {
			if (wifiDisConnectShutdownTimer != null) {
				wifiDisConnectShutdownTimer.cancel();  
				wifiDisConnectShutdownTimer = null;
			}

			wifiDisConnectShutdown = new TimerTask() {
				@Override
				public void run() {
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
			// 300000 ms is five minutes; the task hops to the UI thread to close the Wi-Fi dialog
			// and shut down.
			wifiDisConnectShutdownTimer.schedule(wifiDisConnectShutdown, 300000);
		}
	}
	/**
	 * Clearing the task as well as the timer lets the next network loss arm a new countdown.
	 */
	private void closeWifiDisConnectShutdownTimer() {
		if (wifiDisConnectShutdownTimer != null) {
			wifiDisConnectShutdownTimer.cancel();  
			wifiDisConnectShutdownTimer = null;
		}
		wifiDisConnectShutdown = null;
	}
	
	/**
	 * Shows the shutdown notice once and then starts the home screen with FLAG_ACTIVITY_NEW_TASK,
	 * moving the app to the background.
	 */
	public void showShutDownDialog() {
		if (ShutDown_Dialog == null || !ShutDown_Dialog.isShowing()) {
			ShutDown_Dialog = new Dialog(this, R.style.dialog_style);
			ShutDown_Dialog.setContentView(R.layout.shuting_down_dialog);
			ShutDown_Dialog.setCanceledOnTouchOutside(false);
			
			ProgressBar pr = (ProgressBar) ShutDown_Dialog.findViewById(R.id.reflesh_progressBar);
			pr.setVisibility(2);
			shutDown_dialog_title = (TextView) ShutDown_Dialog.findViewById(R.id.dialog_title);
			shutDown_dialog_title.setText(R.string.dialog_shuting_down);
			ShutDown_Dialog.show();
			
			Intent intent = new Intent(Intent.ACTION_MAIN);  
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
			intent.addCategory(Intent.CATEGORY_HOME);  
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
		}
	}
	
	/**
	 * Returns true for every key, so no key-up reaches the default handling. Back follows
	 * checkChoosenDevice; the HOME branch steps renderer page to server page, and server page to
	 * MusicList, once each page has its device.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			checkChoosenDevice();
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			if ((MainActivity.UPNP_PROCESSOR.getCurrentDMR() == null) && currIndex ==  MediaRenderer) {
				showExitDialog();
			} else if ((MainActivity.UPNP_PROCESSOR.getCurrentDMS() == null) && currIndex ==  MediaServer) {
				currIndex = MediaRenderer;
				mPager.setCurrentItem(currIndex);
				changeTitle(currIndex);
			} else {
				 if (currIndex ==  MediaRenderer) {
					currIndex =  MediaServer;
					mPager.setCurrentItem(currIndex);
					changeTitle(currIndex);
				} else if (currIndex ==  MediaServer) {
					startActivity(new Intent(getApplication(), MusicList.class));
					sendBRO("CHOOSE_DEVICE_CLO");
					finish();
					overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
				}
			}
		}
		return true;
	}

	/**
	 * Holds the most recently inflated menu; setMenuWindow replaces it on every call.
	 */
	private View menuView;
}
