/*
 * An event carrying only its type, such as "locationsChanged".
 */
package com.obrovio.e2player.library.events;

public class SimpleEvent implements Event {

	private String mType;

	public SimpleEvent(String type) {
		mType = type;
	}

	@Override
	public String getType() {
		return mType;
	}
}
