/*
 * Loads the list of receiver models once, in the constructor, from the stbs.xml asset, and looks
 * models up by device name. The parser collects each entry's child values in local variables and
 * turns them into an STB when the entry's closing tag arrives.
 */
package com.obrovio.e2player.library.data;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The known receiver models listed in assets stbs.xml. Flags are "True" or "False".
 */
public class STBs {

	private List<STB> mSTBs = new ArrayList<>();

	public STBs(Context context) {
		XmlPullParser parser = Xml.newPullParser();
		// Per-entry accumulators, reset at each opening stb tag.
		String name = null;
		String deviceName = null;
		boolean transcoder = false;
		int transcoderType = 0;
		boolean multiTuner = false;
		try {
			InputStream inputStream = context.getAssets().open("stbs.xml");
			parser.setInput(inputStream, "UTF-8");
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				// Checked before the START_TAG filter because this is an end event; each closing
				// stb tag adds the values gathered since its opening tag.
				if (parser.getEventType() == XmlPullParser.END_TAG && parser.getName().equals("stb")) {
					mSTBs.add(new STB(name, deviceName, transcoder, transcoderType, multiTuner));
				}
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				String tag = parser.getName();
				// Resetting here means that a child missing from an entry gives null, false or 0
				// instead of the previous entry's value.
				if (tag.equals("stb")) {
					name = null;
					deviceName = null;
					transcoder = false;
					transcoderType = 0;
					multiTuner = false;
				} else if (tag.equals("name")) {
					name = parser.nextText().trim();
				} else if (tag.equals("devicename")) {
					deviceName = parser.nextText().trim();
				} else if (tag.equals("transcoder")) {
					// Case is ignored, so "true" and "TRUE" count too; any other text gives false.
					transcoder = parser.nextText().trim().equalsIgnoreCase("True");
				} else if (tag.equals("transcodertype")) {
					// A non-numeric value throws NumberFormatException, which is not caught and
					// leaves the constructor.
					transcoderType = Integer.parseInt(parser.nextText().trim());
				} else if (tag.equals("multituner")) {
					multiTuner = parser.nextText().trim().equalsIgnoreCase("True");
				}
			}
			inputStream.close();
		} catch (XmlPullParserException e) {
			// On an XML or IO error, the entries completed before it stay in the list.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for an unknown or null device name.
	 */
	public STB getByDeviceName(String deviceName) {
		for (STB stb : mSTBs) {
			// The null check skips entries without a devicename; with duplicates, the first entry
			// in file order wins.
			if (stb.getDeviceName() != null && stb.getDeviceName().equals(deviceName)) {
				return stb;
			}
		}
		return null;
	}
}
