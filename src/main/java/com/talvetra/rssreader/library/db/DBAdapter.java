/*
 * Routes database calls to one of five shared adapters, chosen by the content type given to open.
 * The adapters are static, so every DBAdapter from getInstance shares the same connections while
 * each instance keeps its own type. open records that type, takes the RegData lock for it and
 * creates or reopens the matching adapter; close only releases that lock, and closeEx closes all
 * five shared adapters. Most methods forward to the active adapter unchanged.
 * clearNewsWithConditions, insertNews(RssChannel) and updateNews add batching, pruning SQL and
 * channel counter upkeep on top.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssCommon;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;

import java.util.ArrayList;

/**
 * Call open with a type before any other method: until open sets a type that getActiveDB maps, the
 * forwarding methods have no adapter to call.
 */
public class DBAdapter {
	
	public static final int RC_OK = 0;
	public static final int RC_DUPLICATE = 1;
	public static final int RC_ERROR = -1;
	
	/**
	 * Shared by every instance and created on the first open of the matching type; closeEx closes
	 * them but leaves the references set, and open reopens any reference whose isOpen is false.
	 */
	private static BaseDBAdapter mRssDB = null;
	private static BaseDBAdapter mPodcastDB = null;
	private static BaseDBAdapter mWatchDB = null;
	private static BaseDBAdapter mPlaylistDB = null;
	private static BaseDBAdapter mLibraryDB = null;
	
	/**
	 * Type given to the last open call on this instance; it picks the adapter and the lock that
	 * close releases.
	 */
	private int mType;
	
	private DBAdapter()
	{
	}
	
	/**
	 * Maps both the plain and the _CHANNEL form of each type to the same adapter; any other type,
	 * or a type whose adapter was never created, yields null.
	 */
	private BaseDBAdapter getActiveDB()
	{
		BaseDBAdapter activeDB = null;
		
		switch (mType)
		{
		case RssType.RT_RSS:
		case RssType.RT_RSS_CHANNEL:
			activeDB = mRssDB;
			break;

		case RssType.RT_PODCAST:
		case RssType.RT_PODCAST_CHANNEL:
			activeDB = mPodcastDB;
			break;
			
		case RssType.RT_WATCH:
		case RssType.RT_WATCH_CHANNEL:
			activeDB = mWatchDB;
			break;
			
		case RssType.RT_PLAYLIST:
		case RssType.RT_PLAYLIST_CHANNEL:
			activeDB = mPlaylistDB;
			break;
			
		case RssType.RT_LIBRARY:
		case RssType.RT_LIBRARY_CHANNEL:
			activeDB = mLibraryDB;
			break;
			
		}
		
		return activeDB;
	}

	/**
	 * Returns a fresh instance on each call; only mType belongs to the instance, and the adapters
	 * behind it are shared.
	 */
	public static DBAdapter getInstance()
	{
		return new DBAdapter();
	}
	
	/**
	 * begin, commit and the batched transactions in insertNews and clearNewsWithConditions all act
	 * on the one shared adapter for the type, so instances of the same type share its
	 * transactions.
	 */
	public boolean begin()
	{
		return getActiveDB().begin();
	}
	
	public String channelExists(String url)
	{
		return getActiveDB().isChannelExists(url);
	}
	
	public int clearNews(int channelId)
	{
		return getActiveDB().clearNews(channelId);
	}
	
	public int clearNews(int channelId, BaseFileDBAdapter fileDB, boolean shouldExclude)
	{
		return getActiveDB().clearNews(channelId, fileDB, shouldExclude);
	}
	
