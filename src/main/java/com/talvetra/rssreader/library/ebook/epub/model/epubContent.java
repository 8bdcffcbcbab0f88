/*
 * Groups the package sections (metadata, manifest, spine, tour and guide); the constructor creates
 * each one, so none is null after construction.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContent implements Serializable {
	public epubContentMetaData metaData;
	public epubContentMenifest manifest;
	public epubContentSpine spine;
	public epubContentTour tour;
	public epubContentGuide guide;
	
	public epubContent() {
		metaData = new epubContentMetaData();
		manifest = new epubContentMenifest();
		spine = new epubContentSpine();
		tour = new epubContentTour();
		guide = new epubContentGuide();
	}
}
