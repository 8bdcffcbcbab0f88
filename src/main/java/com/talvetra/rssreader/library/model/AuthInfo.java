/*
 * Holds login details for one channel: a username, a password, an id, a tag, an integer type and a
 * checked flag, plus the channel's id, type and title. Each setter assigns only when the new value
 * differs, so setting an equal value does nothing. Strings start empty, the channel type starts as
 * RssType.RT_UNKNOWN, and the ints start at 0.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

public class AuthInfo {
	private int mChannelId;
	private int mChannelType;
	private String mChannelTitle;
	private int mId;
	private String mTag;
	private int mType;
	private String mUsername;
	private String mPassword;
	private boolean mChecked;

	/**
	 * Strings start empty rather than null because the string setters call equals on the stored
	 * value.
	 */
	public AuthInfo() {
		mTag = "";
		mUsername = "";
		mPassword = "";
		mChannelType = RssType.RT_UNKNOWN;
		mChannelTitle = "";
		mChecked = false;
	}

	public int getChannelId() {
		return mChannelId;
	}

	public String getChannelTitle() {
		return mChannelTitle;
	}

	public int getChannelType() {
		return mChannelType;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public int getId() {
		return mId;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getTag() {
		return mTag;
	}

	public int getType() {
		return mType;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setChannelId(int channelId) {
		if (mChannelId != channelId) {
			mChannelId = channelId;
		}
	}

	public void setChannelTitle(String title) {

		// equals runs on the stored title, so that value must be non-null when this is called. A
		// null argument is accepted and stored.
		if (!mChannelTitle.equals(title)) {
			mChannelTitle = title;
		}

	}

	public void setChannelType(int type) {
		if (mChannelType != type) {
			mChannelType = type;
		}
	}

	public void setChecked(boolean checked) {

		if (mChecked != checked) {
			mChecked = checked;
		}

	}

	public void setId(int id) {

		if (mId != id) {
			mId = id;
		}

	}

	public void setPassword(String password) {
		// Like the other string setters, this needs a non-null stored password, because equals is
		// invoked on it.
		if (!mPassword.equals(password)) {
			mPassword = password;
		}
	}

	public void setTag(String tag) {
		if (!mTag.equals(tag)) {
			mTag = tag;
		}
	}

	public void setType(int type) {

		if (mType != type) {
			mType = type;
		}
	}

	public void setUsername(String username) {
		if (!mUsername.equals(username)) {
			mUsername = username;
		}
	}

}
