/*
 * One manifest entry: its id, its href and its media type. parseTopic resolves the href against
 * the package file's folder.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContentManifestItem implements Serializable {
	public String id;
	public String href;
	public String mediaType;
}
