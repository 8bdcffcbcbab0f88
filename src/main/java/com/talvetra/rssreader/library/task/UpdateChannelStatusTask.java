/*
 * Background thread that refreshes the in-memory channel objects held by a ChannelAdapter from the
 * database, then signals the caller's Handler. getInstance() keeps one instance in the static
 * field, and before building a new one it cancels and joins the previous thread, so refreshes
 * created through it do not overlap. The caller must start() the returned thread. run() sleeps
 * briefly, opens the database for the given type, copies title, counts and last update time for
 * each listed channel id, and sends ID_UPDATESTATUS_FINISHED unless it was cancelled.
 */
package com.talvetra.rssreader.library.task;

import android.os.Handler;

import com.talvetra.rssreader.library.adapter.ChannelAdapter;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.db.DBAdapter;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

//===========================================================================
public class UpdateChannelStatusTask extends Thread {

  private static UpdateChannelStatusTask mInstance       = null;
  
  private int                            mType           = 0;
  private Handler                        mHandler        = null;
  private ChannelAdapter                 mAdapter        = null;
  private ArrayList<Integer>             mChannelIdList  = null;
  /**
   * Volatile so that a cancel set by waitUntilDone() on another thread is seen by the loop in
   * run().
   */
  private volatile boolean               mCancel         = false;
  
  //-------------------------------------------------------------------------
  public UpdateChannelStatusTask(int type, ChannelAdapter adapter, ArrayList<Integer> channelIdList, Handler handler) {
    mType = type;
    mAdapter = adapter;
    mChannelIdList = channelIdList;
    mHandler = handler;
  }

  //-------------------------------------------------------------------------
  public static UpdateChannelStatusTask getInstance(int type, ChannelAdapter adapter, ArrayList<Integer> channelIdList, Handler handler) {
    if (mInstance != null)
      waitUntilDone();
    mInstance = new UpdateChannelStatusTask(type, adapter, channelIdList, handler);
    return mInstance;
  }
  
  //-------------------------------------------------------------------------
  public static void waitUntilDone() {
    if (mInstance != null) {
      // Cancelling first lets the running loop stop at its next channel, so join() returns sooner;
      // join() on a thread that was never started returns at once.
      mInstance.mCancel = true;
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
    // short pause before accessing the database
    try {
      sleep(BaseDBAdapter.SHORT_IDLE_TIME);
    } catch (Exception e) {
    }
    
    DBAdapter dbAdapter = DBAdapter.getInstance();
    // If the database cannot be opened, the thread ends without sending any message to the
    // handler.
    if (!dbAdapter.open(mType))
      return;

    for (int i = 0; i < mChannelIdList.size(); i++) {
      // Checked once per channel; a cancel stops the loop, but the database is still closed below.
      if (mCancel)
        break;
      RssChannel channel = (RssChannel) mAdapter.getItemById(mChannelIdList.get(i));
      // Ids that are no longer present in the adapter are skipped.
      if (channel == null)
        continue;
      
      if ((channel.getType() == RssType.RT_RSS_CHANNEL) || 
          (channel.getType() == RssType.RT_PODCAST_CHANNEL)) {
        // Only RSS and podcast channels get their image filename refreshed, and a null or empty
        // result keeps the current one.
        String filename = RssUtils.getImageFilename(mType, channel);
        // update new filename
        if ((filename != null) && (filename.length() != 0))    
          channel.setImageFilename(filename);
      }

      // A channel missing from the database keeps its adapter values unchanged.
      RssChannel tempChannel = dbAdapter.getChannel(channel.getId());
      if (tempChannel != null) {
        channel.setTitle(tempChannel.getTitle());
        channel.setTotalCount(tempChannel.getTotalCount());
        channel.setReadCount(tempChannel.getReadCount());
        channel.setLastUpdateTime(tempChannel.getLastUpdateTime());
      }
    }
    
    dbAdapter.close();
    
    // A cancelled run sends nothing, so the handler only hears about a refresh that went through
    // every id.
    if (!mCancel)
      mHandler.sendEmptyMessage(Attribute.ID_UPDATESTATUS_FINISHED);
  }
}
//===========================================================================
