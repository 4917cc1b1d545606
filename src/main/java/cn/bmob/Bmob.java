/*
 * Holds the process-wide SDK state set by initialize (app key and application context), converts
 * values to and from the server's {"__type": ...} JSON form, and keeps a small file-based
 * key/value cache. initialize must be called first with a non-null context, because getBmobDir and
 * the cache methods call checkContext and throw otherwise. The private "Bmob" directory is tied to
 * the app key through an "applicationId" file, and the whole directory is wiped when that stored
 * id differs from the current key. Cache entries are files named "<millis>.<key>". putCache evicts
 * the least recently modified files once the count or size limit is passed, and readCache
 * refreshes a file's modified time on each hit, so eviction drops the least recently read entries
 * first.
 */
package cn.bmob;

import android.content.Context;

import cn.bmob.util.SdkUtils;
import cn.bmob.util.BmobPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Bmob {

	/**
	 * Set by initialize. It stays null until then, and checkContext turns that null into an
	 * exception.
	 */
	static Context applicationContext;
	
	public static String head_data_a;
	
	public static String applicationId;
	
	public static String appautograph;
	
	/**
	 * Largest number of files putCache leaves in the cache directory before it evicts.
	 */
	static int maxCacheCount = 1000;
	
	/**
	 * Byte limit for the whole cache directory, 2,097,152 bytes (2 MiB). putCache checks it
	 * together with maxCacheCount.
	 */
	static int maxCacheSize = 2*1024*1024;
	
	/**
	 * Size limit checked by the BmobFile constructor, 10,485,760 bytes (10 MiB).
	 */
	static int maxFileSize = 10*1024*1024; 
	
	/**
	 * The key is stored in preferences before the null check, so it is saved even when context is
	 * null; SdkUtils.init also receives that possibly null context.
	 */
	public static void initialize(Context context, String appkey) {
		applicationId = appkey;
		BmobPreferences.storeAppKey(context, appkey);
		if (context != null) {
			applicationContext = context.getApplicationContext();
			// Runs only when a context exists, because syncAppIdFile reaches getBmobDir, which
			// calls checkContext.
			syncAppIdFile();
		}
		//获取设备信息
		SdkUtils.init(context);
	}

	static void checkApplicationId() {
		if (applicationId == null) {
			throw new RuntimeException("applicationId is null.");
		}
	}

	static void checkContext() {
		if (applicationContext == null) {
			throw new RuntimeException("applicationContext is null. You must call Bmob.initialize(context, applicationId) before using the Bmob library.");
		}
	}

	/**
	 * Monitor shared by syncAppIdFile, getBmobDir and deleteRecursive. Java locks are reentrant,
	 * so syncAppIdFile can call the other two while it holds the lock.
	 */
	static final Object lock = new Object();

	static void syncAppIdFile() {
		synchronized (lock) {
			if (applicationId == null) {
				return;
			}
			// read old id
			File applicationIdFile = new File(getBmobDir(), "applicationId");

			// When the stored id differs from the current key or cannot be read, the whole
			// directory is deleted, including this file. For example, a stored "abc" with a new
			// key "xyz" wipes everything.
			if (applicationIdFile.exists()) {
				// ensure old id == new id, or delete everything
				boolean deleteEverything = false;

				try {
					RandomAccessFile file = new RandomAccessFile(applicationIdFile, "r");
					byte[] bytes = new byte[(int) file.length()];
					file.readFully(bytes);
					file.close();

					String oldId = new String(bytes, "UTF-8");
					if (!oldId.equals(applicationId)) {
						deleteEverything = true;
					}
				} catch (FileNotFoundException e) {
					deleteEverything = true;
				} catch (IOException e) {
					deleteEverything = true;
				}

				if (deleteEverything) {
					deleteRecursive(getBmobDir());
				}
			}

			// Built again because the directory may have just been deleted. getBmobDir calls
			// Context.getDir, which recreates a missing directory.
			applicationIdFile = new File(getBmobDir(), "applicationId");
			// Write errors are swallowed, so initialize still finishes even when the id file
			// cannot be written.
			try {
				FileOutputStream idWriter = new FileOutputStream(applicationIdFile);
				idWriter.write(applicationId.getBytes("UTF-8"));
				idWriter.close();
			} catch (FileNotFoundException e) {

			} catch (UnsupportedEncodingException e) {

			} catch (IOException e) {

			}
		}
	}

	static File getBmobDir() {
		synchronized (lock) {
			checkContext();
			return applicationContext.getDir("Bmob", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Deletes depth first, children before their parent, because File.delete fails on a directory
	 * that is not empty.
	 */
	static void deleteRecursive(File fileOrDirectory) {
		synchronized (lock) {
			if (fileOrDirectory.isDirectory()) {
				for (File child : fileOrDirectory.listFiles()) {
					deleteRecursive(child);
				}
			}

			fileOrDirectory.delete();
		}
	}

	private static final DateFormat dateFormat = SdkUtils.createDateFormat(); 

	/**
	 * Synchronized because the shared DateFormat is not thread-safe. Falls back to the "yyyy-MM-dd
	 * HH:mm:ss" pattern and returns null when both parses fail.
	 */
	static synchronized Date parseDate(String text) {
		Date date = null;
		try {
			date = dateFormat.parse(text);
		} catch (ParseException ex) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				date = sdf.parse(text);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Synchronized on the same class monitor as parseDate, because both use the one shared
	 * DateFormat.
	 */
	static synchronized String formatDate(Date date) {
		return dateFormat.format(date);
	}
	
	/**
	 * A BmobObject is replaced by the result of its getPointer before encoding, and a null pointer
	 * throws. All other values go straight to encodeValue.
	 */
	static Object encodeObject(Object value) {
		if (value instanceof BmobObject) {
			value = ((BmobObject) value).getPointer();
			if (value == null) {
				throw new RuntimeException("bad reference encountered");
			}
		}

		return encodeValue(value);
	}

	/**
	 * Produces {"__type":"Date","iso":<formatDate text>}. decodeValue reverses this through
	 * parseDate.
	 */
	static JSONObject encodeDate(Date date) {
		JSONObject node = new JSONObject();
		String iso = formatDate(date);
		try {
			node.put("__type", "Date");
			node.put("iso", iso);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}
		return node;
	}

	/**
	 * Date, StringPair (pointer) and BmobGeoPoint become {"__type": ...} JSON objects; any other value is
	 * returned unchanged.
	 */
	static Object encodeValue(Object value) {
		Object newValue;
		JSONObject sp = encodeSpecial(value);
		if (sp != null) {
			newValue = sp;
		} else {
			newValue = value;
		}
		return newValue;
	}

	/**
	 * Produces {"__type":"Pointer","className":first,"objectId":second}. decodeValue rebuilds a
	 * StringPair from the same two keys.
	 */
	static JSONObject encodePointer(StringPair pointer) {
		JSONObject pn = new JSONObject();

		try {
			pn.put("__type", "Pointer");
			pn.put("className", pointer.first);
			pn.put("objectId", pointer.second);
		} catch (JSONException e) {
			throw new RuntimeException(e.getMessage());
		}

		return pn;
	}

	/**
	 * Produces {"__type":"GeoPoint"} with the point's longitude and latitude as numbers.
	 */
	static JSONObject encodeGeoPoint(BmobGeoPoint point) {
		JSONObject geo = new JSONObject();
		try {
			geo.put("__type", "GeoPoint");
			geo.put("longitude", point.getLongitude());
			geo.put("latitude", point.getLatitude());
		} catch (JSONException je) {
			throw new RuntimeException(je.getMessage());
		}
		return geo;
	}
	
	/**
	 * Returns null for anything that is not a JSONObject and for the "Bytes" type. A missing
	 * "__type" gives "" from optString, which matches no branch, so the result is also null.
	 */
	static Object decodeValue(Object value){
		Object newValue = null;
		if(value instanceof JSONObject){
			String type = ((JSONObject) value).optString("__type");
			if(type != null){
				if(type.equals("Date")){
					String dateString = ((JSONObject)value).optString("iso");
					// The result can still be null when both date patterns fail inside parseDate.
					newValue = parseDate(dateString);
				}else if(type.equals("Bytes")){	
					// Bytes values are not decoded
				}else if (type.equals("Pointer")) {
					
					newValue = new StringPair(((JSONObject)value).optString("className"), ((JSONObject)value).optString("objectId"));
				}else if(type.equals("Object")){
					// applyServerData expects the fields wrapped under "data".
					BmobObject object = BmobObject.createInstance(((JSONObject)value).optString("className"));
					JSONObject jsonData = new JSONObject();
					try {
						jsonData.put("data", value);
					} catch (JSONException e) {
						throw new RuntimeException(e.getMessage());
					}
					object.applyServerData(jsonData, false);
					newValue = object;
				}
				
			}
		}
		return newValue;
	}

	/**
	 * Checks run in the order Date, StringPair, BmobGeoPoint. A null result tells encodeValue to
	 * pass the value through unchanged.
	 */
	static JSONObject encodeSpecial(Object value) {
		if (value instanceof Date) {
			return encodeDate((Date) value);
		}
		if (value instanceof StringPair) {
			return encodePointer((StringPair) value);
		}
		if (value instanceof BmobGeoPoint) {
			return encodeGeoPoint((BmobGeoPoint) value);
		}
		return null;
	}

	//
	// Cache
	//

	static synchronized File getCacheDirectory() {
		// Creates the "BmobKeyValueCache" subfolder of the app cache directory on first use. It
		// throws when the folder is missing and mkdir fails.
		checkContext();

		File cacheDir = applicationContext.getCacheDir();
		File dir = new File(cacheDir, "BmobKeyValueCache");
		if (!dir.isDirectory() && !dir.mkdir()) {
			throw new RuntimeException("could not create Bmob cache directory");
		}

		return dir;
	}

	/**
	 * Returns the first file whose name ends with "." + key, or null when there is none. putCache
	 * deletes the old file first, so normally at most one file per key exists.
	 */
	static File findCacheFile(final String key) {
		final String suffix = new StringBuilder(String.valueOf('.')).append(key).toString();

		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(suffix);
			}
		};

		File[] items = getCacheDirectory().listFiles(filter);
		if (items.length == 0) {
			return null;
		}

		return items[0];
	}

	/**
	 * Reads the millisecond prefix before the first '.', so "1500000000000.user" gives
	 * 1500000000000. A prefix that is not a number gives 0.
	 */
	static long parseCacheTimestamp(File file) {
		String name = file.getName();
		long value = 0;
		try {
			value = Long.parseLong(name.substring(0, name.indexOf('.')));
		} catch (NumberFormatException ex) {
			// fall through
		}

		return value;
	}

	/**
	 * The name starts with the current time in milliseconds, so each file records its own write
	 * time for readCache's age check.
	 */
	static File newCacheFile(String key) {
		Date now = new Date();
		String filename = new StringBuilder(String.valueOf(now.getTime())).append('.').append(key).toString();
		return new File(getCacheDirectory(), filename);
	}

	static void clearCache() {
		File[] items = getCacheDirectory().listFiles();
		if (items != null) {
			for (int i = 0, size = items.length; i < size; i++) {
				items[i].delete();
			}
		}
	}

	/**
	 * Replaces any earlier entry for the key, writes the json as UTF-8 and then trims the
	 * directory. Write errors are swallowed.
	 */
	static void putCache(String key, String json) {
		File oldFile = findCacheFile(key);
		if (oldFile != null) {
			oldFile.delete();
		}

		File newFile = newCacheFile(key);
		try (FileOutputStream out = new FileOutputStream(newFile)) {
			out.write(json.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
		} catch (IOException ex) {
		}

		File cacheDir = getCacheDirectory();
		File[] items = cacheDir.listFiles();
		int numItems = items.length;

		int totalBytes = 0;
		for (File item : items) {
			totalBytes += item.length();
		}

		// When over either limit, files are sorted oldest lastModified first, with the name
		// breaking ties. They are then deleted one by one until both limits hold again. For
		// example, 1001 small files lose just the oldest one.
		if (numItems > maxCacheCount || totalBytes > maxCacheSize) {
			Arrays.sort(items, new Comparator() {
				public int compare(Object o1, Object o2) {
					File x = (File) o1;
					File y = (File) o2;
					int result = Long.valueOf(x.lastModified()).compareTo(y.lastModified());
					if (result == 0) {
						result = x.getName().compareTo(y.getName());
					}
					return result;
				}
			});

			for (File item : items) {
				--numItems;
				totalBytes -= item.length();
				item.delete();

				if (numItems <= maxCacheCount && totalBytes <= maxCacheSize) {
					break;
				}
			}
		}
	}

	/**
	 * Returns the content only when the timestamp in the file name is no older than maxCacheAge
	 * ms. For a file written at 1000, read at 5000 with maxCacheAge 3000, the cutoff is 2000 and
	 * the result is null. Expired files stay on disk.
	 */
	static String readCache(String key, long maxCacheAge) {
		String value = null;

		File file = findCacheFile(key);
		if (file != null) {
			Date now = new Date();
			// Math.max keeps the cutoff at 0 when maxCacheAge reaches past the epoch, so any file
			// then passes, even one with a 0 timestamp.
			long oldestCacheTime = Math.max(0, now.getTime() - maxCacheAge);
			if (parseCacheTimestamp(file) >= oldestCacheTime) {
				// Touching the file on a hit moves it to the back of putCache's eviction order.
				// The name timestamp used for expiry is left unchanged.
				file.setLastModified(now.getTime());

				// read the contents
				try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
					byte[] bytes = new byte[(int) reader.length()];
					reader.readFully(bytes);

					value = new String(bytes, "UTF-8");
				} catch (IOException ex) {

				}
			}
		}

		return value;
	}

	static void removeCache(String key) {
		File file = findCacheFile(key);
		if (file != null) {
			file.delete();
		}
	}

	/**
	 * Parses the first JSON value in the cached text, which can be an object, array, string or
	 * number. Text that fails to parse is removed, so later reads do not hit the same error.
	 */
	static Object getCachedValue(String key, long maxCacheAge) {
		Object value = null;

		String json = readCache(key, maxCacheAge);
		if (json != null) {
			JSONTokener tokener = new JSONTokener(json);
			try {
				value = tokener.nextValue();
			} catch (JSONException e) {
				// Try to remove it from cache
				removeCache(key);
			}
		}

		return value;
	}
}
