/*
 * Routes database task items for channels and their news items to the ChannelDB that the
 * subclass's getDataDB supplies. Task types outside this class's ranges go up to TagDispatcher.
 * batchDBAccess and singleDBAccess compare the task type with range bounds from DBAccessOperation,
 * then choose a handler by whether the item is an RssChannel or an RssNews. The single-access
 * handlers compute a boolean and, if the task result's type still holds 191, replace it with 101
 * on success or 121 on failure. A type set earlier in the handler, such as 131, is left as it is.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import com.talvetra.library.database.datadb.ChannelDB;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.DBLoadTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssNews;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class that implement the accessor to channel table(schema).
 *
 */
public abstract class ChannelDispatcher extends TagDispatcher {

	/**
	 * The task must be a DBBatchTaskItem, or the cast throws ClassCastException. Once the null
	 * guards pass, this returns true for every task type, including unlisted ones, whatever
	 * happened to individual items.
	 */
	protected boolean batchAccessChannel(DBTaskItem dbTaskItem){
		boolean result = false;
		
		RssChannel rssChannel = (RssChannel)dbTaskItem.getItem();
		if(rssChannel == null){
			return result;
		}
		
		ChannelDB channelDB = getChannelDB();
		if(channelDB == null){
			return result;
		}
		
		DBBatchTaskItem batchTask = (DBBatchTaskItem)dbTaskItem;
		
		List<RssCommon> listItems = batchTask.getBatchObjects();
		if(listItems == null){
			return result;
		}
		
		MyTaskResult myTaskResult = dbTaskItem.getResult();
		
		switch(dbTaskItem.getTaskType()){
		case DB_BATCH_INSERT_ITEMS:
			
			// Add the new item, but won't check the difference between new item and old item.
			int count = 0;

			for(RssCommon rssItem: listItems){
				RssNews rssNews = (RssNews)rssItem;
				// Each item gets the owning channel's id before it is looked up or stored.
				rssNews.setChannelId(rssChannel.getId());
				
				if(channelDB.findExistItem(rssNews) == 0){
					if(channelDB.addSingleItem(rssNews)){
						rssChannel.add(rssNews);;
						
						count++;
					}
				}
				
				try{
					// Pauses 10 ms per item, so 100 items add about one second. An interrupt
					// restores the interrupt flag and ends the loop.
					Thread.sleep(10);
				}catch(InterruptedException interex){
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			// The count is stored even when an interrupt ended the loop early, so it reports the
			// partial total.
			myTaskResult.setResultObject(count);
			
			break;
		case DB_BATCH_INSERT_UPDATE_ITEMS:
			// Check the existence of the new item, and then add or update.
			
			for(RssCommon rssItem: listItems){
				RssNews rssNews = (RssNews)rssItem;
				rssNews.setChannelId(rssChannel.getId());
				
				int itemId = channelDB.findExistItem(rssNews);
				// Zero means no stored match. Any other value is the stored row's id, copied onto
				// the item so the update targets that row.
				if(itemId == 0){
					rssNews.setIsNew(true);
					
					channelDB.addSingleItem(rssNews);
					
					rssChannel.setTotalCount(rssChannel.getTotalCount()+1);
				}
				else{
					rssNews.setIsNew(false);
					rssNews.setId(itemId);
					
					if(channelDB.isItemModified(rssNews)){
						channelDB.syncUpdateSingleItem(rssNews);
					}
				}
			}
			
			break;
		case DB_BATCH_UPDATE_ITEMS_FAST:
			
			// The whole list is handed over as is, without casting items or assigning channel ids.
			channelDB.updateItemsFast(listItems);
			
			break;
		default:
			break;
		}
		
		result = true;
		
		return result;
	}
	
	protected boolean batchAccessItem(DBTaskItem dbTaskItem){
		boolean result = true;
		
		return result;
	}
	
	@Override
	public boolean batchDBAccess(DBTaskItem dbTaskItem) {
		boolean result = false;
		
		// Types strictly between DB_DEFAULT_BATCH_TYPE and DB_DEFAULT_CHANNEL_BATCH_TYPE, or below
		// DB_DEFAULT_TAG_ACCESS_TYPE, go to the parent. All other types are handled here.
		if((dbTaskItem.getTaskType() < DB_DEFAULT_CHANNEL_BATCH_TYPE && dbTaskItem.getTaskType() > DB_DEFAULT_BATCH_TYPE) 
				|| dbTaskItem.getTaskType() < DB_DEFAULT_TAG_ACCESS_TYPE){
			// Dispatch to its parent class.
			result = super.batchDBAccess(dbTaskItem);
		}else{
			
			// A null item returns false. So does an item that is neither an RssChannel nor an
			// RssNews, since neither branch runs.
			if(dbTaskItem.getItem() == null){
				return result;
			}
			RssCommon rssItem = (RssCommon)dbTaskItem.getItem();
			
			if(rssItem instanceof RssChannel){
				result = batchAccessChannel(dbTaskItem);
			}else if(rssItem instanceof RssNews){
				result = batchAccessItem(dbTaskItem);
			}
		}
		
		return result;
	}
	
	public ChannelDB getChannelDB(){
		// The subclass's getDataDB must return a ChannelDB, or this cast throws
		// ClassCastException.
		return (ChannelDB)getDataDB();
	}

	protected boolean singleAccessChannel(DBTaskItem dbTaskItem) {
		boolean result = false;

		RssChannel rssChannel = (RssChannel) dbTaskItem.getItem();
		if (rssChannel == null) {
			return result;
		}

		ChannelDB channelDB = getChannelDB();
		MyTaskResult myTaskResult = dbTaskItem.getResult();

		switch (dbTaskItem.getTaskType()) {
		case DB_INSERT_CHANNEL:

			if (channelDB.isChannelExist(rssChannel) == false) {
				result = channelDB.addChannel(rssChannel);
			} else {
				result = false;
				// Setting 131 here also keeps the 191 rewrite at the end from replacing it.
				myTaskResult.setResultType(131);
			}
			
			break;
		case DB_UPDATE_CHANNEL:
			result = channelDB.updateChannel(rssChannel);
			
			break;
		case DB_LOAD_ITEMS:
			// DB_LOAD_ITEMS tasks must be DBLoadTaskItem instances to carry the sort, search and
			// paging values.
			DBLoadTaskItem loadTaskItem = (DBLoadTaskItem) dbTaskItem;

			result = channelDB.loadChannelItemsWithSearch(rssChannel,
					loadTaskItem.getSortType(), loadTaskItem.getSearchText(),
					loadTaskItem.getSearchType(), loadTaskItem.getOffset(),
					loadTaskItem.getLimitCount(), loadTaskItem.getAllUnRead(),
					loadTaskItem.isWithDesc());

			break;
		case DB_CLEAR_MAPPING_CHANNEL:
			result = channelDB.clearTagMappingByChannel(rssChannel);

			break;
		case DB_DELETE_ALLITEMS:
			result = channelDB.deleteChannelItems(rssChannel);

			break;
		case DB_DELETE_CHANNEL:
			// The channel row is deleted and its image removed before the items. The image step
			// runs whatever deleteChannel returned. The result is true only when both deletes
			// return true.
			boolean delChannel = channelDB.deleteChannel(rssChannel);
			deleteChannelImage(rssChannel);

			if(delChannel && channelDB.deleteChannelItems(rssChannel)){
				result = true;
			}else{
				result = false;
			}
			
			break;
		case DB_INSERT_MAPPING_CHANNEL:
			result = channelDB.addSingleTagMapping(rssChannel);

			break;
		case DB_LOAD_MAPPING_CHANNEL:
			// A fresh list is passed to the result object whatever loadTagMapping returns.
			ArrayList<Integer> listChannelIds = new ArrayList<Integer>();
			result = channelDB.loadTagMapping(listChannelIds, rssChannel);

			myTaskResult.setResultObject(listChannelIds);

			break;
		case DB_LOAD_SINGLE_CHANNEL:
			result = channelDB.loadSingleChannel(rssChannel);

			break;
		case DB_QUERY_CHANNEL_BY_XMLURL:
			// The condition is built by hand, with quotes escaped by DBUtil.convertQuote. The
			// result is true only if the channel is found and loadSingleChannel then fills it.
			String condition = String.format("%s='%s'",
					"channel_xmlURL",
					DBUtil.convertQuote(rssChannel.getXmlURL()));
			result = channelDB.queryChannelWithCondition(rssChannel, condition);
			if(result){
				if (result && channelDB.loadSingleChannel(rssChannel)) {
					result = true;
				} else {
					result = false;
				}
			}
			
			break;
		case DB_QUERY_AND_UPDATE_ITEM_COUNT:
			int itemCount = channelDB.queryChannelItemCounts(rssChannel);
			
			// A zero count returns false and skips the update, but the count is still stored as
			// the result object.
			if(itemCount > 0){
				rssChannel.setTotalCount(itemCount);
				channelDB.updateChannel(rssChannel);
				
				result = true;
			}else{
				result = false;
			}
			
			myTaskResult.setResultObject(itemCount);
			
			break;
		case DB_CHANNEL_ITEMS_COUNT:
			itemCount = channelDB.queryChannelItemCounts(rssChannel);
			
			if(itemCount > 0){
				result = true;
			}else{
				result = false;
			}
			
			myTaskResult.setResultObject(itemCount);
			
			break;
		case DB_CHANNEL_READITEMS_COUNT:
			itemCount = channelDB.queryChannelReadItemCount(rssChannel);
			
			// Unlike the item-count cases, zero read items counts as success, so a channel with
			// nothing read returns true with 0.
			if(itemCount >= 0){
				result = true;
			}else{
				result = false;
			}
			
			myTaskResult.setResultObject(itemCount);
			
			break;
		default:
			break;
		}

		if (myTaskResult.getResultType() == 191) {
			if (result) {
				myTaskResult.setResultType(101);
			} else {
				myTaskResult.setResultType(121);
			}
		}

		return result;
	}

	protected boolean singleAccessItem(DBTaskItem dbTaskItem) {
		boolean result = false;

		RssNews rssNews = (RssNews) dbTaskItem.getItem();

		ChannelDB channelDB = getChannelDB();

		MyTaskResult myTaskResult = dbTaskItem.getResult();

		switch (dbTaskItem.getTaskType()) {
		case DB_INSERT_ITEM:
			
			if (channelDB.findExistItem(rssNews) == 0) {
				result = channelDB.addSingleItem(rssNews);
			} 
			else{
				result = false;
				myTaskResult.setResultType(131);
			}
			
			break;
		case DB_UPDATE_ITEM:
			
			// An unchanged item counts as success without a write.
			if (channelDB.isItemModified(rssNews)) {
				result = channelDB.updateSingleItem(rssNews);
			} else {
				result = true;
			}
			
			break;
		case DB_DELETE_ITEM:
			
			result = channelDB.deleteSingleItem(rssNews);

			break;
		default:
			break;
		}

		if (myTaskResult.getResultType() == 191) {
			if (result) {
				myTaskResult.setResultType(101);
			} else {
				myTaskResult.setResultType(121);
			}
		}

		return result;

	}

	@Override
	public boolean singleDBAccess(DBTaskItem dbTaskItem) {
		boolean result = false;
		
		// Channel-level tasks are those at or above DB_DEFAULT_CHANNEL_ACCESS_TYPE. The null check
		// below then guards both handlers.
		if(dbTaskItem.getTaskType() < DB_DEFAULT_CHANNEL_ACCESS_TYPE){
			result = super.singleDBAccess(dbTaskItem);
		}else{
			if(dbTaskItem.getItem() == null){
				return result;
			}
			RssCommon rssItem = (RssCommon)dbTaskItem.getItem();
			if(rssItem instanceof RssChannel){
				result = singleAccessChannel(dbTaskItem);
			}else if(rssItem instanceof RssNews){
				result = singleAccessItem(dbTaskItem);
			}
		}

		return result;
	}
}
