/*
 * Fills a watch channel with matches for its title by searching every RSS channel and then every
 * podcast channel. Hits gather in a temporary channel and are written into the watch channel in
 * batches as unread items. The channel's last update time is set and saved only when its total
 * count grew. Start, period and finish broadcasts use the channel refresh names.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.database.service.core.Service;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.Calendar;

public class WatchResearchTaskItem extends BackgroundTaskItem {
	public static final String BC_CHANNEL_REFRESH_START = "Channel_Refresh_Start";
	public static final String BC_CHANNEL_REFRESH_PERIOD = "Channel_Refresh_Period";
	public static final String BC_CHANNEL_REFRESH_DONE = "Channel_Refresh_Done";

	protected RssChannel mChannel = null;

	public WatchResearchTaskItem(String taskDescription,int intTaskType, int intInitialPriority) {
		super(taskDescription, intTaskType, intInitialPriority);
		mWorkerType = 20480;
		setObservable(true);
		mStartBroadcast = BC_CHANNEL_REFRESH_START;
		mFinishBroadcast = BC_CHANNEL_REFRESH_DONE;
		mPeriodBroadcast = BC_CHANNEL_REFRESH_PERIOD;
		mTaskType = 0;
	}

	/**
	 * Threshold both for the gathered hits and for each insert batch.
	 */
	private final int TEMP_SEARCH_LIMIT = 200;
	/**
	 * Splits the list into batches of at most TEMP_SEARCH_LIMIT, each item marked unread, so 450
	 * items become 200, 200 and a final 50. mChannel is cleared before each addItemsAction. A
	 * cancel stops the scan, but the partial batch is still written.
	 */
	private void doInsert(ArrayList<RssNews> list){
		if(list != null){
			ArrayList<RssNews> newsList = new ArrayList<RssNews>();
			for(int i = 0 ; i < list.size() && !isCancel(); i++){
				RssNews item = list.get(i);
				item.setIsRead(false);
				newsList.add(item);
				if (newsList.size() >= TEMP_SEARCH_LIMIT){
					mChannel.clear();
					service.addItemsAction(mChannel, newsList);
					if (mChannel.getAllNews() != null){
						RssChannel temp = new RssChannel();
						temp.setId(mChannel.getId());
						temp.addAll(mChannel.getAllNews(), false);
					}
					newsList.clear();
				}
			}
			if (!newsList.isEmpty()){
				mChannel.clear();
				service.addItemsAction(mChannel, newsList);
				RssChannel temp = new RssChannel();
				temp.setId(mChannel.getId());
				temp.addAll(newsList, false);
				newsList.clear();
			}
			System.gc();
		}
	}

	@Override
	public MyTaskResult call() throws Exception {
		mChannel = (RssChannel)getItem();
		if (isCancel()){	doCancel(mChannel);	}
		else{
			service = ServiceAgent.getInstance().takeService(mChannel.getType());
			doStartNotify(mChannel);


			// Count before the searches, compared at the end to decide whether anything was added.
			int oldCount = mChannel.getTotalCount();
			RssChannel tempChannel = new RssChannel();
			tempChannel.setId(0);

			// 搜尋動作
			RssFolder root = new RssFolder();
			root.setId(0);
			Service rootService =  ServiceAgent.getInstance().takeService(RssType.RT_RSS);
			rootService.readChannelsAction(root, RegData.getInstance().getChannelSortType(RssType.RT_RSS), null, false);
			// Each channel's hits are copied into tempChannel and the channel is cleared. Once
			// tempChannel holds 200 or more it is flushed through doInsert(), which re-batches:
			// 150 held plus 120 new gives 270, written as 200 and then 70.
			for (int i = 0 ; i < root.getChannelCount(); i++){
				RssChannel cur = root.getChannelByIndex(i);
				rootService.searchChannelItemsAction(cur, RegData.getInstance().getNewsSortType(RssType.RT_RSS), mChannel.getTitle());
				if (cur.getAllNews() != null){
					tempChannel.addAll(cur.getAllNews(), true);
					cur.clear();
					if (tempChannel.size() >= TEMP_SEARCH_LIMIT){
						doInsert(tempChannel.getAllNews());
						tempChannel.clear();
					}
				}
			}
			// Leftover hits below the threshold are flushed before the podcast pass reuses
			// tempChannel.
			if (tempChannel.size() > 0){
				doInsert(tempChannel.getAllNews());
				tempChannel.clear();
			}

			root = new RssFolder();
			root.setId(0);
			rootService =  ServiceAgent.getInstance().takeService(RssType.RT_PODCAST);
			rootService.readChannelsAction(root, RegData.getInstance().getChannelSortType(RssType.RT_PODCAST), null, false);
			// Same search over the podcast channels, using the podcast service and sort settings.
			for (int i = 0 ; i < root.getChannelCount(); i++){
				RssChannel cur = root.getChannelByIndex(i);
				rootService.searchChannelItemsAction(cur, RegData.getInstance().getNewsSortType(RssType.RT_PODCAST), mChannel.getTitle());
				if (cur.getAllNews() != null){
					tempChannel.addAll(cur.getAllNews(), true);
					cur.clear();
					if (tempChannel.size() >= TEMP_SEARCH_LIMIT){
						doInsert(tempChannel.getAllNews());
						tempChannel.clear();
					}
				}
			}
			if (tempChannel.size() > 0){
				doInsert(tempChannel.getAllNews());
				tempChannel.clear();
			}

			// The last update time is stored in seconds since the epoch.
			if (mChannel.getTotalCount() > oldCount){
				mChannel.setLastUpdateTime(Calendar.getInstance().getTimeInMillis() / 1000);
				service.updateChannelAction(mChannel);
			}

			doFinishNotify(mChannel);
		}
		return null;
	}
}
