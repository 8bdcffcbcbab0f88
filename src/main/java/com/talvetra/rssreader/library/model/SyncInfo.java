/*
 * Describes one sync change: an action code from SA_ADD, SA_MODIFY or SA_DELETE, plus channel,
 * folder, item and type ids. mAction starts at 0, which matches none of these codes until
 * setAction runs.
 */
package com.talvetra.rssreader.library.model;

public class SyncInfo {
	
	public static final int SA_ADD = 1;
	public static final int SA_MODIFY = 2;
	public static final int SA_DELETE = 3;

	private int mAction; 
	
	private int mChannelId;
	private int mFolderId;
	/**
	 * Single backing field for the news, doc and item id accessors, so setDocId(5) makes getNewsId
	 * and getItemId return 5 as well.
	 */
	private int mNewsId;
	private int mType;
	
	
	public int getAction() { 
		return mAction; 
	} 
	
	public int getChannelId() { 
		return mChannelId; 
	} 
	
	public int getDocId() { 
		return mNewsId; 
	} 
	
	public int getFolderId() {
		return mFolderId; 
	} 
	
	public int getItemId() {
		return mNewsId;
	}
	
	public int getNewsId() {
		return mNewsId;
	}
 
	public int getType() { 
		return mType; 
	} 
	
	
	
	public void setAction(int aAction) { 
		if( mAction != aAction ) {
			mAction = aAction; 
		}
	} 
	
	public void setChannelId(int aChannelId) { 
		if( mChannelId != aChannelId ) {
			mChannelId = aChannelId; 
		}
	} 
	
	public void setDocId(int aDocId) { 
		if( mNewsId != aDocId ) {
			mNewsId = aDocId; 
		}
	} 
	
	public void setFolderId(int aFolderId) {
		if( mFolderId != aFolderId) {
			mFolderId = aFolderId; 
		}
	} 
	
	public void setItemId(int aItemId) {
		if( mNewsId != aItemId ) {
			mNewsId = aItemId;
		}
	}
	
	public void setNewsId(int aNewsId) {
		if( mNewsId != aNewsId) {
			mNewsId = aNewsId;
		}
	}
 
	public void setType(int aType) { 
		if( mType != aType ) {
			mType = aType; 
		}
		
	} 
	
}
