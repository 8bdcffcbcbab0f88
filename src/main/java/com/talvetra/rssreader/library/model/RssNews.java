/*
 * Holds one RSS news entry in memory: feed text such as subject, author, description and content,
 * enclosure details, iTunes fields, read, new and preload flags, a file name, path and type, and
 * ebook data with bookmarks. The constructor tags the object with the RSS news type through
 * RssCommon. Every other method reads or writes one field, except setLock, which also passes the
 * lock to the parent. Setters that compare before assigning still leave the field equal to the
 * argument in every case, so callers see plain assignments.
 */
package com.talvetra.rssreader.library.model;

import com.talvetra.rssreader.library.ebook.model.Bookmark;
import com.talvetra.rssreader.library.ebook.model.BookmarkList;
import com.talvetra.rssreader.library.ebook.model.ebookData;
import com.talvetra.rssreader.library.model.type.RssType;

import java.io.Serializable;

/**
 * Serializing an instance also writes each non-transient field, so any non-null ebookData,
 * BookmarkList or Bookmark held here must itself be serializable or serialization fails.
 */
public class RssNews extends RssCommon implements Serializable{

	private String mSubject;
	private String mAuthor;
	private String mSource;
	private String mDesc;
	private String mCatagory;
	private String mHtmlURL;
	/**
	 * These two start as empty strings while the other String fields start null, so
	 * getEnclosureURL and getEnclosureName return "" on a fresh object.
	 */
	private String mEnclosureURL = "";
	private String mEnclosureName = "";
	private String mEnclosureType;
	private long mEnclosureLength;
	private String mContent;
	private boolean mIsNew;
	private boolean mIsRead;
	private boolean mIsPreload;
	
	private long mLastUpdateTime;
	
	private int mChannelId;
	/**
	 * Starts at -1 rather than 0, and setSortOrder stores any value without a check.
	 */
	private int mSortOrder = -1;
	
	private int mFavorites;
	
	private String mFileType;
	private String mFileName;
	private String mFilePath;
	
	/**
	 * Defaults to 0, and setRate accepts any int with no range check.
	 */
	private int rate = 0;
	
	private String mItunesAuthor;
	private String mItunesSubtitle;
	private String mItunesImageTitle;
	private String mItunesImageLink;
	private String mItunesImageURL;
	
	/**
	 * All three stay null until their setters run, so code reading them must handle null.
	 */
	private ebookData mEbookData = null;
	private BookmarkList mBookmark = null;
	private Bookmark mActBookmark = null;
	
	public RssNews()
	{
		super();
		
		// RT_RSS_NEWS is 0x0308, the item category 0x0300 (RT_ITEM) plus the RSS bits 0x0008
		// (RT_RSS); masking it with RT_CATEGORY_MASK gives 0x0300, and masking it with RT_MASK
		// gives 0x0008.
		super.setType(RssType.RT_RSS_NEWS);
	}
	
	public Bookmark getActBookmark() {
		return mActBookmark;
	}
	
	public String getAuthor() {
		return mAuthor;
	}
	
	public BookmarkList getBookmark() {
		return mBookmark;
	}
	
	public String getCatagory() {
		return mCatagory;
	}
	
	public int getChannelId() {
		return mChannelId;
	}
	
	public String getContent() {
		return mContent;
	}
	
	public String getDesc() {
		return mDesc;
	}
	
	public ebookData getEbookData() {
		return mEbookData;
	}
	
	public long getEnclosureLength() {
		return mEnclosureLength;
	}

	public String getEnclosureName() {
		return mEnclosureName;
	}
	
	public String getEnclosureType() {
		return mEnclosureType;
	}
	
	public String getEnclosureURL() {
		return mEnclosureURL;
	}
	
	public int getFavorites() {
		return mFavorites;
	}
	
	public String getFileName() {
		return mFileName;
	}
	
	public String getFilePath() {
		return mFilePath;
	}
	
	public String getFileType() {
		return mFileType;
	}
	
	public String getHtmlURL() {
		return mHtmlURL;
	}
	
	public boolean getIsNew() {
		return mIsNew;
	}
	
	public boolean getIsPreload() {
		return mIsPreload;
	}
	
