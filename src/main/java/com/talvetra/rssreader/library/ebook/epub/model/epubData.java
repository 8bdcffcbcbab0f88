/*
 * Root model for one EPUB. The constructor passes 21 to the inherited setType and creates the
 * container, content and topic parts, so none of them is null.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import com.talvetra.rssreader.library.ebook.model.ebookData;

public class epubData extends ebookData {
	public epubContainer container;
	public epubContent content;
	public epubTopic topic;
	
	public epubData() {
		setType(21);
		container = new epubContainer();
		content = new epubContent();
		topic = new epubTopic();
	}
	
	public void dump() {
	}
}
