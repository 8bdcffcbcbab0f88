/*
 * Stores podcast playlists in their own SQLite file by filling the table names, column prefix and
 * version fields inherited from ChannelDB, whose query, execSQL, createIndex, begin and commit
 * helpers every statement here goes through. repair creates the folder, channel, item, tag-mapping
 * and version tables with their indexes and seeds a root folder and a version row, and DBUpgrade
 * alters an older schema. Add methods insert a row and then read back the largest id to give the
 * model object its new key. Load methods build SELECT text by concatenation and copy cursor
 * columns onto RssChannel or RssNews objects. Most methods swallow exceptions and report failure
 * as false or 0 instead of throwing.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.Calendar;

/**
 * Only the statements differ from the parent class; connection handling comes from inherited
 * helpers, so each method here depends on the fields the constructor sets.
 */
public class PlaylistDB extends ChannelDB
{
	public PlaylistDB()
	{
	    // Every table and column name below is built from these fields, so changing one renames
	    // the SQL everywhere; with the prefix "item", the column names become item_title,
	    // item_channelid and so on.
	    mDBPath = "./sdcard/talveTra/talveTra2/Podcast/";
	    mDBFilePath     = mDBPath + "Playlist.db";
	    
	    // repair writes this number into DBVersion only when that table is empty, and DBUpgrade
	    // has a step for version 1.
	    DATABASE_VERSION = 2;
	    mType           = RssType.RT_PLAYLIST;


	    mFolderTableName = "PlaylistFolder";
	    mChannelTableName = "PlaylistChannel";
	    mItemTableName = "PlaylistItem";
	    mItemFieldPrefix = "item";
	    mIndexPrefix = "playlist";
	    mTagTableName = "PlaylistTagMapping";
	}
		
	/**
	 * Runs the step for the given old version. Any version without a case, including 2, falls
	 * through and still returns true. An exception from the ALTER or the index creation is
	 * swallowed and yields false.
	 */
	@Override
	public boolean DBUpgrade(int dbVer)
	{
		boolean bRet = false;
		
		try
		{
			StringBuffer sql = new StringBuffer();
		
			// Each case runs only its own step; no case falls into the next.
			switch(dbVer)
			{
			case 1:
				sql.setLength(0);
				sql.append("ALTER table ").append(mChannelTableName).append(" ADD channel_favorites integer");
				execSQL(sql);
				createIndex(mChannelTableName, "channel_favorites");
				
				break;
			case 2:
				break;
			}
			// Reached only when the chosen step ran without throwing.
			bRet = true;
		}
		catch(Exception e)
		{	
		}
		
		return bRet;
	}
    

    
	/**
	 * Returns the next free sort position in the item's channel: the largest stored
	 * item_sort_order plus one. If the channel holds items with sort orders 0 to 4, MAX gives 4
	 * and the result is 5. For an empty channel, or if the query returns no cursor, iRet stays -1
	 * and the result is 0.
	 */
	public int GenSortOrder(RssNews news)
	{	int		iRet = -1;
		
		StringBuffer	sql = new StringBuffer();

		// The parent channel's id takes precedence over the id stored on the item, the same rule
		// addSingleItem and findExistItem use for item_channelid.
		int channelid;
		if(news.getParent() == null) {
			channelid = news.getChannelId();
		}
		else {
			channelid = news.getParent().getId();
		}

		
		RssChannel tempchannel = new RssChannel();
		tempchannel.setId(channelid);
		// The item count decides whether the MAX value is read at all, so an empty channel, where
		// MAX yields NULL, always starts at 0 rather than depending on how a NULL is read as an
		// int.
		int count = queryChannelItemCounts(tempchannel);
		
		sql.append("SELECT max(item_sort_order) ");
		sql.append(" FROM ").append(mItemTableName);
		sql.append(" WHERE ").append(mItemFieldPrefix + "_channelid").append("=").append(channelid);

		Cursor cursor = query(sql);
		// An aggregate query returns exactly one row, so this only guards against a missing
		// cursor.
		if(cursor != null && cursor.getCount() == 1)
		{
			cursor.moveToFirst();

			if(count != 0) {
				iRet = cursor.getInt(0);
			}
		}

		if(cursor != null) cursor.close();
				
		// Turns the -1 default into 0 and the stored maximum into the next position.
		iRet++;
		return iRet;
	}


