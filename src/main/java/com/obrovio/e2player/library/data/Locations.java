package com.obrovio.e2player.library.data;

import android.util.Xml;

import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The receiver's recording folders, shared by every screen.
 */
public class Locations {

	private static Locations mInstance = null;
	private List<Location> mLocations = new ArrayList<>();
	private EventDispatcher mEventDispatcher = new EventDispatcher();

	public static synchronized Locations getInstance() {
		if (mInstance == null) {
			mInstance = new Locations();
		}
		return mInstance;
	}

	public List<Location> getLocations() {
		return mLocations;
	}

	/**
	 * Returns null for an unknown or null name.
	 */
	public Location getLocation(String name) {
		for (Location location : mLocations) {
			if (location.getName().equals(name)) {
				return location;
			}
		}
		return null;
	}

	public void addListener(String type, EventListener listener) {
		mEventDispatcher.addListener(type, listener);
	}

	public void removeListener(String type, EventListener listener) {
		mEventDispatcher.removeListener(type, listener);
	}

	/**
	 * Reads the answer of /web/getlocations and replaces the list. A location already known by
	 * its name is kept as the same object, so screens listening to it stay attached.
	 */
	public void parseXML(String xml) {
		List<Location> locations = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("e2location")) {
					String name = parser.nextText().trim();
					Location location = getLocation(name);
					locations.add(location != null ? location : new Location(name));
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			mLocations = locations;
		}
		mEventDispatcher.dispatchEvent(new SimpleEvent("locationsChanged"));
	}
}
