/*
 * Serializable holder for the fixed file header; pdbUtils.load fills every field in this order
 * from the 78 header bytes.
 */
package com.talvetra.rssreader.library.ebook.pdb.model;

import java.io.Serializable;

public class pdbHeader implements Serializable {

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
