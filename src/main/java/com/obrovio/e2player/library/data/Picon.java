package com.obrovio.e2player.library.data;

/**
 * A picon folder: a shown name and a path ("assets://..." or a file system folder).
 */
public class Picon {

	private String mName;
	private String mPath;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}
}
