/*
 * Plain holder for one guide entry's timing, texts and service reference.
 */
package com.obrovio.e2player.library.data;

/**
 * One programme guide entry. Start is in epoch seconds, duration in seconds.
 */
public class Event {

	private long mStart;
	private long mDuration;
	private String mTitle;
	private String mDescription;
	/**
	 * Links the entry to a service by its reference string.
	 */
	private String mServiceReference;

	/**
	 * The entry ends at start plus duration; for example, start 1000 and duration 1800 end at
	 * 2800.
	 */
	public long getStart() {
		return mStart;
	}

	public void setStart(long start) {
		mStart = start;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getServiceReference() {
		return mServiceReference;
	}

	public void setServiceReference(String serviceReference) {
		mServiceReference = serviceReference;
	}
}
