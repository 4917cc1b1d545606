/*
 * Shows a startup progress screen while a background service brings up UPnP, and moves it forward
 * in response to broadcasts. onStart registers the receiver and announces LOADING_PAGE_START.
 * SET_CUR_PROCESS sets the progress, and FINISH_INIT runs a worker thread that fills the bar and
 * opens MusicList or ChooseDevice, depending on which saved devices it can resolve. Network-loss
 * broadcasts show a blocking dialog and arm a five-minute shutdown timer. progress_value is shared
 * by the UI thread, timer threads and the worker thread, and every redraw from a background thread
 * goes through mHandler.
 */
package com.dravovex.KEF_Remote.GUI;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravovex.KEF_Remote.CrashReport.CrashHandler;
import com.dravovex.KEF_Remote.System.MyAppList;
import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.types.UDN;

/**
 * 加载引导界面，用于初始化ＵＰＮＰ进程
 */
public class LoadingPage extends Activity {
	private final String TAG = LoadingPage.class.getSimpleName();
	boolean isTimeout = false;

	// progressbar相关的View
	ProgressBar progressbar;
	TextView tvInfo;
	private int progress_value;
	private static View decorView;

	// UPNP初始化完成后,无线断开超时关机的相关参数
	private TimerTask startLoadingPro;
	/**
	 * Holds the network-loss dialog. The receiver, the shutdown task and the dismiss helper all
	 * test or dismiss this same instance.
	 */
	private Dialog WifiDisconDialog = null;
	private Button dialog_button_1 = null;
	private Button dialog_button_2 = null;
	private TextView dialog_title = null;
	/**
	 * A daemon timer, so a pending shutdown never keeps the process alive. It is replaced whenever
	 * a task is armed, because a cancelled Timer cannot schedule again.
	 */
	private Timer wifiDisConnectShutdownTimer = new Timer(true);
	private TimerTask wifiDisConnectShutdown;
	private PowerManager powerManager = null;
	private PowerManager.WakeLock wakeLock = null;

	// 关机对话框相关参数
	Dialog ShutDown_Dialog = null;
	private TextView shutDown_dialog_title = null;

	// 刷新界面相关的参数
	private int REFLESH_UI = 1;
	private int SHOW_SEARCHING_DIALOG = 2;
	private int DISMISS_SEARCHING_DIALOG = 3;
	/**
	 * Selectors passed to readSaveDeviceUDN to choose which saved preference key is read.
	 */
	private int MediaRenderer = 0;
	private int MediaServer = 1;
	private String SaveChooseDevice = "SaveChooseDevice";
	/**
	 * Starts as an unstarted thread, so isAlive() is false and the first FINISH_INIT always
	 * proceeds.
	 */
	private Thread finishInit = new Thread();
	private boolean isReceiverRegistered = false;

	private Timer startLoadingProTimer = new Timer(true);
	private int BTN_CHANGE_STYLE_1 = 1;
	private int BTN_CHANGE_STYLE_2 = 2;
	private int BTN_CHANGE_STYLE_3 = 3;

	// UPNP初始化完成后,刷新ＵＩ的对话框相关参数
	Dialog Reflesh_Dialog = null;
	private TextView reflesh_dialog_title = null;
	private Button reflesh_dialog_cancel_button = null;

	/**
	 * Registered on the application context without a Handler, so onReceive runs on the main
	 * thread and may touch views and dialogs directly.
	 */
	private BroadcastReceiver LoadingPageBro = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mLog.i(TAG, "口口口口口口LoadingPageBro  ：  " + intent.getAction());

			if (intent.getAction().equals("SET_CUR_PROCESS")) {

				// A value of 1 starts a timer with a limit of 0, whose task cancels itself on its
				// first run, so the bar stays at 1%. A value of 0 creeps toward 50%. Any other
				// value only redraws and starts no timer.
				progress_value = intent.getExtras().getInt("progress_value");
				RefleshUI();

				if (progress_value == 1) {
					startLoadingProTimer(0);
				} else if (progress_value == 0) {
					startLoadingProTimer(50);
				}

			} else if (intent.getAction().equals("UPNP_INIT_FIN")) {

			} else if (intent.getAction().equals("NO_NETWORK_FOUND")) {

				// Unlike SHOW_DISCONNECT, this path also arms the five-minute shutdown.
				showWifiDisconDialog(true);
				wifiDisConnectShutdownTimer();

			} else if (intent.getAction().equals("FOUND_NETWORK_CONNECT")) {

				dismissWifiDisconDialog();
				closeWifiDisConnectShutdownTimer();

			} else if (intent.getAction().equals("FINISH_INIT")) {

				Finish_Init();

			} else if (intent.getAction().equals("LOADINGPAGE_FIN")) {

				finish();

			} else if (intent.getAction().equals("SHOW_DISCONNECT")) {

				// DISMISS_DISCONNECT only hides the dialog and leaves any armed shutdown timer
				// running. FOUND_NETWORK_CONNECT hides it and cancels the timer.
				showWifiDisconDialog(false);

			} else if (intent.getAction().equals("DISMISS_DISCONNECT")) {

				if (WifiDisconDialog != null && WifiDisconDialog.isShowing()) {
					WifiDisconDialog.dismiss();
				}
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 调试部分
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this);
		mLog.wtf(TAG, "LoadingPage onCreate");

