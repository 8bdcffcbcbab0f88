package com.talvetra.library.threadpool.taskagent;

import android.app.NotificationManager;

import com.talvetra.library.threadpool.taskitem.BaseTaskItem;
import com.talvetra.library.threadpool.taskitem.bgTask.BackgroundTaskItem;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.library.threadpool.taskworker.PriorityExecutor;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Runs every task on the PriorityExecutor of its worker type, so DB tasks (4096) keep a pool of
 * their own while the other pools wait on them. Observable background tasks are kept as
 * scheduled (258), executing (260) and finished (264/272/273); each change is sent to the
 * observers with the task, or with null when tasks were removed.
 */
public class MyTaskAgent extends Observable {
	public static final int TASK_NOTIFICATION_ID	= 0x1234;
	
	protected static MyTaskAgent _instance = null;
	
	protected Map<Integer, PriorityExecutor> mExecutors	= new HashMap<Integer, PriorityExecutor>();
	protected ArrayList<BackgroundTaskItem> mScheduledItems	= new ArrayList<BackgroundTaskItem>();
	protected ArrayList<BackgroundTaskItem> mExecutingItems	= new ArrayList<BackgroundTaskItem>();
	protected ArrayList<BackgroundTaskItem> mFinishItems	= new ArrayList<BackgroundTaskItem>();
	protected NotificationManager mNotificationManager	= null;
	
	protected MyTaskAgent() {
	}
	
	public static synchronized MyTaskAgent getInstance() {
		if(_instance == null) {
			_instance = new MyTaskAgent();
		}
		
		return _instance;
	}
	
	public static synchronized void release() {
		_instance = null;
	}
	
	
	/**
	 * A new observer gets null at once, so it reads the tasks kept before it came.
	 */
	@Override
	public void addObserver(Observer aObserver) {
		super.addObserver(aObserver);
		aObserver.update(this, null);
	}
	
	
	protected synchronized PriorityExecutor getExecutor(int aWorkerType) {
		PriorityExecutor executor = mExecutors.get(aWorkerType);
		if(executor == null) {
			executor = new PriorityExecutor();
			mExecutors.put(aWorkerType, executor);
		}
		
		return executor;
	}
	
	/**
	 * The same item, or for a channel also one of its news. The low byte of the type tells the
	 * data type apart, because ids repeat across data types.
	 */
	protected boolean isSameItem(BaseTaskItem aTask, RssCommon aItem) {
		if( !(aTask.getItem() instanceof RssCommon) || aItem == null )
			return false;
		
		RssCommon target = (RssCommon) aTask.getItem();
		if( (target.getType() & RssType.RT_MASK) != (aItem.getType() & RssType.RT_MASK) )
			return false;
		
		if( aItem instanceof RssChannel && target instanceof RssNews )
			return ((RssNews) target).getChannelId() == aItem.getId();
		
		return (aItem instanceof RssChannel) == (target instanceof RssChannel) && target.getId() == aItem.getId();
	}
	
	/**
	 * A worker type of 0 matches tasks of any worker type.
	 */
	protected boolean hasItem(ArrayList<BackgroundTaskItem> aList, RssCommon aItem, int aWorkerType) {
		for( BackgroundTaskItem task : aList ) {
			if( (aWorkerType == 0 || task.getWorkerType() == aWorkerType) && isSameItem(task, aItem) )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Moves the task to the given list and notifies the observers with it. The "task running"
	 * notification is taken away once nothing is scheduled or executing.
	 */
	protected void moveTask(BackgroundTaskItem aTask, ArrayList<BackgroundTaskItem> aList) {
		synchronized(this) {
			mScheduledItems.remove(aTask);
			mExecutingItems.remove(aTask);
			mFinishItems.remove(aTask);
			if( aList != null )
				aList.add(aTask);
			
			if( mNotificationManager != null && mScheduledItems.isEmpty() && mExecutingItems.isEmpty() )
				mNotificationManager.cancel(TASK_NOTIFICATION_ID);
			
			setChanged();
		}
		notifyObservers(aList == null ? null : aTask);
	}
	
	
	public void start(BaseTaskItem aTask) {
		if( aTask instanceof BackgroundTaskItem && ((BackgroundTaskItem) aTask).isObservable() ) {
			moveTask((BackgroundTaskItem) aTask, mScheduledItems);
		}
		
		getExecutor(aTask.getWorkerType()).submit(aTask);
	}
	
	/**
	 * Blocks until the task's call() returns. An exception thrown by the task gives null.
	 */
	public MyTaskResult wait(BaseTaskItem aTask) {
		try {
			return getExecutor(aTask.getWorkerType()).submit(aTask).get();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	
	public void setTaskExecuting(BackgroundTaskItem aTask) {
		moveTask(aTask, mExecutingItems);
	}
	
	public void setTaskChange(BackgroundTaskItem aTask) {
		synchronized(this) {
			setChanged();
		}
		notifyObservers(aTask);
	}
	
	public void setTaskFinish(BackgroundTaskItem aTask) {
		moveTask(aTask, mFinishItems);
	}
	
	public void setTaskCancel(BackgroundTaskItem aTask) {
		moveTask(aTask, mFinishItems);
	}
	
	
	public synchronized boolean isItemLocked(RssCommon aItem, boolean aIncludeScheduled) {
		return hasItem(mExecutingItems, aItem, 0) || (aIncludeScheduled && hasItem(mScheduledItems, aItem, 0));
	}
	
	public synchronized boolean isItemExecuting(RssCommon aItem, int aWorkerType) {
		return hasItem(mExecutingItems, aItem, aWorkerType);
	}
	
	public synchronized boolean isItemScheduling(RssCommon aItem, int aWorkerType) {
		return hasItem(mScheduledItems, aItem, aWorkerType);
	}
	
	public synchronized boolean isProcessing(int aWorkerType) {
		PriorityExecutor executor = mExecutors.get(aWorkerType);
		return executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty());
	}
	
	/**
	 * Cancels the scheduled tasks of the item, so they do nothing when their turn comes, and
	 * drops them from the lists. Tasks already executing are left alone.
	 */
	public void removeSchedulingTasks(RssCommon aItem) {
		ArrayList<BackgroundTaskItem> tasks = new ArrayList<BackgroundTaskItem>();
		synchronized(this) {
			for( BackgroundTaskItem task : mScheduledItems ) {
				if( isSameItem(task, aItem) )
					tasks.add(task);
			}
			
			for( BackgroundTaskItem task : tasks ) {
				task.setCancel(true);
				moveTask(task, null);
			}
		}
	}
	
	
	/**
	 * A copy holding the scheduled, the executing and the finished tasks.
	 */
	public synchronized ArrayList<BackgroundTaskItem> getAllBackGroundTaskItems() {
		ArrayList<BackgroundTaskItem> items = new ArrayList<BackgroundTaskItem>(mScheduledItems);
		items.addAll(mExecutingItems);
		items.addAll(mFinishItems);
		return items;
	}
	
	/**
	 * The agent's own list, so the caller can remove finished tasks through its iterator.
	 */
	public ArrayList<BackgroundTaskItem> getFinishBackGroundTaskItems() {
		return mFinishItems;
	}
	
	public void setNotificationManager(NotificationManager aManager) {
		mNotificationManager = aManager;
	}
	
	public synchronized void shutdownTaskAgent() {
		for( PriorityExecutor executor : mExecutors.values() ) {
			executor.shutdownNow();
		}
		mExecutors.clear();
		
		if( mNotificationManager != null )
			mNotificationManager.cancel(TASK_NOTIFICATION_ID);
	}
}
