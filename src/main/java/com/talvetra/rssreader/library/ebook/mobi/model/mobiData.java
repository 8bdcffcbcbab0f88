/*
 * Holds a book of type DT_MOBI: a header, a growable list of record entries, and a current counter
 * that starts at zero.
 */
package com.talvetra.rssreader.library.ebook.mobi.model;

import com.talvetra.rssreader.library.ebook.model.ebookData;

import java.util.ArrayList;

public class mobiData extends ebookData {

	public mobiHeader header;
	public ArrayList<mobiRecord> recordList;

	public int current;

	public mobiData() {
		super.setType(DT_MOBI);

		this.header = new mobiHeader();
		this.recordList = new ArrayList<mobiRecord>();
		this.current = 0;
	}

}
