/*
 * Routes podcast database tasks for a channel or a single item to a PodDB, handles the
 * podcast-specific task types itself and passes every other type to the ChannelDispatcher
 * implementation. getDataDB creates the PodDB on first use. Both access methods fetch it through
 * getChannelDB and return false when that is null. A list or count is returned as an object stored
 * on the task's result, next to the boolean return.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.database.datadb.PodDB;
import com.talvetra.library.threadpool.taskitem.DBDeleteTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

public class PodDispatcher extends ChannelDispatcher {
	public PodDispatcher() {
		mType = RssType.RT_PODCAST;
	}
	
	protected boolean batchAccessChannel(DBTaskItem param) {
		boolean bRet = false;
		
		RssChannel channel = (RssChannel)(param.getItem());
		PodDB podDB = (PodDB)(getChannelDB());
		
		if (podDB == null) {
			return false;
		}
		
		switch (param.getTaskType()) {
		case DB_BATCH_CLEAN_ITEMS:
			DBDeleteTaskItem deleteParam = (DBDeleteTaskItem)param;
			
			ArrayList<RssNews> deleteList = new ArrayList<RssNews>();
			// The task's own id is forwarded here, while the RSS dispatcher passes -1. Removed
			// items are collected in deleteList, which becomes the result object whatever the call
			// returns.
			bRet = podDB.deleteChannelItems(channel, deleteParam.getDay(), deleteParam.getCount(), deleteList, deleteParam.getId());
			param.getResult().setResultObject(deleteList);
			
			break;
		default:
			bRet = super.batchAccessChannel(param);
			break;
		}
		
		return bRet;
	}

	public BaseDB getDataDB() {
		// The PodDB is created on the first call and kept in mDB, so later calls share one
		// instance.
		if (mDB == null) {
			mDB = new PodDB();
		}
		
		return mDB;
	}

	protected boolean singleAccessItem(DBTaskItem param) {
		boolean bRet = false;
		
		RssNews item = (RssNews)(param.getItem());
		PodDB podDB = (PodDB)(getChannelDB());
		
		if (podDB == null) {
			return false;
		}
		
		switch (param.getTaskType()) {
		case DB_INSERT_ITEM:
			int existID = podDB.findExistItem(item);
			// When findExistItem returns a nonzero id the item is already stored, so nothing is
			// written and the task reports false.
			if (existID == 0) {
				bRet = podDB.addSingleItem(item);
			}

			
			break;
		case DB_UPDATE_ITEM:
			if (podDB.isItemModified(item)) {
				bRet = podDB.updateSingleItem(item);
			} else {
				// An item with no changes counts as a successful update without any write.
				bRet = true;
			}

			break;
		case DB_DELETE_ITEM:
			bRet = podDB.deleteSingleItem(item);
			
			break;
		case DB_LOAD_PRELOAD_CONTENT:

			
			break;
		case DB_UPDATE_PRELOAD_CONTENT:

			
			break;
		case DB_LOAD_SINGLE_ITEM:
			bRet = podDB.loadSingleItem(item);
			
			break;
		case DB_QUERY_CHANNEL_BY_EN_LINK:
			int totalCount = podDB.queryItemCountByEnclosureLink(item);
			param.getResult().setResultObject(totalCount);
			
			break;
		default:
			bRet = super.singleAccessItem(param);
			break;
		}
		
		return bRet;
	}

}
