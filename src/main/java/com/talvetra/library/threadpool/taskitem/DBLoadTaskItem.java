/*
 * Parameter holder for a database load task: sort and search settings, paging through an offset
 * and a limit count, and flags for unread items, the root and descriptions, all read by the runner
 * through the getters.
 */
package com.talvetra.library.threadpool.taskitem;

public class DBLoadTaskItem extends DBTaskItem {
	/**
	 * Defaults are sort type 9, search type 1, offset and limit 0, withDesc true and the two other
	 * flags false.
	 */
	protected int	sortType	= 9;
	protected String	searchText	= "";
	protected boolean	ingoreRoot	= false;
	
	private int	searchType	= 1;
	private int	offset	= 0;
	private int	limitCount	= 0;
	private boolean	allUnRead	= false;
	private boolean	withDesc	= true;
	
	
	public DBLoadTaskItem(String aName, int aPriority, int aTaskType) {
		super(aName, aPriority, aTaskType);
	}
	
	public boolean getAllUnRead() {
		return allUnRead;
	}
	
	public int getLimitCount() {
		return limitCount;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public String getSearchText() {
		return searchText;
	}
	
	public int getSearchType() {
		return searchType;
	}
	
	
	public int getSortType() {
		return sortType;
	}
	
	public boolean isIgnoreRoot() {
		return ingoreRoot;
	}
	
	public boolean isWithDesc() {
		return withDesc;
	}
	
	public void setAllUnRead(boolean isAllUnRead) {
		allUnRead = isAllUnRead;
	}
	
	public void setIgnoreRoot(boolean isIgnoreRoot) {
		ingoreRoot = isIgnoreRoot;
	}
	
	/**
	 * Stored as given with no range check, so zero or negative values reach the runner unchanged.
	 */
	public void setLimitCount(int aLLimit) {
		limitCount = aLLimit;
	}
	
	public void setOffset(int aOffset) {
		this.offset	= aOffset;
	}
	
	public void setSearchText(String aText) {
		searchText = aText;
	}
	
	public void setSearchType(int aType) {
		this.searchType	= aType;
	}
	
	
	public void setSortType(int aType) {
		sortType = aType;
	}

	
	public void setWithDesc(boolean isNeed) {
		withDesc = isNeed;
	}

}
