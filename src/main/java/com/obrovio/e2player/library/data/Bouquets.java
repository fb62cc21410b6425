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
 * The receiver's bouquets, shared by every screen.
 */
public class Bouquets {

	private static Bouquets mInstance = null;
	private List<Bouquet> mBouquets = new ArrayList<>();
	private EventDispatcher mEventDispatcher = new EventDispatcher();

	public static synchronized Bouquets getInstance() {
		if (mInstance == null) {
			mInstance = new Bouquets();
		}
		return mInstance;
	}

	public List<Bouquet> getBouquets() {
		return mBouquets;
	}

	/**
	 * Returns null for an unknown or null reference.
	 */
	public Bouquet getBouquetFromReference(String reference) {
		for (Bouquet bouquet : mBouquets) {
			if (bouquet.getReference() != null && bouquet.getReference().equals(reference)) {
				return bouquet;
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
	 * Reads the answer of /web/getservices and replaces the list. A bouquet already known by its
	 * reference is kept as the same object, so screens listening to it stay attached.
	 */
	public void parseXML(String xml) {
		List<Bouquet> bouquets = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		String reference = null;
		String name = "";
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("e2service")) {
					if (reference != null) {
						Bouquet bouquet = getBouquetFromReference(reference);
						if (bouquet == null || !name.equals(bouquet.getName())) {
							bouquet = new Bouquet(name, reference);
						}
						bouquets.add(bouquet);
					}
					reference = null;
					name = "";
				}
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				if (tag.equals("e2servicereference")) {
					reference = parser.nextText().trim();
				} else if (tag.equals("e2servicename")) {
					name = parser.nextText().trim();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			mBouquets = bouquets;
		}
		mEventDispatcher.dispatchEvent(new SimpleEvent("bouquetsChanged"));
	}
}
