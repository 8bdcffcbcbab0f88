/*
 * Pairs a type string with raw content bytes; setContent keeps the caller's array reference, not a
 * copy.
 */
package com.talvetra.rssreader.library.model;

public class RssNewsFile {
	
	private String mType;
	private byte[] mContent;
	
	public byte[] getContent() {
		return mContent;
	}
	
	public String getType() {
		return mType;
	}
	public void setContent(byte[] aContent) {
		mContent = aContent;
	}
	public void setType(String aType) {
		if( mType == null || !mType.equals(aType) ) {
			mType = aType;
		}
	}
}
