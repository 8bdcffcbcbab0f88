/*
 * Handles playlist tasks with a PlaylistDB created on first use, overriding item-level tasks and
 * passing every other task type to ChannelDispatcher.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.database.datadb.PlaylistDB;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

public class PlaylistDispatcher extends ChannelDispatcher {
	
	public PlaylistDispatcher(){
		mType = RssType.RT_PLAYLIST;
	}

	@Override
	public BaseDB getDataDB() {
		if(mDB == null){
			mDB = new PlaylistDB();
		}
		
		return mDB;
	}
	
	@Override
	protected boolean singleAccessItem(DBTaskItem dbTaskItem) {
		boolean result = false;

		RssNews rssNews = (RssNews)dbTaskItem.getItem();
		
		PlaylistDB playlistDB = (PlaylistDB)getChannelDB();
		if((playlistDB == null)){
			return result;
		}
		
		
		switch(dbTaskItem.getTaskType()){
		case DB_INSERT_ITEM:
			
			if(playlistDB.findExistItem(rssNews) == 0){
				result = playlistDB.addSingleItem(rssNews);
				
			}else{
				result = false;
			}
			
			break;
		case DB_DELETE_ITEM:

			result = playlistDB.deleteSingleItem(rssNews);
			
			break;
		case DB_UPDATE_ITEM:

			// After a changed item is saved, the playlist whose id is the item's parent id is
			// re-sorted. An unchanged item returns true without a write.
			if(playlistDB.isItemModified(rssNews)){
				result = playlistDB.updateSingleItem(rssNews);
				
				RssChannel parentChannel = new RssChannel();
				parentChannel.setId(rssNews.getParentId());
				
				playlistDB.reSortOrder(parentChannel);
			}else{
				result = true;
			}

			break;
		case DB_LOAD_PRELOAD_CONTENT:
			result = false;
			
			break;
		case DB_UPDATE_PRELOAD_CONTENT:
			result = false;
			
			break;
		case DB_QUERY_CHANNEL_BY_EN_LINK:
			// The count travels in the result object while the method returns false, so callers
			// must read the object.
			int itemCount = playlistDB.queryItemCountByEnclosureLink(rssNews);
			dbTaskItem.getResult().setResultObject(itemCount);
			
			result = false;
			
			break;
		case DB_LOAD_SINGLE_ITEM:
			result = playlistDB.loadSingleItem(rssNews);
			
			break;
		default:
			result = super.singleAccessItem(dbTaskItem);
			break;
		}
		
		return result;
	}
}
