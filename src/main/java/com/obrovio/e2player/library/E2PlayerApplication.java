/*
 * Holds process-wide objects created once at startup: a Volley request queue with a disk cache, a
 * picon image cache, the application context, and brand settings that subclasses assign.
 * Everything is static, so the getters return null, or the field defaults, until onCreate has run.
 */
package com.obrovio.e2player.library;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.obrovio.e2player.library.analytics.Analytics;
import com.obrovio.e2player.library.cache.DiskLruImageCache;

import java.io.File;

public class E2PlayerApplication extends Application {

	private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 1;
	private static final String DEFAULT_CACHE_DIR = "volley";
	/**
	 * 64 MiB, that is 1024 × 1024 × 64 = 67,108,864 bytes, for the picon cache.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 64;

	private static RequestQueue mRequestQueue;
	private static DiskLruImageCache mPiconsCache;
	private static Context mApplicationContext;

	/**
	 * Subclasses set these before calling super.onCreate, so they hold the subclass values before
	 * the caches and analytics are set up.
	 */
	protected static boolean mNeedDeviceValidation = true;
	protected static String mGoogleAnalyticsId = "";
	protected static String mBrandName = "";
    protected static String mPiconFolder = "";

	public static RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
	
	public static DiskLruImageCache getPiconsCache() {
		return mPiconsCache;
	}

	public static Context getContext(){
		return mApplicationContext;
	}
	
	public static boolean getNeedDeviceValidation(){
		return mNeedDeviceValidation;
	}
	
	public static String getGoogleAnalyticsId() {
		return mGoogleAnalyticsId;
	}

	public static String getBrandName() {
		return mBrandName;
	}

	public static String getPiconFolder() {
		return mPiconFolder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mApplicationContext = getApplicationContext();
		File cacheDir = new File(mApplicationContext.getCacheDir(), DEFAULT_CACHE_DIR);
		Network network = new BasicNetwork(new HurlStack());
		// With a pool of one network thread, requests are fetched one at a time; the queue must be
		// started before queued requests are processed.
		mRequestQueue = new RequestQueue(new DiskBasedCache(
				cacheDir), network, DEFAULT_NETWORK_THREAD_POOL_SIZE);
		mRequestQueue.start();

		// Picons are stored as JPEG at quality 70 in a cache named picons.
		mPiconsCache = new DiskLruImageCache(mApplicationContext, "picons", DISK_CACHE_SIZE, Bitmap.CompressFormat.JPEG, 70);

		// Setup Google Analytics
		Analytics.getInstance().initialize(mApplicationContext);
	}
}
