/*
 * Serializable holder for header fields of a mobi book: a name, type and creator strings, and
 * integer attributes, times, ids and record count.
 */
package com.talvetra.rssreader.library.ebook.mobi.model;

import java.io.Serializable;

public class mobiHeader implements Serializable {

	public String name;
	public int attributes;
	public int version;
	public int createTime;
	public int modifyTime;
	public int backupTime;
	public int modificationNumber;
	public int appInfoID;
	public int sortInfoID;
	public String type;
	public String creator;
	public int idSeed;
	public int nextRecordList;
	public int numRecords;

}
