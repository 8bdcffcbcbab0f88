/*
 * One guide reference, with an integer type, a target href and a title.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContentGuideItem implements Serializable {
	public int type;
	public String href;
	public String title;
}
