/*
 * Immutable description of one receiver model, built by STBs from each stb entry.
 */
package com.obrovio.e2player.library.data;

/**
 * A known receiver model from assets stbs.xml.
 */
public class STB {

	private String mName;
	/**
	 * Matched against a receiver's reported name by STBs.getByDeviceName.
	 */
	private String mDeviceName;
	private boolean mTranscoder;
	/**
	 * 0 when the entry has no transcodertype element.
	 */
	private int mTranscoderType;
	private boolean mMultiTuner;

	public STB(String name, String deviceName, boolean transcoder, int transcoderType, boolean multiTuner) {
		mName = name;
		mDeviceName = deviceName;
		mTranscoder = transcoder;
		mTranscoderType = transcoderType;
		mMultiTuner = multiTuner;
	}

	public String getName() {
		return mName;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public boolean getTranscoder() {
		return mTranscoder;
	}

	public int getTranscoderType() {
		return mTranscoderType;
	}

	public boolean getMultiTuner() {
		return mMultiTuner;
	}
}
