/*
 * Loads each channel id in the update list through the service for the target type and adds the
 * loaded channel to the folder given as the task item. A period notice follows each channel and a
 * finish notice comes at the end.
 */
package com.talvetra.library.threadpool.taskitem.bgTask;

import com.talvetra.library.database.service.ServiceAgent;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;

import java.util.ArrayList;

public class UpdateChannelTaskItem extends BackgroundTaskItem{

	/**
	 * mUpdateList : 待更新頻道清單
	 * mFolder : 更新後頻道加入的資料夾
	 */
	private ArrayList<Integer> mUpdateList = null;
	private RssFolder mFolder = null;

	public UpdateChannelTaskItem(String taskDescription, int intTaskType,
			int intInitialPriority) {
		super(taskDescription, intTaskType, intInitialPriority);
		mWorkerType = 12288;
	}

	@Override
	public MyTaskResult call() throws Exception {
		mFolder = (RssFolder)getItem();
		service = ServiceAgent.getInstance().takeService(getTargetType());

		if (!isCancel())	doStartNotify(mFolder);

		// setUpdateList() must be called first, since the loop reads the list directly.
		// Cancellation skips only the start notice, not the loading or the finish notice.
		for(Integer item : mUpdateList){
			RssChannel channel = new RssChannel();
			channel.setId(item);
			service.loadSingleChannelAction(channel);
			mFolder.addItem(channel);
			doPeriodNotify(mFolder);
		}
		doFinishNotify(mFolder);
		return null;
	}

	public ArrayList<Integer> getUpdateList() {
		return mUpdateList;
	}

	public void setUpdateList(ArrayList<Integer> mUpdateList) {
		this.mUpdateList = mUpdateList;
	}
}
