/*
 * Saves each news item in the update list through the database service, sending a period notice
 * per item. When the task item is a channel, it then recounts that channel's read items and saves
 * the channel.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;

import java.util.ArrayList;

public class UpdateNewsTaskItem extends BackgroundTaskItem {
	/**
	 * mUpdateList : 待更新列表
	 * mChannel : 更新資料所屬頻道
	 */
	private ArrayList<RssNews> mUpdateList = null;
	private RssChannel mChannel = null;

	public UpdateNewsTaskItem(String taskDescription, int intTaskType,
			int intInitialPriority) {
		super(taskDescription, intTaskType, intInitialPriority);
		mWorkerType = 12288;
	}

	@Override
	public MyTaskResult call() throws Exception {
		// The service comes from the channel's type, or from mTargetType when no item is set. In
		// that case mChannel stays null and null is passed to the start and finish notices.
		if (getItem() != null){
			mChannel = (RssChannel)getItem();
			service = ServiceAgent.getInstance().takeService(mChannel.getType());
		}else{
			service = ServiceAgent.getInstance().takeService(mTargetType);
		}
		// Process status moves from 260 before the updates to 264 after them.
		this.setProcessStatus(260);
		if (!isCancel())	doStartNotify(mChannel);

		for(RssNews item : mUpdateList){
			service.updateItemAction(item);
			doPeriodNotify(item);
		}

		// 若屬於某個頻道，更新頻道 已讀數量
		if (mChannel != null){
			int readCount =  service.queryReadItemsCountAction(mChannel);
			mChannel.setReadCount(readCount);
			service.updateChannelAction(mChannel);
		}
		this.setProcessStatus(264);
		doFinishNotify(mChannel);
		return null;
	}

	public ArrayList<RssNews> getUpdateList() {
		return mUpdateList;
	}

	public void setUpdateList(ArrayList<RssNews> mUpdateList) {
		this.mUpdateList = mUpdateList;
	}
}