	/**
	 * Inserts a channel with zero read and total counts, an empty description, sort order 0 and
	 * favorites 0. Its parent is the parent's id, or 0 when it has none. The new id is then taken
	 * from MAX(channel_id), which matches the inserted row because AUTOINCREMENT keys only grow.
	 */
	@Override
	public boolean addChannel(RssChannel channel)
	{
		boolean bRet = false;
		try
		{
			StringBuffer	sqlbuf = new StringBuffer();
			
			
			sqlbuf.append("INSERT INTO ").append(mChannelTableName).append(" (");
			sqlbuf.append("channel_title").append(",");
			sqlbuf.append("channel_rcnt").append(",");
			sqlbuf.append("channel_tcnt").append(",");
			sqlbuf.append("channel_iconid").append(",");
			sqlbuf.append("channel_parentid").append(",");
			sqlbuf.append("channel_desc").append(",");
			sqlbuf.append("channel_lastUpdateTime").append(",");
			sqlbuf.append("channel_sort_order").append(",");
			sqlbuf.append("channel_favorites");
			sqlbuf.append(") VALUES (?,?,?,?,?,?,?,?,?)");
			
	
			// The bound values follow the column list above position by position; adding a column
			// means adding both a name and a value at the same place.
			execSQL(sqlbuf,
					new Object[] { channel.getTitle(),
								   0,
								   0,
								   channel.getIconid(),
								   (channel.getParent() == null)?(0):(channel.getParent().getId()),
								   "",
								   RssUtils.getCurrentTime(),
								   0,
								   0});
			
			
			// The buffer is reused, so it must be cleared before the id lookup is written into it.
			sqlbuf.setLength(0);
			sqlbuf.append("SELECT MAX(channel_id) FROM ").append(mChannelTableName);
			
			Cursor cursor = query(sqlbuf);

			if (cursor != null && cursor.getCount() == 1) 
			{
				cursor.moveToFirst();
				channel.setId(cursor.getInt(0));
				bRet = true;
			}
			else
			{
				bRet = false;
			}
					
			if(cursor != null) cursor.close();
		}
		catch (Exception e) 
		{
			
		}
		return bRet;
	}


	/**
	 * Inserts one item and sets its id from MAX(item_id). Create time and type are always stored
	 * as 0. A sort order of -1 asks GenSortOrder for the next slot in the channel. The two
	 * branches differ only in the value bound for the page link.
	 */
	@Override
	public boolean addSingleItem(RssNews news)
	{
		boolean bRet = false;
		try
		{
			StringBuffer	sqlbuf = new StringBuffer();
			sqlbuf.setLength(0);

			
			sqlbuf.append("INSERT INTO ").append(mItemTableName).append(" (");
			sqlbuf.append(mItemFieldPrefix + "_title").append(",");
			sqlbuf.append(mItemFieldPrefix + "_htmlURL").append(",");
			sqlbuf.append(mItemFieldPrefix + "_lastUpdateTime").append(",");
			sqlbuf.append(mItemFieldPrefix + "_createTime").append(",");
			sqlbuf.append(mItemFieldPrefix + "_desc").append(",");
			sqlbuf.append(mItemFieldPrefix + "_channelid").append(",");
			sqlbuf.append(mItemFieldPrefix + "_isRead").append(",");
			sqlbuf.append(mItemFieldPrefix + "_isPreload").append(",");
			sqlbuf.append(mItemFieldPrefix + "_type").append(",");
			sqlbuf.append(mItemFieldPrefix + "_enclosure_link").append(",");
			sqlbuf.append(mItemFieldPrefix + "_enclosure_type").append(",");
			sqlbuf.append(mItemFieldPrefix + "_enclosure_leng").append(",");
			sqlbuf.append(mItemFieldPrefix + "_sort_order").append(",");
			sqlbuf.append(mItemFieldPrefix + "_folder_path").append(",");
			sqlbuf.append(mItemFieldPrefix + "_favorite").append(",");
			sqlbuf.append(mItemFieldPrefix + "_enclosure_name");
			sqlbuf.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			
			// An empty or null page link takes the else branch, because item_htmlURL is declared
			// NOT NULL in repair.
			if((news.getHtmlURL() != null) && (news.getHtmlURL().length() != 0))
			{
				execSQL(sqlbuf,
					new Object[] { news.getTitle(),
								   news.getHtmlURL(),
								   news.getLastUpdateTime(),
								   0,
								   news.getDesc(),
								   (news.getParent() == null)?(news.getChannelId()):(news.getParent().getId()),
								   (news.getIsRead() == true)?(1):(0),
								   (news.getIsPreload() == true)?(1):(0),
								   0,
								   news.getEnclosureURL(),
								   news.getEnclosureType(),
								   news.getEnclosureLength(),
								   (news.getSortOrder() == -1) ? GenSortOrder(news) : news.getSortOrder(),
								   news.getFilePath(),
								   news.getRate(),
								   news.getEnclosureName()
					});						   
			}
			else
			{
				// item_htmlURL is NOT NULL, so a placeholder link is stored
				execSQL(sqlbuf,
						new Object[] { news.getTitle(),
									   Attribute.TALVETRA_NULL_LINK,
									   news.getLastUpdateTime(),
									   0,
									   news.getDesc(),
									   (news.getParent() == null)?(news.getChannelId()):(news.getParent().getId()),
									   (news.getIsRead() == true)?(1):(0),
									   (news.getIsPreload() == true)?(1):(0),
									   0,
									   news.getEnclosureURL(),
									   news.getEnclosureType(),
									   news.getEnclosureLength(),
									   (news.getSortOrder() == -1) ? GenSortOrder(news) : news.getSortOrder(),
									   news.getFilePath(),
									   news.getRate(),
									   news.getEnclosureName()
						});		
			}
			
			// Success is recorded as soon as the insert runs, so the result is true even if the
			// following id lookup fails or throws; in that case the item keeps its previous id.
			bRet = true;
			
			// The SELECT replaces the INSERT text in the shared buffer; the insert has already run
			// at this point.
			sqlbuf.setLength(0);
			sqlbuf.append("SELECT MAX(").append(mItemFieldPrefix).append("_id) FROM ").append(mItemTableName);
			
			Cursor cursor = query(sqlbuf);

			if (cursor != null && cursor.getCount() == 1) 
			{
				cursor.moveToFirst();
				news.setId(cursor.getInt(0));
			}

			if(cursor != null) cursor.close();
			
			bRet = true;
		}
		catch(Exception e) 
		{
			
		}
		
		return bRet;
	}
	
	
	/**
	 * Looks for an item with the same enclosure link in the same channel. It returns that row's
	 * id, which it also stores on the item, or 0 when nothing matches or a query fails. If several
	 * rows match, the first one the cursor returns wins.
	 */
	@Override
	public int findExistItem(RssNews news)
	{
		int iRet = 0;
	
		try
		{
			StringBuffer	sqlbuf = new StringBuffer();
			sqlbuf.append("SELECT ").append(mItemFieldPrefix).append("_id FROM ").append(mItemTableName);
			sqlbuf.append(" WHERE ");
			// The channel is resolved the same way as on insert: the parent's id first, then the
			// item's own channel id.
			sqlbuf.append(mItemFieldPrefix + "_channelid").append("=").append((news.getParent() == null)?(news.getChannelId()):(news.getParent().getId()));
			sqlbuf.append(" AND ");
			sqlbuf.append(mItemFieldPrefix + "_enclosure_link").append("='").append(DBUtil.convertQuote(news.getEnclosureURL())).append("'");
		
			Cursor cursor = query(sqlbuf);

			if (cursor != null && cursor.getCount() != 0) 
			{
				cursor.moveToFirst();

				// An id of 0 is treated as no match; AUTOINCREMENT ids start at 1, so a real row
				// never has id 0.
				if(cursor.getInt(0) != 0)
				{
					news.setId(cursor.getInt(0));
					iRet = news.getId();
				}
			}

			if(cursor != null) cursor.close();
			
		}
		catch(Exception e)
		{
		}
		
		return iRet;
	}


