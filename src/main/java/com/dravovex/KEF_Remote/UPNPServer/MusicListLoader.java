/*
 * Pages every music track of one UPnP media server into a local database table named after the
 * server's UDN. The constructor finds the device and its ContentDirectory service, then a one-item
 * Search learns the total match count. creatSearchThreadList builds one Search per page of
 * MAX_ALL_LIST_DB_LOAD items. Each page callback saves its items, moves the page to the done list
 * and starts the next page on a fresh thread after a short sleep. Messages reach the handler only
 * while this server is the currently selected one, and a shared-preferences flag records whether
 * the table exists and whether loading finished.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dravovex.KEF_Remote.DataBase.MusicListDBHelper;
import com.dravovex.KEF_Remote.GUI.MainActivity;
import com.dravovex.KEF_Remote.System.mLog;

import java.util.ArrayList;

import org.teleal.cling.UpnpService;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.support.contentdirectory.callback.Search;
import org.teleal.cling.support.model.DIDLContent;

public class MusicListLoader {

	/**
	 * Matches music-track items and excludes reference items (those with a refID), so a track
	 * linked from several places is counted once.
	 */
	private static final String AllCriteria = "upnp:class derivedfrom \"object.item.audioItem.musicTrack\" and @refID exists false ";
	private static final String FILTER = "";

	/**
	 * Page size for each Search and the divisor for the short last page. For example, 450 tracks
	 * give pages at offsets 0, 200 and 400, with a last page of 50.
	 */
	public static long MAX_ALL_LIST_DB_LOAD = 200;
	/**
	 * Handler message codes: 49 is sent after each full page is saved, and 50 when the whole list
	 * is done.
	 */
	final int MSG_GO_ON_LOAD_ALL_LIST = 49;
	final int MSG_LOAD_AND_SAVE_ALL_LIST_FIN = 50;

	private final String TAG = MusicListLoader.class.getSimpleName();
	private UpnpService upnpService;
	private Service ContentDirectory = null;
	private Device MediaServerDevice;
    public Context myCon;
	private Handler mHandler;
	private String UDN;
	private String udnName;
	/**
	 * Server-reported track total. The first one-item search sets it, and any page whose response
	 * reports a different total replaces it.
	 */
	private int TotalMatches = 0;
	private Thread loadAllMusicListToDBThread = new Thread();
	private long loadAllMusicListToDBThreadTime = 0;

	/**
	 * Pending page searches in offset order. The page callbacks always start the head of this list
	 * next.
	 */
	private ArrayList<Search> searchAllDirList = new ArrayList<Search>();
	/**
	 * Pages already saved, kept so that a list rebuilt after a total change can skip them by
	 * first-result offset.
	 */
	private ArrayList<Search> searchAllDirListRemove = new ArrayList<Search>();

	/**
	 * Expected size of the final page (TotalMatches modulo page size), zero when the total divides
	 * evenly. It is static, so it is shared by all loaders.
	 */
	private static int lastItemReturn = 0;

	/**
	 * Reset to zero by each constructor and only read for logging here.
	 */
	public static long loadAllToDBPostion = 0;
	private static final long threadSleepTime = 200;

    /**
     * Needs UPNP_PROCESSOR to be ready. If the device or its ContentDirectory is not found,
     * nothing is loaded. The table name is "T" plus the UDN identifier with hyphens removed, so an
     * identifier "ab-12" gives "Tab12".
     */
    public MusicListLoader(Context con, Handler handler, final UDN udn) {

		this.myCon = con;
		upnpService = MainActivity.UPNP_PROCESSOR.get();

		MediaServerDevice = MainActivity.UPNP_PROCESSOR.getDeviceByUDN(udn);

		mHandler = handler;

		loadAllToDBPostion = 0;
		ContentDirectory = MediaServerDevice == null ? null : MediaServerDevice.findService(new UDAServiceType(
				"ContentDirectory"));

		UDN = udn.getIdentifierString();
		udnName = "T" + UDN.replace("-", "");

		loadAllMusicListToDBThreadTime = System.currentTimeMillis();

		  initLoaderThread();
	}

	private void initLoaderThread() {
		mLog.wtf("saveAllListToDB", "saveAllListToDB  start time : "
				+ loadAllMusicListToDBThreadTime);

		Search AllDir = null;

		if (MediaServerDevice != null && ContentDirectory != null) {

			// first query only asks for one item to learn the total match count
			 AllDir = new Search(ContentDirectory, "0", AllCriteria, "dc:title", 0,
			 1) {

			 // Reads TotalMatches from the response, builds the page list and starts its head
			 // after threadSleepTime. With zero matches no page callback would ever run, so this
			 // creates the table if needed, marks it finished and signals completion itself.
			 @SuppressWarnings({ "rawtypes", "unchecked" })
			 @Override
			 public void received(ActionInvocation actionInvocation, DIDLContent didl) {

			 mLog.wtf("saveAllListToDB", "saveAllListToDB  start execute fin "
			 + didl.getItems().size());

			 mLog.wtf(
			 "saveAllListToDB",
			 "saveAllListToDB  execute time : "
			 + ((System.currentTimeMillis() - loadAllMusicListToDBThreadTime) / 1000));

			 mLog.wtf(
			 "saveAllListToDB",
			 "NumberReturned : "
			 + actionInvocation.getOutput("NumberReturned").getValue()
			 + " TotalMatches : "
			 + actionInvocation.getOutput("TotalMatches").getValue());

			 TotalMatches =
			 Integer.parseInt(actionInvocation.getOutput("TotalMatches").getValue()
			 .toString());
			
			 creatSearchThreadList();
			 
			 if (searchAllDirList.size() != 0) {
			 startThread(searchAllDirList.get(0), threadSleepTime);
			 } else { // no tracks: the list is complete, and empty
			 MusicListDBHelper tempHelper = new MusicListDBHelper(myCon, udnName);
			 checkTableCreat(tempHelper, udnName);
			 tempHelper.close();
			 setTableCreat(udnName, "CREAT FIN");
			 sendMSG(MSG_LOAD_AND_SAVE_ALL_LIST_FIN);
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

			 // The first search runs on its own thread with no delay.
			 startThread(AllDir, 0);

		}

	}

	/**
	 * Rebuilds the pending list from TotalMatches with one Search per offset (0, 200, 400 …), each
	 * with an empty filter. It then drops every page whose first result matches a saved page. With
	 * 450 tracks and pages 0 and 200 already saved, only the page at 400 remains.
	 */
	private void creatSearchThreadList() {

		Search AllDir;

		mLog.wtf("saveAllListToDB", "creatSearchThreadList TotalMatches : "
				+ TotalMatches);
		lastItemReturn = (int) (TotalMatches % MAX_ALL_LIST_DB_LOAD);

		searchAllDirList.clear();

		for (int i = 0; i < TotalMatches; i += MAX_ALL_LIST_DB_LOAD) {

			mLog.wtf("saveAllListToDB", " NumberReturned pos " + i);

			AllDir = new Search(ContentDirectory, "0", AllCriteria, FILTER, i,
					MAX_ALL_LIST_DB_LOAD) {

				// Handles one page response. Only the full-page branch and the expected-last-page
				// branch save items and move the page to the done list. An empty page or an
				// unexpected short page restarts the head of the pending list without removing it.
				@Override
				public void received(ActionInvocation actionInvocation, DIDLContent didl) {

					mLog.wtf("saveAllListToDB",
							"saveAllListToDB  start execute fin "
									+ didl.getItems().size());

					mLog.wtf(
							"saveAllListToDB",
							"saveAllListToDB  execute time : "
									+ ((System.currentTimeMillis() - loadAllMusicListToDBThreadTime) / 1000));

					mLog.wtf(
							"saveAllListToDB",
							"NumberReturned : "
									+ actionInvocation.getOutput("NumberReturned")
											.getValue()
									+ " TotalMatches : "
									+ actionInvocation.getOutput("TotalMatches").getValue());

					if (didl.getItems().isEmpty()) { // 若這個執行緒是空的
														// 就回去繼續執行下一個執行緒

						if (searchAllDirList.size() != 0) {
							startThread(searchAllDirList.get(0),
									threadSleepTime);
						}

						mLog.wtf("saveAllListToDB",
								"saveAllListToDB  start execute fin null ");

					} else if (didl.getItems().size() >= MAX_ALL_LIST_DB_LOAD) { // 收到的執行緒等於設定要的數值

						saveAllListToDB(didl, udnName);
						
						sendMSG(MSG_GO_ON_LOAD_ALL_LIST);

						// The head is taken to be the page that just completed, so it moves to the
						// done list before the next head starts.
						searchAllDirListRemove.add(searchAllDirList.get(0));

						searchAllDirList.remove(0);

						if (searchAllDirList.size() != 0) {
							startThread(searchAllDirList.get(0),
									threadSleepTime);
						} else { // a full last page: the list is complete
							// Reached when the total divides evenly. For example, with 400 tracks
							// lastItemReturn is 0, so the second full page ends the load here.
							setTableCreat(udnName, "CREAT FIN");
							sendMSG(MSG_LOAD_AND_SAVE_ALL_LIST_FIN);
						}

					} else if (lastItemReturn == didl.getItems().size()
							&& searchAllDirList.size() == 1) { // 若收到的執行緒數 剛好是最後一個
																// 且會是最後最後一筆

						saveAllListToDB(didl, udnName);

						setTableCreat(udnName, "CREAT FIN");

						sendMSG(MSG_LOAD_AND_SAVE_ALL_LIST_FIN);

						// Both lists are emptied once the whole list is saved.
						searchAllDirList.clear();
						searchAllDirListRemove.clear();

					} else { // 收到最後幾筆

						mLog.wtf("saveAllListToDB",
								" NumberReturned last "
										+ didl.getItems().size()
										+ " lastItemReturn " + lastItemReturn);

						if (searchAllDirList.size() != 0) {
							startThread(searchAllDirList.get(0),
									threadSleepTime);
						}
					}

					// the server's total changed: rebuild the pending search list
					int total = Integer
							.parseInt(actionInvocation.getOutput("TotalMatches").getValue()
									.toString());

					// Runs after every branch. A changed server total rebuilds the pending list
					// with new offsets, minus saved pages. The rebuild starts no search itself.
					if (total != TotalMatches) {
						mLog.wtf("saveAllListToDB",
								" saveAllListToDB TotalMatches no right!!");

						TotalMatches = total;
						creatSearchThreadList();
					}

				}

				@Override
				public void updateStatus(Status status) {
				}

				@Override
				public void failure(ActionInvocation invocation,
						UpnpResponse operation, String defaultMsg) {

					mLog.wtf("searchAllDir",
							" searchAllDir fail " + invocation + " "
									+ operation + " " + defaultMsg);

				}
			};

			searchAllDirList.add(AllDir);

		}

		mLog.wtf("saveAllListToDB", " saveAllListToDB TotalMatches remove 1 "
				+ searchAllDirList.size() + " "
				+ searchAllDirListRemove.size());

		// drop the pages that were already saved
		for (Search actRemove : searchAllDirListRemove) {
			// Breaking right after the removal keeps the for-each from iterating a list it has
			// just modified, which would throw ConcurrentModificationException.
			for (Search act : searchAllDirList) {
				if (act.getFirstResult() == actRemove.getFirstResult()) {

					mLog.wtf("saveAllListToDB",
							" saveAllListToDB TotalMatches remove 3 "
									+ act.getFirstResult() + " "
									+ searchAllDirList.indexOf(act));

					searchAllDirList.remove(act);
					break;
				}
			}
		}

		mLog.wtf("saveAllListToDB", " saveAllListToDB TotalMatches remove 2 "
				+ searchAllDirList.size() + " "
				+ searchAllDirListRemove.size());

	}

	/**
	 * Runs the Search on a new thread after sleepTime ms. execute hands it to Cling's control
	 * point, whose received callback then drives the next page. An interrupted sleep is printed,
	 * and the search still runs.
	 */
	private void startThread(final Search searchAllDir, final long sleepTime) {

		Thread thisLoadAllThread = new Thread() {

			public void run() {
				try {

					Thread.sleep(sleepTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mLog.wtf("saveAllListToDB", "saveAllListToDB  start execute  AllCriteria " + AllCriteria
						+ " FILTER dc:title,upnp:album,dc:creator,upnp:albumArtURI,res@duration,res@size,res,upnp:originalTrackNumber loadAllToDBPostion "
						+ loadAllToDBPostion
						+ " MAX_ALL_LIST_DB_LOAD " + MAX_ALL_LIST_DB_LOAD);

				upnpService.getControlPoint().execute(searchAllDir);
			}
		};

		thisLoadAllThread.start();

	}

	/**
	 * These accessors expose the pending page list. Removing entries changes which page the
	 * callbacks start next.
	 */
	public int getSearchActionCount() {
		return searchAllDirList.size();
	}

	public Search getSearchAction(int index) {
		return searchAllDirList.get(index);
	}

	public void removeSearchAction(int index) {
		searchAllDirList.remove(index);
	}

	public void removeSearchAction(Search searchAction) {
		searchAllDirList.remove(searchAction);
	}
	
	public String getSearchActionUDN() {
		return UDN;
	}

	/**
	 * Posts What only when the currently selected media server's UDN equals this loader's UDN. A
	 * loader for a server that is no longer selected keeps saving pages but sends no messages.
	 */
	public void sendMSG(int What) {

		String udn = MainActivity.UPNP_PROCESSOR.getCurrentDMS().getIdentity()
				.getUdn().getIdentifierString();
		
		mLog.wtf(TAG, TAG+" sendMSG udn " +udn);
		mLog.wtf(TAG, TAG+" sendMSG UDN " +UDN);

		if (UDN.equals(udn)) {
			Message msg = Message.obtain();
			msg.what = What;
			mHandler.sendMessage(msg);
			
			mLog.wtf(TAG, TAG+" sendMSG "+ What);
		}

	}

    /**
     * Opens a helper for each page, makes sure the table exists, inserts items only when the
     * response carries no containers, then closes the helper. Null or item-less content returns
     * before any database work.
     */
    private void saveAllListToDB(DIDLContent didl, String udn) {

		mLog.wtf("saveAllListToDB", "saveAllListToDB  start saveAllListToDB");

		if (didl == null || didl.getItems().size() == 0) {
			return;
		}

		MusicListDBHelper tempHelper = new MusicListDBHelper(myCon, udn);

		checkTableCreat(tempHelper, udn);

		int browseItemSize = didl.getItems().size();
		int browseContainerSize = didl.getContainers().size();

		mLog.wtf("saveAllListToDB",
				"saveAllListToDB  start insertAllListItem  browseItemSize "
						+ browseItemSize + " browseContainerSize "
						+ browseContainerSize);

		if (browseContainerSize == 0 && browseItemSize != 0) {
			tempHelper.insertAllListItem(didl);
		}

		tempHelper.close();

		mLog.wtf("saveAllListToDB",
				"saveAllListToDB  time : "
						+ ((System.currentTimeMillis() - loadAllMusicListToDBThreadTime) / 1000));

		mLog.wtf("saveAllListToDB", "saveAllListToDB  start saveAllListToDB fin");

	}

	/**
	 * Builds the table only when the stored flag for this name is neither "HAVE CREAT" nor "CREAT
	 * FIN", for example on the first load, and then records "HAVE CREAT". "CREAT FIN" is written
	 * only once the whole list is saved.
	 */
	private void checkTableCreat(MusicListDBHelper tempHelper, String udnName) {

		if (readTableCreatLog(udnName).equals("HAVE CREAT")) {

			mLog.wtf(TAG, TAG + "" + readTableCreatLog(udnName));

		} else if (readTableCreatLog(udnName).equals("CREAT FIN")) {

			mLog.wtf(TAG, TAG + "" + readTableCreatLog(udnName));

		} else {
			mLog.wtf(TAG, TAG + "");
			creatMusicListTable(tempHelper);
			mLog.wtf(TAG, TAG + "");
			setTableCreat(udnName, "HAVE CREAT");
			mLog.wtf(TAG, TAG + "");
		}

	}

	/**
	 * Builds the table by calling onCreate directly on the writable database, outside the helper's
	 * normal first-open path.
	 */
	private void creatMusicListTable(MusicListDBHelper musicListDBHelper) {
		musicListDBHelper.onCreate(musicListDBHelper.getWritableDatabase());
	}

	/**
	 * Flags live in the "Music List Creat Log" preferences, keyed by table name with hyphens
	 * removed. commit writes the flag before returning.
	 */
	private void setTableCreat(String tableName, String logString) {
		SharedPreferences settings = myCon.getSharedPreferences(
                "Music List Creat Log", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		tableName = tableName.replace("-", "");
		editor.putString(tableName, logString);
		editor.commit();
	}

	private String readTableCreatLog(String tableName) {

		SharedPreferences settings = myCon.getSharedPreferences(
                "Music List Creat Log", Context.MODE_PRIVATE);

		tableName = tableName.replace("-", "");
		return settings.getString(tableName, "");
	}

	/**
	 * Erases the flag for every table, so each table would be built again on its next load.
	 */
	private void clearTableCreatLog() {
		SharedPreferences settings = myCon.getSharedPreferences(
                "Music List Creat Log", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}

}
