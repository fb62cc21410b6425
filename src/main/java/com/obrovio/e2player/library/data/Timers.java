/*
 * Keeps the one shared copy of the receiver's timer list and notifies listeners after each reload.
 * parseXML reads every e2timer into a new Timer, then sorts the timers into queued, active and
 * done lists by state, swaps all four lists in under one lock and dispatches "timersChanged". The
 * getters return the current list objects.
 */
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
 * The receiver's timers, all of them and grouped by state: 0 and 1 (prepared) queued, 2 active,
 * 3 done. Each parse makes new list objects, so a reader keeps a consistent set until it asks again.
 */
public class Timers {

	/**
	 * Created lazily on first getInstance call.
	 */
	private static Timers mInstance = null;
	/**
	 * Holds every parsed timer in document order, including those whose state fits no group.
	 */
	private List<Timer> mTimers = new ArrayList<>();
	/**
	 * The three group lists share Timer objects with mTimers rather than copies.
	 */
	private List<Timer> mQueuedTimers = new ArrayList<>();
	private List<Timer> mDoneTimers = new ArrayList<>();
	private List<Timer> mActiveTimers = new ArrayList<>();
	private EventDispatcher mEventDispatcher = new EventDispatcher();

	/**
	 * The class lock keeps two threads from each creating an instance.
	 */
	public static synchronized Timers getInstance() {
		if (mInstance == null) {
			mInstance = new Timers();
		}
		return mInstance;
	}

	public List<Timer> getTimers() {
		return mTimers;
	}

	public List<Timer> getQueuedTimers() {
		return mQueuedTimers;
	}

	public List<Timer> getDoneTimers() {
		return mDoneTimers;
	}

	public List<Timer> getActiveTimers() {
		return mActiveTimers;
	}

	public void addListener(String type, EventListener listener) {
		mEventDispatcher.addListener(type, listener);
	}

	public void removeListener(String type, EventListener listener) {
		mEventDispatcher.removeListener(type, listener);
	}

	/**
	 * Reads the answer of /web/timerlist and replaces the lists.
	 */
	public void parseXML(String xml) {
		// All four lists are built locally, so readers see the old set until the swap.
		List<Timer> timers = new ArrayList<>();
		List<Timer> queued = new ArrayList<>();
		List<Timer> done = new ArrayList<>();
		List<Timer> active = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		Timer timer = null;
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				// Each e2timer opens a new Timer, which its following child tags fill; tags before
				// the first e2timer are skipped.
				if (name.equals("e2timer")) {
					timer = new Timer();
					timers.add(timer);
				} else if (timer == null) {
					continue;
				} else if (name.equals("e2servicereference")) {
					timer.setServiceReference(parser.nextText().trim());
				} else if (name.equals("e2servicename")) {
					timer.setServiceName(parser.nextText().trim());
				} else if (name.equals("e2name")) {
					timer.setName(parser.nextText().trim());
				} else if (name.equals("e2description")) {
					timer.setDescription(parser.nextText().trim());
				} else if (name.equals("e2disabled")) {
					// The integer and long fields use unguarded parsing, so empty or non-numeric
					// text throws NumberFormatException out of the method and leaves the old lists
					// and listeners untouched.
					timer.setDisabled(Integer.parseInt(parser.nextText().trim()));
				} else if (name.equals("e2timebegin")) {
					timer.setTimeBegin(Long.parseLong(parser.nextText().trim()));
				} else if (name.equals("e2timeend")) {
					timer.setTimeEnd(Long.parseLong(parser.nextText().trim()));
				} else if (name.equals("e2duration")) {
					timer.setDuration(Long.parseLong(parser.nextText().trim()));
				} else if (name.equals("e2justplay")) {
					timer.setJustPlay(Integer.parseInt(parser.nextText().trim()));
				} else if (name.equals("e2afterevent")) {
					timer.setAfterEvent(Integer.parseInt(parser.nextText().trim()));
				} else if (name.equals("e2repeated")) {
					timer.setRepeated(Integer.parseInt(parser.nextText().trim()));
				} else if (name.equals("e2state")) {
					timer.setState(Integer.parseInt(parser.nextText().trim()));
				}
			}
		} catch (XmlPullParserException e) {
			// After an XML or IO error, the timers read so far are still grouped and swapped in.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// For example, states 0 and 1 go to queued, 2 to active and 3 to done, while 4 stays only
		// in mTimers.
		for (Timer t : timers) {
			if (t.getState() == 0 || t.getState() == 1) {
				queued.add(t);
			} else if (t.getState() == 2) {
				active.add(t);
			} else if (t.getState() == 3) {
				done.add(t);
			}
		}
		// The four references are set together so that a reader locking this object gets all of
		// them from one parse.
		synchronized (this) {
			mTimers = timers;
			mQueuedTimers = queued;
			mDoneTimers = done;
			mActiveTimers = active;
		}
		// Dispatched outside the lock, after the swap, and also after a partial parse.
		mEventDispatcher.dispatchEvent(new SimpleEvent("timersChanged"));
	}
}
