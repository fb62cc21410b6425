/*
 * Called by EventDispatcher.dispatchEvent on the dispatching thread.
 */
package com.obrovio.e2player.library.events;

public interface EventListener {
	void onEvent(Event event);
}
