/*
 * One tour item: a title and the href it points to.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContentTourItem implements Serializable {
	public String title;
	public String href;
}
