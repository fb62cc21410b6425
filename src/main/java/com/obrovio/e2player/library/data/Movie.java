/*
 * Plain holder for one recording's title, recording time, service name, length, file name and
 * size, filled by Location.parseXML.
 */
package com.obrovio.e2player.library.data;

/**
 * A recording. Time is in epoch seconds, length is "mm:ss", file size is in bytes.
 */
public class Movie {

	private String mTitle;
	/**
	 * Set from e2time by Location.parseXML.
	 */
	private long mTime;
	private String mServiceName;
	/**
	 * Kept as text, so callers that need seconds must split the minutes and seconds themselves.
	 */
	private String mLength;
	private String mFileName;
	/**
	 * Set from e2filesize; it stays 0 when that element is absent.
	 */
	private long mFileSize;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public long getTime() {
		return mTime;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String serviceName) {
		mServiceName = serviceName;
	}

	public String getLength() {
		return mLength;
	}

	public void setLength(String length) {
		mLength = length;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}
}
