package com.obrovio.e2player.library.cache;

import android.content.Context;
import android.graphics.Bitmap.CompressFormat;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;

/**
 * A disk cache for images in the app's cache folder. Only its opening is used so far, so the
 * format and quality are not kept.
 */
public class DiskLruImageCache {

	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	private DiskLruCache mDiskCache = null;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
			CompressFormat compressFormat, int quality) {
		try {
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION,
					VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