	/**
	 * Adds a folder with count 0, expand flag 0, parent id 1 and type 1, then sets its id from
	 * MAX(folder_id). On a fresh database, id 1 is the root row that repair inserts first.
	 */
	@Override
	public boolean insertFolder(RssFolder folder)
	{
		boolean bRet = false;
		try
		{
			// Only the title is caller-supplied; the other four values are fixed for every folder
			// created here.
			execSQL(String.format("INSERT INTO %s (%s, %s, %s, %s, %s) VALUES (?,?,?,?,?)", 
					mFolderTableName, 
					"folder_title", 
					"folder_tcnt", 
					"folder_expand", 
					"folder_parentid", 
					"folder_type"), 
					new Object[] {folder.getTitle(), 0, 0, 1, 1});
			
			
			// AUTOINCREMENT keys only grow, so the maximum is the row just inserted.
			Cursor cursor = query(String.format("SELECT MAX(%s) FROM %s", 
						"folder_id",
						mFolderTableName));
			
			if(cursor != null && cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				folder.setId(cursor.getInt(0));
				bRet = true;
			}
			else
			{
				bRet = false;
			}

			if(cursor != null) cursor.close();
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}


	/**
	 * Matches channels by title alone, so two channels with the same title count as one; the first
	 * match's id is copied onto the argument. This method has no catch block, so query errors
	 * reach the caller.
	 */
	@Override
	public boolean isChannelExist(RssChannel channel)
	{
		boolean bRet = false;
		// Quotes in the title pass through DBUtil.convertQuote before being placed inside the
		// single-quoted literal.
		Cursor cursor = query(String.format("SELECT %s FROM %s WHERE %s='%s' LIMIT 1", 
										"channel_id",
										mChannelTableName , 
										"channel_title" , 
										DBUtil.convertQuote(channel.getTitle())));

		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			channel.setId(cursor.getInt(cursor.getColumnIndex("channel_id")));			
			bRet = true;
		}
		else
		{
			bRet = false;
		}
		
		if(cursor != null) cursor.close();
		
		return bRet;
	}


	/**
	 * Returns true when no stored row has this id together with exactly the given read, preload,
	 * channel, click, sort order, enclosure name and folder path values. That covers both a
	 * changed item and a missing id. Returns false for a null item, when an identical row exists,
	 * or when no cursor comes back. Only SQLException is caught.
	 */
	@Override
	public boolean isItemModified(RssNews news)
	{
		boolean bRet = false;
	
		try
		{
			if(news == null) return bRet;
			else
			{
				String enclosureName = news.getEnclosureName();
				String filePath = news.getFilePath();
				// Numbers go in as %d, and the two text values as quoted %s literals after quote
				// conversion.
				Cursor cursor = query(String.format("SELECT COUNT(*) FROM %s WHERE (%s=%d AND %s=%d AND %s=%d AND %s=%d AND %s=%d AND %s='%s' AND %s='%s') LIMIT 1", 
											mItemTableName , 
											mItemFieldPrefix + "_id"				, news.getId(),
											mItemFieldPrefix + "_isRead" 			, ((news.getIsRead() == true)?(1):(0)),
											mItemFieldPrefix + "_isPreload"			, ((news.getIsPreload() == true)?(1):(0)),
											mItemFieldPrefix + "_channelid" 		, news.getChannelId(),
											mItemFieldPrefix + "_click" 			, news.getClickCount(),
											mItemFieldPrefix + "_sort_order" 		, news.getSortOrder(),
											mItemFieldPrefix + "_enclosure_name"	, (enclosureName == null) ? null : DBUtil.convertQuote(enclosureName),
											mItemFieldPrefix + "_folder_path"		, (filePath == null) ? null : DBUtil.convertQuote(filePath)
											));
						
				if (cursor != null && cursor.getCount() > 0)
				{
					cursor.moveToFirst();
	
					// A count above zero means the stored row still equals the object, so it is
					// reported as unmodified.
					if(cursor.getInt(0) > 0) bRet = false;
					else bRet = true;
				}
				else
				{
					bRet = false;
				}
				
				if(cursor != null) cursor.close();
			}
		}
		catch(SQLException se)
		{
		}
		
		return bRet;
	}


