/*
 * Reads a folder's channel list from the database on a worker thread, with start and finish
 * notifications around the read, and sets status 264 when done or 273 when cancelled.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.db.BaseDBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssFolder;

public class LazyLoadChannelTaskItem extends BackgroundTaskItem {
	
	private RssFolder mFolder = null;
	private String searchText = "";
	public LazyLoadChannelTaskItem(String name, int targetType, int type) {
		// The type argument is ignored; the base class always gets -1.
		super(name, targetType, -1);
		
		mWorkerType = 12288;
	}

	@Override
	public MyTaskResult call() throws Exception {
		mFolder = (RssFolder) getItem();
		
		service = ServiceAgent.getInstance().takeService(mTargetType);
		
		/* notify this item is started */
		if (!this.isCancel()) {
			this.doStartNotify(mFolder);
		}
		
		service.readChannelsAction(mFolder, RegData.getInstance().getChannelSortType(mTargetType), searchText, false);
		
		// The cancel check comes after the read and the pause, so a cancel during either one still
		// lets the read run but skips the finish notification.
		Thread.sleep(BaseDBAdapter.LONG_IDLE_TIME);
		
		if (this.isCancel()) {
			setProcessStatus(273);
		}
		else {
			setProcessStatus(264);
			/* notify this item has been finished */
			this.doFinishNotify(mFolder); 
		}
		return null;
	}

	public void setSearchString(String search) {
		this.searchText = search;
	}
}
