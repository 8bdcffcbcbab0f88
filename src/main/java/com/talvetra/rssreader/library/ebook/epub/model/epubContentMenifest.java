/*
 * Manifest entries in a HashMap keyed by string, so they keep no document order; parseTopic looks
 * up the key "ncx" here.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;
import java.util.HashMap;

public class epubContentMenifest implements Serializable {
	public HashMap<String, epubContentManifestItem> items;
	
	public epubContentMenifest() {
		items = new HashMap<String, epubContentManifestItem>();
	}
}
