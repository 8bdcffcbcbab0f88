/*
 * Describes one row of a channel list: a URL, a title, a locale id, an owning RssFolder, and
 * counters for selected and total items. Both constructors start the counters at 0. The
 * no-argument constructor also sets an empty URL and title and a locale id of 0.
 */
package com.talvetra.rssreader.library.model;

public class ChannelListItem {
	private RssFolder mFolder;
	private int mLocaleId;

	private int mSelectCount;

	private String mTitle;

	private int mTotalCount;

	private String mUrl;

	public ChannelListItem() {
		mSelectCount = 0;
		mTotalCount = 0;

		mLocaleId = 0;
		mUrl = "";
		mTitle = "";
	}

	public ChannelListItem(int localedId, String url, String title) {
		mSelectCount = 0;
		mTotalCount = 0;

		mLocaleId = localedId;
		mUrl = url;
		mTitle = title;
	}

	public RssFolder getFolder() {
		return mFolder;
	}

	public int getLocaleID() {
		return mLocaleId;
	}

	public int getSelectCount() {
		return mSelectCount;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setFolder(RssFolder folder) {
		// The folder can be set only once. After a non-null folder is stored, later calls are
		// ignored.
		if (mFolder == null) {
			mFolder = folder;
		}
	}

	public void setLocaleID(int localeId) {

		if (mLocaleId != localeId) {
			mLocaleId = localeId;
		}
	}

	public void setSelectCount(int count) {
		if (mSelectCount != count) {
			mSelectCount = count;
		}
	}

	public void setTitle(String title) {

		// The comparison is by reference, so an equal but distinct string is still assigned.
		if (mTitle != title) {
			mTitle = title;
		}
	}

	public void setTotalCount(int count) {

		if (mTotalCount != count) {
			mTotalCount = count;
		}
	}

	public void setUrl(String url) {
		if (mUrl != url) {
			mUrl = url;
		}
	}

};
