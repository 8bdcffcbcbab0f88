/*
 * Base for background tasks that report progress while they run. Subclasses call doStartNotify,
 * doPeriodNotify and doFinishNotify, or doCancel, and each fans out to up to three channels: a
 * registered BackgroundTaskNotification listener, a broadcast through the Service when
 * broadcasting is on, and MyTaskAgent state updates when the item is observable. Start and period
 * reports are skipped once the item is canceled, while the finish report then skips only the agent
 * update. Start, finish and cancel also write their status values into processStatus.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import android.os.Bundle;

import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskitem.BaseTaskItem;
import com.talvetra.library.threadpool.taskresult.DBTaskResult;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.type.RssType;

public abstract class BackgroundTaskItem extends BaseTaskItem {
	public static final String	KEY_BACKGROUND_OBJECT	= "key_object";
	public static final String BC_BACKGROUND_TASK_START		= "Background Task Start";
	public static final String BC_BACKGROUND_TASK_PERIOD	= "Background Task Period";
	public static final String BC_BACKGROUND_TASK_DONE		= "Background Task Done";
	
	protected String	mName;
	
	// Broadcast
	protected BackgroundTaskNotification	mNotification	= null;
	protected String mStartBroadcast	= BC_BACKGROUND_TASK_START;
	protected String mPeriodBroadcast	= BC_BACKGROUND_TASK_PERIOD;
	protected String mFinishBroadcast	= BC_BACKGROUND_TASK_DONE;
	
	protected boolean isBroadcast	= false;
	private boolean isObservable	= false;
	protected Service	service	= null;
	
	protected int	mTargetType	= RssType.RT_UNKNOWN;

	// Result
	protected MyTaskResult	mResult	= null;
	
	// Constructor
	public BackgroundTaskItem(String aName, int aPriority, int aTaskType) {
		mName		= aName;
		mPriority	= aPriority;
		mTaskType	= aTaskType;
		
		mResult	= new DBTaskResult(mTaskType);
	}
	
	
	// ITaskItem
	@Override
	public MyTaskResult call() throws Exception {
		return null;
	}

	
	// Protected Method
	protected void doCancel(RssCommon aItem) {
		processStatus		= 273;

		// Copied to a local so a concurrent removeNotification cannot null the field between the
		// check and the call; a cancel is reported through onFinishNotify, since the listener has
		// no cancel callback.
		BackgroundTaskNotification tmpNotification	= mNotification;
		if( tmpNotification!=null )
			tmpNotification.onFinishNotify(aItem);
		if( isBroadcast )
			sendBroadcast(mFinishBroadcast, null);
	}
	
	protected void doFinishNotify(RssCommon aItem) {
		doFinishNotify(aItem, null);
	}
	
	protected void doFinishNotify(RssCommon aItem, Bundle bundle) {
		processStatus	= 264;
		BackgroundTaskNotification tmpNotification	= mNotification;
		if( tmpNotification!=null )
			tmpNotification.onFinishNotify(aItem);
		// Unlike doCancel, a caller-supplied bundle is passed on; with null, sendBroadcast builds
		// one holding mItem.
		if( isBroadcast )
			sendBroadcast(mFinishBroadcast, bundle);
		// A canceled item skips this, since setCancel already told the agent when the item is
		// observable.
		if( isObservable && !isCancel() ) {
			MyTaskAgent.getInstance().setTaskFinish(this);
		}
	}
	
	protected void doPeriodNotify(RssCommon aItem) {
		if( !isCancel() ) {
			// Period Notify
			BackgroundTaskNotification tmpNotification	= mNotification;
			if( tmpNotification!=null )
				tmpNotification.onPeriodNotify(aItem);
			if( isBroadcast )
				sendBroadcast(mPeriodBroadcast, null);
			if( isObservable ) {
				MyTaskAgent.getInstance().setTaskChange(this);
			}
		}
	}
	
	protected void doStartNotify(RssCommon aItem) {
		if( !isCancel() ) {
			processStatus	= 260;
			// Start Notify
			BackgroundTaskNotification tmpNotification	= mNotification;
			if( tmpNotification!=null )
				tmpNotification.onStartNotify(aItem);
			if( isBroadcast )
				sendBroadcast(mStartBroadcast, null);
			if( isObservable ) {
				MyTaskAgent.getInstance().setTaskExecuting(this);
			}
		}
	}
	
	
	// Public Getter
	public MyTaskResult getResult() {
		return mResult;
	}
	
	public int getTargetType() {
		return mTargetType;
	}
	
	
	public boolean isBroadcast() {
		return isBroadcast;
	}
	
	public boolean isObservable() {
		return isObservable;
	}
	
	
	// Public Setter
	public synchronized void removeNotification(BackgroundTaskNotification aNotification) {
		// Clears only when the given listener equals the current one, so an old listener removing
		// itself cannot drop a newer one.
		if( mNotification!=null && mNotification.equals(aNotification) )
			mNotification	= null;
	}
	
	protected void sendBroadcast(String aAction, Bundle aBundle) {
		Bundle tmpBundle	= aBundle;
		// Without a bundle the payload goes out under KEY_BACKGROUND_OBJECT; mItem must then be
		// null or an RssCommon or the cast throws ClassCastException, and service must be set
		// before any broadcast.
		if( tmpBundle==null ) {
			tmpBundle	= new Bundle();
			tmpBundle.putSerializable(KEY_BACKGROUND_OBJECT, (RssCommon)mItem);
		}	
		service.sendBroadcastAction(aAction, tmpBundle);
	}

	
	public void setBroadcast(boolean aFlag) {
		isBroadcast = aFlag;
	}
	
	@Override
	public synchronized void setCancel(boolean aCanceled) {
		super.setCancel(aCanceled);
		// Runs inside the synchronized override after the base class has set the cancel status and
		// flag, so the agent is told only once isCancel reads true; clearing the flag sends
		// nothing to the agent.
		if( aCanceled && isObservable() ) {
			MyTaskAgent.getInstance().setTaskCancel(this);
		}
	}
	
	public synchronized void setNotification(BackgroundTaskNotification aNotification) {
		mNotification	= aNotification;
	}
	
	public void setObservable(boolean aFlag) {
		isObservable	= aFlag;
	}
	
	public void setTargetType(int aType) {
		mTargetType	= aType;
	}
	
	public void setTaskResult(MyTaskResult aResult) {
		mResult	= aResult;
	}
	
	
	public interface BackgroundTaskNotification {
		public void onStartNotify(RssCommon aItem);
		
		public void onPeriodNotify(RssCommon aItem);
		
		public void onFinishNotify(RssCommon aItem);
		
	}
	
}
