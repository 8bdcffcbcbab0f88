/*
 * Serializable tag with an integer id, title, description and checked flag.
 */
package com.talvetra.rssreader.library.ebook.mobi.model;

import java.io.Serializable;

public class mobiTag implements Serializable {
	public int id;
	public String title;
	public String desc;
	public boolean checked;
}
