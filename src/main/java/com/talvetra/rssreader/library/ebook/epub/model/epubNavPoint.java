/*
 * One navigation map entry: id, play order, label text and content source.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubNavPoint implements Serializable{
	public String id;
	public int playOrder;
	public String labelText;
	public String contentSrc;
}