		// Runs before any view is set up, so an exit here happens before the layout is shown.
		checkActivityCreat();

		// 主线程相关准备
		MyAppList.getInstance().addActivity(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		decorView = getWindow().getDecorView();
		setContentView(R.layout.loading_page);

		// 锁屏相关
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Only created here. onResume and onPause acquire and release it in pairs, so the screen
		// stays on while the page is in the foreground.
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "LOCK");

		// 加载控件
		tvInfo = (TextView) findViewById(R.id.loading_progress_value);
		tvInfo.setText("0%");
		progressbar = (ProgressBar) findViewById(R.id.loading_progressbar);

		progressbar.setMax(100);
		progressbar.setProgress(0);
		progress_value = 0;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * 灯光模式，隐藏状态栏
	 */
	@SuppressLint("NewApi")
	private void enterLightsOutMode(View view) {
		// setSystemUiVisibility exists from API 11, which is why the call is guarded with > 10.
		if (android.os.Build.VERSION.SDK_INT > 10) {
			mLog.wtf(TAG, "enterLightsOutMode !!!!!!!");
			int INVISBLE = 23134208;
			view.setSystemUiVisibility(INVISBLE);
			mLog.wtf(TAG, "enterLightsOutMode !!!!!!! " + view.getSystemUiVisibility());
		}
	}

	/**
	 * 反射方式屏蔽状态栏
	 */
	private void statusBarDisable(boolean disable) {

		int DISABLE_NAVIGATION = 0x01600000;
		int DISABLE_NONE = 0x00000000;

		// Reaches the hidden status bar service through reflection: ServiceManager.getService
		// gives the binder, and the Stub's asInterface wraps it. Any missing class, method or
		// permission is caught and only logged.
		try {
			Class<?> ServiceManager;
			ServiceManager = Class.forName("android.os.ServiceManager");
			Method getService = ServiceManager.getMethod("getService", String.class);
			Object oRemoteService = getService.invoke(null, "statusbar");
			Class<?> cStub = Class.forName("com.android.internal.statusbar.IStatusBarService$Stub");
			Method asInterface = cStub.getMethod("asInterface", android.os.IBinder.class);
			Object oIStatusBarService = asInterface.invoke(null, oRemoteService);
			Method disableMethod = oIStatusBarService.getClass().getMethod("disable", int.class, IBinder.class,
					String.class);
			if (disable) {
				disableMethod.invoke(oIStatusBarService, DISABLE_NAVIGATION, new Binder(), this.getPackageName());
			} else {
				disableMethod.invoke(oIStatusBarService, DISABLE_NONE, new Binder(), this.getPackageName());
			}
		} catch (Exception e) {
			Log.e("statusBarDisable", e.toString(), e);
		}
	}

	private void checkActivityCreat() {
		// Any stored value other than exactly "NO", including the default returned when the key is
		// absent, ends the process before the flag is set to YES. onDestroy writes "NO" back.
		if (!checkActivityCreatError().equals("NO")) {
			mLog.wtf(TAG, TAG + " 程序加载错误 " + checkActivityCreatError());
			System.exit(0);
		} else {
			mLog.wtf(TAG, TAG + " 程序加载成功 ");
		}
		setActivityCreat("YES");
	}

	private String checkActivityCreatError() {
		// The preference key is the class's simple name, so each activity that uses this file name
		// keeps its own flag.
		SharedPreferences sp = this.getSharedPreferences("Activity Create STU", Context.MODE_PRIVATE);
		return sp.getString(TAG, "木有数据");
	}

