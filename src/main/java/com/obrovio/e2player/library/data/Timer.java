/*
 * Plain holder for one timer as listed by the receiver, filled by Timers.parseXML, which keeps
 * every value as the number or text delivered.
 */
package com.obrovio.e2player.library.data;

/**
 * A recording timer of the receiver. Times are epoch seconds, the duration is in seconds. State 0
 * waits, 2 records, 3 has ended.
 */
public class Timer {

	/**
	 * Ties the timer to a channel, in the same form as Event's service reference.
	 */
	private String mServiceReference;
	private String mServiceName;
	private String mName;
	private String mDescription;
	/**
	 * Kept as the receiver's integer; this class gives it no meaning.
	 */
	private int mDisabled;
	/**
	 * The begin and end are absolute times, while the duration is a separate delivered value that
	 * is not computed from them here.
	 */
	private long mTimeBegin;
	private long mTimeEnd;
	private long mDuration;
	/**
	 * The next three are kept as the receiver's integers without interpretation.
	 */
	private int mJustPlay;
	private int mAfterEvent;
	private int mRepeated;
	/**
	 * Timers groups the timers by this value; a value other than 0 to 3 lands in no group, and a
	 * missing e2state leaves 0.
	 */
	private int mState;

	public String getServiceReference() {
		return mServiceReference;
	}

	public void setServiceReference(String serviceReference) {
		mServiceReference = serviceReference;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String serviceName) {
		mServiceName = serviceName;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public int getDisabled() {
		return mDisabled;
	}

	public void setDisabled(int disabled) {
		mDisabled = disabled;
	}

	public long getTimeBegin() {
		return mTimeBegin;
	}

	public void setTimeBegin(long timeBegin) {
		mTimeBegin = timeBegin;
	}

	public long getTimeEnd() {
		return mTimeEnd;
	}

	public void setTimeEnd(long timeEnd) {
		mTimeEnd = timeEnd;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public int getJustPlay() {
		return mJustPlay;
	}

	public void setJustPlay(int justPlay) {
		mJustPlay = justPlay;
	}

	public int getAfterEvent() {
		return mAfterEvent;
	}

	public void setAfterEvent(int afterEvent) {
		mAfterEvent = afterEvent;
	}

	public int getRepeated() {
		return mRepeated;
	}

	public void setRepeated(int repeated) {
		mRepeated = repeated;
	}

	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}
}