	/**
	 * Appends the channels of a folder or of a virtual view to the folder object. A positive id
	 * selects the folder's direct children plus channels tagged to it in the mapping table. -2
	 * selects favorites, -3 selects channels with items updated since this time yesterday, and 0
	 * selects all channels. Returns true only when at least one row was found.
	 */
	@Override
	public boolean loadAllChannels(RssFolder folder, int sortby, String filter)
	{
		boolean bRet = false;
		
		Cursor cursor = null;

		
		try
		{
			// The sort column comes from DBUtil for the requested order; null leaves the result
			// unordered.
			String channelColumn = DBUtil.getChannelSortTypeString(RssType.RT_RSS_CHANNEL, sortby);
			StringBuffer	sqlbuf = new StringBuffer();
			sqlbuf.append("SELECT * FROM ").append(mChannelTableName);

			// Tagged channels come from the mapping table, so one channel can appear under several
			// folders besides its own parent.
			if(folder.getId() > 0)
			{
				sqlbuf.append(" WHERE (").append("channel_parentid").append("=").append(folder.getId());
				sqlbuf.append(" OR ").append("channel_id IN (SELECT ").append("channel_id FROM ").append(mTagTableName);
				sqlbuf.append(" WHERE ").append("folder_id").append("=").append(folder.getId());
				sqlbuf.append("))");
			}
			else if(folder.getId() == -2)
			{
				// Favorites is stored as an integer flag, and only the value 1 selects a channel
				// here.
				sqlbuf.append(" WHERE ").append("channel_favorites").append("=1");
			}

			else if(folder.getId() == -3)
			{
				
				// Date.getYear counts from 1900, hence the +1900. set(year, month, day) keeps the
				// current time of day. A day of 0 on the first of a month rolls back into the
				// previous month because Calendar is lenient by default.
				Calendar calendar = Calendar.getInstance();
				
				calendar.set(calendar.getTime().getYear() + 1900, 
								calendar.getTime().getMonth(),
								calendar.getTime().getDate() - 1);
				
				long timeInSecs = calendar.getTimeInMillis();
				long then = timeInSecs/1000; // one day back, in seconds

				sqlbuf.append(" WHERE ").append("channel_lastUpdateTime >=").append(then);
				sqlbuf.append(" AND ").append("channel_tcnt>0");
			}
			
			
			// With folder id 0 no WHERE clause exists yet, so the filter must open one; the other
			// ids handled above have already started a clause.
			if(filter != null && filter.length() != 0)
			{
				if(folder.getId() == 0) // 최상위 루트모션시
				{
					sqlbuf.append(" WHERE ");
				}
				else
				{
					sqlbuf.append(" AND ");
				}

				// The '!' declared as ESCAPE sits right before the filter text, so the filter's
				// first character is matched literally. For the filter "news" the clause becomes
				// channel_title like '%!news%' ESCAPE '!'.
				sqlbuf.append("channel_title").append(" like '%").append("!");
				sqlbuf.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(filter))).append("%'");
				sqlbuf.append(" ESCAPE '").append("!").append("'");
			}
			
			if(channelColumn != null)
			{
				sqlbuf.append(" ORDER BY ").append(channelColumn);
			}
			
			cursor = query(sqlbuf);

			if (cursor != null && cursor.getCount() > 0)
			{
				bRet = true;

				cursor.moveToFirst();
				
				RssChannel channel;
				
				// bRet is already true, so an exception partway through still reports success with
				// only the channels mapped so far added.
				while (!cursor.isAfterLast())
				{
					channel = new RssChannel();
					
					// Every loaded channel is typed as a playlist channel whatever table row it
					// came from.
					channel.setType(RssType.RT_PLAYLIST_CHANNEL);
					// The parent is set to the requested folder or view id, not the stored
					// channel_parentid. A channel reached through a tag or through view -2 or -3
					// therefore reports that id.
					channel.setParentId(folder.getId());
					channel.setId(cursor.getInt(cursor.getColumnIndex("channel_id")));
					channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
					channel.setReadCount(cursor.getInt(cursor.getColumnIndex("channel_rcnt")));
					channel.setTotalCount(cursor.getInt(cursor.getColumnIndex("channel_tcnt")));
					channel.setIconid(cursor.getInt(cursor.getColumnIndex("channel_iconid")));
					channel.setDesc(cursor.getString(cursor.getColumnIndex("channel_desc")));
					channel.setClickCount(cursor.getInt(cursor.getColumnIndex("channel_click")));
					channel.setFavorites(cursor.getInt(cursor.getColumnIndex("channel_favorites")));
					channel.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("channel_lastUpdateTime")));
					
