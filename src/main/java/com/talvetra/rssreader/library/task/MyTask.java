/*
 * Base for a task that subclasses start and abort, with an id that starts at -1 and a remove flag.
 * Each setter writes only when the value differs.
 */
package com.talvetra.rssreader.library.task;

public abstract class MyTask {

	private int mId = -1;
	private boolean mRemove = false;
	
	public abstract void start();
	
	public abstract void abort();
    
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
	    if (mId != id) {
	    	mId = id;
	    }
	}
	
	public boolean getRemove() {
		return mRemove;
	}
	
	public void setRemove(boolean remove) {
		if (mRemove != remove) {
			mRemove = remove;
		}
	}
}
