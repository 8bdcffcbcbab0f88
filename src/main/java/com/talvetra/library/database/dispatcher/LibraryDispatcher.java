/*
 * Handles library tasks with a LibraryDB created on first use, reusing the channel dispatcher for
 * any task type it does not override. A stored item's id is placed in a throwaway RssChannel so
 * its tag mappings can be cleared by channel. Deleting an item removes its item row, tag mappings,
 * file item and file content. The batch path also removes EPUB or PDB data by file type.
 */
package com.talvetra.library.database.dispatcher;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import android.os.Handler;
import android.os.Message;

import com.talvetra.library.database.datadb.BaseDB;
import com.talvetra.library.database.datadb.LibraryDB;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.FileType;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

public class LibraryDispatcher extends ChannelDispatcher {
	
	public LibraryDispatcher(){
		super();
		
		mType = RssType.RT_LIBRARY;
	}
	
	@Override
	protected boolean batchDBAccessTag(DBTaskItem dbTaskItem){
		boolean result = false;
		
		RssFolder rssTag = (RssFolder)dbTaskItem.getItem();
		LibraryDB libraryDB = (LibraryDB)getChannelDB();
		
		// Both casts run for every task type, so every tag batch task reaching here must be a
		// DBBatchTaskItem.
		Handler hdProgress = ((DBBatchTaskItem)dbTaskItem).getHandler();
		DBBatchTaskItem batchTaskItem = (DBBatchTaskItem)dbTaskItem;
		
		switch(dbTaskItem.getTaskType()){
		case DB_BATCH_DELETE_CHANNELS:
			RssChannel rssChannel = rssTag.getChannelById(-1);
			ArrayList<RssNews> alItems = rssChannel.getAllNews();
			
			RssNews rssNews = null;
			for(int i = 0; i < alItems.size(); i++){
				// Cancellation is checked before each item, so items already processed stay
				// deleted.
				if(batchTaskItem.isCancel()){
					break;
				}
				
				rssNews = alItems.get(i);
				
				result = libraryDB.deleteSingleItem(rssNews);
				
				RssChannel parentChannel = new RssChannel();
				parentChannel.setId(rssNews.getId());
				libraryDB.clearTagMappingByChannel(parentChannel);
				
				libraryDB.deleteSingleFileItem(rssNews);
				libraryDB.deleteFileContent(rssNews);
				
				// Delete the epub/ pdb data.
				if(rssNews.getFileType().equalsIgnoreCase(FileType.FT_EPUB)){
					libraryDB.eb_deleteEpub(rssNews);
				}else if(rssNews.getFileType().equalsIgnoreCase(FileType.FT_PDB)){
					libraryDB.eb_deletePdb(rssNews);
				}
				
				if(hdProgress != null){
					// Sends message 2 with arg1 1 once per processed item, which lets the receiver
					// advance progress one item at a time.
					Message msgItem = hdProgress.obtainMessage(2);
					msgItem.arg1 = 1;
					
					hdProgress.sendMessage(msgItem);
				}
			}
			
			break;
		default:
			result = super.batchDBAccessTag(dbTaskItem);
			break;
		}
		
		return result;
	}

	@Override
	public BaseDB getDataDB() {
		// The same LibraryDB instance is reused for every later call.
		if(mDB == null){
			mDB = new LibraryDB();
		}
		
		return mDB;
	}
	
	@Override
	protected boolean singleAccessChannel(DBTaskItem dbTaskItem) {
		boolean result = false;
		
		RssChannel rssChannel = (RssChannel)dbTaskItem.getItem();
		if(rssChannel == null){
			return result;
		}

		LibraryDB libraryDB = (LibraryDB)getChannelDB();
		
		if(libraryDB == null){
			return result;
		}
		
		switch(dbTaskItem.getTaskType()){
		case DB_DELETE_CHANNEL:
			// A library channel delete removes the item with the same id. It is loaded first, then
			// the deletes are chained with &&, so a false stops the later steps. For example, a
			// failed deleteSingleItem leaves the file item and content in place.
			RssNews rssNews = new RssNews();
			rssNews.setId(rssChannel.getId());
			libraryDB.loadSingleItem(rssNews);
			
			result = libraryDB.deleteSingleItem(rssNews) && libraryDB.deleteSingleFileItem(rssNews) && libraryDB.deleteFileContent(rssNews);
			
			break;
		default:
			result = super.singleAccessChannel(dbTaskItem);
			break;
		}
		
		return result;
	}
	