	/**
	 * Prunes one channel's items by age, by count or both, with -1 turning a condition off; when
	 * both are -1 nothing runs. Table and column names come from the type, so library types use
	 * the RPTFolder/RPTDocument tables and their folder_ and doc_ columns.
	 */
	public int clearNewsWithConditions(int channelId, long date, int count, BaseFileDBAdapter fileDB)
	{
		String newsTable = "";
		String channelTable = "";
		String readNewsColumn = "";
		String tcntField = "";
		String idColumn = "";
		String parentidColumn = "";
		String channelidColumn = "";
		String lastUpdateColumn = "";
		String rcntField = "";
		
		int res = DBAdapter.RC_OK;
		int dbtype = mType;
		
		try
		{
			switch (dbtype)
			{
				case RssType.RT_PODCAST:
				case RssType.RT_PODCAST_CHANNEL:
					newsTable = "PodcastItem";
					channelTable = "PodcastChannel";
					readNewsColumn = "item_isRead";
					tcntField = "channel_tcnt";
					idColumn = "item_id";
					parentidColumn = "channel_id";
					channelidColumn = "item_channelid";
					lastUpdateColumn = "item_lastUpdateTime";
					rcntField = "channel_rcnt";
					break;
					
				case RssType.RT_RSS:
				case RssType.RT_RSS_CHANNEL:
					newsTable = "RSSNews";
					channelTable = "RSSChannel";
					readNewsColumn = "news_isRead";
					tcntField = "channel_tcnt";
					idColumn = "news_id";
					parentidColumn = "channel_id";
					channelidColumn = "news_channelid";
					lastUpdateColumn = "news_lastUpdateTime";
					rcntField = "channel_rcnt";
					break;
					
				case RssType.RT_WATCH:
				case RssType.RT_WATCH_CHANNEL:
					newsTable = "WatchNews";
					channelTable = "WatchChannel";
					readNewsColumn = "news_isRead";
					tcntField = "channel_tcnt";
					idColumn = "news_id";
					parentidColumn = "channel_id";
					channelidColumn = "news_channelid";
					lastUpdateColumn = "news_lastUpdateTime";
					rcntField = "channel_rcnt";
					break;
					
				case RssType.RT_PLAYLIST:
				case RssType.RT_PLAYLIST_CHANNEL:
					newsTable = "PlaylistItem";
					channelTable = "PlaylistChannel";
					readNewsColumn = "item_isRead";
					tcntField = "channel_tcnt";
					idColumn = "item_id";
					parentidColumn = "channel_id";
					channelidColumn = "item_channelid";
					lastUpdateColumn = "item_lastUpdateTime";
					rcntField = "channel_rcnt";
					break;
					
				case RssType.RT_LIBRARY:
				case RssType.RT_LIBRARY_CHANNEL:
					newsTable = "RPTDocument";
					channelTable = "RPTFolder";
					readNewsColumn = "doc_isRead";
					tcntField = "folder_tcnt";
					idColumn = "doc_id";
					parentidColumn = "folder_id";
					channelidColumn = "doc_folderid";
					lastUpdateColumn = "doc_lastUpdateTime";
					rcntField = "folder_rcnt";
					break;
			}
			
			BaseDBAdapter activeDB = getActiveDB();
			boolean isOK = false;
			StringBuffer fetchSql = new StringBuffer();
			StringBuffer countSql = new StringBuffer();
			
			// 조건 체크
			if ((date != -1) || (count != -1))
			{
				// Base query selects ids of this channel's items, and each active condition is
				// ANDed on, so with both set only items that are old enough and also among the
				// surplus are removed.
				fetchSql.append("SELECT ").append(idColumn).append(" FROM ").append(newsTable).append(" WHERE ").append(channelidColumn).append("=").append(channelId);
				
				if (date != -1)
				{
					isOK = true;
					fetchSql.append(" AND ").append(lastUpdateColumn).append("<=").append(date);
				}
			
				if (count != -1)
				{
					countSql.append("SELECT ").append("COUNT(*)").append(" FROM ").append(newsTable).append(" WHERE ").append(channelidColumn).append("=").append(channelId);
					// The row count is read first to learn the surplus; when the channel holds
					// count items or fewer, isOK stays false, so a count-only call deletes
					// nothing.
					Cursor cursor = activeDB.query(countSql);
					if (cursor != null)
					{
						cursor.moveToFirst();
						
						int cnt = cursor.getInt(0);
						cursor.close();
						
						if (cnt > count)
						{
							// Picks the oldest surplus ids by ascending update time: with count
							// 100 and cnt 130 the subquery is LIMIT 30.
							isOK = true;
							fetchSql.append(" AND ").append(idColumn).append(" IN ")
										.append("(").append("SELECT ").append(idColumn)
										.append(" FROM ").append(newsTable)
										.append(" WHERE ").append(channelidColumn).append("=").append(channelId)
										.append(" ORDER BY ").append(lastUpdateColumn)
										.append(" LIMIT ").append(cnt - count).append(")");
						}
					}
				}
			
				if (isOK)
				{
					// All ids are read and the cursor closed before any delete starts.
					Cursor cursor = activeDB.query(fetchSql);
					if (cursor != null)
					{
						ArrayList<Integer> deleteIds = new ArrayList<Integer>();
						cursor.moveToFirst();
						
						while (!cursor.isAfterLast())
						{
							deleteIds.add(cursor.getInt(0));
							cursor.moveToNext();
						}
						cursor.close();
	// delete list
						int i;
						int size = deleteIds.size();
						
						if (size > 0)
						{
							// 일정 개수 이하로 삭제를 한다.
							ArrayList<Integer> idx = new ArrayList<Integer>();
							boolean bBegin = true;
							
							// Deletes in chunks of DELETE_BATCH_SIZE, each in its own transaction
							// on activeDB and, when given, fileDB; the i == size - 1 check flushes
							// a shorter last chunk.
							for (i = 0; i < size; i++)
							{
								if (bBegin)
								{
									bBegin = false;
									activeDB.begin();
									if (fileDB != null)
										fileDB.begin();
								}
								
								idx.add(deleteIds.get(i));
								
								if ((idx.size() == BaseDBAdapter.DELETE_BATCH_SIZE) || (i == size - 1))
								{
									try
									{
										activeDB.deleteNews(idx, fileDB);
									}
									finally
									{
										// Runs even if deleteNews throws: the chunk is cleared and
										// both transactions committed before the exception leaves
										// the loop for the outer catch.
										idx.clear();
										bBegin = true;
										activeDB.commit();
									
										if (fileDB != null)
											fileDB.commit();
									}
								}
							}
			               
//	매체채널의 뉴스통계를 update
							countSql.setLength(0);
							// Sets the total and the read counts (readNewsColumn = 1) by
							// recounting the table, not by subtracting the deleted ids; this runs
							// only when at least one id was found.
							countSql.append("UPDATE ").append(channelTable);
							countSql.append(" SET ").append(tcntField);
							countSql.append("=").append("(").append("SELECT ").append("COUNT(*)").append(" FROM ").append(newsTable).append(" WHERE ").append(channelidColumn).append("=").append(channelId).append("),");
				            
							countSql.append(rcntField);
							countSql.append("=").append("(").append("SELECT ").append("COUNT(*)").append(" FROM ").append(newsTable).append(" WHERE ").append(channelidColumn).append("=").append(channelId).append(" AND ").append(readNewsColumn).append("=1").append(")");
				            
							countSql.append(" WHERE ").append(parentidColumn).append("=").append(channelId);
							activeDB.execSQL(countSql);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		// res is never changed, so callers get RC_OK whether rows were deleted, nothing matched or
		// an exception was caught.
		return res;
	}
	
	/**
	 * Pair with open: the lock for mType taken there is released here, and the shared adapter
	 * stays open for other instances and later calls.
	 */
	public void close()
	{
		// close하지 않고 unlock만 한다.
		RegData.getInstance().DbUnlock(mType);
	}
	
	/**
	 * Closes every adapter created so far, whatever this instance's type, so it affects all
	 * DBAdapter instances; it does not release the RegData lock.
	 */
	public void closeEx()
	{
		if (mRssDB != null)
			mRssDB.close();
		if (mPodcastDB != null)
			mPodcastDB.close();
		if (mWatchDB != null)
			mWatchDB.close();
		if (mPlaylistDB != null)
			mPlaylistDB.close();
		if (mLibraryDB != null)
			mLibraryDB.close();
	}
	
	public boolean commit()
	{
		return getActiveDB().commit();
	}
	
	public boolean deleteChannel(int id)
	{
		// Only when mType equals RT_LIBRARY is the id passed to deleteNews; RT_LIBRARY_CHANNEL and
		// all other types call deleteChannel.
		return (mType != RssType.RT_LIBRARY) ? getActiveDB().deleteChannel(id) : getActiveDB().deleteNews(id);
	}

	public boolean deleteChannel(int id, AuthDBAdapter auth_db, BaseFileDBAdapter file_db)
	{
		// Same choice as above; the library branch drops auth_db and passes only file_db.
		return (mType != RssType.RT_LIBRARY) ? getActiveDB().deleteChannel(id, auth_db, file_db) : getActiveDB().deleteNews(id, file_db);
	}
	
	public boolean deleteChannelTag(int channelID, int tagID)
	{
		return getActiveDB().deleteChannelTag(channelID, tagID);
	}
	
	/**
	 * Deletes each listed channel one call at a time, with no transaction opened here, then the
	 * folder itself with isDeleteNews false.
	 */
	public boolean deleteFolder(int id, ArrayList<Integer> channelIDs)
	{
		int i, size = channelIDs.size();
		BaseDBAdapter dba = getActiveDB();
		
		for (i = 0; i < size; i++)
		{
			dba.deleteChannel(channelIDs.get(i));
		}
		
		return dba.deleteFolder(id, false);
	}

	public boolean deleteFolder(int id, boolean isDeleteNews)
	{
		return getActiveDB().deleteFolder(id, isDeleteNews);
	}

	public boolean deleteNews(int id)
	{
		return getActiveDB().deleteNews(id);
	}
	
	public boolean deleteTagWithChannel(int id)
	{
		return getActiveDB().deleteTagWithChannel(id);
	}
	
	public boolean deleteTagWithFolder(int id, boolean isDeleteNews)
	{
		return getActiveDB().deleteFolder(id, isDeleteNews);
	}
	
	public ArrayList<RssChannel> getAllChannelInfo(int folderId)
	{
		return getActiveDB().getAllChannelInfo(folderId);
	}

	public RssChannel getChannel(int id)
	{
		return getActiveDB().getChannel(id);
	}
	
	public RssChannel getChannelByTitle(String title)
	{
		return getActiveDB().getChannelByTitle(title);
	}

	public RssChannel getChannelByXmlURL(String xmlURL)
	{
		return getActiveDB().getChannelByXmlURL(xmlURL);
	}
	
	public int getChannelCount()
	{
		return getChannelCount(0);
	}
	
	public int getChannelCount(int folderId)
	{
		return getActiveDB().getChannelCount(folderId);
	}

	public ArrayList<Integer> getChannelId(int folderId)
	{
		return getActiveDB().getAllChannelId(folderId);
	}
    
	public int getChannelTagCount(int tagID)
	{
		return getActiveDB().getChannelTagCount(tagID);
	}
	
	public int getFolderId(String sFolderName)
	{
		return getActiveDB().getFolderId(sFolderName);
	}
	
	/**
	 * Returns the shared adapter as it is, which is null until some instance has opened a library
	 * type.
	 */
	public BaseDBAdapter getLibraryDB()
	{
		return mLibraryDB;
	}
	
	public RssNews getNews(int id)
	{
		return getActiveDB().getNews(id);
	}
	
	public int getNewsCount()
	{
		return getNewsCount(0);
	}
	
	public int getNewsCount(int folderId)
	{
		return getActiveDB().getNewsCount(folderId);
	}
	
	public BaseDBAdapter getPlaylistDB()
	{
		return mPlaylistDB;
	}

	public BaseDBAdapter getPodcastDB()
	{
		return mPodcastDB;
	}
	
	public Cursor getPodcastReltiveItems(String keyword)
	{
		return getActiveDB().getPodcastReltiveItems(keyword);
	}
	
	public BaseDBAdapter getRssDB() {
		return mRssDB;
	}
	
	public BaseDBAdapter getWatchDB()
	{
		return mWatchDB;
	}
	
	public boolean hasRelativeItems(String keyword)
	{
		return getActiveDB().hasRelativeItems(keyword);
	}

	public boolean incChannelClick(int id)
	{
		return getActiveDB().incChannelClick(id);
	}
	
	public boolean incChannelTotalCount(int channelId, int count)
	{
		return getActiveDB().incChannelTotalCount(channelId, count);
	}
	
	public boolean incDocClick(int id)
	{
		return incNewsClick(id);
	}
	
	public boolean incNewsClick(int id)
	{
		return getActiveDB().incNewsClick(id, 1);
	}
	
	public boolean incNewsClick(int id, int count)
	{
		return getActiveDB().incNewsClick(id, count);
	}
	
	public boolean insertChannel(RssChannel channel)
	{
		return getActiveDB().insertChannel(channel);
	}
	
	public int insertFolder(RssFolder folder, boolean isTemporary)
	{
		return getActiveDB().insertFolder(folder, isTemporary);
	}
	
	/**
	 * Inserts every item of the channel, flags each with setIsNew according to whether insertNews
	 * returned 0, and returns how many were new; an empty channel opens no transaction and returns
	 * 0.
	 */
	public int insertNews(RssChannel channel)
	{
		BaseDBAdapter activeDB = getActiveDB();
		boolean bBegin = true;
		int count = 0;
		
		for (int i = 0; i < channel.size(); i++)
		{
			if (bBegin)
			{
				activeDB.begin();
				bBegin = false;
			}
			
			RssNews news = channel.get(i);
			// Parent and channel id are set on each item before the insert.
			news.setParent(channel);
			news.setChannelId(channel.getId());
			
			if (activeDB.insertNews(news, false) == 0)
			{
				count++;
				news.setIsNew(true);
			}
			else
				news.setIsNew(false);
			
			// Commits at i = INSERT_BATCH_SIZE, then after every further INSERT_BATCH_SIZE items,
			// and after the last item. With a size of 50 the first transaction holds items 0 to 50
			// (51 items) and later ones 50 each; a one-item channel commits at i = 0.
			if ((i != 0 && i % BaseDBAdapter.INSERT_BATCH_SIZE == 0) || i == channel.size() - 1)
			{
				activeDB.commit();
				bBegin = true;
			}
		}
		
		// Channel counters are updated once, after all batches are committed, and only when
		// something new was stored.
		if (count > 0)
		{
			activeDB.incChannelTotalCount(channel.getId(), count);   			
			activeDB.updateChannelLastUpdateTime(channel.getId());
		}
		
		return count;
	}

	public int insertNews(RssNews news, boolean ignore)
	{
		return getActiveDB().insertNews(news, ignore);
	}

	public boolean insertTag(int channelID, ArrayList<Integer> tagIDs)
	{
		return getActiveDB().insertTag(channelID, tagIDs);
	}
	
	public boolean insertTagEx(int channelID)
	{
		return getActiveDB().insertTagEx(channelID);
	}
	
	public boolean isOpen()
	{
		// Returns false when getActiveDB finds no adapter.
		return getActiveDB() != null ? getActiveDB().isOpen() : false;
	}
	
	public Cursor loadChannel(int folderId, String keyword, int sort)
	{
		return loadChannel(folderId, keyword, sort, 0);
	}
	
	public Cursor loadChannel(int folderId, String keyword, int sort, int tagId)
	{
		// With mType RT_LIBRARY the same arguments go to loadNews; other types load channels.
		return (mType != RssType.RT_LIBRARY) ? getActiveDB().loadChannel(folderId, keyword, sort, tagId) : getActiveDB().loadNews(folderId, keyword, sort, tagId);
	}
	
	public ArrayList<RssCommon> loadChannelById(ArrayList<Integer> channelIds)
	{
		return getActiveDB().loadChannelById(channelIds);
	}
	
	public Cursor loadFolder(boolean isMergeAll)
	{
		return getActiveDB().loadFolder(isMergeAll);
	}

	public Cursor loadNews(int channelId, String keyword, int sort)
	{
		return getActiveDB().loadNews(channelId, keyword, sort);
	}
	
	public Cursor loadNews(int channelId, String keyword, int sort, int tagId)
	{
		return getActiveDB().loadNews(channelId, keyword, sort, tagId);
	}

	public ArrayList<Integer> loadTag(int channelID)
	{
		return getActiveDB().loadTag(channelID);
	}
	
	/**
	 * Type and RegData lock are set before the switch, so the lock is taken even for an unknown
	 * type that returns false. An existing adapter is reused and reopened only when isOpen is
	 * false, so res stays true when it is already open.
	 */
	public boolean open(int db)
	{
		boolean res = true;
		
		mType = db;
		RegData.getInstance().DbLock(mType);
		
		switch (db)
		{
		case RssType.RT_RSS:
		case RssType.RT_RSS_CHANNEL:
			if (mRssDB == null)
			{
				mRssDB = new RssDBAdapter();
				res = mRssDB.open();
			}
			else
			{
				if (!mRssDB.isOpen())
				{
					res = mRssDB.open();
				}
			}
			break;

		case RssType.RT_PODCAST:
		case RssType.RT_PODCAST_CHANNEL:
			if (mPodcastDB == null)
			{
				mPodcastDB = new PodcastDBAdapter();
				res = mPodcastDB.open();
			}
			else
			{
				if (!mPodcastDB.isOpen())
					res = mPodcastDB.open();
			}
			break;

		case RssType.RT_WATCH:
		case RssType.RT_WATCH_CHANNEL:
			if (mWatchDB == null)
			{
				mWatchDB = new WatchDBAdapter();
				res = mWatchDB.open();
			}
			else
			{
				if (!mWatchDB.isOpen())
					res = mWatchDB.open();
			}
			break;
			
		case RssType.RT_PLAYLIST:
		case RssType.RT_PLAYLIST_CHANNEL:
			if (mPlaylistDB == null)
			{
				mPlaylistDB = new PlaylistDBAdapter();
				res = mPlaylistDB.open();
			}
			else
			{
				if (!mPlaylistDB.isOpen())
					res = mPlaylistDB.open();
			}
			break;
			
		case RssType.RT_LIBRARY:
		case RssType.RT_LIBRARY_CHANNEL:
			if (mLibraryDB == null)
			{
				mLibraryDB = new LibraryDBAdapter();
				res = mLibraryDB.open();
			}
			else
			{
				if (!mLibraryDB.isOpen())
					res = mLibraryDB.open();
			}
			break;
			
		default:
			res = false;
			break;
		}
		
		return res;
	}
	
	public void reorganize()
	{
		getActiveDB().reorganize();
	}
	
	public boolean updateChannelLastUpdateTime(int id)
	{
		return getActiveDB().updateChannelLastUpdateTime(id);
	}
	
	public boolean updateChannelProperties(RssChannel channel)
	{
		return getActiveDB().updateChannelProperties(channel);
	}

	public void updateEnclosureLength(long length, int id)
	{
		getActiveDB().updateEnclosureLength(length, id);
	}
	
	public boolean updateFolder(RssFolder folder)
	{
		return getActiveDB().updateFolder(folder);
	}
	
	public boolean updateNews(RssNews news)
	{
		// Reads the stored copy first to learn the previous read flag. When the update turns an
		// unread item read, the channel read count is refreshed and that call's result is returned
		// instead of the update's.
		RssNews temp = getActiveDB().getNews(news.getId());
		boolean isRead = temp.getIsRead();
		boolean res = getActiveDB().update(news);
		
		if (!isRead && news.getIsRead())
		{
			return getActiveDB().updateChannelReadCount(news.getChannelId());
		}
		else
			return res;
	}

	public boolean updateNewsPreloadStatus(int id, boolean status)
	{
		return getActiveDB().updateNewsPreloadStatus(id, status);
	}

	public boolean updateNewsReadStatus(int id, int channelID, boolean bNewsRead)
	{
		return getActiveDB().updateNewsReadStatus(id, channelID, bNewsRead);
	}
}
