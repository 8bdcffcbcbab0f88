/*
 * Turns each database request for folders, channels, news items, e-book records and tag mappings
 * into a task item tagged with one DBAccessOperation constant and this service's type, calls
 * waitProcess on it, and maps the returned MyTaskResult to a boolean, an int or a side effect on
 * the passed model object. The protected methods build and run the tasks, and the public Action
 * and do methods wrap them, some adding steps: Android broadcasts after loads, auth-info removal
 * after channel deletes, and tag-mapping cleanup after folder and channel deletes. The only state
 * held is the service type, which every task receives through setTargetType. Across the class,
 * result type 101 is the value compared against to yield true, while count queries parse the
 * result object's string form.
 */
package com.talvetra.library.database.service.core;

import static com.talvetra.library.database.controller.DBAttributes.DBAccessOperation.*;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.talvetra.library.database.service.AuthManager;
import com.talvetra.library.threadpool.taskitem.DBBatchTaskItem;
import com.talvetra.library.threadpool.taskitem.DBDeleteTaskItem;
import com.talvetra.library.threadpool.taskitem.DBLoadTaskItem;
import com.talvetra.library.threadpool.taskitem.DBTaskItem;
import com.talvetra.library.threadpool.taskresult.MyTaskResult;
import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One instance serves one RssType. All its database calls go through waitProcess on a freshly
 * built task item, so a call returns only after waitProcess hands back a result, and none of the
 * methods keep results in fields.
 */
public class Service {

    /**
     * These three constants are the distinct single bits 1, 2 and 4, so they can be OR-ed together
     * and tested with a mask without clashing.
     */
    protected static final int SR_ERROR  = 1;
    protected static final int SR_NORMAL  = 1 << 1;
    protected static final int SR_DATA_EXIST  = 1 << 2;
    
    /**
     * Starts as RssType.RT_UNKNOWN, but the constructor replaces it with the given type before any
     * task can be built.
     */
    protected int mType = RssType.RT_UNKNOWN;

    public Service(int type) {
        mType = type;
    }
    
    public int getType() {
        return mType;
    }

    /**
     * Two channels count as the same only by title, using case-sensitive String.compareTo, so
     * "News" and "news" give false even if every other field matches. A null title on either side
     * throws NullPointerException.
     */
    public boolean isDataSame(RssChannel oldChannel, RssChannel newChannel) {
        if(oldChannel.getTitle().compareTo(newChannel.getTitle()) == 0 ) {
            return true;
        }
        else {
            return false;
        }
    }

    public boolean doOperation() {
        return true;
    }

