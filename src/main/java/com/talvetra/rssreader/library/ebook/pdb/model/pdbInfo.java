/*
 * Serializable book entry with a name, filename and integer tag list; a new instance starts
 * checked with an empty tag list.
 */
package com.talvetra.rssreader.library.ebook.pdb.model;

import java.io.Serializable;
import java.util.ArrayList;

public class pdbInfo implements Serializable {
	public String name;
	public String filename;
	public boolean checked;
	public ArrayList<Integer> tagList;
	
	public pdbInfo() {
		this.checked = true;
		this.tagList = new ArrayList<Integer>();
	}

}
