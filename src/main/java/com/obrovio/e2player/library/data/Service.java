package com.obrovio.e2player.library.data;

import java.util.ArrayList;
import java.util.List;

public class Service {

	private String mName;
	private String mReference;
	private List<Event> mEvents = null;

	public Service() {
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getReference() {
		return mReference;
	}

	public void setReference(String reference) {
		mReference = reference;
	}

	/**
	 * A reference starting "1:64:" is a marker that only titles a section of the bouquet.
	 */
	public boolean isSection() {
		return mReference != null && mReference.startsWith("1:64:");
	}

	/**
	 * Null until the programme guide has been loaded.
	 */
	public List<Event> getEvents() {
		return mEvents;
	}

	public void setEvents(List<Event> events) {
		mEvents = events;
	}

	/**
	 * Drops the events that have ended (start plus duration at or before now).
	 */
	public synchronized void cleanOldEvents() {
		if (mEvents == null) {
			return;
		}
		long now = System.currentTimeMillis() / 1000L;
		List<Event> events = new ArrayList<>();
		for (Event event : mEvents) {
			if (event.getStart() + event.getDuration() > now) {
				events.add(event);
			}
		}
		if (events.size() != mEvents.size()) {
			mEvents = events;
		}
	}

	public boolean isEqualTo(Service service) {
		return service != null && mReference != null && mReference.equals(service.getReference());
	}
}
