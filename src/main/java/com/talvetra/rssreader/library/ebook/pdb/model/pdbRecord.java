/*
 * One 8-byte record entry as parsed by pdbUtils.load: a file offset, four flag bits, and a 3-byte
 * id.
 */
package com.talvetra.rssreader.library.ebook.pdb.model;

import java.io.Serializable;

public class pdbRecord implements Serializable {

	public long offset;
	public boolean secret;
	public boolean busy;
	public boolean dirty;
	public boolean delete;
	public int uniqueId;
	public boolean category;

}
