/*
 * Serves as the base for dispatchers that manage folders (tags) and their channel lists. It routes
 * a task by its numeric type to one of three handlers: count and folder-loading queries, single
 * folder operations, or batch work over a folder's channels. Every handler gets its database from
 * the subclass's getDataDB and casts it to TagDB or ChannelDB, so that object must be both.
 * Results go back through the task's result object and type, and batch loops report progress to an
 * optional Handler.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import android.os.Handler;
import android.os.Message;

import com.talvetra.library.database.datadb.ChannelDB;
import com.talvetra.library.database.datadb.TagDB;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.DBLoadTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.io.File;
import java.util.ArrayList;

public abstract class TagDispatcher extends DBDispatcher {
	protected boolean commonAccessDB(DBTaskItem param) {
		boolean bRet = false;
		
		// The item is cast to RssFolder before the switch, so every task routed here must carry a
		// folder or null.
		RssFolder group = (RssFolder)(param.getItem());
		
		TagDB tagDB = getTagDB();
		
		switch (param.getTaskType()) {
		case DB_TOTAL_CHANNEL_COUNT:
			Integer channelCount = Integer.valueOf(0);
			
			channelCount = ((ChannelDB)tagDB).queryChannelCounts(0);
			param.getResult().setResultObject(channelCount);
			
			// A negative count counts as failure, but it is still stored as the result object.
			if (channelCount.intValue() >= 0) {
				bRet = true;
			}
			
			break;
		case DB_TOTAL_TAG_COUNT:
			Integer tagCount = Integer.valueOf(0);
			
			tagCount = ((ChannelDB)tagDB).queryTagCounts();
			param.getResult().setResultObject(tagCount);
			
			if (tagCount.intValue() >= 0) {
				bRet = true;
			}
			
			break;
		case DB_TOTAL_ITEM_COUNT:
			Integer itemCount = Integer.valueOf(0);
			
			itemCount = ((ChannelDB)tagDB).queryItemCounts(""); 
			param.getResult().setResultObject(itemCount);
			
			if (itemCount.intValue() >= 0) {
				bRet = true;
			}
			
			break;
		case DB_TOTAL_ITEM_PRELOAD_COUNT:
			// Preload counts always report false here, and so does any task type without a case.
			bRet = false;
			
			break;
		case DB_LOAD_TAGS:
			DBLoadTaskItem loadParam = (DBLoadTaskItem)param;
			boolean ignoreRoot = loadParam.isIgnoreRoot();
			
			bRet = tagDB.loadFolder(group, ignoreRoot);
			
			break;
		}
		
		return bRet;
	}
	
	protected boolean singleDBAccessTag(DBTaskItem param) {
		boolean bRet = false;
		
		RssFolder folder = (RssFolder)(param.getItem());
		TagDB tagDB = getTagDB();
		
		switch (param.getTaskType()) {
		case DB_INSERT_TAG:
			if (!tagDB.isFolderExist(folder)) {
				bRet = tagDB.insertFolder(folder);
				// The result type tells the caller which branch ran: 101 after a successful
				// insert, 121 after a failed one, and 131 when the folder already exists.
				param.getResult().setResultType(bRet ? 101 : 121);
			} else {
				bRet = false;
				param.getResult().setResultType(131);
			}
			
			break;
		case DB_UPDATE_TAG:
			bRet = tagDB.updateFolder(folder);
			
			break;
		case DB_DELETE_TAG:
			bRet = tagDB.deleteFolder(folder);
			
			break;
		case DB_LOAD_TAG_CHANNELS:
			DBLoadTaskItem loadChannelParam = (DBLoadTaskItem)param;
			
			String searchText = loadChannelParam.getSearchText();
			int sort = loadChannelParam.getSortType();
			// Channels are loaded into the folder through the data database, filtered by the
			// task's search text and ordered by its sort type.
			bRet = ((ChannelDB)(getDataDB())).loadAllChannels(folder, sort, searchText);
			
			break;
		case DB_CLEAR_MAPPING_TAG:
			bRet = tagDB.clearTagMappingByFolder(folder);
			
			break;
		case DB_LOAD_MAPPING_TAG:
			ArrayList<Integer> mappingList = new ArrayList<Integer> ();
			
			bRet = tagDB.loadTagMapping(mappingList, folder);
			param.getResult().setResultObject(mappingList);
			
			break;
		case DB_INSERT_MAPPING_FOLDER:
			bRet = tagDB.addTagMappings(folder);
			
			break;
		case DB_SEARCH_TAG:
			// getFolderId returns -1 when no folder has this title. Otherwise the id is written
			// back into the folder.
			int groupID = tagDB.getFolderId(folder.getTitle());
			if (groupID != -1) {
				folder.setId(groupID);
				bRet = true;
			} else {
				bRet = false;
			}
			
			break;
		}
		
		return bRet;
	}
	
	protected boolean batchDBAccessTag(DBTaskItem param) 
	{
		RssFolder folder = (RssFolder)(param.getItem());
		ChannelDB tagDB = (ChannelDB)(getTagDB());
		
		// The cast happens before the switch, so any task reaching this method must be a
		// DBBatchTaskItem.
		Handler handler = ((DBBatchTaskItem)param).getHandler();

		DBBatchTaskItem dbParam = (DBBatchTaskItem)param;
		switch (param.getTaskType()) {
		case DB_BATCH_CLEAR_CHANNEL_ITEMS:
			int day = dbParam.getReserveDay();
			int count = dbParam.getReserveNum();
			ArrayList<RssNews> list = new ArrayList<RssNews> ();
			
			Integer itemCount = Integer.valueOf(0);
			// Cancellation is checked before each channel, and channels already handled stay
			// changed. After each channel is trimmed by reserve days and count, its total and read
			// counts are recomputed from the database and saved, then message 2 is posted.
			for (int i = 0; i < folder.getChannelCount(); i ++) {
				if (dbParam.isCancel()) {
					break;
				}
				
				RssChannel channel = folder.getChannelByIndex(i);
				
				list.clear();
				tagDB.deleteChannelItems(channel, day, count, list, -1);
				
				channel.setTotalCount(tagDB.queryChannelItemCounts(channel));
				channel.setReadCount(tagDB.queryChannelReadItemCount(channel));
				
				tagDB.updateChannel(channel);
				
				if (handler != null) {
					Message msg = handler.obtainMessage(2);
					handler.sendMessage(msg);
				}
			}
			
			break;
		case DB_BATCH_DELETE_CHANNELS:
			for (int i = 0; i < folder.getChannelCount(); i ++) {
				if (dbParam.isCancel()) {
					break;
				}
				
				RssChannel channel = folder.getChannelByIndex(i);
				
				// Each channel is deleted in this order: items, tag mappings, channel row, then
				// image file. Message 2 with arg1 = 1 reports each deletion.
				tagDB.deleteChannelItems(channel);
				tagDB.clearTagMappingByChannel(channel);
				tagDB.deleteChannel(channel);
				
				deleteChannelImage(channel);
				
				if (handler != null) {
					Message msg = handler.obtainMessage(2);
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
			
			break;
		case DB_BATCH_INSERT_CHANNELS:
			for (int i = 0; i < folder.getChannelCount(); i ++) {
				if (dbParam.isCancel()) {
					break;
				}

				RssChannel channel = folder.getChannelByIndex(i);
				
				// The channel is bound to this folder before the existence checks. Each add is
				// skipped when the row or mapping already exists, so rerunning the batch adds no
				// duplicates.
				channel.setParentId(folder.getId());

				if (!tagDB.isChannelExist(channel)) {
					tagDB.addChannel(channel);
				}
				
				if (!tagDB.isTagMappingExist(channel)) {
					tagDB.addSingleTagMapping(channel);
				}
				
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(1));
				}
			}
			
			break;
		}
		
		// Returns false on every path. The outcome shows only in the database and in the handler
		// messages.
		return false;
	}
	
	protected void deleteChannelImage(RssChannel channel) {
		// The image path depends on this dispatcher's mType. A null path or a missing file is
		// skipped, and the result of delete is ignored.
		String fileName = RssUtils.getImageFilename(mType, channel);
		
		if (fileName != null) {
			File file = new File(fileName);

			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	public TagDB getTagDB() {
		return (TagDB)(getDataDB());
	}
	
	public boolean batchDBAccess(DBTaskItem param) 
	{
		boolean bRet = false;

		// types below 65536 are common queries, 327680..335872 are batch tag tasks
		if (param.getTaskType() < DB_DEFAULT_TAG_ACCESS_TYPE) {
			bRet = commonAccessDB(param);
		} else if ((param.getTaskType() > DB_DEFAULT_BATCH_TYPE) && (param.getTaskType() < DB_DEFAULT_CHANNEL_BATCH_TYPE)) {
			bRet = batchDBAccessTag(param);
		}
		
		return bRet;
	}
	
	public boolean singleDBAccess(DBTaskItem param) 
	{
		boolean bRet = false;

		// types below 65536 are common queries, up to 131072 are single tag tasks
		if (param.getTaskType() < DB_DEFAULT_TAG_ACCESS_TYPE) {
			bRet = commonAccessDB(param);
		} else if (param.getTaskType() < DB_DEFAULT_CHANNEL_ACCESS_TYPE) {
			bRet = singleDBAccessTag(param);
		}
		
		return bRet;
	}
}
