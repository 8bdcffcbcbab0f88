/*
 * Holds a list of feed search results, the search text and an optional listener that finish()
 * invokes.
 */
package com.talvetra.rssreader.subclass;

import com.talvetra.rssreader.library.model.GoogleFeedObject;

import java.util.ArrayList;

public class GoogleFeedSearch {
	public interface OnFinishedListener {
		public abstract void onFinished();
	}
	
	private ArrayList<GoogleFeedObject> mItems = new ArrayList<GoogleFeedObject>();
	private String mSearchText;
	
	private OnFinishedListener onFinishedListener = null;	
	
	public void addFeed(String htmlUrl, String xmlUrl, String title, String desc)
	{
		// Entries without a non-blank xml URL or title are dropped silently.
		if (xmlUrl == null || xmlUrl.trim().length() == 0) {
			return;
		}
		
		if (title == null || title.trim().length() == 0) {
			return;
		}

		// Strips bold tags from the title; ids are 1-based in insertion order, so the third added
		// feed gets id 3.
		title = title.replaceAll("<b>", "").replace("</b>", "");
		
		GoogleFeedObject obj = new GoogleFeedObject();
		obj.id = mItems.size() + 1;
		obj.htmlURL = htmlUrl;
		obj.xmlURL = xmlUrl;
		obj.title = title;
		obj.description = desc;
		mItems.add(obj);
	}
	
	public void clear()
	{
		mItems.clear();
	}
	
	public void finish()
	{
		if (onFinishedListener != null) {
			onFinishedListener.onFinished();
		}
	}
	
	public GoogleFeedObject get(int row)
	{
		// Rows at or past the end give null instead of throwing.
		if (row < mItems.size()) {
			return mItems.get(row);
		}
		
		return null;
	}
	
	/**
	 * Returns the held list itself, not a copy.
	 */
	public ArrayList<GoogleFeedObject> getItems() {
		return mItems;
	}
	
	public String getSearchText() {
		return mSearchText;
	}
	
	public void setOnFinished(OnFinishedListener onFinished) {
		this.onFinishedListener = onFinished;
	}
	
	public void setSearchText(String searchText) {
		this.mSearchText = searchText;
	}
	
	public int size()
	{
		return mItems.size();
	}
	
	
}
