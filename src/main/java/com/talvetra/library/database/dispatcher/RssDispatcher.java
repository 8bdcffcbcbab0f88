/*
 * Handles RSS-type tasks against an RssDB: merging a fetched batch of news into a channel,
 * trimming old items, and single-item insert, update, delete and load, with other types passed up
 * to ChannelDispatcher. Each stored news row can have a preload file entry next to it, and insert
 * and delete touch that entry as well. getDataDB creates the RssDB lazily, and getChannelDB
 * supplies it to both access methods, which return false when it is null.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.database.datadb.RssDB;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.DBDeleteTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;
import java.util.List;

public class RssDispatcher extends ChannelDispatcher {
	public RssDispatcher() {
		mType = RssType.RT_RSS;
	}
	
	protected boolean batchAccessChannel(DBTaskItem param) {
		boolean bRet = false;
		
		RssDB rssDB = (RssDB)(getChannelDB());
		if (rssDB == null) {
			return false;
		}
		
		RssChannel channel = (RssChannel)(param.getItem());
			
		switch (param.getTaskType()) {
		case DB_BATCH_INSERT_UPDATE_ITEMS:
			DBBatchTaskItem batchParam = (DBBatchTaskItem)param;
			
			List<RssCommon> batchObjects = batchParam.getBatchObjects();
			
			// Each news is tied to the channel, then inserted when findExistItem returns 0, or
			// else given the stored id and rewritten only if isItemModified reports a change. The
			// channel's total count grows only on inserts, so 10 items of which 3 are new raise it
			// by 3.
			for (RssCommon newsCommon : batchObjects) {
				RssNews news = (RssNews)newsCommon;
				// The incoming preload flag is read before the lookup and put back onto an
				// existing item, so the modification check and the file step below see the batch's
				// value.
				boolean bPreload = news.getIsPreload();
				
				news.setChannelId(channel.getId());
				
				int existID = rssDB.findExistItem(news);
				if (existID == 0) {
					news.setIsNew(true);
					rssDB.addSingleItem(news);
					channel.setTotalCount(channel.getTotalCount() + 1);
				} else {
					news.setIsNew(false);
					news.setId(existID);
					news.setIsPreload(bPreload);
					if (rssDB.isItemModified(news)) {
						rssDB.syncUpdateSingleItem(news);
					}
				}
				
				// The preload file entry is added only when it is missing, so repeated batches do
				// not add it twice.
				if (bPreload && !rssDB.isFileItemExist(news)) {
					rssDB.addSingleFileItem(news);
				}
			}
			
			break;
		case DB_BATCH_CLEAN_ITEMS: 
			DBDeleteTaskItem deleteParam = (DBDeleteTaskItem)param;
			
			ArrayList<RssNews> deleteList = new ArrayList<RssNews>();
			bRet = rssDB.deleteChannelItems(channel, deleteParam.getDay(), deleteParam.getCount(), deleteList, -1);
			param.getResult().setResultObject(deleteList);
			
			break;
		default:
			bRet = super.batchAccessChannel(param);
			break;
		}
		
		return bRet;
	}

	public BaseDB getDataDB() {
		if (mDB == null) {
			mDB = new RssDB();
		}
		
		return mDB;
	}

	protected boolean singleAccessItem(DBTaskItem param) {
		boolean bRet = false;
		
		RssNews item = (RssNews)(param.getItem());
		RssDB rssDB = (RssDB)(getChannelDB());
		
		if (rssDB == null) {
			return false;
		}
		
		switch (param.getTaskType()) {
		case DB_INSERT_ITEM:
			int existID = rssDB.findExistItem(item);
			if (existID == 0) {
				bRet = rssDB.addSingleItem(item);
			}

			// For a preloaded item, success needs both the row and its file entry. An item that
			// already exists leaves bRet false, so no file entry is added.
			if (bRet && item.getIsPreload()) {
				bRet = bRet && rssDB.addSingleFileItem(item);
			}
			
			break;
		case DB_UPDATE_ITEM: ;
			if (rssDB.isItemModified(item)) {
				bRet = rssDB.updateSingleItem(item);
			} else {
				bRet = true;
			}

			break;
		case DB_DELETE_ITEM:
			bRet = rssDB.deleteSingleItem(item);
			// Because && short-circuits, the file entry is deleted only if the row deletion
			// succeeded.
			bRet = bRet && rssDB.deleteSingleFileItem(item);
			
			break;
		case DB_LOAD_PRELOAD_CONTENT: ;
			if (item.getIsPreload()) {
				bRet = rssDB.loadSingleFileItem(item);
			} else {
				bRet = true;
			}
			
			break;
		case DB_UPDATE_PRELOAD_CONTENT: ;
			bRet = rssDB.deleteSingleItem(item);
			
			break;
		case DB_LOAD_SINGLE_ITEM:
			bRet = rssDB.loadSingleItem(item);
			
			break;
		default:
			bRet = super.singleAccessItem(param);
			break;
		}
		
		return bRet;
	}

}
