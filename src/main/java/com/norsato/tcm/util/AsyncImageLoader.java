/*
 * Returns drawables for image urls, first from this loader's memory map and otherwise from a
 * worker thread. The worker asks ImageDaoImpl for the image and, on a miss, has it save the url
 * and then reads it again. A found drawable is put into the map and handed to the caller's
 * ImageCallback through a handler on the main looper, so callbacks always run on the UI thread.
 * The caller and the worker threads share the map and lock on it.
 */
package com.norsato.tcm.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norsato.tcm.dao.impl.ImageDaoImpl;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads images off the UI thread: from the SD card cache, else downloaded into it. Drawables
 * already loaded by this loader are kept in memory and returned at once.
 */
public class AsyncImageLoader {
	private static final String TAG = "AsyncImageLoader";
	/**
	 * Soft references let the collector drop drawables under memory pressure. A cleared entry
	 * counts as a miss and stays in the map until the same url is put again.
	 */
	private Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	/**
	 * Bound to the main looper, so a post from a worker thread runs on the UI thread whichever
	 * thread built the loader.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
	}

	/**
	 * Returns the drawable this loader already holds for the url. Otherwise returns null and
	 * loads it in the background; imageLoaded then runs on the UI thread.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}
		// Locked because worker threads put into this same map.
		synchronized (imageCache) {
			SoftReference<Drawable> ref = imageCache.get(imageUrl);
			if (ref != null && ref.get() != null) {
				return ref.get();
			}
		}
		// Every call that misses starts a new thread, and calls for the same url are not joined.
		new Thread() {
			@Override
			public void run() {
				ImageDaoImpl imageDao = new ImageDaoImpl();
				Drawable drawable = imageDao.getImageByUrl(imageUrl);
				// When save returns false, or the second read is still null, the thread only logs
				// and no callback runs.
				if (drawable == null && imageDao.save(imageUrl)) {
					drawable = imageDao.getImageByUrl(imageUrl);
				}
				if (drawable == null) {
					LogUtils.v(TAG, "no image for " + imageUrl);
					return;
				}
				synchronized (imageCache) {
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				// A final copy for the Runnable, since drawable is reassigned above.
				final Drawable loaded = drawable;
				handler.post(new Runnable() {
					@Override
					public void run() {
						imageCallback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * Reads a drawable from the stream and closes it; null when it cannot be read.
	 */
	public static Drawable loadImageFromStream(InputStream in) {
		// Catches Exception, so a decode failure of any kind gives null instead of reaching the
		// caller.
		try {
			return Drawable.createFromStream(in, "src");
		} catch (Exception e) {
			LogUtils.e(TAG, e);
			return null;
		} finally {
			try {
				// Runs on success and on failure alike, so the stream is always closed by the time
				// this returns.
				in.close();
			} catch (IOException e) {
				LogUtils.e(TAG, e);
			}
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
