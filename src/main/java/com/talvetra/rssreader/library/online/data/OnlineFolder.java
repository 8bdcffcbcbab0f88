package com.talvetra.rssreader.library.online.data;

/**
 * One restorable folder on the server: the id, name and title of a folder node in the response
 * of findRestorableFolders. The fields are protected so subclasses can copy them directly.
 */
public class OnlineFolder {
	protected String mId;
	protected String mName;
	protected String mTitle;

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setId(String id) {
		mId = id;
	}

	public void setName(String name) {
		mName = name;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
}
