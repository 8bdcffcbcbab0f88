package com.talvetra.library.threadpool.taskitem.bgTask;

import android.content.Context;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskagent.MyTaskAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.library.threadpool.utility.MyHttpClient;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.RssUtils;
import com.talvetra.rssreader.library.xml.RssHandler;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Downloads a channel's feed and parses it into the database in batches of
 * REFRESH_CHANNEL_INSERT_BATCH_SIZE. It then copies matching news into the watch folder's channels
 * and trims old news if auto-clear is on with a retain count.
 */
public class ChannelRefreshTaskItem extends BackgroundTaskItem {
	public static final String BC_CHANNEL_REFRESH_START  = "Channel_Refresh_Start";
	public static final String BC_CHANNEL_REFRESH_PERIOD = "Channel_Refresh_Period";
	public static final String BC_CHANNEL_REFRESH_DONE   = "Channel_Refresh_Done";

	protected static final int REFRESH_CHANNEL_INSERT_BATCH_SIZE = 100;

	protected Context mContext = null;
	protected RssChannel mChannel = null;
	protected boolean hasUpdate = false;
	protected List<RssCommon> mBatchItems = null;
	protected RssFolder mWatchFolder = new RssFolder();
	protected RssHandler rssHandler = null;
	protected int mOriTotalCount = 0;
	private boolean mParseCancelled = false;
	
	public ChannelRefreshTaskItem(String name, int targetType, int type) {
		super(name, targetType, type);
		
		setObservable(true);
		
		this.mWorkerType   = 20480;
		
	    this.mStartBroadcast  = BC_CHANNEL_REFRESH_START;
	    this.mFinishBroadcast = BC_CHANNEL_REFRESH_DONE;
	    this.mPeriodBroadcast = BC_CHANNEL_REFRESH_PERIOD;
	    
	    this.mTaskType = 0;
	}
	