	/**
	 * Unlike the parent, a duplicate insert here does not set result type 131. The 191 rewrite
	 * happens only for tasks passed to super.
	 */
	@Override
	protected boolean singleAccessItem(DBTaskItem dbTaskItem) {
		boolean result = false;
		
		LibraryDB libraryDB = (LibraryDB)getChannelDB();
		if(libraryDB == null){
			return result;
		}

		RssNews rssNews = (RssNews)dbTaskItem.getItem();
		
		switch(dbTaskItem.getTaskType()){
		case DB_INSERT_ITEM:
			
			if(libraryDB.findExistItem(rssNews) == 0){
				result = libraryDB.addSingleItem(rssNews);
			}else{
				result = false;
			}
			
			break;
		case DB_DELETE_ITEM:
			result = libraryDB.deleteSingleItem(rssNews);
			
			// Update the tag mapping info.
			RssChannel parentChannel = new RssChannel();
			parentChannel.setId(rssNews.getId());
			
			// Mappings are cleared even if the item delete failed, but the file deletes run only
			// when it succeeded.
			libraryDB.clearTagMappingByChannel(parentChannel);
			
			result = result && libraryDB.deleteSingleFileItem(rssNews) && libraryDB.deleteFileContent(rssNews);
			
			break;
		case DB_UPDATE_ITEM:
			if(libraryDB.isItemModified(rssNews)){
				result = libraryDB.updateSingleItem(rssNews);
			}else{
				result = true;
			}
			
			break;
		case DB_LOAD_PRELOAD_CONTENT:
			// Preload tasks always report false.
			result = false;
			
			break;
		case DB_UPDATE_PRELOAD_CONTENT:
			result = false;
			
			break;
		case DB_LOAD_SINGLE_ITEM:
			
			result = libraryDB.loadSingleItem(rssNews);
			
			break;
		case DB_EBOOK_FILE_EXISTS:

			boolean existed= libraryDB.eb_fileExists(rssNews);
			if (existed) {
				// Existence is reported as 1 or 0 in the result object. The method returns true
				// either way, so callers read the object.
				dbTaskItem.getResult().setResultObject(1);
			} else {
				dbTaskItem.getResult().setResultObject(0);
			}
			
			result = true;
			
			break;
		case DB_EBOOK_UPDATE_STATUS:
			
			result = libraryDB.eb_updateCurrentPosition(rssNews);
			
			break;
		case DB_EBOOK_LOAD_BOOKMARK:
			
			result = libraryDB.eb_loadBookmark(rssNews);
			
			break;
		case DB_EBOOK_ADD_BOOKMARK:
			result = libraryDB.eb_addBookmark(rssNews);
			
			break;
		case DB_EBOOK_UPDATE_BOOKMARK:
			
			result = libraryDB.eb_updateBookmark(rssNews);
			
			break;
		case DB_EBOOK_DELETE_BOOKMARK:
			
			result = libraryDB.eb_deleteBookmark(rssNews);
			
			break;
		case DB_EBOOK_ADD_EPUB:
			
			result = libraryDB.eb_addEpub(rssNews);
			
			break;
		case DB_EBOOK_LOAD_EPUB:
			
			result = libraryDB.eb_loadEpub(rssNews);
			
			break;
		case DB_EBOOK_DELETE_EPUB:
			
			result = libraryDB.eb_deleteEpub(rssNews);
			
			break;
		case DB_EBOOK_ADD_PDB:
			
			result = libraryDB.eb_addPdb(rssNews);
			
			break;
		case DB_EBOOK_LOAD_PDB:
			
			result = libraryDB.eb_loadPdb(rssNews);
			
			break;
		case DB_EBOOK_DELETE_PDB:
			
			result = libraryDB.eb_deletePdb(rssNews);
			
			break;
		case DB_EBOOK_UPDATE_PDB_ENCODING:
			
			result = libraryDB.eb_updatePdbEncoding(rssNews);
			
			break;
		default:
			result = super.singleAccessItem(dbTaskItem);
			
			break;
		}
		
		return result;
	}

}
