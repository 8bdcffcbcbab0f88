/*
 * Holds the inputs of a database task about auth records, a list of AuthInfo objects and a by-tag
 * flag, on top of the naming, priority and result handling inherited from DBTaskItem.
 */
package com.talvetra.library.threadpool.taskitem;

import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

public class AuthDBTaskItem extends DBTaskItem {
	/**
	 * Stays null until setAuthInfos is called; the list is stored by reference as given.
	 */
	private ArrayList<AuthInfo> mAuthInfos	= null;
	private int mTargetId	= -1;
	private String mTargetTag	= "";
	private boolean mByTag	= false;
	
	private int	mChannelType	= RssType.RT_UNKNOWN;
	
	public AuthDBTaskItem(String aName, int aPriority, int aTaskType) {
		super(aName, aPriority, aTaskType);
	}
	
	public ArrayList<AuthInfo> getAuthInfos() {
		return mAuthInfos;
	}
	
	public boolean isByTag() {
		return mByTag;
	}
	

	public void setAuthInfos(ArrayList<AuthInfo> aAuthInfos) {
		mAuthInfos = aAuthInfos;
	}
	
	public void setByTag(boolean aByTag) {
		mByTag = aByTag;
	}

}
