/*
 * Represents one feed channel: its metadata, iTunes fields, counters, timestamps and its news
 * items. The item list is created lazily and stays null until add or addAll first runs. While it
 * is null, get and getAllNews return null and size returns 0. add(RssNews) stamps each item with
 * this channel as parent and copies the channel id at that moment. Most setters assign only on
 * change and compare strings in a null-safe way.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

public class RssChannel extends RssCommon {

	private String mDesc;
	private ArrayList<RssNews> mItems;
	private int mFavorites;
	private String mImageFilename;
	private String mHtmlURL;
	private String mXmlURL;
	/**
	 * Starts at 256. setStatus overwrites it without any check.
	 */
	private int status = 256;
	private String mParentTitle;

	private long mLastUpdateTime; // 上次更新时间
	private long mPubDate;

	private String mItunesImageLink;
	private String mItunesImageTitle;
	private String mItunesAuthor;
	private String mItunesImageURL;
	private String mItunesSubtitle;
	private String mFilePath;

	private int mIconid;
	private int mTotalCount;
	private int mReadCount;

	public RssChannel() {
		super();

		super.setType(RssType.RT_RSS_CHANNEL);

		// Left null rather than empty. Each method that reads the list either checks for null or
		// creates the list first.
		mItems = null;
		mReadCount = 0;
		mTotalCount = 0;
		mPubDate = 0;
		mLastUpdateTime = 0;

	}

	/**
	 * Appends a blank RssNews with this channel as its parent but without a parent id. Exceptions
	 * are swallowed, so the result may be null or an item that was never added.
	 */
	public RssNews add() {

		RssNews item = null;
		if (mItems == null) {
			mItems = new ArrayList<RssNews>();
		}

		try {
			item = new RssNews();
			item.setParent(this);
			mItems.add(item);
		} catch (Exception e) {
		}

		return item;
	}

	/**
	 * news must not be null. The same object added twice appears twice, and each add re-stamps its
	 * parent id from getId().
	 */
	public boolean add(RssNews news) {

		if (mItems == null) {
			mItems = new ArrayList<RssNews>();
		}

		news.setParent(this);
		news.setParentId(getId());
		mItems.add(news);

		return true;
	}

	/**
	 * With append, the items go after the existing ones. Otherwise the list is replaced by a copy
	 * of news. Neither branch sets parents or parent ids, and news must not be null.
	 */
	public boolean addAll(ArrayList<RssNews> news, boolean append) {
		if (append) {
			if (mItems == null) {
				mItems = new ArrayList<RssNews>();
			}
			mItems.addAll(news);
		} else {
			ArrayList<RssNews> copy = new ArrayList<RssNews>(news);
			// The old list is emptied before it is replaced, so a list obtained earlier from
			// getAllNews becomes empty.
			if (mItems != null) {
				mItems.clear();
			}
			mItems = copy;
		}
		return true;
	}

	public void clear() {
		if (mItems != null) {
			for (int i = 0; i < mItems.size(); i++) {
				RssNews news = mItems.get(i);
			}
			mItems.clear();
		}
	}

	/**
	 * An index outside 0..size()-1 throws IndexOutOfBoundsException once the list exists.
	 */
	public RssNews get(int index) {
		return mItems != null ? mItems.get(index) : null;
	}

	/**
	 * Returns the live list, not a copy, or null before the first add.
	 */
	public ArrayList<RssNews> getAllNews() {
		return mItems;
	}

	public String getDesc() {
		return mDesc;
	}

	public int getFavorites() {
		return mFavorites;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getHtmlURL() {
		return mHtmlURL;
	}

	public int getIconid() {
		return mIconid;
	}

	public String getImageFilename() {
		return mImageFilename;
	}

	public String getItunesAuthor() {
		return mItunesAuthor;
	}

	public String getItunesImageLink() {
		return mItunesImageLink;
	}

	public String getItunesImageTitle() {
		return mItunesImageTitle;
	}

	public String getItunesImageURL() {
		return mItunesImageURL;
	}

	public String getItunesSubtitle() {
		return mItunesSubtitle;
	}

	public long getLastUpdateTime() {
		return mLastUpdateTime;
	}

	public String getParentTitle() {
		return mParentTitle;
	}

	public long getPubDate() {
		return mPubDate;
	}

	public int getReadCount() {
		return mReadCount;

	}

	public int getStatus() {
		return status;
	}

	public int getTotalCount() {
		return mTotalCount;
	}

	public String getXmlURL() {
		return mXmlURL;
	}

	public void remove(int index) {
		// Skips the removal when there are no items. On a non-empty list, an out-of-range index
		// still throws.
		if (mItems != null && !mItems.isEmpty()) {
			mItems.remove(index);
		}
	}

	public void setDesc(String desc) {
		// A null stored value always takes the new one, and null itself can be stored.
		if (mDesc == null || !mDesc.equals(desc)) {

			mDesc = desc;
		}
	}

	public void setFavorites(int favoriteCount) {
		if (mFavorites != favoriteCount) {
			mFavorites = favoriteCount;
		}
	}

	public void setFilePath(String filepath) {
		if (mFilePath == null || !mFilePath.equals(filepath)) {
			mFilePath = filepath;
		}
	}

	public void setHtmlURL(String htmlURL) {
		if (mHtmlURL == null || !mHtmlURL.equals(htmlURL)) {

			mHtmlURL = htmlURL;
		}
	}

	public void setIconid(int mIconid) {
		this.mIconid = mIconid;
	}

	public void setImageFilename(String imageFilename) {
		if (mImageFilename == null || !mImageFilename.equals(imageFilename)) {
			mImageFilename = imageFilename;
		}
	}

	public void setItunesAuthor(String author) {
		if (mItunesAuthor == null || !mItunesAuthor.equals(author)) {
			mItunesAuthor = author;
		}
	}

	public void setItunesImageLink(String mItunesImageLink) {
		if (this.mItunesImageLink == null || !this.mItunesImageLink.equals(mItunesImageLink)) {
			this.mItunesImageLink = mItunesImageLink;
		}
	}

	public void setItunesImageTitle(String mItunesImageTitle) {
		if (this.mItunesImageTitle == null || !this.mItunesImageTitle.equals(mItunesImageTitle)) {
			this.mItunesImageTitle = mItunesImageTitle;
		}

	}

	public void setItunesImageURL(String itunesimageUrl) {
		if (mItunesImageURL == null || !mItunesImageURL.equals(itunesimageUrl)) {
			mItunesImageURL = itunesimageUrl;
		}
	}

	public void setItunesSubtitle(String mItunesSubtitle) {

		if (this.mItunesSubtitle == null || !this.mItunesSubtitle.equals(mItunesSubtitle)) {
			this.mItunesSubtitle = mItunesSubtitle;
		}

	}

	public void setLastUpdateTime(long time) {
		if (mLastUpdateTime != time) {
			mLastUpdateTime = time;
		}
	}

	public void setParentTitle(String parentTitle) {
		if (mParentTitle == null || !mParentTitle.equals(parentTitle)) {
			mParentTitle = parentTitle;
		}
	}

	public void setPubDate(long pubDate) {
		if (mPubDate != pubDate) {
			mPubDate = pubDate;
		}
	}

	public void setReadCount(int readCount) {
		if (mReadCount != readCount) {
			mReadCount = readCount;
		}
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTotalCount(int totalCount) {
		if (mTotalCount != totalCount) {
			mTotalCount = totalCount;
		}
	}

	public void setXmlURL(String xmlURL) {
		if (mXmlURL == null || !mXmlURL.equals(xmlURL)) {
			mXmlURL = xmlURL;
		}
	}

	public int size() {
		return mItems != null ? mItems.size() : 0;
	}

}
