package com.obrovio.e2player.library.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service: it keeps the application context and sends nothing
 * anywhere.
 */
public class Analytics {

	private static Analytics mInstance = null;
	private Context mContext = null;

	public static synchronized Analytics getInstance() {
		if (mInstance == null) {
			mInstance = new Analytics();
		}
		return mInstance;
	}

	public void initialize(Context context) {
		mContext = context;
	}
}
