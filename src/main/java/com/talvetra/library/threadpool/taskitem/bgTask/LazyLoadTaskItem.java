package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;

import java.util.ArrayList;

/**
 * Loads a channel's news in pages: 10 first for a fast UI update, then 100 at a time. Each page is
 * sent as a period notification.
 */
public class LazyLoadTaskItem extends BackgroundTaskItem {
	public static final String BC_LAZYLOAD_START  = "Lazyload_start";
	public static final String BC_LAZYLOAD_PERIOD = "Lazyload_period";
	public static final String BC_LAZYLOAD_DONE   = "Lazyload_done";

	public static final String KEY_LAZYLOAD_OFFSET = "Lazyload_offset";

	protected RssChannel mChannel = null;
	protected String searchText = "";
	protected int mRndId = 0;
	
	public LazyLoadTaskItem(String name, int targetType, int type) {
		super(name, targetType, -1);
		
		mWorkerType = 12288;
		
	    mStartBroadcast  = BC_LAZYLOAD_START;
	    mPeriodBroadcast = BC_LAZYLOAD_PERIOD;
	    mFinishBroadcast = BC_LAZYLOAD_DONE;
	}

	/**
	 * Returns the next offset. Size is clamped to what remains: total 25, offset 20, size 10 loads
	 * 5 and returns 25. When searching or showing all unread, size becomes total, so one call
	 * loads everything and the loop ends.
	 */
	private int doPeriodLoad(int total, int offset, int size) {
		if (offset + size > total) {
			size = total - offset;
		}
		
		/* 
		 * limit the size and offset of news list when no search result has been searched.
		 */
		if ((searchText == null || searchText.equals("")) 
				&& (!RegData.getInstance().getNewsShowAllUnRead(mTargetType))) {
			// Paging applies only with no search text and show-all-unread off.
			;
		}
		else {
			/* load all news when searching or showing all unread */
			size = total;
		}
	    
		service.loadChannelItemsAction(mChannel, RegData.getInstance().getNewsSortType(mTargetType),
				searchText, offset, size, RegData.getInstance().getNewsShowAllUnRead(mTargetType), false);

		offset += size;
		
		/* notify the news loaded in this period */
		RssChannel delta = new RssChannel();
		delta.setId(mChannel.getId());
		if (mChannel.getAllNews() != null)
			delta.addAll(new ArrayList<>(mChannel.getAllNews()), false);
		this.doPeriodNotify(delta);
		mChannel.clear();

		/* yield a while after period notify */
		try { Thread.sleep(BaseDBAdapter.SHORT_IDLE_TIME); }catch(Exception e){};
		
		return offset;
	}
	
	@Override
	public MyTaskResult call() throws Exception {
		mChannel = (RssChannel) getItem();

		service = ServiceAgent.getInstance().takeService(getTargetType());
		
		// A task cancelled before it starts gets the same status as a finished one, with no
		// notifications.
		if (this.isCancel()) {
			setProcessStatus(264);
		}
		else {
			/* notify this item is started */
			this.doStartNotify(mChannel);
			
			int iTotal = service.queryItemsCountAction(mChannel);
			int iOffset = 0;
		    
			/* get the first 10 news for fast UI update */
			iOffset = doPeriodLoad(iTotal, iOffset, 10);
		  
			/* get the others with 100 news at a time */
			while ((iOffset < iTotal) && (!this.isCancel())) {
				iOffset = doPeriodLoad(iTotal, iOffset, 100);
			}
	
			if (!this.isCancel()) {
				/* notify this item has been finished */
				this.doFinishNotify(mChannel); 
			}
			
			setProcessStatus(264);
		}

		return null;
	}

	public int getRandId() {
		return mRndId;
	}
	
	public void setRandId(int id) {
		mRndId = id;
	}

	public void setSearchString(String search) {
		this.searchText = search;
	}
}
