/*
 * Base type for parsed books: each subclass stores one of the DT_ codes through setType in its
 * constructor, and the type reads 0 until then.
 */
package com.talvetra.rssreader.library.ebook.model;

import java.io.Serializable;

public class ebookData implements Serializable {
	public final static int DT_EPUB = 21;
	public final static int DT_MOBI = 22;
	public final static int DT_PDB = 20;

	private int mType;

	public int getType() {
		return mType;
	}

	protected void setType(int value) {
		if (mType != value) {
			mType = value;
		}
	}

}