	public boolean getIsRead() {
		return mIsRead;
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
	
	public int getRate() {
		return rate;
	}

	public int getSortOrder() {
		return mSortOrder;
	}

	public String getSource() {
		return mSource;
	}
	
	public String getSubject() {
		return mSubject;
	}

	public void setActBookmark(Bookmark aActBookmark) {
		// Compares references, so passing a different but equal bookmark still replaces the stored
		// one.
		if( mActBookmark != aActBookmark ) {
			mActBookmark = aActBookmark;
		}
	}
	
	public void setAuthor(String aAuthor) {
		// The field is replaced when it is null or differs and kept when equal, so afterwards it
		// always equals the argument; passing null clears it, since equals(null) is false. The
		// other String setters in this class follow the same pattern.
		if( mAuthor == null || !mAuthor.equals(aAuthor)) {
			mAuthor = aAuthor;
		}
	}
	
	public void setBookmark(BookmarkList aBookmark) {
		if( mBookmark != aBookmark ) {
			mBookmark = aBookmark;
		}
	}
	
	public void setCatagory(String aCatagory) {
		if( mCatagory == null || !mCatagory.equals(aCatagory) ) {
			mCatagory = aCatagory;
		}
	}
	
	public void setChannelId(int aChannelId) {
		if( mChannelId != aChannelId ) {
			mChannelId = aChannelId;
		}
	}
	
	public void setContent(String aContent) {
		if( mContent == null || !mContent.equals(aContent)) {
			mContent = aContent;
		}
	}
	
	public void setDesc(String aDesc) {
		if( mDesc == null || !mDesc.equals(aDesc) ) {
			mDesc = aDesc;
		}
	}

	public void setEbookData(ebookData aEbookData) {
		mEbookData = aEbookData;
	}

	public void setEnclosureLength(long aEnclosureLength) {
		// Any long is accepted, including negatives; the field starts at 0.
		if( mEnclosureLength != aEnclosureLength) {
			mEnclosureLength = aEnclosureLength;
		}
	}
	
	
	public void setEnclosureName(String aEnclosureName) {
		// Stored without a check, so passing null replaces the empty-string default with null.
		mEnclosureName = aEnclosureName;
	}

	public void setEnclosureType(String aEnclosureType) {
		if( mEnclosureType == null || !mEnclosureType.equals(aEnclosureType)) {
			mEnclosureType = aEnclosureType;
		}
	}

	public void setEnclosureURL(String aEnclosureURL) {
		// On a fresh object the field is "", so passing "" keeps it, and passing null makes
		// getEnclosureURL return null afterwards.
		if( mEnclosureURL == null || !mEnclosureURL.equals(aEnclosureURL)) {
			mEnclosureURL = aEnclosureURL;
		}
	}

	public void setFavorites(int aFavorites) {
		if( mFavorites != aFavorites) {
			mFavorites = aFavorites;
		}
	}

	public void setFileName(String aFileName) {
		if( mFileName == null || !mFileName.equals(aFileName)) {
			mFileName = aFileName;
		}
	}
	
	public void setFilePath(String aFilePath) {
		if( mFilePath == null || !mFilePath.equals(aFilePath)) {
			mFilePath = aFilePath;
		}
	}

	public void setFileType(String aFileType) {
		if( mFileType == null || !mFileType.equals(aFileType)) {
			mFileType = aFileType;
		}
	}
	
	public void setHtmlURL(String aHtmlURL) {
		if( mHtmlURL == null || !mHtmlURL.equals(aHtmlURL) ) {
			mHtmlURL = aHtmlURL;
		}
	}

	public void setIsNew(boolean aIsNew) {
		if( mIsNew != aIsNew ) {
			mIsNew = aIsNew;
		}
	}
	
	public void setIsPreload(boolean aIsPreload) {
		if( mIsPreload != aIsPreload ) {
			mIsPreload = aIsPreload;
		}
	}

	public void setIsRead(boolean aIsRead) {
		if( mIsRead != aIsRead ) {
			mIsRead = aIsRead;
		}
	}

	public void setItunesAuthor(String aItunesAuthor) {
		if( mItunesAuthor == null || !mItunesAuthor.equals(aItunesAuthor)) {
			mItunesAuthor = aItunesAuthor;
		}
	}
	
	public void setItunesImageLink(String aItunesImageLink) {
		if( mItunesImageLink == null || !mItunesImageLink.equals(aItunesImageLink)) {
			mItunesImageLink = aItunesImageLink;
		}
	}
	
	public void setItunesImageTitle(String aItunesImageTitle) {
		if( mItunesImageTitle == null || !mItunesImageTitle.equals(aItunesImageTitle)) {
			mItunesImageTitle = aItunesImageTitle;
		}
	}
	
	public void setItunesImageURL(String aItunesImageURL) {
		if( mItunesImageURL == null || !mItunesImageURL.equals(aItunesImageURL)) {
			mItunesImageURL = aItunesImageURL;
		}
	}
	
	public void setItunesSubtitle(String aItunesSubtitle) {
		if( mItunesSubtitle == null || !mItunesSubtitle.equals(aItunesSubtitle)) {
			mItunesSubtitle = aItunesSubtitle;
		}
	}
	
	public void setLastUpdateTime(long aLastUpdateTime) {
		if( mLastUpdateTime != aLastUpdateTime ) {
			mLastUpdateTime = aLastUpdateTime;
		}
	}
	
	@Override
	public void setLock(boolean aLock) {
		// The entry's own lock state is set first through RssCommon, then the same value is copied
		// to the object from getParent(), so locking or unlocking a news entry changes its parent
		// as well.
		super.setLock(aLock);
		// Without a parent only this entry's lock changes.
		if( getParent() != null )
		{
			getParent().setLock(aLock);
		}
	}
	
	public void setRate(int rate) {
		this.rate = rate;
	}

	public void setSortOrder(int aSortOrder) {
		// Written directly, so any value, including -1 or other negatives, is kept as given.
		mSortOrder = aSortOrder; 
	}

	public void setSource(String aSource) {
		if( mSource == null || !mSource.equals(aSource) ) {
			mSource = aSource;
		}
	}

	public void setSubject(String aSubject) {
		if( mSubject == null || !mSubject.equals(aSubject)) {
			mSubject = aSubject;
		}
	}

}