	@Override
	public MyTaskResult call() throws Exception {
		RssChannel channel = (RssChannel)this.getItem();
		
		// A task cancelled before it runs only calls doCancel. Nothing is downloaded or written.
		if (this.isCancel()) {
			this.doCancel(channel);
		} 
		else {
	
			service = ServiceAgent.getInstance().takeService(this.getTargetType());
						
			mChannel = channel;
			
			/* notify this item is started */
			mChannel.setStatus(260);
			this.doStartNotify(mChannel);

			/* create folder to watch if whether any existing channel not changed */
			mWatchFolder = new RssFolder();
			// Watch folder channels are read before parsing. Their total counts at this point are
			// the baseline that decides later whether their timestamps change.
			mWatchFolder.setId(0);
			service = ServiceAgent.getInstance().takeService(RssType.RT_WATCH);
			service.readChannelsAction(mWatchFolder, 9, "", false);
			
			rssHandler = new RssHandler(mChannel, true);
			rssHandler.setOnAddNewsListener(new AddNewsListener());
			rssHandler.setOnSetChannelImage(new SetChannelImageListener());
			
			// Baseline for doUpdateChannel: stored stats are rewritten only when the item count no
			// longer equals this value.
			mOriTotalCount = mChannel.getTotalCount();
			
			// Downloading the XML file to location
			String xmlpathname = "";
			boolean isDone = true;
			try {
				final MyHttpClient http = new MyHttpClient();
								
				/* http.get() returns a status code, the content is stored in a file */
				int code = http.get(channel.getXmlURL(), channel.getType(), channel.getId());
				// A status of 400 or above is turned into an exception so it takes the same path
				// as a network failure.
				if (code >= 400)
					throw new Exception();
				
				xmlpathname = http.getContentFileName();
			}
			catch (Exception e) {
				isDone = false;
			}
			/* end of downloading feeds */

			if (!isDone) {
				// A failed download ends the task without touching stored data and without calling
				// doFinishNotify.
				setProcessStatus(272);
				if (this.isBroadcast) {
					this.sendBroadcast(this.mFinishBroadcast, null);
				}
				MyTaskAgent.getInstance().setTaskFinish(this);
				return null;
			}
			
			/* service matched to the channel type */
			this.service = ServiceAgent.getInstance().takeService(mChannel.getType());
					
			// Parsing the XML file
			final File xmlFile = new File(xmlpathname);

			isDone = true;
			try {
				isDone = RssUtils.parse(xmlFile, channel, rssHandler);
			}
			catch (Exception e) {
				// A parse exception is fatal only when no items are pending. Otherwise isDone is
				// still true and the partial batch below is saved. Full batches inserted by the
				// listener stay stored either way.
				if (!this.isCancel() && (mBatchItems == null || mBatchItems.isEmpty())) {
					/* nothing has been parsed, finish with failure */
					this.doUpdateChannel();
					setProcessStatus(272);
					if (this.mNotification != null) {
						this.mNotification.onFinishNotify(mChannel);
					}
					if (this.isBroadcast) {
						this.sendBroadcast(this.mFinishBroadcast, null);
					}
					if (this.isObservable()) {
						MyTaskAgent.getInstance().setTaskFinish(this);
					}
					return null;
				}
			}
			
			if (this.isCancel()) {
				// Batches stored before the cancel stay, so the stats are still updated.
				this.doUpdateChannel();
				if (!mParseCancelled)
					this.doCancel(mChannel);
				return null;
			}
			
			boolean flushed = false;
			// Flushes the last partial batch; full batches were already inserted by
			// AddNewsListener.
			if (isDone && (mBatchItems != null && !mBatchItems.isEmpty())) {
				mChannel.clear();
				this.service.addItemsAction(mChannel, mBatchItems);
				mBatchItems.clear();
				flushed = true;
			}
			
			/* channel data has been created */
			if (mBatchItems != null) {
				/* update channel stats after parsing finished */
				this.doUpdateChannel();
				
				/* remove the downloaded xml file*/
				try {
					File f = new File(xmlpathname);
					if (f.exists())
					{
					  f.delete();
					}
				}
				catch (Exception e) {}
	
				/* check if watch folder has more news (update) */
				int count = mWatchFolder.getChannelCount();
				for (int i = 0; i < count; i++) {
					/* new rss service agent avoid using sqlite outstanding object */
					service = ServiceAgent.getInstance().takeService(mChannel.getType());
					RssChannel temp = mWatchFolder.getChannelByIndex(i);

					RssChannel originChannel = new RssChannel();
					// Only the id is set, so the search covers this channel's stored news, matched
					// by the watch channel's title.
					originChannel.setId(mChannel.getId());

					/* search channel by title */
					service.searchChannelItemsAction(originChannel, 9, temp.getTitle());
					
					service = ServiceAgent.getInstance().takeService(RssType.RT_WATCH);
					ArrayList<RssNews> list = originChannel.getAllNews();
			        if (list != null) {
			        	int oriTotalCount = temp.getTotalCount();
			        	
			        	/* add new items into folder's channel */
			        	service.addItemsAction(temp, list);
			        	
			        	/* if channel is modified, its timestamp shall be updated */
			        	if (temp.getTotalCount() > oriTotalCount) {
			        		// Timestamps are seconds since the epoch.
			        		temp.setLastUpdateTime(Calendar.getInstance().getTimeInMillis()/1000);
			        	}
			        	service.updateChannelAction(temp);
			        }
				}
			}
			
			/* notify the news loaded so far */
			final RssChannel delta = new RssChannel();
			// Holds whatever the final partial batch insert left in mChannel's memory cache.
			if (flushed && mChannel.getAllNews() != null)
				delta.addAll(mChannel.getAllNews(), false);
			this.doPeriodNotify(delta);
		      
			/* clear memory cache */
			mChannel.clear();
			
			/* auto clear old news, keeping the configured retain count */
			this.service = ServiceAgent.getInstance().takeService(getTargetType());
			int iClearCount = RegData.getInstance().getRssAutoClearRetainCount();
			// Only while auto-clear is turned on in the settings; a retain count of 0 turns it off too.
			if (RegData.getInstance().getRssAutoClear() && iClearCount != 0) {
				this.service.clearChannelItemsAction(mChannel, 0, iClearCount, RegData.getInstance().getReservePodcastItemId());
				this.doUpdateChannel();
			}
			
			mChannel.setStatus(264);
			this.doFinishNotify(mChannel);
		}
		return null;
	}

