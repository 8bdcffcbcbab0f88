/*
 * Holds one bookmark's id, chapter, position, percentage, title, description and checked state
 * behind plain getters and setters. Every field starts at zero, false or null until a setter runs,
 * and nothing ties the values to each other.
 */
package com.talvetra.rssreader.library.ebook.model;

import java.io.Serializable;

public class Bookmark implements Serializable {

	private int mChapter;
	private boolean mChecked;
	private String mDesc;
	private int mId;
	private int mPercentage;
	private int mPosition;
	private String mTitle;

	public int getChapter() {
		return mChapter;
	}

	public boolean getChecked() {
		return mChecked;
	}

	public String getDesc() {
		return mDesc;
	}

	public int getId() {
		return mId;
	}

	public int getPercentage() {
		return mPercentage;
	}

	public int getPosition() {
		return mPosition;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setChapter(int value) {
		if (mChapter != value) {
			mChapter = value;
		}
	}

	public void setChecked(boolean value) {
		if (mChecked != value) {
			mChecked = value;
		}
	}

	public void setDesc(String value) {
		// Assigns when the new value is null or differs from the stored one, so passing null
		// always clears the description.
		if (value == null || !value.equals(mDesc)) {
			mDesc = value;
		}
	}

	public void setId(int value) {
		if (mId != value) {
			mId = value;
		}
	}

	public void setPercentage(int value) {
		if (mPercentage != value) {
			mPercentage = value;
		}
	}

	public void setPosition(int value) {
		if (mPosition != value) {
			mPosition = value;
		}
	}

	/**
	 * Unlike the other setters, assigns without comparing first.
	 */
	public void setTitle(String value) {
		mTitle = value;
	}

}
