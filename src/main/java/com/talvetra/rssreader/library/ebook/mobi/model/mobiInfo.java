/*
 * Serializable book entry with a name, filename and integer tag list; a new instance starts
 * checked with an empty tag list.
 */
package com.talvetra.rssreader.library.ebook.mobi.model;

import java.io.Serializable;
import java.util.ArrayList;

public class mobiInfo implements Serializable {
	public String name;
	public String filename;
	public boolean checked;
	public ArrayList<Integer> tagList;
	
	public mobiInfo() {
		this.checked = true;
		this.tagList = new ArrayList<Integer>();
	}

}
