/*
 * Parameter holder for a delete task: day and count values, an id, and a list of removed RssNews
 * stored back through setRemovedList.
 */
package com.talvetra.library.threadpool.taskitem;

import com.talvetra.rssreader.library.model.RssNews;

import java.util.ArrayList;

public class DBDeleteTaskItem extends DBTaskItem {
	protected int	mDay	= 0;
	protected int	mCount	= 0;
	
	/**
	 * Starts at -1 until setId is called.
	 */
	protected int	mId	= -1;
	
	/**
	 * Null until setRemovedList stores a list, which is kept by reference.
	 */
	protected ArrayList<RssNews>	removedList	= null;
	
	
	// Constructor
	public DBDeleteTaskItem(String aName, int aPriority, int aTaskType) {
		super(aName, aPriority, aTaskType);		
	}
	
	// Getter
	
	
	public int getCount() {
		return mCount;
	}
	
	public int getDay() {
		return mDay;
	}
	
	public int getId() {
		return mId;
	}
	
	public ArrayList<RssNews> getRemovedList() {
		return removedList;
	}
	
	// Setter
	public void setCount(int aCount) {
		mCount	= aCount;
	}
	
	public void setDay(int aDay) {
		mDay	= aDay;
	}
	
	public void setId(int aId) {
		mId	= aId;
	}
	
	public void setRemovedList(ArrayList<RssNews> aList) {
		removedList = aList;
	}

}
