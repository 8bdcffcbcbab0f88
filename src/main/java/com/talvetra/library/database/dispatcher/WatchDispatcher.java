/*
 * Handles watch-list tasks against a WatchDB: adding a batch of news to a channel and counting the
 * new ones, merging a batch with updates, and single-item insert, update, delete and load, with
 * other types passed up to ChannelDispatcher. Insert and delete handle a stored row together with
 * its preload file entry. getDataDB creates the WatchDB on first use.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.database.datadb.WatchDB;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.List;

public class WatchDispatcher extends ChannelDispatcher {

	public WatchDispatcher() {
		mType = RssType.RT_WATCH;
	}
	
	protected boolean batchAccessChannel(DBTaskItem param) {
		boolean bRet = false;
		
		WatchDB watchDB = (WatchDB)(getChannelDB());
		if (watchDB == null) {
			return false;
		}
		
		RssChannel channel = (RssChannel)(param.getItem());
		MyTaskResult result = param.getResult();
		
		// The cast happens before the switch, so every task reaching this method must be a
		// DBBatchTaskItem, including those passed to the superclass.
		DBBatchTaskItem batchParam = (DBBatchTaskItem)param;
		List<RssCommon> batchObjects = batchParam.getBatchObjects();
		
		switch (param.getTaskType()) {
		case DB_BATCH_INSERT_ITEMS:
			int count = 0;
			// Only items that were not yet stored and were written successfully are counted and
			// appended to the in-memory channel, so 5 items of which 2 exist end with count 3. A
			// file entry is added only for preloaded items of type RT_RSS_NEWS.
			for (RssCommon newsObject : batchObjects) {
				RssNews news = (RssNews)newsObject;
				
				news.setChannelId(channel.getId());
				int existID = watchDB.findExistItem(news);
				
				if (existID == 0) {
					if (watchDB.addSingleItem(news)) {
						channel.add(news);
						count ++;
						
						if (news.getIsPreload() && (news.getType() == RssType.RT_RSS_NEWS)) {
							watchDB.addSingleFileItem(news);
						}
					}
				}

				// Pauses 10 ms after every item, skipped ones included, so 100 items take at least
				// about one second. An interrupt restores the thread's interrupt status and ends
				// the loop.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			// After an interrupt, the stored count covers only the items handled before the break.
			result.setResultObject(Integer.valueOf(count));
			
			break;
		case DB_BATCH_INSERT_UPDATE_ITEMS:
			for (RssCommon newsCommon : batchObjects) {
				RssNews news = (RssNews)newsCommon;
				
				news.setChannelId(channel.getId());
				
				int existID = watchDB.findExistItem(news);
				// New items raise the channel's total count here but are not appended to the
				// channel, unlike in the insert-only case.
				if (existID == 0) {
					news.setIsNew(true);
					watchDB.addSingleItem(news);
					channel.setTotalCount(channel.getTotalCount() + 1);
				} else {
					news.setIsNew(false);
					news.setId(existID);
					if (watchDB.isItemModified(news)) {
						watchDB.syncUpdateSingleItem(news);
					}
				}

				// Every preloaded item, new or existing, gets a file entry call, with no existence
				// check.
				if (news.getIsPreload()) {
					watchDB.addSingleFileItem(news);
				}

			}
			
			break;
		default:
			bRet = super.batchAccessChannel(param);
			break;
		}
		
		return bRet;
	}

	public BaseDB getDataDB() {
		if (mDB == null) {
			mDB = new WatchDB();
		}
		
		return mDB;
	}
	
	protected boolean singleAccessItem(DBTaskItem param) {
		boolean bRet = false;
		
		RssNews item = (RssNews)(param.getItem());
		WatchDB watchDB = (WatchDB)(getChannelDB());
		
		if (watchDB == null) {
			return false;
		}
		
		switch (param.getTaskType()) {
		case DB_INSERT_ITEM:
			int existID = watchDB.findExistItem(item);
			if (existID == 0) {
				bRet = watchDB.addSingleItem(item);
			}

			// A preloaded item succeeds only if both the row and the file entry are written. An
			// existing item leaves bRet false and skips the file step.
			if (bRet && item.getIsPreload()) {
				bRet = bRet && watchDB.addSingleFileItem(item);
			}
			
			break;
		case DB_UPDATE_ITEM: ;
			if (watchDB.isItemModified(item)) {
				bRet = watchDB.updateSingleItem(item);
			} else {
				bRet = true;
			}

			break;
		case DB_DELETE_ITEM:
			bRet = watchDB.deleteSingleItem(item);
			// The file entry is removed only after the row deletion succeeds.
			bRet = bRet && watchDB.deleteSingleFileItem(item);
			
			break;
		case DB_LOAD_PRELOAD_CONTENT: ;
			// Items that are not preloaded report success without reading anything.
			if (item.getIsPreload()) {
				bRet = watchDB.loadSingleFileItem(item);
			} else {
				bRet = true;
			}
			
			break;
		case DB_UPDATE_PRELOAD_CONTENT: ;
			bRet = watchDB.deleteSingleItem(item);
			
			break;
		case DB_LOAD_SINGLE_ITEM: ;
			bRet = watchDB.loadSingleItem(item);
			
			break;
		default:
			bRet = super.singleAccessItem(param);
			break;
		}
		
		return bRet;
	}

}
