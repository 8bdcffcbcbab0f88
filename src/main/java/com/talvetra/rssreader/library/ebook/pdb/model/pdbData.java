/*
 * Holds a book of type DT_PDB: pdbUtils.load fills the header and appends record entries, and
 * loadContent reads record bytes using them.
 */
package com.talvetra.rssreader.library.ebook.pdb.model;

import com.talvetra.rssreader.library.ebook.model.ebookData;

import java.util.ArrayList;

public class pdbData extends ebookData {

	public pdbHeader header;
	public ArrayList<pdbRecord> recordList;

	public int current;

	public pdbData() {
		super.setType(DT_PDB);

		this.header = new pdbHeader();
		this.recordList = new ArrayList<pdbRecord>();
		this.current = 0;
	}

}
