/*
 * The spine's reading order as a list of item references, plus a toc string; the list starts
 * empty.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;
import java.util.ArrayList;

public class epubContentSpine implements Serializable {
	public String toc;
	public ArrayList<epubContentSpineItem> items;
	
	public epubContentSpine() {
		items = new ArrayList<epubContentSpineItem>();
	}
}
