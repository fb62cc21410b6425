/*
 * Listeners are chosen by the type string getType returns.
 */
package com.obrovio.e2player.library.events;

public interface Event {
	String getType();
}
