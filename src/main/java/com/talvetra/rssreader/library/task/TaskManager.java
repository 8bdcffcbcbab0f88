/*
 * Queues tasks and launches them through an Android Handler, announcing start, pause and end to
 * the rest of the app with broadcast intents. add() numbers a task, stores it in the pending map
 * and calls start(), which posts a TASK_END message. The handler then drops from the active map
 * any finished task named in that message, and launches the first pending task not flagged for
 * removal. When the pending map is empty, the handler resets the numbering and broadcasts the end
 * action. pause() only stops new launches, and start() lifts it again.
 */
package com.talvetra.rssreader.library.task;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

//===========================================================================
public class TaskManager {
  
  /**
   * Bundle key under which a TASK_END message carries the id of a finished task, so the handler
   * can take it out of the active map.
   */
  private static final String TASK_ID = "TASK_ID";

  private static final int TASK_START = 1001;
  private static final int TASK_END   = 1002;
  
  /**
   * Intent actions broadcast through the stored context when the queue starts, when it drains or
   * is cleared, and when it pauses; receivers register for these strings.
   */
  public static final String TASKMANAGER_START = "TASKMANAGER_START";
  public static final String TASKMANAGER_END   = "TASKMANAGER_END";
  public static final String TASKMANAGER_PAUSE = "TASKMANAGER_PAUSE";

  private static TaskManager mTaskManager  = null;
  
  /**
   * Pending tasks keyed by the id that add() assigns; launching a task does not take it out of
   * this map, only remove() and clear() do.
   */
  private Map<Integer, MyTask> mItems     = new HashMap<Integer, MyTask>();
  /**
   * Tasks the handler has started and that abort() will stop; an entry leaves when a TASK_END
   * message names its id.
   */
  private Map<Integer, MyTask> mActItems  = new HashMap<Integer, MyTask>();
  
  /**
   * Last id handed out, reset to 0 whenever the handler finds the queue empty: three adds give ids
   * 1, 2 and 3, and once the queue has drained the next add gets id 1 again.
   */
  private int       mIndex   = 0;
  /**
   * Set by pause() and cleared by start(); while it is true the handler launches nothing, though
   * tasks already active keep running.
   */
  private boolean   mPause   = false;
  private Context   mContext = null;
  
  //---------------------------------------------------------------------------
  public static TaskManager getInstance(Context context) {
    if (mTaskManager == null)
      mTaskManager  = new TaskManager();
    // The context is replaced on every call, so broadcasts go through whichever context asked
    // last.
    mTaskManager.mContext = context;
    return mTaskManager;
  }
  
  //---------------------------------------------------------------------------
  public void abort() {
    // Empties the pending queue first, which also broadcasts the end action, so no new task is
    // picked before the running ones are told to abort.
    clear();
    synchronized(mActItems) {
      Iterator<Entry<Integer, MyTask>> iter = mActItems.entrySet().iterator();
      while (iter.hasNext()) {
        Entry<Integer, MyTask> entry = iter.next();
        MyTask task = mActItems.get(entry.getKey());
        if (task != null)
          task.abort();
      }
    }
  }
  
  //---------------------------------------------------------------------------
  public boolean add(MyTask item) {
    boolean ret = false;
    try {
      // Ids start at 1 because the counter is incremented before it is used.
      mIndex++; 
      item.setId(mIndex);
      mItems.put(item.getId(), item);
      
      // The task is launched later on the handler's thread, not inside this call; any exception in
      // this block makes add() return false.
      start();
      ret = true;
    } catch(Exception e) {
    }
    return ret;
  }
  
  //---------------------------------------------------------------------------
  public void clear() {
    synchronized(mItems) {
      mItems.clear();
      
      if (mContext != null) {
        Intent intent = new Intent(TASKMANAGER_END);
        mContext.sendBroadcast(intent);
      }
    }
  }
  
  //---------------------------------------------------------------------------
  public boolean isBusy() {
    boolean ret = false;    
    synchronized (mItems) {
      ret = (mItems.size() != 0);
    }
    return ret;
  }
  
  //---------------------------------------------------------------------------
  public void pause() {
    mPause = true;
    
    if (mContext != null) {
      Intent intent = new Intent(TASKMANAGER_PAUSE);
      mContext.sendBroadcast(intent);
    }
  }
  
  //---------------------------------------------------------------------------
  public boolean remove(int itemId) {
    boolean bRet = false;
    synchronized (mItems) {
      // True only if a task with this id was still pending.
      bRet = (mItems.remove(itemId) != null);
    }
    return bRet;
  }
  
  //---------------------------------------------------------------------------
  public int size() {
    int nRet = 0;
    synchronized (mItems) {
      nRet = mItems.size();
    }
    return nRet;
  }
  
  //---------------------------------------------------------------------------
  public void start()
  {
    mPause = false;
    
    if (mContext != null) {
      Intent intent = new Intent(TASKMANAGER_START);
      mContext.sendBroadcast(intent);
    }
    
    // A TASK_END message without a TASK_ID entry retires no active task and only makes the handler
    // pick the next pending one.
    Message message = onMessageHandler.obtainMessage(TASK_END);
    onMessageHandler.sendMessage(message);    
  }
  
  //---------------------------------------------------------------------------
  Handler onMessageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg)
    {
      // Runs on the looper of the thread that built the TaskManager, because the Handler was
      // created without a Looper argument.
      switch (msg.what) {
        case TASK_END: {
          synchronized (mActItems) {
            if (msg.getData().containsKey(TASK_ID)) {
              int nId = msg.getData().getInt(TASK_ID);
              mActItems.remove(nId);
            }
          }

          MyTask item = null;
          synchronized (mItems) {
            if (mItems.size() != 0) {
              if (!mPause) {
                int nKey = 0;
                // HashMap iteration order is not insertion order, so the task picked is the first
                // key the iterator yields, not necessarily the lowest id.
                Iterator<Integer> e = mItems.keySet().iterator();
                if (e.hasNext()) {
                  nKey = e.next();
                  item = mItems.get(nKey);
                  // A task flagged for removal is skipped but left in the map, so nothing is
                  // launched on this message.
                  if ((item != null) && (!item.getRemove())) {
                    mActItems.put(item.getId(), item);
                    item.start();
                  }
                }
              }
            } else {
              mIndex = 0;
            
              if (mContext != null) {
                Intent intent = new Intent(TASKMANAGER_END);
                mContext.sendBroadcast(intent);
              }
            }
          }
        }
        
        default:
          break;
      }
    }
  };

}
//===========================================================================
