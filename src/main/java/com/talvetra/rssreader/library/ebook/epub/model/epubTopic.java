/*
 * Navigation data: the head values, the document title and author, the nav map and page list in
 * list order, and an int current. The constructor creates both lists empty and sets current to 0.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;
import java.util.ArrayList;

public class epubTopic implements Serializable {
	public epubTopicHead head;
	public String docTitle;
	public String docAuthor;
	public ArrayList<epubNavPoint> navMap;
	public ArrayList<epubPageTarget> pageList;
	public int current;
	
	public epubTopic() {
		head = new epubTopicHead();
		navMap = new ArrayList<epubNavPoint>();
		pageList = new ArrayList<epubPageTarget>();
		current = 0;
	}
}
