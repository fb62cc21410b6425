package com.obrovio.e2player.library.data;

import android.util.Xml;

import com.obrovio.e2player.library.events.EventDispatcher;
import com.obrovio.e2player.library.events.EventListener;
import com.obrovio.e2player.library.events.SimpleEvent;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A bouquet and its services. Readers lock the bouquet object, so the lists are replaced under
 * the same lock.
 */
public class Bouquet {

	private String mName;
	private String mReference;
	private List<Service> mServices = new ArrayList<>();
	private EventDispatcher mEventDispatcher = new EventDispatcher();

	public Bouquet(String name, String reference) {
		mName = name;
		mReference = reference;
	}

	public String getName() {
		return mName;
	}

	public String getReference() {
		return mReference;
	}

	public List<Service> getServices() {
		return mServices;
	}

	public boolean isEqualTo(Bouquet bouquet) {
		return bouquet != null && mReference != null && mReference.equals(bouquet.getReference());
	}

	public void addListener(String type, EventListener listener) {
		mEventDispatcher.addListener(type, listener);
	}

	public void removeListener(String type, EventListener listener) {
		mEventDispatcher.removeListener(type, listener);
	}

	/**
	 * Reads the answer of /web/getservices?sRef=BOUQUET and replaces the service list.
	 */
	public void parseServicesXML(String xml) {
		List<Service> services = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		Service service = null;
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("e2service")) {
					service = new Service();
					services.add(service);
				} else if (service != null && name.equals("e2servicereference")) {
					service.setReference(parser.nextText().trim());
				} else if (service != null && name.equals("e2servicename")) {
					service.setName(parser.nextText().trim());
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (this) {
			mServices = services;
		}
		mEventDispatcher.dispatchEvent(new SimpleEvent("servicesChanged"));
	}

	/**
	 * Reads the answer of /web/epgmulti?bRef=BOUQUET. Each service gets its events sorted by
	 * start; a service without events in the answer gets an empty list.
	 */
	public void parseEventsXML(String xml) {
		Map<String, List<Event>> events = new HashMap<>();
		XmlPullParser parser = Xml.newPullParser();
		Event event = null;
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("e2event")) {
					if (event != null && event.getServiceReference() != null) {
						List<Event> list = events.get(event.getServiceReference());
						if (list == null) {
							list = new ArrayList<>();
							events.put(event.getServiceReference(), list);
						}
						list.add(event);
					}
					event = null;
				}
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("e2event")) {
					event = new Event();
				} else if (event != null && name.equals("e2eventstart")) {
					event.setStart(Long.parseLong(parser.nextText().trim()));
				} else if (event != null && name.equals("e2eventduration")) {
					event.setDuration(Long.parseLong(parser.nextText().trim()));
				} else if (event != null && name.equals("e2eventtitle")) {
					event.setTitle(parser.nextText().trim());
				} else if (event != null && name.equals("e2eventdescription")) {
					event.setDescription(parser.nextText().trim());
				} else if (event != null && name.equals("e2eventservicereference")) {
					event.setServiceReference(parser.nextText().trim());
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Comparator<Event> byStart = new Comparator<Event>() {
			@Override
			public int compare(Event a, Event b) {
				return a.getStart() < b.getStart() ? -1 : (a.getStart() == b.getStart() ? 0 : 1);
			}
		};
		synchronized (this) {
			for (Service service : mServices) {
				List<Event> list = events.get(service.getReference());
				if (list == null) {
					list = new ArrayList<>();
				}
				Collections.sort(list, byStart);
				service.setEvents(list);
			}
		}
		mEventDispatcher.dispatchEvent(new SimpleEvent("servicesChanged"));
	}
}