    protected class AddNewsListener implements RssHandler.OnAddNewsListener {
    	public void onAddNews(RssNews news) {
			// Cancelling mid-parse stops the handler and drops the pending batch. Batches already
			// inserted remain.
			if (isCancel()) {
				rssHandler.cancel();
				if (mBatchItems != null)
					mBatchItems.clear();
				mParseCancelled = true;
				doCancel(mChannel);
				return;
			}
			
			if (mBatchItems == null)
				mBatchItems = new ArrayList<RssCommon>();

			news.setType(mTargetType + RssType.RT_ITEM);

			mBatchItems.add(news);
			// An equality test is enough because the list is cleared after every flush, so it
			// never grows past the batch size.
			if (mBatchItems.size() == REFRESH_CHANNEL_INSERT_BATCH_SIZE) {
				// Cleared first so the news held afterwards belongs to this batch, which becomes
				// the period notification.
				mChannel.clear();
				service.addItemsAction(mChannel, mBatchItems);
				
				/* notify the news inserted in this batch */
		        if (mChannel.getAllNews() != null) {
		        	RssChannel delta = new RssChannel();
		        	delta.setId(mChannel.getId());
					delta.addAll(mChannel.getAllNews(), false);
					doPeriodNotify(delta);
		        }

				mBatchItems.clear();
			}
    	}
    }
    
    protected class SetChannelImageListener implements RssHandler.OnSetChannelImageListener {
    	
		/**
		 * Downloads the channel image to <data path>/Images/<channel id>-<URL file name> through a
		 * .tmp file. Example: id 42 and URL ending /art/cover.jpg give "42-cover.jpg". All errors
		 * are swallowed, so image problems never affect the refresh.
		 */
		public void onSetChannelImage(RssChannel channel) {
			try{			
				String path_master = RegData.getInstance().getPath(mTargetType);
											
				// Set the image folder under the data path
				String path = path_master;
				
			    path = path + "/Images/";
			    File dir = new File(path);
			    if(dir.exists() == false) {
			    	dir.mkdirs();
			    	// .nomedia is created only when the Images folder is first made.
			    	File no_media_file = new File(path + ".nomedia");
			    	if (!no_media_file.exists())
			    		no_media_file.createNewFile();
			    }
			    
				URL url = new URL(mChannel.getItunesImageURL());

	            String file_old = RssUtils.getImageFilename(mTargetType, mChannel);
	            
				path += String.valueOf(mChannel.getId()) + "-" + url.getPath().substring(url.getPath().lastIndexOf("/") + 1);
	            String file_new = path;
				
				final String file_tmp = file_new + ".tmp";
				int iErr = new MyHttpClient().downloadFile(mChannel.getItunesImageURL(), file_tmp);

				// Any status other than 200 leaves the current image as it is.
				if (iErr == 200) {	
					File file_origin = null;
					boolean hasOrigin = false;
					/* look for an existing channel image */
					if (file_old != null && file_old.length() != 0) {
						file_origin = new File(file_old);
						hasOrigin = file_origin.exists();
					}
					
					if (!hasOrigin) {
						/* first channel image */
						File file_tmp_channel = new File(file_tmp);
						file_tmp_channel.renameTo(new File(file_new));
					}
					else {
						/* channel already has an image, skip this if file is the same */
						File file_new_channel = new File(file_tmp);
						// The old image is replaced when its size or its name differs. Same name
						// and same size keeps the old file and drops the download.
						if (file_origin.length() != file_new_channel.length() || !file_old.equals(file_new))
						{						
						    file_origin.delete();

						    file_new_channel.renameTo(new File(file_new));
						}
						else {
							/* keep the current (old) channel image */
							file_new_channel.delete();
						}
					}
				}
			}
			catch (Exception e) {
			}
		}
    }
 
 	public void setContext(Context context) {
		this.mContext = context;
	}
	
	/**
	 * Rewrites stats only when the stored count changed since the last call. Advancing
	 * mOriTotalCount makes a repeat call with no new items do nothing.
	 */
	protected void doUpdateChannel() {
	  /* update channel stats */
      int iTotal = service.queryItemsCountAction(mChannel);
      int iUnread = service.queryReadItemsCountAction(mChannel);
      
      if (mOriTotalCount != iTotal) {
		  service.loadSingleChannelAction(mChannel);
		  // Seconds since the epoch.
		  long current_time = Calendar.getInstance().getTimeInMillis()/1000;
		  mChannel.setLastUpdateTime(current_time);
		  mChannel.setType(mTargetType + RssType.RT_CHANNEL);
		  mChannel.setTotalCount(iTotal);
		  mChannel.setReadCount(iUnread);
		  service.queryAndUpdateItemCountAction(mChannel);
	      mOriTotalCount = iTotal;
      }
	}

}
