/*
 * One page-list target, with id, value, type, source and text strings.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubPageTarget implements Serializable {
	public String id;
	public String value;
	public String type;
	public String src;
	public String text;
}
