/*
 * Holds the package file's path, relative to the extraction root, and a media type.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContainer implements Serializable {
	public String fullPath;
	public String mediaType;
	
	public epubContainer() {
	}
}
