/*
 * Keeps an ordered list of Bookmark objects. Lookups and removals by index return null or false
 * for a bad index instead of throwing.
 */
package com.talvetra.rssreader.library.ebook.model;

import java.io.Serializable;
import java.util.ArrayList;

public class BookmarkList implements Serializable {

	ArrayList<Bookmark> mItems;

	public BookmarkList() {
		mItems = new ArrayList<Bookmark>();
	}

	private void createItems() {
		if (mItems == null) {
			mItems = new ArrayList<Bookmark>();
		}
	}

	/**
	 * Appends a new empty bookmark and returns it so the caller can fill it in place.
	 */
	public Bookmark add() {
		Bookmark mi = null;

		createItems();
		try {
			mi = new Bookmark();
			mItems.add(mi);
		} catch (Exception excp) {
		}

		return mi;
	}

	public void clear() {
		if (mItems != null) {
			mItems.clear();
		}
	}

	public int count() {
		return mItems != null ? mItems.size() : 0;
	}

	public Bookmark get(int index) {
		Bookmark ret = null;

		if (mItems != null) {
			try {
				// An index outside the list throws inside the try and yields null.
				ret = mItems.get(index);
			} catch (Exception excp) {
			}
		}

		return ret;
	}

	/**
	 * Returns null, not an empty array, when there are no bookmarks.
	 */
	public String[] getList() {
		String[] items = null;

		if (count() > 0) {
			items = new String[mItems.size()];
			for (int i = 0; i < mItems.size(); i++) {
				items[i] = mItems.get(i).getTitle();
			}
		}

		return items;
	}

	public boolean isLoaded() {
		return mItems!= null;
	}

	public boolean remove(int value) {
		boolean ret = false;

		if (mItems != null) {
			try {
				// Removes by position, not by object; an out-of-range index returns false.
				mItems.remove(value);
				ret = true;
			} catch (Exception excp) {
			}
		}

		return ret;
	}

}