	private void setActivityCreat(String isCreate) {
		SharedPreferences sp = this.getSharedPreferences("Activity Create STU", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(TAG, isCreate);
		editor.commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		mLog.wtf(TAG, "LoadingPage onStart");

		// 注册系统广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("SET_CUR_PROCESS");
		filter.addAction("UPNP_INIT_FIN");
		filter.addAction("NO_NETWORK_FOUND");
		filter.addAction("FOUND_NETWORK_CONNECT");
		filter.addAction("FINISH_INIT");
		filter.addAction("LOADINGPAGE_FIN");
		filter.addAction("SHOW_DISCONNECT");
		filter.addAction("DISMISS_DISCONNECT");

		// The guard stops a second registration when onStart runs again after onStop. The
		// broadcast below is still sent on every start.
		if (!isReceiverRegistered) {
			getApplicationContext().registerReceiver(LoadingPageBro, filter);
			isReceiverRegistered = true;
		}

		// 通知后台服务启动UPNP
		Intent intent = new Intent();
		intent.setAction("LOADING_PAGE_START");
		sendBroadcast(intent);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void startLoadingProTimer(final int maxProgress) {
		// Cancels the previous Timer first, so only one ramp runs at a time.
		stopLoadingProTimer();
		startLoadingPro = new TimerTask() {
			@Override
			public void run() {
				// Starting from 0 with a limit of 50, the first step comes after 100 ms and then
				// one step every 100 ms, reaching 50% in about 5 s. After that the task cancels
				// itself but leaves the Timer alive.
				if (progress_value < maxProgress) {
					progress_value++;
					sendMSG(REFLESH_UI);
				} else {
					cancel();
				}
			}
		};
		startLoadingProTimer = new Timer(true);
		startLoadingProTimer.schedule(startLoadingPro, 100, 100);
	}

	/**
	 * Setting the field to null makes repeated calls harmless.
	 */
	private void stopLoadingProTimer() {
		if (startLoadingProTimer != null) {
			startLoadingProTimer.cancel();
			mLog.w(TAG, "stopLoadingProTimer");
			startLoadingProTimer = null;
		}
	}

	/**
	 * 发送ＭＳＧ
	 * 
	 * @param What
	 *            ：消息的WHAT
	 */
	public void sendMSG(int What) {
		// Message.obtain reuses pooled messages, so calling this from the timer and worker threads
		// adds no allocation per tick.
		Message msg = Message.obtain();
		msg.what = What;
		mHandler.sendMessage(msg);
	}

	/**
	 * 发送广播
	 * 
	 * @param action
	 *            ：广播的ACTION
	 */
	private void sendBRO(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	/**
	 * ＵＩ更新的ＭＳＧ处理函数
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == REFLESH_UI) {
				RefleshUI();
			} else if (msg.what == SHOW_SEARCHING_DIALOG) {
				showRefleshDialog();
			} else if (msg.what == DISMISS_SEARCHING_DIALOG) {
				if (Reflesh_Dialog != null) {
					Reflesh_Dialog.dismiss();
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Writing "NO" lets the next onCreate pass checkActivityCreat.
		setActivityCreat("NO");

		if (wifiDisConnectShutdownTimer != null) {
			wifiDisConnectShutdownTimer.cancel();
			wifiDisConnectShutdownTimer = null;
		}
		// Must use the same application context that registerReceiver used in onStart.
		getApplicationContext().unregisterReceiver(LoadingPageBro);
	}

	@Override
	public void onResume() {
		super.onResume();
		wakeLock.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
	}

	/**
	 * Must run on the main thread. The receiver calls it directly, and background threads reach it
	 * only through REFLESH_UI messages.
	 */
	private void RefleshUI() {
		tvInfo.setText(progress_value + "%");
		progressbar.setProgress(progress_value);
	}

	private void Finish_Init() {

		stopLoadingProTimer();
		// A second FINISH_INIT while the worker is still running is ignored, so the next screen is
		// never started twice.
		if (finishInit != null && finishInit.isAlive()) {
			return;
		}

		finishInit = new Thread() {
			@Override
			public void run() {

				try {
					// Runs on the worker thread, so the bar is only redrawn through sendMSG.
					waitWithProgress(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// Both saved devices resolved, so the app goes straight to the music list.
				// Otherwise it asks for whichever is missing, renderer first. If both current
				// devices are already set, no screen is started and the page just finishes.
				if (setChooseDevice()) {
					Intent intent = new Intent(getApplication(), MusicList.class);
					startActivity(intent);
					overridePendingTransition(R.anim.activity_in, R.anim.activity_out);
				} else {
					if (MainActivity.UPNP_PROCESSOR.getCurrentDMR() == null) {
						final Intent intent = new Intent(getApplication(), ChooseDevice.class);
						// The broadcast goes out before ChooseDevice starts, telling it which
						// device type to list.
						sendBRO("SET_CHOOSE_DEVICE_DMR");
						startActivity(intent);
						overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

					} else if (MainActivity.UPNP_PROCESSOR.getCurrentDMS() == null) {
						final Intent intent = new Intent(getApplication(), ChooseDevice.class);
						sendBRO("SET_CHOOSE_DEVICE_DMS");
						startActivity(intent);
						overridePendingTransition(R.anim.activity_in, R.anim.activity_out);

					}
				}

				finish();
			}

			// 等待期间逐步推进进度条，结束时置为100%
			public void waitWithProgress(int time) throws InterruptedException {

				int sleepTime = 50;
				// With time 5000 and sleepTime 50, checkCount is 100. Starting from 50% and adding
				// 3 each tick, the bar reaches 100 after 17 ticks (about 0.85 s) and is then
				// clamped there. The loop ends early as soon as both saved devices resolve.
				int checkCount = time / sleepTime;
				int step = (100 - progress_value) / checkCount;

				for (int checkIndex = 0; checkIndex < checkCount; checkIndex++) {
					Thread.sleep(sleepTime);

					progress_value += 3;
					if (progress_value > 100) {
						progress_value = 100;
					}
					sendMSG(REFLESH_UI);

					if (setChooseDevice()) {
						break;
					}
				}

				// Forces a full bar even when the loop broke early below 100.
				progress_value = 100;
				sendMSG(REFLESH_UI);
			}

		};
		finishInit.start();

	}

	/**
	 * Has a side effect: it sets whichever current device resolves, even when the other one does
	 * not. It returns true only when both do.
	 */
	private boolean setChooseDevice() {
		UDN dmr = readSaveDeviceUDN(MediaRenderer);
		UDN dms = readSaveDeviceUDN(MediaServer);
		if (dmr != null) MainActivity.UPNP_PROCESSOR.setCurrentDMR(dmr);
		if (dms != null) MainActivity.UPNP_PROCESSOR.setCurrentDMS(dms);
		return dmr != null && dms != null;
	}

	private UDN readSaveDeviceUDN(int device_type) {
		UDN TargetUDN = null;
		UDN TempUDN = null;
		Device device = null;
		String savedDevice = null;
		String mTargetType = null;

		// The string "null" is the default for an unsaved key. A saved UDN is returned only if
		// UPNP_PROCESSOR currently knows a device with it.
		if (device_type == MediaRenderer) {

			mTargetType = "MediaRenderer";
			savedDevice = getSharedPreferences(SaveChooseDevice, Context.MODE_PRIVATE).getString(mTargetType,
					"null");

			if (savedDevice.equals("null")) {
			} else {

				TempUDN = UDN.valueOf(savedDevice);
				device = MainActivity.UPNP_PROCESSOR.getDeviceByUDN(TempUDN);

				if (device != null) {
					TargetUDN = TempUDN;
				}
			}

		} else if (device_type == MediaServer) {

			mTargetType = "MediaServer";
			savedDevice = getSharedPreferences(SaveChooseDevice, Context.MODE_PRIVATE).getString(mTargetType,
					"null");

			if (savedDevice.equals("null")) {
			} else if (savedDevice.equals("Internet Radio")) {
				UPNPPlayerServer.SERVER_TYPE = "Internet Radio";
			} else if (savedDevice.equals("Online Music")) {
				UPNPPlayerServer.SERVER_TYPE = "Online Music";
			} else {

				TempUDN = UDN.valueOf(savedDevice);
				device = MainActivity.UPNP_PROCESSOR.getDeviceByUDN(TempUDN);

				if (device != null) {
					TargetUDN = TempUDN;
					UPNPPlayerServer.SERVER_TYPE = "MediaServer";
				}
			}

		}

		return TargetUDN;
	}

	// 无线断开相关函数
	public void showWifiDisconDialog(boolean needShutDown) {

		// Only one dialog is built at a time. A repeated broadcast while it is showing does
		// nothing.
		if (WifiDisconDialog == null || !WifiDisconDialog.isShowing()) {

			// Stops the progress ramp, so the bar freezes while the network is missing.
			stopLoadingProTimer();

			WifiDisconDialog = new Dialog(LoadingPage.this, R.style.dialog_style);
			WifiDisconDialog.setContentView(R.layout.dialog_layout);
			WifiDisconDialog.setCanceledOnTouchOutside(false);

			dialog_title = (TextView) WifiDisconDialog.findViewById(R.id.dialog_title);
			dialog_title.setText(R.string.wifi_dialog_title);

			dialog_button_1 = (Button) WifiDisconDialog.findViewById(R.id.dialog_button_1);
			dialog_button_1.setText(R.string.wifi_dialog_button_1);

			dialog_button_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);
				}
			});

			dialog_button_2 = (Button) WifiDisconDialog.findViewById(R.id.dialog_button_2);
			dialog_button_2.setText(R.string.wifi_dialog_button_2);

			dialog_button_2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows the shutdown screen, moves the app to the home screen, and tells other
					// components to shut down.
					showShutDownDialog();
					sendBRO("SHUT_DOWN_ALL");
				}
			});

