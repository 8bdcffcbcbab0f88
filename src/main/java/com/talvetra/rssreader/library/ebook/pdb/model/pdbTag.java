/*
 * Serializable tag with an integer id, title, description and checked flag.
 */
package com.talvetra.rssreader.library.ebook.pdb.model;

import java.io.Serializable;

public class pdbTag implements Serializable {
	public int id;
	public String title;
	public String desc;
	public boolean checked;
}
