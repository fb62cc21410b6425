package com.obrovio.e2player.library.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps listeners per event type. Events are delivered on the thread that dispatches them.
 */
public class EventDispatcher {

	private final Map<String, List<EventListener>> mListeners = new HashMap<>();

	public synchronized void addListener(String type, EventListener listener) {
		List<EventListener> listeners = mListeners.get(type);
		if (listeners == null) {
			listeners = new ArrayList<>();
			mListeners.put(type, listeners);
		}
		listeners.add(listener);
	}

	public synchronized void removeListener(String type, EventListener listener) {
		List<EventListener> listeners = mListeners.get(type);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void dispatchEvent(Event event) {
		List<EventListener> copy;
		// A copy, so a listener may remove itself while the event is delivered.
		synchronized (this) {
			List<EventListener> listeners = mListeners.get(event.getType());
			if (listeners == null) {
				return;
			}
			copy = new ArrayList<>(listeners);
		}
		for (EventListener listener : copy) {
			listener.onEvent(event);
		}
	}
}
