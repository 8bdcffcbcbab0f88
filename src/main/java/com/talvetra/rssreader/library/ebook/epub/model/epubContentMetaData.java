/*
 * One string field for each Dublin Core element named in epubDefine; each stays null until it is
 * set.
 */
package com.talvetra.rssreader.library.ebook.epub.model;

import java.io.Serializable;

public class epubContentMetaData implements Serializable {
	public String identifier;
	public String title;
	public String language;
	public String source;
	public String creator;
	public String contributor;
	public String publisher;
	public String relation;
	public String coverage;
	public String date;
	public String rights;
	public String subject;
	public String description;
	public String format;
	public String type;
}
