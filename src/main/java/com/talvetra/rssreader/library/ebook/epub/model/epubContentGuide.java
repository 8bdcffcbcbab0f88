/*
 * Guide references kept in list order; the constructor creates the list empty, so it is non-null.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;
import java.util.ArrayList;

public class epubContentGuide implements Serializable {
	public ArrayList<epubContentGuideItem> items;
	
	public epubContentGuide() {
		items = new ArrayList<epubContentGuideItem>();
	}
}
