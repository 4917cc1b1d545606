package com.dravovex.KEF_Remote.GUI;

import java.io.IOException;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.dravovex.KEF_Remote.Http.HTTPServer;
import com.dravovex.KEF_Remote.Http.HTTPServerData;
import com.dravovex.KEF_Remote.System.MyAppList;
import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.CreatMediaServer;
import com.dravovex.KEF_Remote.UPNPServer.DeleteTempFileServer;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;
import com.dravovex.KEF_Remote.UPNPServer.UpnpProcessor;
import com.dravovex.KEF_Remote.UPNPServer.Utility;

/**
 * The launcher: starts the UPnP processor, the two services, the HTTP server (on the Wi-Fi
 * address, so that the first links built carry it) and the app's own media server, then the
 * loading screen. It tells the service that UPnP is ready once the service and the loading screen
 * are up, reports Wi-Fi coming and going, and on SHUT_DOWN_ALL stops playback, the services and
 * the screens.
 */
public class MainActivity extends Activity {
	private static final String TAG = MainActivity.class.getSimpleName();
	public static UpnpProcessor UPNP_PROCESSOR;
	public static boolean firstTimeStart = true;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		private Boolean wifi;
		private int started;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("UPNP_PLAYER_SERVER_START") || action.equals("LOADING_PAGE_START")) {
				if (++started == 2) // the service and the loading screen both listen now
					context.sendBroadcast(new Intent("UPNP_INIT_FIN"));
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				boolean connected = info != null && info.isConnected();
				if (wifi == null || wifi != connected)
					context.sendBroadcast(new Intent(connected ? "FOUND_NETWORK_CONNECT" : "NO_NETWORK_FOUND"));
				wifi = connected;
			} else if (action.equals("SHUT_DOWN_ALL")) {
				context.sendBroadcast(new Intent("SHUT_DOWN_MUSIC_PLAYING"));
			} else if (action.equals("SHUT_DOWN_MUSIC_FIN")) {
				context.stopService(new Intent(context, UPNPPlayerServer.class));
				context.stopService(new Intent(context, DeleteTempFileServer.class));
				HTTPServer.stop();
				MyAppList.getInstance().exit();
				context.unregisterReceiver(this);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences.Editor editor = getSharedPreferences("Activity Create STU", Context.MODE_PRIVATE).edit();
		for (String screen : new String[] { "LoadingPage", "ChooseDevice", "MusicList", "PlayMusicGUI" })
			editor.putString(screen, "NO");
		editor.commit();
		firstTimeStart = true; // a new run in a process that ran the app before
		UPNPPlayerServer.needRefleshMusicList = true;

		UPNP_PROCESSOR = new UpnpProcessor();
		IntentFilter filter = new IntentFilter("UPNP_PLAYER_SERVER_START");
		filter.addAction("LOADING_PAGE_START");
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("SHUT_DOWN_ALL");
		filter.addAction("SHUT_DOWN_MUSIC_FIN");
		getApplicationContext().registerReceiver(receiver, filter);
		startService(new Intent(this, DeleteTempFileServer.class));
		startService(new Intent(this, UPNPPlayerServer.class));
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); // as the service's checkWifiImpl
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		HTTPServerData.HOST = wifi.isWifiEnabled() && info.isConnected() ? Utility.intToIp(wifi.getDhcpInfo().ipAddress) : null;
		try {
			HTTPServer.start();
		} catch (IOException e) {
			mLog.e(TAG, "HTTP server not started: " + e);
		}
		new CreatMediaServer(UPNP_PROCESSOR.get());
		startActivity(new Intent(this, LoadingPage.class));
		finish();
	}
}
