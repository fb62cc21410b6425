/*
 * Turns a bundle of connection-wizard strings into typed receiver settings. Database both builds
 * it from stored rows and writes its values back as strings, so the key names and the "True"
 * convention here must match that class.
 */
package com.obrovio.e2player.library.database;

import android.os.Bundle;

/**
 * A receiver's connection settings, as the connection wizard collects them: every value is a
 * string in the wizard's bundle, flags are "True" or "False", ports may be null.
 */
public class Address {

	private String mDescription;
	private String mIpAddress;
	private int mHttpPort;
	private int mStreamingPort;
	private String mWifiSsid;
	private boolean mTranscoderEnabled;
	private int mTranscoderType;
	private int mTranscoderPort;
	private boolean mZapBeforeStream;
	private boolean mAuthentication;
	private String mUsername;
	private String mPassword;
	private String mPiconPath;

	/**
	 * Reads every value with getString, so each key must hold a String.
	 */
	public Address(Bundle wizardData) {
		mDescription = wizardData.getString("description");
		mIpAddress = wizardData.getString("ipaddress");
		// The key spelling "httport" must match the column name in Database.
		mHttpPort = toInt(wizardData.getString("httport"));
		mStreamingPort = toInt(wizardData.getString("streamingport"));
		mWifiSsid = wizardData.getString("wifissid");
		// Only the exact text "True" gives true; null, "true" or "False" give false.
		mTranscoderEnabled = "True".equals(wizardData.getString("transcoderenabled"));
		mTranscoderType = toInt(wizardData.getString("transcodertype"));
		// Ports that are absent or empty become 0.
		mTranscoderPort = toInt(wizardData.getString("transcoderport"));
		mZapBeforeStream = "True".equals(wizardData.getString("zapbeforestream"));
		mAuthentication = "True".equals(wizardData.getString("authentication"));
		mUsername = wizardData.getString("username");
		mPassword = wizardData.getString("password");
		mPiconPath = wizardData.getString("piconpath");
	}

	/**
	 * Null or empty gives 0.
	 */
	private static int toInt(String value) {
		// For example, " 8080 " gives 8080 and "" gives 0, while "abc" throws
		// NumberFormatException out of the constructor.
		return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
	}

	public String getDescription() {
		return mDescription;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public int getHttpPort() {
		return mHttpPort;
	}

	public int getStreamingPort() {
		return mStreamingPort;
	}

	public String getWifiSsid() {
		return mWifiSsid;
	}

	public boolean getTranscoderEnabled() {
		return mTranscoderEnabled;
	}

	public int getTranscoderType() {
		return mTranscoderType;
	}

	public int getTranscoderPort() {
		return mTranscoderPort;
	}

	public boolean getZapBeforeStream() {
		return mZapBeforeStream;
	}

	public boolean getAuthentication() {
		return mAuthentication;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getPiconPath() {
		return mPiconPath;
	}
}
