/*
 * Keeps one recording folder's name and its movie list, and tells listeners when parseXML has
 * replaced that list. Parsing builds a separate list, swaps it in under the object's lock and then
 * dispatches "moviesChanged".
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
 * A recording folder of the receiver and its movies. Readers lock the location object, so the
 * list is replaced under the same lock.
 */
public class Location {

	/**
	 * Fixed at construction and used by Locations to find this folder again.
	 */
	private String mName;
	private List<Movie> mMovies = new ArrayList<>();
	private EventDispatcher mEventDispatcher = new EventDispatcher();

	public Location(String name) {
		mName = name;
	}

	/**
	 * The folder name (dirname) on the receiver.
	 */
	public String getName() {
		return mName;
	}

	public List<Movie> getMovies() {
		return mMovies;
	}

	public void addListener(String type, EventListener listener) {
		mEventDispatcher.addListener(type, listener);
	}

	public void removeListener(String type, EventListener listener) {
		mEventDispatcher.removeListener(type, listener);
	}

	/**
	 * Reads the answer of /web/movielist?dirname=NAME and replaces the movie list.
	 */
	public void parseXML(String xml) {
		// Filled privately so that a reader never sees a half-built list.
		List<Movie> movies = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		Movie movie = null;
		try {
			parser.setInput(new StringReader(xml));
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String name = parser.getName();
				if (name.equals("e2movie")) {
					// Each e2movie opens a new Movie, which the child tags after it fill; tags
					// before the first e2movie are skipped.
					movie = new Movie();
					movies.add(movie);
				} else if (movie == null) {
					continue;
				} else if (name.equals("e2title")) {
					movie.setTitle(parser.nextText().trim());
				} else if (name.equals("e2servicename")) {
					movie.setServiceName(parser.nextText().trim());
				} else if (name.equals("e2time")) {
					// Long.parseLong is not guarded, so empty or non-numeric text throws
					// NumberFormatException out of the method before the swap and the event.
					movie.setTime(Long.parseLong(parser.nextText().trim()));
				} else if (name.equals("e2length")) {
					// The length is kept as the delivered text, not converted.
					movie.setLength(parser.nextText().trim());
				} else if (name.equals("e2filename")) {
					movie.setFileName(parser.nextText().trim());
				} else if (name.equals("e2filesize")) {
					movie.setFileSize(Long.parseLong(parser.nextText().trim()));
				}
			}
		} catch (XmlPullParserException e) {
			// After an XML or IO error, the movies read so far still replace the old list.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The lock is held only for the reference swap, not while parsing.
		synchronized (this) {
			mMovies = movies;
		}
		// Fired after the swap and outside the lock, so listeners read the new list; it also fires
		// when parsing stopped early.
		mEventDispatcher.dispatchEvent(new SimpleEvent("moviesChanged"));
	}
}
