/*
 * Head values for navigation: depth, uid, total page count and max page number. The constructor
 * sets all three ints to 0.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubTopicHead implements Serializable {
	public int depth;
	public String uid;
	public int totalPageCount;
	public int maxPageNumber;
	
	public epubTopicHead() {
		depth = 0;
		totalPageCount = 0;
		maxPageNumber = 0;
	}
}
