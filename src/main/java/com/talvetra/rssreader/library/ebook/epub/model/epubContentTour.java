/*
 * A tour with an id, a title and an ordered list of items; the list starts empty.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;
import java.util.ArrayList;

public class epubContentTour implements Serializable {
	public String id;
	public String title;
	public ArrayList<epubContentTourItem> items;
	
	public epubContentTour() {
		items = new ArrayList<epubContentTourItem>();
	}
}
