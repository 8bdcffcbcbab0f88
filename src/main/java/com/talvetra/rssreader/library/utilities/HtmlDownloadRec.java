/*
 * Records one resource referenced by an attribute of an htmlcleaner TagNode: its original and
 * actual source, saved file name, id and whether the fetch succeeded. Records that share the same
 * source are linked through addSameSource. One setNodeAttrValue call then rewrites the attribute
 * on this node and on every linked node.
 */
package com.talvetra.rssreader.library.utilities;

import org.htmlcleaner.TagNode;

import java.util.ArrayList;

public class HtmlDownloadRec {

	private TagNode mNode;
	private String  mAttrName;
	private String  mOrgSource;
	private int     mId;
	private boolean mSuccess;
	private String  mActSource;
	private String  mFileName;
	/**
	 * Other records that point at the same source; each receives every value passed to
	 * setNodeAttrValue.
	 */
	private ArrayList<HtmlDownloadRec> mSameSource = new ArrayList<HtmlDownloadRec>();

	public HtmlDownloadRec() {}

	public	String 	getActSource() { return mActSource;}	
	public	String 	getAttrName() { return mAttrName;}	
	public	String 	getFileName() { return mFileName;}	
	public	int 	getId() { return mId;}
	public	String 	getOrgSource() { return mOrgSource;}
	public	boolean getSuccess() { return mSuccess;}

	public	void	setActSource(String sActSource) {this.mActSource = sActSource;}
	public	void	setAttrName(String sAttrName) { if ((sAttrName == null) || (!sAttrName.equals(this.mAttrName))) this.mAttrName = sAttrName;}	
	public	void	setFileName(String sFileName) {this.mFileName = sFileName;}
	public	void	setId(int iId)	{ if ((mId == iId) == false) this.mId = iId;}
	public	void	setNode(TagNode tnNode)	{ if ((mNode == tnNode) == false) this.mNode = tnNode;}
	/**
	 * Writes only when an attribute name is set, and setNode must have been called first. Then it
	 * recurses into each linked record, so links must not form a cycle.
	 */
	public	void	setNodeAttrValue(String sValue) { if ((mAttrName != null) && (mAttrName.length() != 0)) this.mNode.addAttribute(mAttrName, sValue); for (HtmlDownloadRec rec : mSameSource) rec.setNodeAttrValue(sValue); }
	public	void	addSameSource(HtmlDownloadRec rec) { mSameSource.add(rec); }
	public	void	setOrgSource(String sOrgSource) {this.mOrgSource = sOrgSource;}
	public	void	setSuccess(boolean mSuccess)	{ if ((this.mSuccess == mSuccess) == false) this.mSuccess = mSuccess;}
}
