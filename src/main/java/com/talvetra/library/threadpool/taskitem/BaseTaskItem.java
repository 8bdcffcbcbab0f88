/*
 * Gives every task item its shared state and life cycle: a priority read by PriorityExecutor, a
 * cancel flag, a payload object, worker and task type codes, a result broadcast name and a numeric
 * process status. startProcess and waitProcess set the status and hand the item to the MyTaskAgent
 * singleton, while subclasses supply call(), the work itself. When the payload is an RssChannel,
 * the status changes made by setCancel and startProcess are copied onto it.
 */
package com.talvetra.library.threadpool.taskitem;

import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.library.threadpool.taskworker.PriorityExecutor;
import com.talvetra.rssreader.library.model.RssChannel;

public abstract class BaseTaskItem implements ITaskItem, PriorityExecutor.Important {
	protected int mPriority	= 0;
	private boolean mCanceled	= false;
	protected Object mItem	= null;
	protected int	mWorkerType	= 0;
	protected int	mTaskType	= 0;
	
	protected String resultBroadcast	= "";
	
	/**
	 * Starts at 257 and is changed by setCancel, startProcess, waitProcess and subclasses; the
	 * getter and setter are synchronized.
	 */
	protected int processStatus	= 257;
	
	
	// For ITaskItem
	@Override
	public abstract MyTaskResult call() throws Exception;
	
	
	// For Important
	@Override
	public int getPriority() {
		return mPriority;
	}
	
	
	public Object getItem() {
		return mItem;	
	}
	
	
	
	public synchronized int getProcessStatus() {
		return processStatus;
	}
	
	public String getResultBroadcast() {
		return resultBroadcast;
	}
	
	
	@Override
	public int getTaskType() {
		return mTaskType;
	}
	
	@Override
	public int getWorkerType() {
		return mWorkerType;
	}
	
	public synchronized boolean isCancel() {
		return mCanceled;
	}
	
	public synchronized void setCancel(boolean aCanceled) {
		// Passing false only clears the flag; the status stays as it was.
		if( aCanceled ) {
			// Cancel
			processStatus	= 273;
			if( getItem()!=null && getItem() instanceof RssChannel ) {
				((RssChannel) getItem()).setStatus(processStatus);
			}
		}
		
		mCanceled = aCanceled;
	}
	
	public void setItem(Object aItem) {
		mItem = aItem;
	}
	
	public synchronized void setProcessStatus(int aStatus) {
		processStatus = aStatus;
	}
	
	public void setResultBroadcast(String aBcStr) {
		resultBroadcast = aBcStr;
	}
	
	@Override
	public void setTaskType(int aType) {
		mTaskType	= aType;
	}
	
	@Override
	public void setWorkerType(int aType) {
		mWorkerType	= aType;
	}
	
	
	@Override
	public void startProcess() {
		processStatus	= 258;
		if( getItem()!=null && getItem() instanceof RssChannel ) {
			((RssChannel) getItem()).setStatus(processStatus);
		}
		MyTaskAgent.getInstance().start(this);
	}
	
	@Override
	public MyTaskResult waitProcess() {
		processStatus	= 258;
		return MyTaskAgent.getInstance().wait(this);
	}

}
