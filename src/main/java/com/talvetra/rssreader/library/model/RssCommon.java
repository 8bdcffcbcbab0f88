/*
 * Base state shared by folders, channels and news items: an id, a type code, a title, a parent
 * link and parent id, a click counter, an integer value, and checked, highlight and lock flags.
 * The type starts as RssType.RT_UNKNOWN and subclass constructors replace it. This class does not
 * keep the parent link and parent id in sync. setLock and setValue assign unconditionally, and the
 * other setters assign only on change.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

import java.io.Serializable;

/**
 * 基础类，频道、文件夹、项目都继承它
 */
public class RssCommon implements Serializable, Cloneable {
	private boolean mChecked;
	private int mClickCount;
	private boolean mHighlight;
	private int mId;
	private boolean mIsLock;
	/**
	 * This field is serialized along with the object, so writing a child also writes its parent
	 * chain.
	 */
	private RssCommon mParent;
	private int mParentId;
	private String mTitle;
	private int mType;
	private int mValue;

	public RssCommon() {
		mType = RssType.RT_UNKNOWN;

		mId = 0;
		mParent = null;
		mParentId = 0;
		mClickCount = 0;
		mValue = 0;
		mChecked = false;
		mHighlight = false;
		mIsLock = false;
	}

	/**
	 * Object.clone makes a shallow copy. The clone shares the parent reference and, in subclasses,
	 * the same item lists.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public boolean getChecked() {
		return mChecked;
	}

	public int getClickCount() {
		return mClickCount;
	}

	public boolean getHighlight() {
		return mHighlight;
	}

	public int getId() {
		return mId;
	}

	public RssCommon getParent() {
		return mParent;
	}

	public int getParentId() {
		return mParentId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getType() {
		return mType;
	}

	public int getValue() {
		return mValue;
	}

	public void incClickCount() {
		mClickCount++;
	}

	public boolean isLock() {
		return mIsLock;
	}

	public void setChecked(boolean checked) {
		if (mChecked != checked) {
			mChecked = checked;
		}
	}

	public void setClickCount(int cnt) {

		if (mClickCount != cnt) {
			mClickCount = cnt;
		}
	}

	public void setHighlight(boolean highlight) {
		if (mHighlight != highlight) {
			mHighlight = highlight;
		}
	}

	public void setId(int id) {
		if (mId != id) {
			mId = id;
		}
	}

	public void setLock(boolean isLock) {
		mIsLock = isLock;
	}

	public void setParent(RssCommon parent) {
		if (mParent != parent) {
			mParent = parent;

		}
	}

	public void setParentId(int parentid) {
		if (mParentId != parentid) {
			mParentId = parentid;
		}
	}

	/**
	 * The first call accepts null. Once a title is stored, passing null clears it.
	 */
	public void setTitle(String title) {
		if (mTitle == null || title == null || mTitle.compareTo(title) != 0) {

			mTitle = title;
		}
	}

	public void setType(int type) {
		if (mType != type) {
			mType = type;
		}
	}

	public void setValue(int val) {
		mValue = val;
	}
}
