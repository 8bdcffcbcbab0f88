/*
 * Background thread that marks a list of news items as read in the database, in transactions of up
 * to INSERT_BATCH_SIZE updates, and mirrors each successful update on the matching item of a
 * NewsAdapter or PodcastAdapter. getInstance() joins any previous instance before creating a new
 * one, so updates created through it run one after another. There is no cancel flag, so that wait
 * lasts until the previous list is finished. The caller must start() the returned thread, and
 * run() ends by sending ID_UPDATESTATUS_FINISHED.
 */
package com.talvetra.rssreader.library.task;

import android.os.Handler;
import android.widget.BaseAdapter;

import com.talvetra.rssreader.library.adapter.NewsAdapter;
import com.talvetra.rssreader.library.adapter.PodcastAdapter;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;

//===========================================================================
public class UpdateReadStatusTask extends Thread {
  private static UpdateReadStatusTask       mInstance      = null;
  
  private int                               mType          = 0;
  private int                               mChannelId     = 0;
  private Handler                           mHandler       = null;
  /**
   * Any BaseAdapter is accepted, but only NewsAdapter and PodcastAdapter items are changed in
   * memory; with any other adapter only the database is updated.
   */
  private BaseAdapter                       mAdapter       = null;
  private ArrayList<Integer>                mNewsReadIdList= null;
  
  //-------------------------------------------------------------------------
  public UpdateReadStatusTask(int type, int channelId, BaseAdapter adapter, ArrayList<Integer> newsReadIdList, Handler handler) {
    mType = type;
    mChannelId = channelId;
    mAdapter = adapter;
    mNewsReadIdList = newsReadIdList;
    mHandler = handler;
  }
  
  //-------------------------------------------------------------------------
  public static UpdateReadStatusTask getInstance(int type, int channelId, BaseAdapter adapter, ArrayList<Integer> newsReadIdList, Handler handler) {
    if (mInstance != null)
      waitUntilDone();
    mInstance = new UpdateReadStatusTask(type, channelId, adapter, newsReadIdList, handler);
    return mInstance;
  }
  
  //-------------------------------------------------------------------------
  public static void waitUntilDone() {
    if (mInstance != null) {
      try {
        mInstance.join();
      } catch (Exception ignore) {
      }
      mInstance = null;
    }
  }

  //-------------------------------------------------------------------------
  @Override
  public void run() {
    int executeCount = 0;
    int readCount = 0;
    // An empty list skips the loop and sends the finished message straight away.
    boolean done = mNewsReadIdList.isEmpty();
    
    while (!done) {
      // short pause before each batch of database updates
      try {
        sleep(BaseDBAdapter.SHORT_IDLE_TIME);
      } catch (Exception e) {
      }

      DBAdapter dbAdapter = DBAdapter.getInstance();
      // If opening fails, no id is consumed and the loop sleeps and tries again.
      if (dbAdapter.open(mType)) {
        dbAdapter.begin();
        // If INSERT_BATCH_SIZE were 20, then 45 ids would be handled in three transactions of 20,
        // 20 and 5, with a sleep before each one.
        for (int i = 0; i < BaseDBAdapter.INSERT_BATCH_SIZE; i++) {
          // readCount indexes the list across batches, so each batch resumes where the previous
          // one stopped.
          if (dbAdapter.updateNewsReadStatus(mNewsReadIdList.get(readCount), mChannelId, true)) {
            executeCount++;
            
            RssNews news = null;
            if (mAdapter instanceof NewsAdapter)
              news = ((NewsAdapter)mAdapter).getItemById(mNewsReadIdList.get(readCount));
            else if (mAdapter instanceof PodcastAdapter)
              news = ((PodcastAdapter)mAdapter).getItemById(mNewsReadIdList.get(readCount));
            if (news != null)
              news.setIsRead(true);
          }
          
          // The position advances whether or not the update succeeded, so a failed id is not
          // retried.
          readCount++;
          if (readCount >= mNewsReadIdList.size()){
            done = true;
            break;
          }
        }
        // executeCount is never reset between batches, so once any update has succeeded, every
        // later batch is committed as well.
        if (executeCount != 0)
        dbAdapter.commit();
        dbAdapter.close();
      }
    }
    
    mHandler.sendEmptyMessage(Attribute.ID_UPDATESTATUS_FINISHED);
  }
}
//===========================================================================
