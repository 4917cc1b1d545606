/*
 * Service that, each time it is started, waits 3 seconds on a worker thread and then deletes the
 * album-art cache if it holds at least 100 MB. The cache path comes from SharedPreferences and is
 * used only if it equals the root that CreatTempAlbumArt would build. When the work ends, a
 * message to mHandler stops the service. A "UPNP_PLAYER_SERVER_START" broadcast sets
 * stopDeleteFile, which halts deletion between entries. The receiver is registered in onStart and
 * unregistered in onDestroy.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dravovex.KEF_Remote.System.mLog;

import java.io.File;
import java.util.ArrayList;

public class DeleteTempFileServer extends Service {
	
	private static final String TAG = DeleteTempFileServer.class.getSimpleName();
	
	private final int MSG_DELETE_OK = 0;
	private static ArrayList<File> fileDirectoryList=new ArrayList<File>();
	private static ArrayList<File> fileList=new ArrayList<File>();
	private static long fileSize=0;
	private static String TempFilePath=null;
	
	/**
	 * Static and never reset here, so after the broadcast, later runs in the same process delete
	 * nothing.
	 */
	private static boolean stopDeleteFile = false;
	private BroadcastReceiver DeleteTempFileServerBro;

	public DeleteTempFileServer() {
		super();
		// Built once in the constructor so onDestroy unregisters the same instance that onStart
		// registered.
		DeleteTempFileServerBro = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String name = intent.getAction();	//获取action名称
				if(name.equals("UPNP_PLAYER_SERVER_START")){
					stopDeleteFile = true;
				}
			}
		};
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		mLog.i(TAG, "DeleteTempFileServer onStart");
		
		IntentFilter filter = new IntentFilter();	//创建IntentFilter对象
		filter.addAction("UPNP_PLAYER_SERVER_START");
		
		registerReceiver(DeleteTempFileServerBro, filter);	//注册Broadcast Receiver
		
		TempFilePath = getTempFilePath();
		
		new Thread(){
			@Override
			public void run() {
				
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				DeleteTempFile();
				// Posts to mHandler so stopSelf runs on the handler's thread rather than the
				// worker.
				sendMSG(MSG_DELETE_OK);
			}
		}.start();
	}
	
	private String getTempFilePath(){
		SharedPreferences MainSharedPreferences = getSharedPreferences("TempFilePath",MODE_PRIVATE);
		String TempFilePath = MainSharedPreferences.getString("TempFilePath", null);
		// A stored path must equal <storage>/.KEF_Remote/ exactly; any other value, or none,
		// leaves TempFilePath null, and DeleteTempFile then does nothing.
		if(TempFilePath!=null && !TempFilePath.equals(getExpectedTempFilePath())){
			mLog.d(TAG, "TempFilePath does not match cache directory: "+TempFilePath);
			return null;
		}
		return TempFilePath;
	}
	
	private static String getExpectedTempFilePath(){
		File sdDir = CreatTempAlbumArt.getSDPath();
		if(sdDir==null){
			return null;
		}
		return sdDir.getPath() + "/.KEF_Remote/";
	}
	
	/**
	 * 发送消息
	 * @param What
	 */
	public void sendMSG(int What){
		Message msg = Message.obtain();
		msg.what = What;
		mHandler.sendMessage(msg);
	}
	
	public Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_DELETE_OK:
				stopServiceImpl();
				break;

			default:
				break;
			}

		};
	};
	
	private void stopServiceImpl(){
		mLog.d(TAG, "stopServiceImpl");
		stopSelf();
	}
	
	public static void DeleteTempFile(){
		if(TempFilePath!=null){

			File dir = new File(TempFilePath);
			if (dir.exists()) {
				fileList.clear();
				fileDirectoryList.clear();
				fileSize=0;
				SearchAllFile(dir);
				// Threshold is 104,857,600 bytes; below it no file is removed.
				if(fileSize>=100*1024*1024){
					mLog.d("DeleteTempFile", "fileSize  : "+fileSize/1024.0/1024.0+" MB 100M以上清理文件");
					for(File file:fileList){
						// Checked before each delete, so the files after the broadcast and all
						// folders remain.
						if(stopDeleteFile){
							break;
						}
						file.delete();
						mLog.i(TAG, "Delete Temp File            :  "+file.getPath());
					}
					// Post-order list, and a folder that still holds skipped files fails to delete
					// and stays.
					for(File file:fileDirectoryList){
						if(stopDeleteFile){
							break;
						}
						file.delete();
						mLog.i(TAG, "Delete Temp File Directory  :  "+file.getPath());
					}
				}else{
					mLog.d("DeleteTempFile", "fileSize  : "+fileSize/1024.0/1024.0+" MB 100M以下不清理文件");
				}
			}
		}
	}
	
	private static void SearchAllFile(File file){

		File[] files = file.listFiles();
		if(files==null){
			return;
		}
		for(File f:files){
			if(f.isDirectory()){
				SearchAllFile(f);
				fileDirectoryList.add(f);
			}else{
				fileList.add(f);
				fileSize+=f.length();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mLog.i(TAG, "DeleteTempFileServer onDestroy");
		// Nulling after unregistering keeps a second onDestroy from unregistering again.
		if(DeleteTempFileServerBro!=null){
			unregisterReceiver(DeleteTempFileServerBro);	//注销Broadcast Receiver
			DeleteTempFileServerBro = null;
		}
	}

}