    /**
     * Loads the channels of mainFolder, passing its sort type and search text to the task.
     * readChannelsAction reads the channels back from mainFolder after this returns true, so the
     * load is expected to fill that folder object.
     */
    protected boolean loadAllChannels(RssFolder mainFolder, int sortType, String searchText) {
        boolean bResult = false;
        
        DBLoadTaskItem taskItem = new DBLoadTaskItem("Load All Channels", 100, DB_LOAD_TAG_CHANNELS);
        taskItem.setTargetType(getType());
        taskItem.setSortType(sortType);
        taskItem.setSearchText(searchText);
        taskItem.setItem(mainFolder);
        
        // Any result type other than 101 leaves bResult false, so the caller cannot tell apart the
        // different non-matching outcomes.
        MyTaskResult result = taskItem.waitProcess();
        
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * The broadcast goes out only when the load returned true and sendNotify is set, so a failed
     * load sends nothing, even when notification was requested.
     */
    public void readChannelsAction(RssFolder mainFolder, int sortType, String searchText, boolean sendNotify) {
        boolean isSuccess = loadAllChannels(mainFolder, sortType, searchText);
        
        //Send read success broadcast
        if(isSuccess && sendNotify == true) {
            Bundle bundle = new Bundle();
            bundle.putInt("folder_id", mainFolder.getId());
            
            // The channels are copied into an ArrayList because Bundle.putSerializable takes a
            // Serializable value, which ArrayList is. The list keeps the folder's index order from
            // 0 to getChannelCount() - 1, and an empty folder still sends an empty list.
            ArrayList<RssChannel> channelList = new ArrayList<RssChannel>();
            for(int channelIndex = 0; channelIndex < mainFolder.getChannelCount(); channelIndex++) {
                RssChannel currentChannel = mainFolder.getChannelByIndex(channelIndex);
                channelList.add(currentChannel);
            }
            bundle.putSerializable("channel_list", channelList);
            
            sendBroadcast(Attribute.IDS_UPDATE_DATA, bundle);
        }
    }
    
    /**
     * Fills or refreshes the given channel through a DB_LOAD_SINGLE_CHANNEL task and returns true
     * only for result type 101. deleteChannelAction calls it first and ignores its result.
     */
    protected boolean loadSingleChannel(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Load Single Channel", 100, DB_LOAD_SINGLE_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean loadSingleChannelAction(RssChannel channel) {
        return loadSingleChannel(channel);
    }

    /**
     * Same pattern as loadSingleChannel but for one news item, using DB_LOAD_SINGLE_ITEM.
     */
    protected boolean loadSingleItem(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Load Single Item", 100, DB_LOAD_SINGLE_ITEM);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean loadSingleItemAction(RssNews item) {
        return loadSingleItem(item);
    }

    /**
     * Loads a channel's items with search type 1, paging by offset and limitCount. searchItems
     * uses the same DB_LOAD_ITEMS operation but with search type 2 and no paging values, so the
     * search type is what tells the two requests apart.
     */
    protected boolean loadItems(RssChannel channel, int sortType, String searchText, int offset, int limitCount, boolean isAllUnRead, boolean isWithDesc) {
        boolean bResult = false;
        
        DBLoadTaskItem taskItem = new DBLoadTaskItem("Load Items", 100, DB_LOAD_ITEMS);
        taskItem.setTargetType(getType());
        taskItem.setSortType(sortType);
        taskItem.setSearchText(searchText);
        taskItem.setSearchType(1);
        taskItem.setItem(channel);
        taskItem.setOffset(offset);
        taskItem.setLimitCount(limitCount);
        taskItem.setAllUnRead(isAllUnRead);
        taskItem.setWithDesc(isWithDesc);
        
        MyTaskResult result = taskItem.waitProcess();
        
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Passes 0 for both offset and limit count. The overload below lets the caller choose them.
     * Both overloads drop the boolean that loadItems returns.
     */
    public void loadChannelItemsAction(RssChannel channel, int sortType, String searchText, boolean isAllUnRead, boolean isWithDesc) {
        loadItems(channel, sortType, searchText, 0, 0, isAllUnRead, isWithDesc);
    }
    
    public void loadChannelItemsAction(RssChannel channel, int sortType, String searchText, int offset, int limitCount, boolean isAllUnRead, boolean isWithDesc) {
        loadItems(channel, sortType, searchText, offset, limitCount, isAllUnRead, isWithDesc);
    }
    
    /**
     * Forwards to searchItems and discards its boolean, so callers of this method get no success
     * signal.
     */
    public void searchChannelItemsAction(RssChannel channel, int sortType, String searchText) {
        searchItems(channel, sortType, searchText);
    }
    
    /**
     * Sends the whole list as one batch against the channel. The result reflects the batch as a
     * whole and gives no per-item status.
     */
    protected boolean addAndUpdateItems(RssChannel channel, List<RssNews> insertList) {
        boolean bResult = false;
        DBBatchTaskItem taskItem = new DBBatchTaskItem("Batch Insert and Update Item", 100, DB_BATCH_INSERT_UPDATE_ITEMS);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        taskItem.addBatchObjectList(insertList);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        else {
            bResult = false;
        }
        
        return bResult;
    }
    
    public void addAndUpdateItemsAction(RssChannel channel, List<RssNews> insertList) {
        addAndUpdateItems(channel, insertList);
    }

    
    /**
     * Returns the raw result type instead of a boolean, so callers can compare it to 101
     * themselves, as addChannelAction does for channels.
     */
    protected int addItem(RssNews item) {
        int result;
        DBTaskItem taskItem = new DBTaskItem("Add Item", 100, DB_INSERT_ITEM);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        MyTaskResult tResult = taskItem.waitProcess();        
        result = tResult.getResultType();
        
        return result;
    }
    
    public int addItemAction(RssNews item) {
        return addItem(item);
    }
    
    /**
     * Persists changes to one news item with DB_UPDATE_ITEM. updateItemAction below ignores the
     * returned boolean.
     */
    protected boolean updateItem(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Update Item", 100, DB_UPDATE_ITEM);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public void updateItemAction(RssNews item) {
        updateItem(item);
    }
    
    protected boolean deleteItem(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Delete Item", 100, DB_DELETE_ITEM);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Goes through the public doDeleteItem, which calls deleteItem, so a subclass that overrides
     * doDeleteItem changes what this action does.
     */
    public boolean deleteItemAction(RssNews item) {
        return doDeleteItem(item);
    }
    
    public boolean doDeleteItem(RssNews item) {
        return deleteItem(item);
    }
    
    /**
     * Each eb_ method follows the same pattern: one DBTaskItem carrying the news item and an
     * e-book operation, run through waitProcess, returning true only for result type 101. They
     * differ only in the task name and the operation constant.
     */
    public boolean eb_loadEpub(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_loadEpub", 100, DB_EBOOK_LOAD_EPUB);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_addEpub(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_addEpub", 100, DB_EBOOK_ADD_EPUB);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_deleteEpub(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_deleteEpub", 100, DB_EBOOK_DELETE_EPUB);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_loadPdb(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_loadPdb", 100, DB_EBOOK_LOAD_PDB);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_addPdb(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_addPdb", 100, DB_EBOOK_ADD_PDB);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_updatePdbEncoding(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_updatePdbEncoding", 100, DB_EBOOK_UPDATE_PDB_ENCODING);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_deletePdb(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_deletePdb", 100, DB_EBOOK_DELETE_PDB);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Needs two conditions: result type 101, and a result object whose string form parses to 1.
     * For example "1" gives true, "0" or "2" gives false, and a non-numeric string makes
     * Integer.valueOf throw NumberFormatException instead of returning false.
     */
    public boolean eb_fileExists(RssNews item) {
        boolean bResult = false;
        DBTaskItem taskItem = new DBTaskItem("eb_fileExists", 100, DB_EBOOK_FILE_EXISTS);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            String ret = result.getResultObject().toString();
            int giveResult = Integer.valueOf(ret).intValue(); 
            
            if(giveResult == 1) bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Uses the DB_EBOOK_UPDATE_STATUS operation to store the item's current position.
     */
    public boolean eb_updateCurrentPosition(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_updateCurrentPosition", 100, DB_EBOOK_UPDATE_STATUS);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_addBookmark(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_addBookmark", 100, DB_EBOOK_ADD_BOOKMARK);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_deleteBookmark(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_deleteBookmark", 100, DB_EBOOK_DELETE_BOOKMARK);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_updateBookmark(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_updateBookmark", 100, DB_EBOOK_UPDATE_BOOKMARK);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean eb_loadBookmark(RssNews item) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("eb_loadBookmark", 100, DB_EBOOK_LOAD_BOOKMARK);
        taskItem.setTargetType(getType());
        taskItem.setItem(item);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }

    /**
     * The handler gets the task twice: through setHandler, and as the obj of a message with what
     * 2000 that is sent before waitProcess is called. The handler must be non-null, because
     * handler.sendMessage would throw before any task runs.
     */
    protected boolean addChannels(RssFolder folder, Handler handler) {
        boolean bResult = false;
        
        DBBatchTaskItem taskItem = new DBBatchTaskItem("Batch Add Channels Item", 100, DB_BATCH_INSERT_CHANNELS);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        taskItem.setHandler(handler);
        
        handler.sendMessage(handler.obtainMessage(2000, taskItem));
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public void addChannelsAction(RssFolder folder, Handler handler) {
        addChannels(folder, handler);
    }
    
    /**
     * Keeps the reserve day and reserve count on the batch task and hands the handler over the
     * same way addChannels does: setHandler, then a message with what 2000, then waitProcess.
     */
    protected boolean clearChannelItems(RssFolder folder, Handler handler, int reserveDay, int reserveCount, int flag) {
        boolean bResult = false;
        
        DBBatchTaskItem taskItem = new DBBatchTaskItem("Batch Clear Channel Item", 100, DB_BATCH_CLEAR_CHANNEL_ITEMS);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        taskItem.setReserveDay(reserveDay);
        taskItem.setReserveNum(reserveCount);
        taskItem.setHandler(handler);
        
        handler.sendMessage(handler.obtainMessage(2000, taskItem));
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Builds a DBDeleteTaskItem instead of a batch item. The flag travels to the task through
     * setId, and the reserve day and count go through setDay and setCount.
     */
    protected boolean clearItems(RssChannel channel, int reserveDay, int reserveCount, int offset, int flag) {
        boolean bResult = false;
        
        DBDeleteTaskItem taskItem = new DBDeleteTaskItem("Clear Items", 100, DB_BATCH_CLEAN_ITEMS);
        taskItem.setTargetType(getType());
        taskItem.setDay(reserveDay);
        taskItem.setCount(reserveCount);
        taskItem.setId(flag);
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Clears one channel by calling clearItems with offset 0.
     */
    public boolean clearChannelItemsAction(RssChannel channel, int reserveDay, int reserveCount, int flag) {
        return clearItems(channel, reserveDay, reserveCount, 0, flag);
    }
    
    /**
     * Passes 0 for reserve day, reserve count and flag. What those zeros mean is decided by the
     * task that runs the operation.
     */
    public boolean clearChannelItemsAction(RssFolder folder, Handler handler) {
        return doClearChannelItems(folder, handler, 0, 0, 0);
    }
    
    public boolean clearChannelItemsAction(RssFolder folder, Handler handler, int reserveDay, int reserveCount, int flag) {
        return doClearChannelItems(folder, handler, reserveDay, reserveCount, flag);
    }
    
    /**
     * Public step between the Action overloads and clearChannelItems, so a subclass can override
     * it to change both folder overloads at once.
     */
    public boolean doClearChannelItems(RssFolder folder, Handler handler, int reserveDay, int reserveCount, int flag) {
        return clearChannelItems(folder, handler, reserveDay, reserveCount, flag);
    }
    
    /**
     * Writes the channel through a DB_UPDATE_CHANNEL task. resetChannelCount relies on it to store
     * the zeroed counts.
     */
    protected boolean updateChannel(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Update Channel", 100, DB_UPDATE_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public void updateChannelAction(RssChannel channel) {
        updateChannel(channel);
    }
    
    /**
     * Skips the result-type check and parses the result object directly. A null object throws
     * NullPointerException from toString, and a non-numeric string throws NumberFormatException.
     */
    protected int queryAndUpdateItemCount(RssChannel channel) {
        int result = 0;
        DBTaskItem taskItem = new DBTaskItem("Query Item Count", 100, DB_QUERY_AND_UPDATE_ITEM_COUNT);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult tResult = taskItem.waitProcess();
        result = Integer.valueOf(tResult.getResultObject().toString());
        
        return result;
    }
    
    public int queryAndUpdateItemCountAction(RssChannel channel) {
        return queryAndUpdateItemCount(channel);
    }
    
    protected int addChannel(RssChannel channel) {
        int result;
        DBTaskItem taskItem = new DBTaskItem("Add Channel", 100, DB_INSERT_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        MyTaskResult tResult = taskItem.waitProcess();        
        result = tResult.getResultType();
        
        return result;
    }
    
    /**
     * Routes through doAddChannel, which the list overload below also uses, so one override of
     * doAddChannel covers both.
     */
    public int addChannelAction(RssChannel channel) {
        return doAddChannel(channel);
    }
    
    public int doAddChannel(RssChannel channel) {
        return addChannel(channel);
    }
    
    /**
     * The list must support Iterator.remove. A fixed-size or unmodifiable list throws
     * UnsupportedOperationException on the first channel that is added. For example, with [a, b,
     * c] where only b fails, the list ends as [b] and 121 is returned.
     */
    public int addChannelAction(List<RssChannel> channelList) {
        Iterator<RssChannel> iter = channelList.iterator();
        
        while(iter.hasNext()) {
            RssChannel channel = iter.next();
            if(doAddChannel(channel) == 101) {
                iter.remove();
            }
        }
        
        // After the loop the caller's list holds only the channels whose add failed, because the
        // added ones are removed in place. The method returns 121 when at least one channel is
        // left and 101 when none is, which includes an empty input list.
        return channelList.size() > 0 ? 121 : 101;
    }
    
    protected boolean deleteChannel(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Delete Channel", 100, DB_DELETE_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * The database delete is the gate. Only when doDeleteChannel returns true are the in-memory
     * channel cleared, its tag mappings removed and its auth info deleted. On false nothing else
     * changes and false is returned.
     */
    public boolean deleteChannelAction(RssChannel channel) {
        boolean bResult = false;
        
        //Load the stored channel so its xmlUrl is known
        loadSingleChannel(channel);
        
        if(doDeleteChannel(channel)) {
            channel.clear();
            clearTagMappingbyChannel(channel);
            
            // The AuthInfo is built only to identify the record for AuthManager: id -1 and the tag
            // set to the channel's XML URL, read after channel.clear().
            AuthInfo oldInfo = new AuthInfo();
            oldInfo.setId(-1); 
            oldInfo.setTag(channel.getXmlURL());
            AuthManager.getInstance().deleteSingleAuthInfoAction(oldInfo);
            
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean doDeleteChannel(RssChannel channel) {
        return deleteChannel(channel);
    }

    /**
     * Gives -1 when the result type is not 101, otherwise the parsed count. For example, a result
     * object "42" gives 42. Callers must check for -1 before using the value as a count.
     */
    protected int queryTotalChannelCount() {
        int result;
        
        DBTaskItem taskItem = new DBTaskItem("Query Total Channel Count", 100, DB_TOTAL_CHANNEL_COUNT);
        taskItem.setTargetType(getType());
        MyTaskResult tResult = taskItem.waitProcess();
        if(tResult.getResultType() == 101) {
            result = Integer.valueOf(tResult.getResultObject().toString()).intValue();
        }
        else {
            result = -1;
        }
        
        return result;
    }
    
    public int queryTotalChannelCountAction() {
        return queryTotalChannelCount();
    }
    
    /**
     * Same shape as queryTotalChannelCount but for tags, with -1 again returned for any result
     * type other than 101.
     */
    protected int queryTotalTagCount() {
        int result;
        
        DBTaskItem taskItem = new DBTaskItem("Query Total Tag Count", 100, DB_TOTAL_TAG_COUNT);
        taskItem.setTargetType(getType());
        MyTaskResult tResult = taskItem.waitProcess();
        if(tResult.getResultType() == 101) {
            result = Integer.valueOf(tResult.getResultObject().toString()).intValue();
        }
        else {
            result = -1;
        }
        
        return result;
    }
    
    public int queryTotalTagCountAction() {
        return queryTotalTagCount();
    }
    
    /**
     * Only reports whether the query's result type was 101. The parse in between throws if the
     * result object is missing or not numeric, and in that case no boolean is returned.
     */
    protected boolean queryTotalPreloadItemCount(int preloadDay) {
        boolean bResult = false;

        DBTaskItem taskItem = new DBTaskItem("Query Total Preload Item Count", 100, DB_TOTAL_ITEM_PRELOAD_COUNT);
        taskItem.setTargetType(getType());
        MyTaskResult tResult = taskItem.waitProcess();
        if(tResult.getResultType() == 101) {
            Integer.valueOf(tResult.getResultObject().toString()).intValue();
            bResult = true;
        }
        
        return bResult;
    }

    /**
     * Total item count across the service's data, with -1 when the result type is not 101.
     */
    protected int queryTotalItemCount() {
        int result;
        
        DBTaskItem taskItem = new DBTaskItem("Query Total Item Count", 100, DB_TOTAL_ITEM_COUNT);
        taskItem.setTargetType(getType());
        MyTaskResult tResult = taskItem.waitProcess();
        if(tResult.getResultType() == 101) {
            result = Integer.valueOf(tResult.getResultObject().toString()).intValue();
        }
        else {
            result = -1;
        }
        
        return result;
    }
    
    
    public int queryTotalItemsCountAction() {
        return queryTotalItemCount();
    }

    /**
     * Unlike the other count queries, this one ignores the result type. A null result object
     * becomes 0, so an empty channel and a query that returned nothing both give 0, and the method
     * never returns -1.
     */
    protected int queryItemCount(RssChannel channel) {
        int result;
        
        DBTaskItem taskItem = new DBTaskItem("Query Item Count", 100, DB_CHANNEL_ITEMS_COUNT);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        MyTaskResult tResult = taskItem.waitProcess();
        if(tResult.getResultObject() == null) {
            result = 0;
        }
        else {
            result = Integer.valueOf(tResult.getResultObject().toString()).intValue();
        }
        
        return result;
    }
    
    public int queryItemsCountAction(RssChannel channel) {
        return queryItemCount(channel);
    }
    
    /**
     * Read-item count for one channel. It returns -1 when the result type is not 101, so this
     * value and queryItemCount's cannot be compared without checking for -1 first.
     */
    protected int queryReadItemCount(RssChannel channel) {
        int result;
        
        DBTaskItem taskItem = new DBTaskItem("Query Item Read Count", 100, DB_CHANNEL_READITEMS_COUNT);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        MyTaskResult tResult = taskItem.waitProcess();
        if(tResult.getResultType() == 101) {
            result = Integer.valueOf(tResult.getResultObject().toString()).intValue();
        }
        else {
            result = -1;
        }
        
        return result;
    }
    
    public int queryReadItemsCountAction(RssChannel channel) {
        return queryReadItemCount(channel);
    }
    
    /**
     * Looks up a channel by its XML URL through the DB_QUERY_CHANNEL_BY_XMLURL task and returns
     * true only for result type 101.
     */
    protected boolean queryChannelbyXmlUrl(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Query Channel by XmlUrl", 100, DB_QUERY_CHANNEL_BY_XMLURL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean queryChannelByXmlUrlAction(RssChannel channel) {
        return queryChannelbyXmlUrl(channel);
    }
    
    /**
     * The isAutoClean argument is passed straight to setIgnoreRoot on the load task.
     */
    protected boolean loadFolders(RssFolder folder, boolean isAutoClean) {
        boolean bResult = false;
        
        DBLoadTaskItem taskItem = new DBLoadTaskItem("Load Folders", 100, DB_LOAD_TAGS);
        taskItem.setTargetType(getType());
        taskItem.setIgnoreRoot(isAutoClean);
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * includeSubFolder reaches the task as the ignore-root flag through loadFolders. After a true
     * load, the direct subfolders of topFolder are sent in index order under "folder_list", with
     * "folder_id" holding topFolder's id.
     */
    public void readFoldersAction(RssFolder topFolder, boolean includeSubFolder, boolean sendNotify) {
        boolean isSuccess = loadFolders(topFolder, includeSubFolder);
        
        //Send read success broadcast
        if(isSuccess && sendNotify == true) {
            Bundle bundle = new Bundle();
            bundle.putInt("folder_id", topFolder.getId());
            
            ArrayList<RssFolder> folderList = new ArrayList<RssFolder>();
            for(int folderIndex = 0; folderIndex < topFolder.getFolderCount(); folderIndex++) {
                RssFolder currentFolder = topFolder.getFolderByIndex(folderIndex);
                folderList.add(currentFolder);
            }
            bundle.putSerializable("folder_list", folderList);
            
            sendBroadcast(Attribute.IDS_UPDATE_DATA, bundle);
        }
    }
    
    /**
     * Returns the raw result type, as addItem and addChannel do, leaving the meaning of each value
     * to the caller.
     */
    protected int addFolder(RssFolder folder) {
        DBTaskItem taskItem = new DBTaskItem("Add Folder", 100, DB_INSERT_TAG);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        MyTaskResult result = taskItem.waitProcess();
        return result.getResultType();
    }
    
    public int addFolderAction(RssFolder folder) {
        return addFolder(folder);
    }
    
    protected boolean deleteFolder(RssFolder folder) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Delete Folder", 100, DB_DELETE_TAG);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }

    /**
     * Tag mappings are cleared only after the folder row is deleted. The boolean reflects only the
     * delete, not whether the mapping cleanup worked.
     */
    public boolean deleteFolderAction(RssFolder folder) {
        boolean bResult = false;
        
        if(deleteFolder(folder)) {
            bResult = true;
            clearTagMappingByFolder(folder);
            
            if(folder.getChannelCount() == 0) {
            }
        }

        return bResult;
    }
    
    protected boolean updateFolder(RssFolder folder) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Update Folder", 100, DB_UPDATE_TAG);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean updateFolderAction(RssFolder folder) {
        return updateFolder(folder);
    }
    
    /**
     * Removes every item of the channel with the DB_DELETE_ALLITEMS operation.
     */
    protected boolean deleteItems(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Delete Items", 100, DB_DELETE_ALLITEMS);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }

    public boolean doDeleteItems(RssChannel channel) {
        return deleteItems(channel);
    }
    
    /**
     * After the items are deleted, the in-memory channel is cleared and its read and total counts
     * are set to 0 and written back. The method returns true even if that write fails.
     */
    public boolean clearChannelAction(RssChannel channel) {
        boolean bResult = false;
        
        if(doDeleteItems(channel)) {
            channel.clear();
            resetChannelCount(channel);
            bResult = true;
        }

        return bResult;
    }
    
    protected void sendBroadcast(String messageType) {
        sendBroadcast(messageType, null);
    }
    
    /**
     * The Intent's action is messageType, and the bundle's extras are attached only when a bundle
     * is given. The Context comes from the RegData singleton at send time, so a null current
     * context there would throw.
     */
    protected void sendBroadcast(String messageType, Bundle bundle) {
        Context context = RegData.getInstance().getCurrentContext();
        Intent intent = new Intent(messageType);
        
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        
        context.sendBroadcast(intent);
    }
    
    public void sendBroadcastAction(String messageType, Bundle bundle) {
        sendBroadcast(messageType, bundle);
    }

    /**
     * Same handler sequence as addChannels: setHandler, a message with what 2000 carrying the
     * task, then waitProcess. The handler must be non-null.
     */
    protected boolean deleteChannels(RssFolder folder, Handler handler) {
        boolean bResult = false;
        
        DBBatchTaskItem taskItem = new DBBatchTaskItem("Batch Delete Channels", 100, DB_BATCH_DELETE_CHANNELS);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        taskItem.setHandler(handler);
        
        handler.sendMessage(handler.obtainMessage(2000, taskItem));
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Auth info is removed for each channel in the folder before the batch delete runs, and it
     * stays removed even if doDeleteChannels then returns false.
     */
    public boolean deleteChannelsAction(RssFolder folder, Handler handler) {
        for(int channelIndex = 0; channelIndex < folder.getChannelCount(); channelIndex++) {
            RssChannel currentChannel = folder.getChannelByIndex(channelIndex);
            AuthInfo oldInfo = new AuthInfo();
            oldInfo.setId(-1); 
            oldInfo.setTag(currentChannel.getXmlURL());
            AuthManager.getInstance().deleteSingleAuthInfoAction(oldInfo);
        }
        
        return doDeleteChannels(folder, handler);
    }
    
    public boolean doDeleteChannels(RssFolder folder, Handler handler) {
        return deleteChannels(folder, handler);
    }
    
    /**
     * Declares the variable as DBTaskItem but builds a DBLoadTaskItem, so only DBTaskItem setters
     * are called here. It searches with DB_SEARCH_TAG and the folder as the item.
     */
    protected boolean searchFolder(RssFolder folder) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBLoadTaskItem("Search Items", 100, DB_SEARCH_TAG);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    public boolean searchFolderAction(RssFolder folder) {
        return searchFolder(folder);
    }
    
    /**
     * Sets search type 2 on a DB_LOAD_ITEMS task and, unlike loadItems, sets no offset, limit,
     * unread or description flags.
     */
    protected boolean searchItems(RssChannel channel, int sortType, String searchText) {
        boolean bResult = false;
        
        DBLoadTaskItem taskItem = new DBLoadTaskItem("Search Items", 100, DB_LOAD_ITEMS);
        taskItem.setTargetType(getType());
        taskItem.setSortType(sortType);
        taskItem.setSearchText(searchText);
        taskItem.setSearchType(2);
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    
    /**
     * The channel's total count grows by the parsed result object before the result type is
     * checked. For example, a total of 10 with a result "3" becomes 13, even if the type is not
     * 101. A null or non-numeric result object throws before the total is changed.
     */
    protected boolean addItems(RssChannel channel, List<? extends RssCommon> insertList) {
        boolean ret = false;
        
        DBBatchTaskItem taskItem = new DBBatchTaskItem("Batch Insert Item", 100, DB_BATCH_INSERT_ITEMS);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        taskItem.addBatchObjectList(insertList);
        
        MyTaskResult result = taskItem.waitProcess();
        int itemCount = channel.getTotalCount();
        itemCount += Integer.valueOf(result.getResultObject().toString()).intValue();
        channel.setTotalCount(itemCount);

        if(result.getResultType() == 101) {
            ret = true;
        }
        
        return ret;
    }
    
    public void addItemsAction(RssChannel channel, List<? extends RssCommon> insertList) {
        addItems(channel, insertList);
    }
    
    /**
     * Sends the news list as one DB_BATCH_UPDATE_ITEMS_FAST batch. updateItemsFastAction discards
     * the returned boolean.
     */
    protected boolean updateItemsFast(RssChannel channel, List<RssNews> newsList) {
        boolean ret = false;
        
        DBBatchTaskItem taskItem = new DBBatchTaskItem("Batch Update Item Fast", 100, DB_BATCH_UPDATE_ITEMS_FAST);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        taskItem.addBatchObjectList(newsList);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            ret = true;
        }
        
        return ret;
    }
    
    public void updateItemsFastAction(RssChannel channel, List<RssNews> newsList) {
        updateItemsFast(channel, newsList);
    }
    
    /**
     * One task carries the whole folder, including any channels doAddTagbyFolder attached to it
     * for the tag ids.
     */
    protected boolean insertTagMappingByFolder(RssFolder folder) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Insert TagMapping by Channel", 100, DB_INSERT_MAPPING_FOLDER);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Each call stores one mapping taken from the channel's current state. doAddTagbyChannel and
     * doAddTagbyNews set the parent id to the tag id before each call.
     */
    protected boolean insertTagMappingByChannel(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Insert TagMapping by Channel", 100, DB_INSERT_MAPPING_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Uses the channel's parent id as the slot for each tag id. With parent 5 and tags [2, 7], it
     * runs two inserts with parent 2 and then 7, then restores 5. It returns true whatever the
     * inserts return. If an insert throws, the parent id is not restored.
     */
    public boolean doAddTagbyChannel(RssChannel item, List<Integer> tagList) {
        boolean bResult = false;
        int cachedId = item.getParentId();
        Iterator<Integer> iter = tagList.iterator();
        
        while(iter.hasNext()) {
            item.setParentId(iter.next());
            insertTagMappingByChannel(item);
        }
        
        item.setParentId(cachedId);
        
        bResult = true;
        
        return bResult;
    }
    
    /**
     * Adds one placeholder RssChannel per tag id to the caller's folder, so the folder keeps these
     * extra entries after the call. The result of the single folder insert is what gets returned.
     */
    public boolean doAddTagbyFolder(RssFolder item, List<Integer> tagList) {
        boolean bResult = false;
        
        //Prepare folder items
        Iterator<Integer> iter = tagList.iterator();
        while(iter.hasNext()) {
            RssChannel channel = new RssChannel();
            channel.setId(iter.next());
            item.addItem(channel);
        }
        
        bResult = insertTagMappingByFolder(item);
        
        return bResult;
    }
    
    /**
     * Wraps the news id in a throwaway RssChannel, so news mappings are stored through the channel
     * operation with parent id set to each tag in turn. It returns true whatever the inserts
     * return.
     */
    public boolean doAddTagbyNews(RssNews item, List<Integer> tagList) {
        boolean bResult = false;
        
        RssChannel channelItem = new RssChannel();
        channelItem.setId(item.getId());
        Iterator<Integer> iter = tagList.iterator();
            
        while(iter.hasNext()) {
            channelItem.setParentId(iter.next());
            insertTagMappingByChannel(channelItem);
        }
        bResult = true;
        
        return bResult;
    }
    
    protected boolean clearTagMappingByFolder(RssFolder folder) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Clear TagMapping by Folder", 100, DB_CLEAR_MAPPING_TAG);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }
    
    protected boolean clearTagMappingbyChannel(RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Clear TagMapping by Channel", 100, DB_CLEAR_MAPPING_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        if(result.getResultType() == 101) {
            bResult = true;
        }
        
        return bResult;
    }

    /**
     * Chooses the clear operation by runtime type, checking RssFolder, then RssChannel, then
     * RssNews. Any other RssCommon, or null, does nothing. A news item is cleared under its own id
     * through a temporary channel, matching how doAddTagbyNews stored it.
     */
    public void clearTagMappingAction(RssCommon item) {
        if(item instanceof RssFolder) {
            clearTagMappingByFolder((RssFolder)item);
        }
        else if(item instanceof RssChannel) {
            clearTagMappingbyChannel((RssChannel)item);
        }
        else if(item instanceof RssNews) {
            RssChannel channel = new RssChannel();
            channel.setId(((RssNews)item).getId());
            clearTagMappingbyChannel(channel);
        }
    }
    
    /**
     * Same runtime-type dispatch as clearTagMappingAction, sending each type to its doAddTag
     * method. Other types and null are ignored, and the boolean results are dropped.
     */
    public void insertTagMappingAction(List<Integer> tagList, RssCommon item) {
        if(item instanceof RssFolder) {
            doAddTagbyFolder((RssFolder)item, tagList);
        }
        else if(item instanceof RssChannel) {
            doAddTagbyChannel((RssChannel)item, tagList);
        }
        else if(item instanceof RssNews) {
            doAddTagbyNews((RssNews)item, tagList);
        }
    }
    
    /**
     * Appends the found tag ids to the caller's tagList. It returns true only if the task found at
     * least one tag, however many tagList held before.
     */
    protected boolean loadTagMappingByFolder(List<Integer> tagList, RssFolder folder) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Load TagMapping by Channel", 100, DB_LOAD_MAPPING_TAG);
        taskItem.setTargetType(getType());
        taskItem.setItem(folder);
        
        MyTaskResult result = taskItem.waitProcess();
        // The result object is cast to ArrayList<Integer>, so the task must return that type. A
        // null result would throw.
        ArrayList<Integer> findTagList = (ArrayList<Integer>)result.getResultObject();
        tagList.addAll(findTagList);

        if(findTagList.isEmpty() == false) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Also appends to tagList, but tests tagList instead of the found list. A caller list that
     * already holds ids gives true even when the task finds none. A null result object throws on
     * iterator().
     */
    protected boolean loadTagMappingByChannel(List<Integer> tagList, RssChannel channel) {
        boolean bResult = false;
        
        DBTaskItem taskItem = new DBTaskItem("Load TagMapping by Channel", 100, DB_LOAD_MAPPING_CHANNEL);
        taskItem.setTargetType(getType());
        taskItem.setItem(channel);
        
        MyTaskResult result = taskItem.waitProcess();
        ArrayList<Integer> findTagList = (ArrayList<Integer>)result.getResultObject();
        Iterator<Integer> iter = findTagList.iterator();
        while(iter.hasNext()) {
            tagList.add(iter.next());
        }
        
        if(tagList.isEmpty() == false) {
            bResult = true;
        }
        
        return bResult;
    }
    
    /**
     * Handles only folders and channels. An RssNews or any other type leaves tagList unchanged,
     * and the boolean from each load is dropped.
     */
    public void loadTagMapping(List<Integer> tagList, RssCommon item) {
        if(item instanceof RssFolder) {
            loadTagMappingByFolder(tagList, (RssFolder)item);
        }
        else if(item instanceof RssChannel) {
            loadTagMappingByChannel(tagList, (RssChannel)item);
        }
    }
    
    /**
     * Zeros both counts on the object and then persists the channel with updateChannel, whose
     * result is ignored here.
     */
    protected void resetChannelCount(RssChannel channel) {
        channel.setReadCount(0);
        channel.setTotalCount(0);
        updateChannel(channel);
    }

}
