/*
 * Database task carrying a batch of RssCommon objects together with a commit count, an Android
 * Handler and two reserve values, all read back through the getters by whatever runs the task.
 */
package com.talvetra.library.threadpool.taskitem;

import android.os.Handler;

import com.talvetra.rssreader.library.model.RssCommon;

import java.util.ArrayList;
import java.util.List;

public class DBBatchTaskItem extends DBTaskItem {
	public static final int	TASK_START	= 2000;
	
	/**
	 * Defaults to 10 until setCommitNum changes it.
	 */
	protected int	mCommitNum	= 10;
	private Handler mHandler	= null;
	
	/**
	 * Null until the first add, so getBatchObjects returns null for an item that was never given
	 * objects.
	 */
	protected List<RssCommon> mBatchObjects	= null;
	
	private int	reserveDay	= 0;
	private int	reserveNum	= 0;
	
	
	public DBBatchTaskItem(String aName, int aPriority, int aTaskType) {
		super(aName, aPriority, aTaskType);		
	}
	
	public void addBatchObject(RssCommon aRssCommon) {
		if( mBatchObjects==null )
			mBatchObjects = new ArrayList<RssCommon>();
		mBatchObjects.add(aRssCommon);
	}
	
	public void addBatchObjectList(List<? extends RssCommon> aRssCommons) {
		if( aRssCommons!=null ) {
			if( mBatchObjects==null )
				mBatchObjects = new ArrayList<RssCommon>(aRssCommons);
			else
				mBatchObjects.addAll(aRssCommons);
		}
	}
	
	public List<RssCommon> getBatchObjects() {
		return mBatchObjects;
	}
	
	public int getCommitNum() {
		return mCommitNum;
	}
	
	public Handler getHandler() {
		return mHandler;
	}
	
	public int getReserveDay() {
		return reserveDay;
	}
	
	public int getReserveNum() {
		return reserveNum;
	}
	
	public void setCommitNum(int aCommitNum) {
		mCommitNum = aCommitNum;
	}
	
	public void setHandler(Handler aHandler) {
		mHandler = aHandler;
	}
	
	public void setReserveDay(int aDay) {
		reserveDay = aDay;
	}
	
	public void setReserveNum(int aNum) {
		reserveNum = aNum;
	}

}
