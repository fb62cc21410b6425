/*
 * Holds what the app knows about one receiver at an IP address: the name it reports, whether it
 * was validated, and optional login details. parseXML fills the device name from an XML answer,
 * and callers set the remaining fields through the setters.
 */
package com.obrovio.e2player.library.data;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A receiver found on the network. It is validated once its /web/deviceinfo answered.
 */
public class DeviceInfo {

	/**
	 * Fixed at construction; there is no setter.
	 */
	private String mIpAddress;
	/**
	 * Null until parseXML finds an e2devicename element.
	 */
	private String mDeviceName;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean mValidated = false;
	private boolean mWithAuthentication = false;
	private String mUsername;
	private String mPassword;

	public DeviceInfo(String ipAddress) {
		mIpAddress = ipAddress;
	}

	public String getIpAddress() {
		return mIpAddress;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	/**
	 * Reads e2devicename from the answer of /web/deviceinfo.
	 */
	public void parseXML(String xml) {
		// nextTag moves past the prolog to the root element, so the loop scans that element's
		// descendants.
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Each e2devicename overwrites the previous one, so the last one wins; without
				// any, the old name stays.
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("e2devicename")) {
					mDeviceName = parser.nextText().trim();
				}
			}
		} catch (XmlPullParserException e) {
			// Malformed XML is only logged, and a name read before the error is kept.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public boolean getValidated() {
		return mValidated;
	}

	public void setValidated(boolean validated) {
		mValidated = validated;
	}

	public boolean getWithAuthentication() {
		return mWithAuthentication;
	}

	public void setWithAuthentication(boolean withAuthentication) {
		mWithAuthentication = withAuthentication;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		mPassword = password;
	}
}
