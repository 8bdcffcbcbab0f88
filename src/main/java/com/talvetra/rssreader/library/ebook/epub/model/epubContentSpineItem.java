/*
 * One spine reference by idref; the constructor starts linear as false.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContentSpineItem implements Serializable {
	public String idref;
	public boolean linear;
	
	public epubContentSpineItem() {
		linear = false;
	}
}
