/*
 * Keeps bitmaps as PNG files in one folder and tracks their total size in bytes. An access-ordered
 * map gives the eviction order, and each put removes files from the eldest end until the total
 * fits the limit. On open, the map is rebuilt from the prefixed files already in the folder.
 */
package com.welderel.selrino.android.util.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.welderel.selrino.android.util.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bitmap cache in a folder, bounded in bytes: the least recently used files are removed first.
 * Keys may hold any character (they are paths); each is stored as its URL-encoded file name.
 */
public class DiskLruCache {

	private static final String LOG_TAG = DiskLruCache.class.getSimpleName();
	private static final String CACHE_FILENAME_PREFIX = "cache_";

	private final File mCacheDir;
	private final long mMaxCacheByteSize;
	private long mCacheByteSize = 0;
	/**
	 * The third argument true orders entries by access, so get and put both move a key to the end
	 * and iteration starts with the least recently used entry.
	 */
	private final Map<String, File> mLinkedHashMap = new LinkedHashMap<String, File>(32, 0.75f, true);

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxCacheByteSize = maxByteSize;
		// Files from earlier runs come in listing order, not in order of use, and their sizes are
		// added to the total.
		File[] files = cacheDir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Other files in the folder are neither counted nor evicted.
				if (file.getName().startsWith(CACHE_FILENAME_PREFIX)) {
					mLinkedHashMap.put(keyOf(file), file);
					mCacheByteSize += file.length();
				}
			}
		}
	}

	/**
	 * Opens the cache in the given folder, made if missing; null when the folder can't be written.
	 */
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		if (cacheDir.isDirectory() && cacheDir.canWrite()) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	public synchronized void put(String key, Bitmap bitmap) {
		File file = new File(mCacheDir, fileNameOf(key));
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				// Written as PNG at the maximum quality constant; the PNG format is lossless.
				bitmap.compress(Bitmap.CompressFormat.PNG, Constants.COMPRESS_VALUE_MAX_QUALITY, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// On a failed write the map and the total are left unchanged.
			Log.e(LOG_TAG, "Could not cache " + key, e);
			return;
		}
		File old = mLinkedHashMap.put(key, file);
		if (old != null) {
			mCacheByteSize -= old.length();
		}
		mCacheByteSize += file.length();
		flushCache();
	}

	public synchronized Bitmap get(String key) {
		File file = mLinkedHashMap.get(key);
		// The exists check gives null for a file removed outside the cache; the map entry itself
		// stays.
		return file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public synchronized boolean containsKey(String key) {
		return mLinkedHashMap.containsKey(key);
	}

	private void flushCache() {
		Iterator<Map.Entry<String, File>> eldest = mLinkedHashMap.entrySet().iterator();
		// For example, with a 10 MB limit, a 12 MB total and a 3 MB eldest file, one file is
		// removed and 9 MB remain.
		while (mCacheByteSize > mMaxCacheByteSize && eldest.hasNext()) {
			File file = eldest.next().getValue();
			mCacheByteSize -= file.length();
			file.delete();
			eldest.remove();
		}
	}

	private static String fileNameOf(String key) {
		try {
			// URL encoding makes any key a flat file name, so "a/b c.png" becomes
			// "cache_a%2Fb+c.png".
			return CACHE_FILENAME_PREFIX + URLEncoder.encode(key, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String keyOf(File file) {
		try {
			// Reverses fileNameOf by removing the prefix and URL-decoding the rest.
			return URLDecoder.decode(file.getName().substring(CACHE_FILENAME_PREFIX.length()), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