			// Returning true consumes every key, including Back, so the dialog can only be left
			// through its buttons.
			WifiDisconDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					return true;
				}
			});

			WifiDisconDialog.show();
		}
	}

	private void dismissWifiDisconDialog() {
		if (WifiDisconDialog != null && WifiDisconDialog.isShowing()) {
			WifiDisconDialog.dismiss();
		}
	}

	private void wifiDisConnectShutdownTimer() {
		// Arms a shutdown only when none is pending. Repeated NO_NETWORK_FOUND broadcasts
		// therefore do not restart the five-minute countdown.
		if (wifiDisConnectShutdown == null) {
			if (wifiDisConnectShutdownTimer != null) {
				wifiDisConnectShutdownTimer.cancel();
				wifiDisConnectShutdownTimer = null;
			}
			wifiDisConnectShutdown = new TimerTask() {
				@Override
				public void run() {
					// The timer fires on its own thread, so the dialog work is posted to the UI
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
			// 5 * 60 * 1000 ms is 300000 ms, which is five minutes.
			wifiDisConnectShutdownTimer.schedule(wifiDisConnectShutdown, 5 * 60 * 1000);
		}
	}

	private void closeWifiDisConnectShutdownTimer() {
		if (wifiDisConnectShutdownTimer != null) {
			wifiDisConnectShutdownTimer.cancel();
			wifiDisConnectShutdownTimer = null;
		}
		// Clearing the task lets a later NO_NETWORK_FOUND arm a fresh countdown.
		wifiDisConnectShutdown = null;
	}

	// 显示关机对话框
	public void showShutDownDialog() {
		if (ShutDown_Dialog == null || !ShutDown_Dialog.isShowing()) {
			ShutDown_Dialog = new Dialog(LoadingPage.this, R.style.dialog_style);
			ShutDown_Dialog.setContentView(R.layout.shuting_down_dialog);
			ShutDown_Dialog.setCanceledOnTouchOutside(false);
			ShutDown_Dialog.findViewById(R.id.reflesh_progressBar).setVisibility(2);
			shutDown_dialog_title = (TextView) ShutDown_Dialog.findViewById(R.id.dialog_title);
			shutDown_dialog_title.setText(R.string.dialog_shuting_down);
			ShutDown_Dialog.show();

			// 切换到后台
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			overridePendingTransition(R.anim.activity_in2, R.anim.activity_out2);
		}
	}

	// 刷新页面
	public void showRefleshDialog() {

		if (Reflesh_Dialog == null || !Reflesh_Dialog.isShowing()) {
			Reflesh_Dialog = new Dialog(LoadingPage.this, R.style.dialog_style);
			Reflesh_Dialog.setContentView(R.layout.dialog_reflesh);
			Reflesh_Dialog.setCanceledOnTouchOutside(false);
			Reflesh_Dialog.findViewById(R.id.reflesh_progressBar).setVisibility(2);
			reflesh_dialog_title = (TextView) Reflesh_Dialog.findViewById(R.id.dialog_title);
			reflesh_dialog_title.setText(R.string.dialog_reflesh_renderer);

			reflesh_dialog_cancel_button = (Button) Reflesh_Dialog.findViewById(R.id.dialog_reflesh_button);
			reflesh_dialog_cancel_button.setText(R.string.dialog_cancel);

			// Cancel only closes the dialog and starts no other action.
			reflesh_dialog_cancel_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Reflesh_Dialog.dismiss();
				}
			});

			Reflesh_Dialog.show();
		}
	}

	// 拦截所有按键
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Returning true marks each key event as handled, so Back and other keys never reach the
		// default handling that would close this page.
		return true;
	}

	// 拦截所有按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return true;
	}
}