					folder.addItem(channel);
					
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{	
		}
		
		// Closing sits in its own try after the main block, so the cursor is released even when
		// building or mapping the query throws.
		try
		{
			if(cursor != null) cursor.close();
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}

	
	/**
	 * Appends the items of one channel, or of all channels when its id is 0, optionally filtered
	 * by title, sorted and paged. Returns true only when rows were found.
	 */
	@Override
	public boolean loadChannelItemsWithSearch(RssChannel channel, int sortby, String filter, int type, int page, int limit, boolean isCount, boolean only)
	{
		boolean bRet = false;
		
		// Type 2 is rejected before any query runs.
		if(type == 2)
		{
			return false;
		}
		
		try
		{
			String		newsColumn = DBUtil.getNewsSortTypeString(sortby, RssType.RT_PLAYLIST_ITEM);
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("SELECT * FROM ").append(mItemTableName);
			// Id 0 becomes item_channelid>0, which covers every item with a positive channel id.
			if(channel.getId() == 0)
			{
				sqlbuf.append(" WHERE ").append(mItemFieldPrefix + "_channelid>").append(channel.getId());
			}
			else
			{
				sqlbuf.append(" WHERE ").append(mItemFieldPrefix + "_channelid=").append(channel.getId());
			}


			
			if(filter != null && filter.length() != 0)
			{
				sqlbuf.append(" AND ").append(mItemFieldPrefix + "_title").append(" like '%").append("!");
				sqlbuf.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(filter))).append("%'");
				sqlbuf.append(" ESCAPE '").append("!").append("'");
			}
			


			if(newsColumn != null)
			{
				sqlbuf.append(" ORDER BY ").append(newsColumn);
			}

			// page goes straight into OFFSET as a row count, not a page number. With limit 20 and
			// page 40, rows 41 to 60 are returned. A limit of 0 returns every matching row.
			if(limit != 0)
			{
				sqlbuf.append(" LIMIT " + limit);
				sqlbuf.append(" OFFSET " + page);
			}
			
			
			Cursor cursor = query(sqlbuf.toString());
			if(cursor != null && cursor.getCount() > 0)
			{
				// Row mapping is delegated to RssUtils.loadItems with the playlist type; the
				// second argument to addAll is passed as false.
				channel.addAll(RssUtils.loadItems(cursor, RssType.RT_PLAYLIST, only), false);
				bRet = true;
			}
			else
			{
				bRet = false;
			}
			
