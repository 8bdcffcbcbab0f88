/*
 * Concrete task result that stores one arbitrary object and returns it unchanged through the
 * abstract result accessors.
 */
package com.talvetra.library.threadpool.taskresult;

public class DBTaskResult extends MyTaskResult {
	
	protected Object resultItem = null;
	public DBTaskResult(int taskType) {
		super(taskType);
	}
	
	public Object getResultObject() {
		return resultItem;
	}

	public void setResultObject(Object obj) {
		this.resultItem = obj;
	}
}
