/*
 * Caches album-art images as PNG files in a per-host folder under
 * <storage>/.KEF_Remote/tempImages/. Requests that give a file path (albumArtUri) go into the
 * shared, synchronized SaveAlbumArtPathData queue. The thread started by saveMyBitmapThread writes
 * them later. Requests that give raw bytes are downsampled and written at once. createSDCardDir
 * builds each folder, records the cache root in TempFilePath and sets isCreatFileFail, which both
 * creatAlbumArtImage variants check. DeleteTempFile walks TempFilePath and empties it once the
 * files total at least 200 MB.
 */
package com.dravovex.KEF_Remote.UPNPServer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dravovex.KEF_Remote.System.mLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class CreatTempAlbumArt {
	
	private static final String TAG = CreatTempAlbumArt.class.getSimpleName();

	static boolean isFirstTimeCreat = true;
	/**
	 * Set by createSDCardDir when storage is not usable; nothing in this class clears it, so after
	 * one failure both creatAlbumArtImage methods return null.
	 */
	static boolean isCreatFileFail = false;
	
	/**
	 * Cache root such as <storage>/.KEF_Remote/, set by the first successful createSDCardDir;
	 * DeleteTempFile does nothing while it is null.
	 */
	public static String TempFilePath=null;

	/**
	 * Filled by SearchAllFile in post-order (children before their parent), so deleting in list
	 * order removes a folder's contents before the folder itself.
	 */
	private static ArrayList<File> fileDirectoryList=new ArrayList<File>();
	private static ArrayList<File> fileList=new ArrayList<File>();
	private static long fileSize=0;
	private static String hostName;
	
	/**
	 * Placeholder that is never started, so the first stopSaveMyBitmapThread finds it not alive
	 * and returns at once.
	 */
	private static Thread saveMyBitmapThread = new Thread();
	public static boolean saveMyBitmapThreadCancel = false;
	
	/**
	 * Pending file-path requests, each a map with keys filePath, fileName and albumArtUri; every
	 * add and copy locks this list.
	 */
	public static ArrayList<HashMap> SaveAlbumArtPathData = new ArrayList<HashMap>();
	
	//创建专辑封面缓存文件
	public static String creatAlbumArtImage(String albumArtUri,String fileName,String fileDirectoryName){
		
		// Returns the future PNG path before it exists, e.g. folder ".../tempImages/h/" plus name
		// "a1" gives ".../tempImages/h/a1.png". A missing file is only queued, and
		// saveMyBitmapThread must run before it appears; null comes back for a null URI or failed
		// storage.
		String AlbumArtFilePath=null;
		// Must run before the isCreatFileFail check, since it is what sets that flag.
		String filePath = createSDCardDir(fileDirectoryName);
		
		hostName = fileDirectoryName;
		if(!isCreatFileFail){
			
			if(albumArtUri!=null){
				AlbumArtFilePath = filePath+fileName+".png";
				File file = new File(AlbumArtFilePath);
				if(!file.exists()){
					HashMap<String,String> SaveAlbumArtPath = new HashMap<String,String>();
					SaveAlbumArtPath.put("filePath", filePath);
					SaveAlbumArtPath.put("fileName", fileName);
					SaveAlbumArtPath.put("albumArtUri", albumArtUri);
					
					// Locked because the writer thread clones the list under the same monitor.
					synchronized(SaveAlbumArtPathData){
						SaveAlbumArtPathData.add(SaveAlbumArtPath);
					}
				}
			}
		}
		return AlbumArtFilePath;
	}
	
	//byte专辑数据存储成.png文件
	public static String creatAlbumArtImage(byte[] AlbumArtBody,String fileName,String fileDirectoryName){
		
		String AlbumArtFilePath = null;
		String filePath = createSDCardDir(fileDirectoryName);
		
		if(!isCreatFileFail){
			
			if(AlbumArtBody!=null){
				AlbumArtFilePath = filePath+fileName+".png";
				File file = new File(AlbumArtFilePath);
				if(!file.exists()){
						// Reset so that a byte array that cannot be decoded returns null; an
						// existing file keeps its path and is not rewritten.
						AlbumArtFilePath=null;
						try {
							AlbumArtFilePath = saveMyBitmap(filePath,fileName,0,AlbumArtBody);
							mLog.i(TAG, "AlbumArtFilePath  :  "+fileName+"   2222  "+AlbumArtFilePath);
						} catch (IOException e) {
							e.printStackTrace();
						}
				}

			}

		}
		return AlbumArtFilePath; 
	}
	
	public static File getSDPath() {
		File sdDir = null;
		// Falls back to the internal data directory when external storage is not mounted; both
		// branches end up returning sdDir.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory();// 获取跟目录
		} else {
			sdDir = Environment.getDataDirectory();
		}
		if (sdDir != null) {
			return sdDir;
		}else{
			return null;
		}
	}
	
	public static String createSDCardDir(String fileDirectoryName) {
		// Even when getSDPath falls back to the data directory, the check below still demands
		// mounted external storage, otherwise the flag is set and null returned.
		if(getSDPath()==null){
			isCreatFileFail=true;
			return null;
		}
		String path=null;
		// 判断SD卡是否存在
		boolean sdCardExist = Environment.MEDIA_MOUNTED.
				equals(Environment.getExternalStorageState());
		if (sdCardExist) {
			File sdcardDir = getSDPath();
			// The trailing slash lets callers append the file name directly.
			path = sdcardDir.getPath() + "/.KEF_Remote/tempImages/"+fileDirectoryName+"/";

			//缓存根目录的路径
			if(TempFilePath==null){
				TempFilePath = sdcardDir.getPath() + "/.KEF_Remote/";
			}
			
			File dir = new File(path);
			if (!dir.exists()) {
				// 若不存在，创建目录
				dir.mkdirs();
				mLog.i(TAG, "paht ok,path:"+path);
			}
		} else {
			isCreatFileFail=true;
			mLog.i(TAG, "false");
			return null;
		}
		return path;
	}
	
	/**
	 * All-or-nothing: at 200*1024*1024 = 209,715,200 bytes or more, every collected file and then
	 * every collected folder is deleted; below that nothing is touched, and the root folder itself
	 * is never collected.
	 */
	public static void DeleteTempFile(){
		if(TempFilePath!=null){
			
			File dir = new File(TempFilePath); 
			if (dir.exists()) {
				fileList.clear();
				fileDirectoryList.clear();
				fileSize=0;
				SearchAllFile(dir);
				if(fileSize>=200*1024*1024){
					// Files go first because File.delete fails on a folder that is not empty.
					for(File file:fileList){
						file.delete();
						mLog.i(TAG, "Delete Temp File            :  "+file.getPath());
					}
					for(File file:fileDirectoryList){
						file.delete();
						mLog.i(TAG, "Delete Temp File Directory  :  "+file.getPath());
					}				
				}else{
					mLog.d("DeleteTempFile", "fileSize  : "+fileSize/1024.0/1024.0+" MB 20M以下不清理文件");
				}
			}
		}
	}
	
	/**
	 * A folder that can't be listed (listFiles gives null) is skipped. DeleteTempFile empties the
	 * lists and fileSize before each walk.
	 */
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
	
	public static void saveMyBitmapThread(){
		stopSaveMyBitmapThread();
		// Cleared only after the old thread has ended, otherwise the new one would stop on its
		// first entry.
		saveMyBitmapThreadCancel = false;
		
		saveMyBitmapThread = new Thread(){

			@Override
			public void run() {
				
				if(SaveAlbumArtPathData!=null && SaveAlbumArtPathData.size()>0){

					ArrayList<HashMap> SaveAlbumArtPathDataClone;
					synchronized(SaveAlbumArtPathData){
						// Copies the queue so adds from creatAlbumArtImage during the loop do not
						// disturb it; entries are never removed, so each run goes over every
						// request again and saveMyBitmap skips files already written.
						SaveAlbumArtPathDataClone = (ArrayList<HashMap>) SaveAlbumArtPathData.clone();
					}
	
					for(HashMap SaveAlbumArtPath:SaveAlbumArtPathDataClone){
	
						// Checked only between entries, so an image being saved is always
						// finished.
						if(saveMyBitmapThreadCancel){
							break;
						}
						
						String filePath = (String) SaveAlbumArtPath.get("filePath");
						String fileName = (String) SaveAlbumArtPath.get("fileName");
						String albumArtUri = (String) SaveAlbumArtPath.get("albumArtUri");
						
						try {
							saveMyBitmap(filePath,fileName,0,albumArtUri);
							mLog.i(TAG, "AlbumArtFilePath  :  "+fileName+"    "+albumArtUri);
							
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					
					SaveAlbumArtPathDataClone.clear();
				}
				
			}
			
		};
		saveMyBitmapThread.start();
	}
	
	private static void stopSaveMyBitmapThread(){

		// Spins until the previous thread exits, which takes at most one more image because of the
		// per-entry check.
		saveMyBitmapThreadCancel = true;
		
		if(saveMyBitmapThread!=null){
			// 等待上一个线程结束
			while(saveMyBitmapThread.isAlive());
		}
	}
	
	public static String saveMyBitmap(String filePath, String bitName,int percent,String albumArtUri) throws IOException {

		// albumArtUri is read as a local file path at full size; if it cannot be decoded, nothing
		// is written and null returned.
		Bitmap AlbumArtBitmap = BitmapFactory.decodeFile(albumArtUri);
		String AlbumArtFilePath = null;
		File f = null;
		if(AlbumArtBitmap!=null){
			AlbumArtFilePath = filePath+bitName+".png";
			f = new File(AlbumArtFilePath);
			// An existing file is kept and its path returned unchanged.
			if(f.exists()){
				
			}else{
				f.createNewFile();
				FileOutputStream fOut = null;
				try {
					fOut = new FileOutputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(fOut!=null){
					AlbumArtBitmap.compress(Bitmap.CompressFormat.PNG, percent, fOut);
				}
				try {
					fOut.flush();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				try {
					fOut.close();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				AlbumArtBitmap.recycle();   //回收分配的内存
			}
		}

		return AlbumArtFilePath;
	}
	
	public static String saveMyBitmap(String filePath, String  bitName, int percent,byte[] AlbumArtBody) throws IOException 
	{  
		BitmapFactory.Options options = new BitmapFactory.Options();  
		options.inJustDecodeBounds = true;
		// Bounds-only pass; AlbumArtBody must be non-null, which the byte-array creatAlbumArtImage
		// checks first.
		BitmapFactory.decodeByteArray(AlbumArtBody, 0, AlbumArtBody.length, options);
		
		String AlbumArtFilePath = null;
		File f = null;
		// A bounds-only decode gives no bitmap, only the size in options.
		if(options.outWidth>0){
			
			  // Scale doubles while both halved sides stay at least 128, e.g. 1000x600 goes
			  // 500x300 (scale 2), 250x150 (scale 4), then 125 stops it, so inSampleSize 4 gives
			  // about 250x150; 200x200 keeps scale 1.
			  int width_tmp=options.outWidth, height_tmp=options.outHeight, scale=1;
			  
			  while(true){
			      if(width_tmp/2 < 128 || height_tmp/2<128){
			          break;
			      }
			      width_tmp /= 2; 
			      height_tmp /= 2;
			      scale *= 2;
			  }//option.inSampleSize表示缩略图大小为原始图片大小的几分之一，若该值为3，则取出的缩略图的宽和高都是原始图片的1/3，图片大小就为原始大小的1/9  
			
			// Fresh options so inJustDecodeBounds is off and a real bitmap is returned.
			options = new BitmapFactory.Options();  
			options.inSampleSize = scale;
			Bitmap AlbumArtBitmap = BitmapFactory.decodeByteArray(AlbumArtBody, 0, AlbumArtBody.length,options);
			
			AlbumArtFilePath = filePath+bitName+".png";
			f = new File(AlbumArtFilePath);

			// There is no exists check here, unlike the file-path variant; callers test first, and
			// FileOutputStream truncates any existing file.
			f.createNewFile();
			
			FileOutputStream fOut = null;
			try {  
				fOut = new FileOutputStream(f);
			} catch (FileNotFoundException e) {  
				e.printStackTrace();  
			}
			if(fOut!=null){
				AlbumArtBitmap.compress(Bitmap.CompressFormat.PNG, percent, fOut);
			}
			try {
				fOut.flush();
			} catch (IOException e) {  
				e.printStackTrace();
				return null;
			}
			try {
				fOut.close();
			} catch (IOException e) {  
				e.printStackTrace();
				return null;
			}
			AlbumArtBitmap.recycle();   //回收分配的内存
		}

		return AlbumArtFilePath;
	}
}