			if(cursor != null) cursor.close();
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}


	/**
	 * Fills a channel from its row by id and returns true only when exactly one row matches.
	 * Unlike loadAllChannels, the parent comes from the stored channel_parentid.
	 */
	@Override
	public boolean loadSingleChannel(RssChannel channel)
	{
		boolean bRet = false;
	
		try
		{
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("SELECT * FROM ").append(mChannelTableName).append(" WHERE ");
			sqlbuf.append("channel_id").append("=").append(channel.getId());

			Cursor cursor = query(sqlbuf);
			
			if (cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				channel.setType(RssType.RT_PLAYLIST_CHANNEL);
				channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
				channel.setDesc(cursor.getString(cursor.getColumnIndex("channel_desc")));
				channel.setParentId(cursor.getInt(cursor.getColumnIndex("channel_parentid")));
				channel.setTotalCount(cursor.getInt(cursor.getColumnIndex("channel_tcnt")));
				channel.setReadCount(cursor.getInt(cursor.getColumnIndex("channel_rcnt")));
				channel.setClickCount(cursor.getInt(cursor.getColumnIndex("channel_click")));
				channel.setIconid(cursor.getInt(cursor.getColumnIndex("channel_iconid")));
				channel.setFavorites(cursor.getInt(cursor.getColumnIndex("channel_favorites")));
				channel.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("channel_lastUpdateTime")));
				
				bRet = true;
			}
			
			if(cursor != null) cursor.close();
		}
		catch(SQLException se)
		{
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}

	/**
	 * Fills an item from its row by id. Integer flags become booleans when nonzero, the _favorite
	 * column becomes the rate, and _folder_path becomes the file path. Returns true only for
	 * exactly one matching row.
	 */
	@Override
	public boolean loadSingleItem(RssNews news)
	{
		boolean bRet = false;
	
		try
		{
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("SELECT * FROM ").append(mItemTableName).append(" WHERE ");
			sqlbuf.append(mItemFieldPrefix + "_id").append("=").append(news.getId());
			
			Cursor cursor = query(sqlbuf);
			
			if (cursor != null && cursor.getCount() == 1)
			{
				cursor.moveToFirst();
				// The type is set whatever the row holds, since this table only stores playlist
				// items.
				news.setType(RssType.RT_PLAYLIST_ITEM);
				news.setTitle(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_title")));
				news.setHtmlURL(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_htmlURL")));
				news.setDesc(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_desc")));
				news.setChannelId(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_channelid")));
				news.setIsRead(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_isRead")) != 0);
				news.setIsPreload(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_isPreload")) != 0);
				news.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_lastUpdateTime")));
				news.setEnclosureURL(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_enclosure_link")));
				news.setEnclosureType(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_enclosure_type")));
				news.setEnclosureLength(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_enclosure_leng")));
				news.setSortOrder(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_sort_order")));
				news.setRate(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_favorite")));
				news.setFilePath(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_folder_path")));
				news.setEnclosureName(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix + "_enclosure_name")));
				bRet = true;
			}
			else
			{
				bRet = false;
			}
			
			if(cursor != null) cursor.close();
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}
    
	
    /**
     * Counts preloaded items that share this item's enclosure link, in any channel. The condition
     * is handed to queryItemCounts as raw SQL text.
     */
    public int queryItemCountByEnclosureLink(RssNews news)
    {
    	String link = news.getEnclosureURL();
    	// The link is quote-converted before being wrapped in single quotes inside the condition.
    	String selection = mItemFieldPrefix + "_enclosure_link" + "=" + "'" + ((link == null) ? null : DBUtil.convertQuote(link)) + "'";
		
    	return queryItemCounts(selection + " AND " + mItemFieldPrefix + "_isPreload=1");
    }
	
    
	/**
	 * Renumbers a channel's items 0, 1, 2 and so on in their current sort order, closing any gaps.
	 * Stored orders 3, 7 and 9 become 0, 1 and 2. Nothing is written when the channel has no
	 * items.
	 */
	public void reSortOrder(RssChannel channel)
	{
		try
		{
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("SELECT * FROM ").append(mItemTableName);
			sqlbuf.append(" WHERE ").append(mItemFieldPrefix + "_channelid").append("=").append(channel.getId());
			sqlbuf.append(" ORDER BY ").append(mItemFieldPrefix + "_sort_order");

			Cursor cursor = query(sqlbuf);

			if (cursor != null && cursor.getCount() > 0) 
			{
				cursor.moveToFirst();

				int iId;
				// Positions restart at 0 on every call, which is also the value GenSortOrder gives
				// the first item of an empty channel.
				int iSort = 0;

				// All updates run between begin and commit. If any statement throws, the catch
				// skips commit.
				begin();

				while (!cursor.isAfterLast())
				{
					
					iId = cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix + "_id"));
		
					sqlbuf.setLength(0);
					sqlbuf.append("UPDATE ").append(mItemTableName).append(" SET ");
					sqlbuf.append(mItemFieldPrefix + "_sort_order").append("=").append(iSort);
					sqlbuf.append(" WHERE");
					sqlbuf.append(" ").append(mItemFieldPrefix + "_id").append("=").append(iId);
					
					execSQL(sqlbuf);
					
					cursor.moveToNext();
					iSort++;
				}

				commit();
			}

			if(cursor != null) cursor.close();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Creates any missing table and index, so it can run against an existing file. A root folder
	 * row is inserted only into an empty folder table, and a version row only into an empty
	 * DBVersion table. Returns true when no SQLException occurs.
	 */
	@Override
	public boolean repair()
	{
		boolean bRet = false;
		try
		{
			StringBuffer sql = new StringBuffer();
			
			sql.append("CREATE TABLE IF NOT EXISTS ")
			.append(mFolderTableName)
			.append(" (")
			.append("folder_id").append(" integer PRIMARY KEY AUTOINCREMENT,")
			.append("folder_title").append(" text NOT NULL,")
			.append("folder_tcnt").append(" integer NOT NULL,")
			.append("folder_expand").append(" integer NOT NULL,")
			.append("folder_parentid").append(" integer NOT NULL,")
			.append("folder_type").append(" integer NOT NULL")
			.append(")");
			execSQL(sql);

			createIndex(mFolderTableName, "folder_id");
			createIndex(mFolderTableName, "folder_parentid");
			
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ")
			.append(mChannelTableName)
			.append(" (")
			.append("channel_id").append(" integer PRIMARY KEY AUTOINCREMENT,")
			.append("channel_title").append(" text NOT NULL,")
			.append("channel_tcnt").append(" integer NOT NULL,")
			.append("channel_rcnt").append(" integer NOT NULL,")
			.append("channel_iconid").append(" integer NOT NULL,")
			.append("channel_parentid").append(" integer NOT NULL,")
			.append("channel_desc").append(" text,")
			.append("channel_sort_order").append(" integer,")
			.append("channel_lastUpdateTime").append(" integer,")
			.append("channel_click").append(" integer DEFAULT 0,")
			.append("channel_favorites").append(" integer DEFAULT 0)");
			execSQL(sql);
			
			createIndex(mChannelTableName, "channel_id");
			createIndex(mChannelTableName, "channel_title");
			createIndex(mChannelTableName, "channel_parentid");
			createIndex(mChannelTableName, "channel_lastUpdateTime");
			createIndex(mChannelTableName, "channel_click");
			createIndex(mChannelTableName, "channel_favorites");
			
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ")
			.append(mItemTableName)
			.append(" (")
			.append(mItemFieldPrefix + "_id").append(" integer PRIMARY KEY AUTOINCREMENT,")
			.append(mItemFieldPrefix + "_title").append(" text,")
			.append(mItemFieldPrefix + "_htmlURL").append(" text NOT NULL,")
			.append(mItemFieldPrefix + "_lastUpdateTime").append(" integer,")
			.append(mItemFieldPrefix + "_createTime").append(" integer NOT NULL,")
			.append(mItemFieldPrefix + "_desc").append(" text,")
			.append(mItemFieldPrefix + "_channelid").append(" integer NOT NULL,")
			.append(mItemFieldPrefix + "_isRead").append(" integer NOT NULL,")
			.append(mItemFieldPrefix + "_isPreload").append(" integer NOT NULL,")
			
			.append(mItemFieldPrefix + "_guid").append(" text,")
			.append(mItemFieldPrefix + "_author").append(" text,")
			.append(mItemFieldPrefix + "_subject").append(" text,")
			.append(mItemFieldPrefix + "_comments_cnt").append(" integer,")
			.append(mItemFieldPrefix + "_comments_link").append(" text,")
			.append(mItemFieldPrefix + "_favorite").append(" integer,")
						
			.append(mItemFieldPrefix + "_type").append(" integer NOT NULL,")
			
			.append(mItemFieldPrefix + "_duration"     ).append(" integer,")
			.append(mItemFieldPrefix + "_downloadTime" ).append(" integer,")
			.append(mItemFieldPrefix + "_playTime"     ).append(" integer,")
			.append(mItemFieldPrefix + "_enclosure_link").append(" text NOT NULL,")
			.append(mItemFieldPrefix + "_enclosure_type"     ).append(" text,")
			.append(mItemFieldPrefix + "_enclosure_leng").append(" integer,")
			.append(mItemFieldPrefix + "_enclosure_name").append(" text,")
			.append(mItemFieldPrefix + "_source_id"     ).append(" integer,")
			.append(mItemFieldPrefix + "_download_fileid"     ).append(" integer,")

			.append(mItemFieldPrefix + "_sort_order"     ).append(" integer,")
			.append(mItemFieldPrefix + "_folder_path"     ).append(" text,")
			.append(mItemFieldPrefix + "_click").append(" integer DEFAULT 0)");

			execSQL(sql);
			
			
			
			createIndex(mItemTableName, mItemFieldPrefix + "_id");
			createIndex(mItemTableName, mItemFieldPrefix + "_channelid");
			createIndex(mItemTableName, mItemFieldPrefix + "_createTime");
			createIndex(mItemTableName, mItemFieldPrefix + "_lastUpdateTime");
			createIndex(mItemTableName, mItemFieldPrefix + "_htmlURL");
			createIndex(mItemTableName, mItemFieldPrefix + "_guid");
			createIndex(mItemTableName, mItemFieldPrefix + "_title");
			createIndex(mItemTableName, mItemFieldPrefix + "_isRead");
			createIndex(mItemTableName, mItemFieldPrefix + "_click");
			

			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ")
			.append("DBVersion(version integer PRIMARY KEY)");
			execSQL(sql);
			
			
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ").append(mTagTableName).append(" (")
			.append("id integer PRIMARY KEY AUTOINCREMENT,")
			.append("folder_id").append(" integer NOY NULL,")
			.append("channel_id").append(" integer NOT NULL)");
			execSQL(sql);
			
			// The composite index covers folder_id and channel_id, the pair loadAllChannels looks
			// up when it collects a folder's tagged channels.
			createIndex(mTagTableName, "unique", 
					new String[] {	"folder_id", 
									"channel_id"},
									true);
			
			
			
			// On a fresh table this root row receives folder_id 1, the parent id that insertFolder
			// assigns to new folders.
			Cursor cursor = query("SELECT COUNT(*) FROM " + mFolderTableName);
			
			if(cursor != null)
			{
				cursor.moveToFirst();
				if(cursor.getInt(0) == 0)
				{
					sql.setLength(0);
					sql.append("INSERT INTO ").append(mFolderTableName).append("(")
					.append("folder_title") .append(", ")
					.append("folder_tcnt") .append(", ")
					.append("folder_expand") .append(", ")
					.append("folder_parentid") .append(", ")
					.append("folder_type") .append(")")
					.append("VALUES ('root', 0, 1, 0, 0)");
					execSQL(sql);
				}
			}
			
			if(cursor != null) cursor.close();
			
			
			// An existing version row is never changed here; only an empty table gets
			// DATABASE_VERSION.
			Cursor cursor1 = query("SELECT COUNT(*) FROM DBVersion");
			if(cursor1 != null)
			{
				cursor1.moveToFirst();
				if(cursor1.getInt(0) == 0)
				{
					sql.setLength(0);
					sql.append("INSERT INTO DBVersion(version) ").append("VALUES (").append(DATABASE_VERSION).append(")");
					execSQL(sql);
				}
			}
			
			if(cursor1 != null) cursor1.close();
			
			bRet = true;
		}
		catch(SQLException se)
		{ 
		}
		
		return bRet;
	}


	/**
	 * Writes an item's content fields, click count and sort order back to its row. The read and
	 * preload flags are only ever raised to 1 by this method, never cleared; updateSingleItem
	 * writes them in both directions.
	 */
	@Override
	public boolean syncUpdateSingleItem(RssNews news)
	{
		boolean bRet = false;
		
		try
		{
			StringBuffer sqlbuf = new StringBuffer();
			// Numbers are inlined into the text, while the six text fields use ? placeholders
			// bound in the order title, page link, description, enclosure link, enclosure type,
			// enclosure name.
			sqlbuf.append("UPDATE ").append(mItemTableName).append(" SET");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_click").append("=").append(news.getClickCount()).append(",");
			
			
			sqlbuf.append(" ").append(mItemFieldPrefix + "_title").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_htmlURL").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_lastUpdateTime").append("=").append(news.getLastUpdateTime()).append(",");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_desc").append("=?,");
						
					
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_link").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_type").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_leng").append("='").append(news.getEnclosureLength()).append("',");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_sort_order").append("=").append(news.getSortOrder()).append(",");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_name").append("=?");
			
			
			
			// A false flag adds no assignment, so the stored value is kept.
			if(news.getIsPreload()) sqlbuf.append(",").append(" ").append(mItemFieldPrefix + "_isPreload").append("=").append(1);
			if(news.getIsRead()) sqlbuf.append(",").append(" ").append(mItemFieldPrefix + "_isRead").append("=").append(1);
			
			
			sqlbuf.append(" WHERE ").append(mItemFieldPrefix + "_id").append("=").append(news.getId());

			// The array order must match the order in which the placeholders appear in the SET
			// list above.
			execSQL(sqlbuf,
					new Object[] { news.getTitle(),
								   news.getHtmlURL(),
								   news.getDesc(),
								   news.getEnclosureURL(),
								   news.getEnclosureType(),
								   news.getEnclosureName() });
			
			bRet = true;
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}


	/**
	 * Overwrites every stored channel column except the sort order with the object's values. Title
	 * and description are bound as parameters, and the rest are inlined numbers. Returns false
	 * only if an exception was thrown.
	 */
	@Override
	public boolean updateChannel(RssChannel channel)
	{
		boolean bRet = false;
	
		try
		{
			StringBuffer sqlbuf = new StringBuffer();
			// An id that matches no row updates nothing and still returns true.
			sqlbuf.append("UPDATE ").append(mChannelTableName).append(" SET ");
						
			sqlbuf.append("channel_title").append("=?,");
			sqlbuf.append("channel_iconid").append("=").append(channel.getIconid()).append(",");
			sqlbuf.append("channel_tcnt").append("=").append(channel.getTotalCount()).append(",");
			sqlbuf.append("channel_rcnt").append("=").append(channel.getReadCount()).append(",");
			sqlbuf.append("channel_parentid").append("=").append(channel.getParentId()).append(",");
			sqlbuf.append("channel_click").append("=").append(channel.getClickCount()).append(",");
			sqlbuf.append("channel_desc").append("=?,");
			sqlbuf.append("channel_lastUpdateTime").append("=").append(channel.getLastUpdateTime()).append(",");
			sqlbuf.append("channel_favorites").append("=").append(channel.getFavorites());

			sqlbuf.append(" WHERE ").append("channel_id").append("=").append(channel.getId());
			
			execSQL(sqlbuf, new Object[] { channel.getTitle(), channel.getDesc() });
			
			bRet = true;
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}


	/**
	 * Writes an item's flags, click count and content fields. Sort order, channel, folder path and
	 * favorite are left as they are. Both flags are written as 1 or 0, so this method can also
	 * clear them.
	 */
	@Override
	public boolean updateSingleItem(RssNews news)
	{
		boolean bRet = false;
			
		try
		{
			StringBuffer sqlbuf = new StringBuffer();
			sqlbuf.append("UPDATE ").append(mItemTableName).append(" SET");
			// Booleans are stored as 1 and 0, matching how loadSingleItem reads any nonzero value
			// as true.
			sqlbuf.append(" ").append(mItemFieldPrefix + "_isRead").append("=").append((news.getIsRead() == true)?(1):(0)).append(",");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_isPreload").append("=").append((news.getIsPreload() == true)?(1):(0)).append(",");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_click").append("=").append(news.getClickCount()).append(",");
			
			sqlbuf.append(" ").append(mItemFieldPrefix + "_title").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_htmlURL").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_lastUpdateTime").append("=").append(news.getLastUpdateTime()).append(",");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_desc").append("=?,");
								
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_link").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_type").append("=?,");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_leng").append("='").append(news.getEnclosureLength()).append("',");
			sqlbuf.append(" ").append(mItemFieldPrefix + "_enclosure_name").append("=?");

			
			sqlbuf.append(" WHERE ").append(mItemFieldPrefix + "_id").append("=").append(news.getId());
			
			execSQL(sqlbuf,
					new Object[] { news.getTitle(),
								   news.getHtmlURL(),
								   news.getDesc(),
								   news.getEnclosureURL(),
								   news.getEnclosureType(),
								   news.getEnclosureName() });
		
			bRet = true;
		}
		catch(Exception e)
		{
		}
		
		return bRet;
	}
	
	
	
}
