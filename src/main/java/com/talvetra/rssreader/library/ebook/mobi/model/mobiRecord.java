/*
 * Serializable entry for one record: a file offset, four flag booleans, a unique id and a category
 * flag.
 */
package com.talvetra.rssreader.library.ebook.mobi.model;

import java.io.Serializable;

public class mobiRecord implements Serializable {

	public long offset;
	public boolean secret;
	public boolean busy;
	public boolean dirty;
	public boolean delete;
	public int uniqueId;
	public boolean category;

}
