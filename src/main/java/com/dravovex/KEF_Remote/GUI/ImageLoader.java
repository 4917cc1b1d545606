/*
 * Shows art in an ImageView from the service's shared memory cache or, failing that, downloads it
 * on a two-thread pool, caches it and posts it to the main thread. The wanted map keeps the key
 * each view last asked for, so a late result for a recycled view is dropped rather than covering a
 * newer image. The key is id followed by url.
 */
package com.dravovex.KEF_Remote.GUI;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dravovex.KEF_Remote.System.mLog;
import com.dravovex.KEF_Remote.UPNPServer.UPNPPlayerServer;

/**
 * Loads art into a view off the UI thread. The view keeps the placeholder it has until the image
 * arrives; while the list is busy (scrolling) only images already in memory are shown. Images are
 * scaled down to at most maxSize pixels and kept in the service's MemoryCache.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Weak keys let views that are gone fall out of the map.
	 */
	private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int maxSize;

	public ImageLoader(Context context, int maxSize) {
		this.maxSize = maxSize;
	}

	public void DisplayImage(final String url, String id, final ImageView imageView, boolean busy) {
		final String key = id + url;
		wanted.put(imageView, key);
		Bitmap bitmap = UPNPPlayerServer.memoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// A busy list starts no download; the view keeps what it shows until it is asked for
		// again.
		if (busy) return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url);
				// A failed load caches nothing and leaves the view as it is, so a later call tries
				// again.
				if (loaded == null) return;
				UPNPPlayerServer.memoryCache.put(key, loaded);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(wanted.get(imageView))) imageView.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	private Bitmap load(String url) {
		try {
			byte[] data;
			try (InputStream in = new URL(url).openStream()) {
				data = in.readAllBytes();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the width and height, not the pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			// maxSize bounds the pixel count, and the long cast keeps the product from
			// overflowing. Example: with maxSize 40000, a 400x400 image has 160000 pixels, too
			// many, so the sample size doubles to 2; 200x200 is 40000, not over, so it is decoded
			// at 200x200.
			while ((long) (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) > maxSize) {
				options.inSampleSize *= 2;
			}
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			mLog.w(TAG, "image not loaded " + url + " " + e);
			return null;
		}
	}
}
