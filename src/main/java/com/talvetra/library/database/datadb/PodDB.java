/*
 * Stores podcast folders, channels and episode items in a SQLite database by giving the inherited
 * ChannelDB podcast table names, paths and a schema version, then overriding its create, load,
 * update and delete operations with hand-built SQL. Every statement runs through the inherited
 * execSQL and query helpers, and many methods catch every exception and report the outcome as a
 * boolean. Inserts find the new row's id by reading MAX of the id column right after inserting,
 * and lookups copy matched ids and counts back into the model objects passed in. repair builds the
 * schema and seeds the root folder and version rows, DBUpgrade adds columns to an older file, and
 * deleteChannelItems picks items outside a retention window and hands them to deleteItemsFast.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class PodDB extends ChannelDB {
	/**
	 * Points the shared ChannelDB fields at the podcast store; every query below builds its SQL
	 * from these table names, so they must be set before any other method runs.
	 */
	public PodDB() {
		super();
		
		mDBPath = "./sdcard/talveTra/talveTra2/Podcast/";
		mDBFilePath = mDBPath + "Podcast.db";
		
		// Version 2 is what repair records in DBVersion for a new file, and DBUpgrade brings a
		// version 1 file up to it.
		DATABASE_VERSION = 2;
		mType = RssType.RT_PODCAST;
		
		mFolderTableName = "PodcastFolder";
		mChannelTableName = "PodcastChannel";
		mItemTableName = "PodcastItem";
		// Many queries here write literal item_ column names next to ones built from this prefix,
		// so both spellings only agree while the prefix stays "item".
		mItemFieldPrefix = "item";
		mIndexPrefix = "podcast";
		// Mapping table of folder_id and channel_id pairs that lets a channel appear in folders
		// other than its parent; loadAllChannels reads it and repair creates it.
		mTagTableName = "PodcastTagMapping";
	}
	
	/**
	 * Upgrades from oldVersion step by step; only version 1 has work to do, adding the favourites
	 * column and its index, while any other version changes nothing and still returns true. Any
	 * exception, such as the column already existing, makes the result false.
	 */
	@Override
	public boolean DBUpgrade(int oldVersion) {
		boolean bRc = false;
		
		try {
			StringBuffer sb = new StringBuffer();
			switch (oldVersion) {
				case 1:{
					sb.setLength(0);
					// For the podcast tables this builds "ALTER table PodcastChannel ADD
					// channel_favorites integer".
					sb.append("ALTER table ").append(mChannelTableName).append(" ADD ").append("channel_favorites").append(" integer");
					execSQL(sb);
					
					createIndex(mChannelTableName, "channel_favorites");
					break;
				}
			}
			
			bRc = true;
    	} catch (Exception e) {
    	}
		
		return bRc;
	}
	
	/**
	 * Inserts a channel with zeroed read and total counts, parent id -1, favourites 0 and the
	 * current time as last update, then writes the new row id back into channel. Returns true only
	 * when that id lookup finds a row.
	 */
	@Override
	public boolean addChannel(RssChannel channel) {
    	boolean bRc = false;
    	
    	try {
    		StringBuffer sb = new StringBuffer();
			sb.append("INSERT INTO ").append(mChannelTableName+ "(")
				.append("channel_title,")
				.append("channel_rcnt,")
				.append("channel_tcnt,")
				.append("channel_xmlURL,")
				.append("channel_htmlURL,")
				.append("channel_lastUpdateTime,")
				.append("channel_parentid,")
				.append("channel_desc,")
				.append("channel_filepath,")
				.append("channel_iTunesAuthor,")
				.append("channel_kind,")
				.append("channel_favorites") 
				.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			execSQL(sb, new Object[] {
					channel.getTitle(),
					0,
					0,
					channel.getXmlURL(),
					channel.getHtmlURL(),
					Long.valueOf(RssUtils.getCurrentTime()),
					-1,
					channel.getDesc(),
					channel.getFilePath(),
					channel.getItunesAuthor(),
					channel.getType(),
					0
					});
			
			// The new id is taken as the largest channel_id, which relies on AUTOINCREMENT giving
			// the row just inserted the highest id.
			sb.setLength(0);
			sb.append("SELECT MAX(").append("channel_id").append(") FROM ").append(mChannelTableName);
			
			Cursor cursor = query(sb);

			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				
				channel.setId(cursor.getInt(0));	// MAX(channel_id) is in field 0
				
				bRc = true;
			}
			
			if (cursor != null) {
				cursor.close();
			}
    	}
    	catch (Exception e) {
    	}
    	
    	return bRc;
    }
	
	/**
	 * Inserts one episode for its channel and sets its id and isNew flag. A null HTML link and an
	 * empty enclosure link are stored as the TALVETRA_NULL_LINK marker, because both columns are
	 * NOT NULL and findExistItem matches on that marker.
	 */
	@Override
	public boolean addSingleItem(RssNews news) {
		boolean bRc = false;

		try {
			StringBuffer sb = new StringBuffer();

			sb.setLength(0);
			sb.append("INSERT INTO ").append(mItemTableName+ " (")
				.append(mItemFieldPrefix+ "_title,")
				.append(mItemFieldPrefix+ "_htmlURL,")
				.append(mItemFieldPrefix+ "_lastUpdateTime,")
				.append(mItemFieldPrefix+ "_createTime,")
				.append(mItemFieldPrefix+ "_desc,")
				.append(mItemFieldPrefix+ "_channelid,")
				.append(mItemFieldPrefix+ "_isRead,")
				.append(mItemFieldPrefix+ "_enclosure_link,")
				.append(mItemFieldPrefix+ "_enclosure_type,")
				.append(mItemFieldPrefix+ "_enclosure_leng,")
				.append(mItemFieldPrefix+ "_enclosure_name,")
				.append(mItemFieldPrefix+ "_type,")
				.append(mItemFieldPrefix+ "_isPreload")
				.append(") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			
			// The channel id comes from the parent channel when one is attached, otherwise from
			// the item's own channel id. An empty enclosure name becomes a single space,
			// createTime and type are stored as 0, and a null enclosure URL or name makes equals
			// throw, which the catch turns into false.
			execSQL(sb, new Object[] {
					news.getTitle(),
					news.getHtmlURL() == null ? Attribute.TALVETRA_NULL_LINK : news.getHtmlURL(),
					Long.valueOf(news.getLastUpdateTime()),
					0,
					news.getDesc(),
					news.getParent() == null ? news.getChannelId() : news.getParent().getId(),
					news.getIsRead() ? 1 : 0,
					news.getEnclosureURL().equals("") ? Attribute.TALVETRA_NULL_LINK : news.getEnclosureURL(),
					news.getEnclosureType(),
					Long.valueOf(news.getEnclosureLength()),
					news.getEnclosureName().equals("") ? " " : news.getEnclosureName(),
					0,
					news.getIsPreload() ? 1 : 0
					});

			// Success is reported once the insert has run, whether or not the id lookup below
			// finds a row.
			bRc = true;
			
			sb.setLength(0);
			sb.append("SELECT MAX(").append("item_id").append(") FROM ").append(mItemTableName);
			
			Cursor cursor = query(sb);

			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				
				news.setId(cursor.getInt(0));	// MAX(item_id) is in field 0
			}
			
			if (cursor != null) {
				cursor.close();
			}
			
			news.setIsNew(true);
			
			bRc = true;
		} catch (Exception e) {
		}
		
		return bRc;
	}
	
	/**
	 * Does nothing and always returns false.
	 */
	public boolean deleteFileContent(RssNews news) {
		return false;
	}

	/**
	 * Deletes every item in list with one statement keyed on item ids. Returns false without
	 * touching the database for a null or empty list or when the store's type is RT_LIBRARY.
	 */
	public boolean deleteItemsFast(List<RssNews> list) {
		boolean bRc = false;

		if (list == null)
			return bRc;

		if (list.size() == 0)
			return bRc;

		if (mType == RssType.RT_LIBRARY)
			return bRc;

		RssNews news = list.get(0);
		
		String sql = String.format("DELETE FROM %s WHERE %s IN(", mItemTableName, mItemFieldPrefix+ "_id");

		for (RssNews tempNews : list) {
			sql += tempNews.getId() + ",";
		}
		
		// The trailing comma is cut before closing the list; ids 3, 7 and 9 give "DELETE FROM
		// PodcastItem WHERE item_id IN(3,7,9)".
		sql = sql.substring(0, sql.lastIndexOf(",")) + ")";

		execSQL(sql);

		bRc = true;

		return bRc;
	}
	
	@Override
	public int findExistItem(RssNews newNews) {
		int newsId = 0;

		// A null link becomes the same "talvetraNullLink" marker addSingleItem stores. Only link,
		// channel id and enclosure link are compared. The match's id is also written into newNews,
		// and 0 means no match.
		String sql = String.format(
				"SELECT %s FROM %s WHERE %s='%s' AND %s=%d AND %s='%s' LIMIT 1",
				mItemFieldPrefix+ "_id",
				mItemTableName,
				mItemFieldPrefix+ "_htmlURL",
				newNews.getHtmlURL() == null ? Attribute.TALVETRA_NULL_LINK : DBUtil.convertQuote(newNews.getHtmlURL()),
				mItemFieldPrefix+ "_channelid",
				newNews.getChannelId(),
				mItemFieldPrefix+ "_enclosure_link",
				"".equals(newNews.getEnclosureURL()) ? Attribute.TALVETRA_NULL_LINK : DBUtil.convertQuote(newNews.getEnclosureURL()));

		Cursor cursor = query(sql);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();

			newNews.setId(cursor.getInt(0));
			
			newsId = newNews.getId();
		}

		if (cursor != null) {
			cursor.close();
		}

		return newsId;
	}
	
	/**
	 * Counts preloaded items that share this item's enclosure link by passing the where-clause to
	 * queryItemCounts. A null enclosure URL is concatenated as the text null, so the clause
	 * becomes item_enclosure_link='null'.
	 */
	public int queryItemCountByEnclosureLink(RssNews news) {
		int itemCount = 0;
		
		String enclosureSelection = "item_enclosure_link='"
				+ (news.getEnclosureURL() == null ? null : DBUtil.convertQuote(news.getEnclosureURL())) + "'";
		
		itemCount = queryItemCounts(enclosureSelection + " AND item_isPreload=" + 1);
		
		return itemCount;
	}
	
	/**
	 * Looks for a channel with the same title and feed URL; on a match it copies the stored id,
	 * read count and total count into newChannel and returns true. A null feed URL is formatted as
	 * the text null inside the quotes.
	 */
	@Override
	public boolean isChannelExist(RssChannel newChannel) {
    	boolean isExist = false;
    	
    	String sql = String.format(
    		"SELECT %s, %s, %s FROM %s WHERE %s='%s' AND %s='%s' LIMIT 1",
    		"channel_id",
    		"channel_rcnt",
    		"channel_tcnt",
    		mChannelTableName,
    		"channel_title",
    		DBUtil.convertQuote(newChannel.getTitle()),
    		"channel_xmlURL",
    		newChannel.getXmlURL() == null ? null : DBUtil.convertQuote(newChannel.getXmlURL()));
    	
    	Cursor cursor = query(sql);
    	
    	if (cursor != null && cursor.getCount() > 0) {
    		cursor.moveToFirst();
    		
    		int id = cursor.getInt(cursor.getColumnIndex("channel_id"));
    		int read = cursor.getInt(cursor.getColumnIndex("channel_rcnt"));
    		int total= cursor.getInt(cursor.getColumnIndex("channel_tcnt"));
    		
    		isExist = true;
    		newChannel.setId(id);
    		newChannel.setTotalCount(total);
    		newChannel.setReadCount(read);
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    	
		return isExist;
	}	
    	
	/**
	 * Fills folderAll with one RssChannel per matching row and returns true only when at least one
	 * row was found. The folder id picks the filter: a positive id, 0 for no filter, -2 for
	 * favourites or -3 for recently updated. The search text and sort order are appended after it.
	 */
	@Override
	public boolean loadAllChannels(RssFolder folderAll, int flip, String search) {
    	boolean bRc = false;
    	
    	Cursor cursor = null;
    	
    	try {
    		// SORT ORDER
			String sort = DBUtil.getChannelSortTypeString(RssType.RT_RSS_CHANNEL, flip);
			
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(mChannelTableName);
			
			// A positive id matches channels whose parent is the folder plus those tagged to it in
			// the mapping table, so a channel can appear in several folders.
			if (folderAll.getId() > 0) {
				sb.append(" WHERE (").append("channel_parentid").append("=").append(folderAll.getId())
				.append(" OR ").append("channel_id").append(" IN ")
				.append("(")
				.append("SELECT ").append("channel_id").append(" FROM ").append(mTagTableName)
				.append(" WHERE ").append("folder_id").append("=").append(folderAll.getId())
				.append("))");
			} else if (folderAll.getId() == -2) {
				// Favourites
				sb.append(" WHERE ").append("channel_favorites").append("=").append(1);
			} else if (folderAll.getId() == -3) {
				// Recently updated
				Calendar calToday = Calendar.getInstance();
				
				// Yesterday
				int year = calToday.getTime().getYear() + 1900;
				int month= calToday.getTime().getMonth();
				int day  = calToday.getTime().getDate() - 1;
				
				// Calendar.set keeps the current time of day and is lenient, so on the 1st the day
				// value 0 rolls back to the last day of the previous month; the cutoff is
				// therefore about 24 hours ago. For example, 10:00 on 1 March gives 10:00 on the
				// last day of February.
				calToday.set(year, month, day);
				
				long lTimeStamp = calToday.getTimeInMillis() / 1000;
				
				// Recently updated means last updated at or after that cutoff, counted in seconds,
				// and holding at least one item.
				sb.append(" WHERE ").append("channel_lastUpdateTime").append(" >=").append(lTimeStamp)
				.append(" AND ").append("channel_tcnt").append(">").append(0);
			}
			
			// Only folder id 0 has no WHERE clause yet, so the search filter opens one there and
			// is joined with AND for every other id.
			if (search != null && search.length() != 0) {
				if (folderAll.getId() == 0) {
					sb.append(" WHERE ");
				} else {
					sb.append(" AND ");
				}
			
				// The search text has its quotes converted and goes through checkPercentageChar,
				// then is matched anywhere in the title with '!' declared as the LIKE escape
				// character.
				sb.append("channel_title").append(" like '%").append("!")
					.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(search))).append("%' ESCAPE '").append("!").append("'");
			}
				
			if (sort != null) {
				sb.append(" ORDER BY ").append(sort);
			}
			
			cursor = query(sb);

			if (cursor != null && cursor.getCount() > 0) {
				bRc = true;
				
				cursor.moveToFirst();
				
				while (!cursor.isAfterLast()) {
					RssChannel channel = new RssChannel();
					
					channel.setType(RssType.RT_PODCAST_CHANNEL);
					// Each loaded channel takes the requested folder's id as its parent, including
					// the virtual -2 and -3 folders and folders reached only through the tag
					// table.
					channel.setParentId(folderAll.getId());
					
					channel.setId(cursor.getInt(cursor.getColumnIndex("channel_id")));
					channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
					channel.setXmlURL(cursor.getString(cursor.getColumnIndex("channel_xmlURL")));
					channel.setTotalCount(cursor.getInt(cursor.getColumnIndex("channel_tcnt")));
					channel.setReadCount(cursor.getInt(cursor.getColumnIndex("channel_rcnt")));
					channel.setHtmlURL(cursor.getString(cursor.getColumnIndex("channel_htmlURL")));
					channel.setClickCount(cursor.getInt(cursor.getColumnIndex("channel_click")));
					channel.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("channel_lastUpdateTime")));
					channel.setFilePath(cursor.getString(cursor.getColumnIndex("channel_filepath")));
					channel.setItunesAuthor(cursor.getString(cursor.getColumnIndex("channel_iTunesAuthor")));
					channel.setFavorites(cursor.getInt(cursor.getColumnIndex("channel_favorites")));
					
					folderAll.addItem(channel);

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

    	return bRc;		
    }

	/**
	 * Adds one page of a channel's items to it. When searchWhere is 2 the work goes to searchNews,
	 * which matches several keywords against title and description; otherwise the search text is
	 * matched against titles only, optionally limited to unread items, sorted by
	 * DBUtil.getNewsSortTypeString. Returns true only when rows were loaded.
	 */
	@Override
	public boolean loadChannelItemsWithSearch(RssChannel channel, int flip, String search, int searchWhere, int pageNumber, int pageSize, boolean isLoadOnlyUnreadNews, boolean isDescOrCont) {
		boolean bRc = false;

		if (searchWhere == 2) {
			bRc = searchNews(channel, search);
		} else {
			try {
				String sort = DBUtil.getNewsSortTypeString(flip, RssType.RT_PODCAST);

				StringBuffer sb = new StringBuffer();
				sb.append("SELECT * FROM ").append(mItemTableName);
				
				// Channel id 0 means all channels
				if (channel.getId() == 0) {
					sb.append(" WHERE ").append("item_channelid").append(">").append(channel.getId());
				} else {
					sb.append(" WHERE ").append("item_channelid").append("=").append(channel.getId());
				}
				
				if (search != null && search.length() != 0) {
					sb.append(" AND ").append("item_title")
						.append(" like '%").append("!")
						.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(search))).append("%' ESCAPE '").append("!").append("'");
				}
				
				if (isLoadOnlyUnreadNews) {
					// item_isRead is an integer column, and SQLite's type affinity lets the text
					// '0' match it.
					sb.append(" AND ").append("item_isRead").append(" = '0'");
				}
				
				if (sort != null) {
					sb.append(" ORDER BY ").append(sort);
				}
				
				// pageSize 0 loads everything. pageNumber is used directly as the number of rows
				// to skip, so pageSize 20 with pageNumber 40 returns rows 41 to 60.
				if (pageSize != 0) {
					sb.append(" LIMIT " + pageSize);
					sb.append(" OFFSET " + pageNumber);
				}

				Cursor cursor = query(sb.toString());

				if (cursor != null && cursor.getCount() > 0) {
					// RssUtils.loadItems turns the rows into podcast items, and isDescOrCont is
					// passed on to it; channel.addAll then adds them with false as its second
					// argument.
					ArrayList<RssNews> list = RssUtils.loadItems(cursor, RssType.RT_PODCAST, isDescOrCont);

					channel.addAll(list, false);

					bRc = true;
				}

				if (cursor != null) {
					cursor.close();
				}
			}
			catch (Exception e) {
			}
		}

		return bRc;
	}
	
    /**
     * Reloads the channel row whose id is already set on channel and overwrites its fields,
     * forcing the type to RT_PODCAST_CHANNEL. Returns true only when exactly one row has that id.
     */
    @Override
    public boolean loadSingleChannel(RssChannel channel) {
    	boolean bRc = false;
    	
    	try {
    		StringBuffer sb = new StringBuffer();
    		sb.append("SELECT * FROM ").append(mChannelTableName)
    			.append(" WHERE ").append("channel_id").append("=").append(channel.getId());
    		
    		Cursor cursor = query(sb);
    		
    		if (cursor.getCount() == 1) {
    			bRc = true;
    			
    			cursor.moveToFirst();
    			
    			channel.setType(RssType.RT_PODCAST_CHANNEL);
    			channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
    			channel.setXmlURL(cursor.getString(cursor.getColumnIndex("channel_xmlURL")));
    			channel.setHtmlURL(cursor.getString(cursor.getColumnIndex("channel_htmlURL")));
    			channel.setDesc(cursor.getString(cursor.getColumnIndex("channel_desc")));
    			channel.setTotalCount(cursor.getInt(cursor.getColumnIndex("channel_tcnt")));
    			channel.setReadCount(cursor.getInt(cursor.getColumnIndex("channel_rcnt")));
    			channel.setClickCount(cursor.getInt(cursor.getColumnIndex("channel_click")));
    			channel.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("channel_lastUpdateTime")));
    			channel.setFilePath(cursor.getString(cursor.getColumnIndex("channel_filepath")));
    			channel.setFavorites(cursor.getInt(cursor.getColumnIndex("channel_favorites")));

    			bRc = true;
    		}
    		
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	catch (Exception e) {
    	}
    	
    	return bRc;
	}

    /**
     * Reloads the item row whose id is already set on news. The stored 0/1 flags become booleans,
     * and links stored as TALVETRA_NULL_LINK come back as that marker.
     */
    @Override
    public boolean loadSingleItem(RssNews news) {
		boolean bRc = false;

		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(mItemTableName).append(" WHERE ")
					.append("item_id").append("=")
					.append(news.getId());
			
			Cursor cursor = query(sb);

			if (cursor != null && cursor.getCount() == 1) {
				bRc = true;

				cursor.moveToFirst();

				news.setType(RssType.RT_PODCAST_ITEM);
				news.setTitle(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix+ "_title")));
				news.setHtmlURL(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix+ "_htmlURL")));
				news.setDesc(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix+ "_desc")));
				news.setParentId(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix+ "_channelid")));
				news.setClickCount(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix+ "_click")));
				news.setIsPreload(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix+ "_isPreload")) == 1);
				news.setIsRead(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix+ "_isRead")) == 1);
				news.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix+ "_lastUpdateTime")));
				news.setEnclosureURL(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix+ "_enclosure_link")));
				news.setEnclosureType(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix+ "_enclosure_type")));
				news.setEnclosureLength(cursor.getInt(cursor.getColumnIndex(mItemFieldPrefix+ "_enclosure_leng")));
				news.setEnclosureName(cursor.getString(cursor.getColumnIndex(mItemFieldPrefix+ "_enclosure_name")));

				bRc = true;
			}

			if (cursor != null) {
				cursor.close();
			}
		}
		catch (Exception e) {
		}

		return bRc;
	}
	
	/**
	 * Creates any missing tables and indexes, then seeds the root folder and the version row.
	 * Every CREATE uses IF NOT EXISTS and each seed is guarded by a count, so running it again
	 * keeps existing data. Only SQLException is caught, so other exceptions reach the caller.
	 */
	@Override
	public boolean repair() {
    	boolean bRc = false;
    	
    	try {
    		// Folder Table
    		StringBuffer sb = new StringBuffer();
    		// folder_parentid links folders into a tree; the root folder seeded below has parent
    		// 0.
    		sb.append("CREATE TABLE IF NOT EXISTS ").append(mFolderTableName).append(" (").append("folder_id integer PRIMARY KEY AUTOINCREMENT,")
    			.append("folder_title text NOT NULL,")
    			.append("folder_rcnt integer NOT NULL,")
    			.append("folder_tcnt integer NOT NULL,")
    			.append("folder_expand integer NOT NULL,")
    			.append("folder_parentid integer NOT NULL,")
    			.append("folder_type integer NOT NULL)");
    		execSQL(sb);
    		createIndex(mFolderTableName, "folder_id");
    		createIndex(mFolderTableName, "folder_parentid");
    		
    		// Channel Table
    		sb.setLength(0);
    		sb.append("CREATE TABLE IF NOT EXISTS ")
    		.append(mChannelTableName)
    		.append(" (")
    		.append("channel_id integer PRIMARY KEY AUTOINCREMENT,")
    		.append("channel_title text NOT NULL,")
    		.append("channel_rcnt integer NOT NULL,")
    		.append("channel_tcnt integer NOT NULL,")
    		.append("channel_xmlURL text NOT NULL,")
    		.append("channel_htmlURL text,")
    		.append("channel_pubDate integer,")
    		.append("channel_lastUpdateTime integer,")
    		.append("channel_lastPNewsTime integer,")
    		.append("channel_parentid integer NOT NULL,")
    		.append("channel_setUtime integer,")
    		.append("channel_desc text,")
    		.append("channel_kind ingeter NOT NULL,")
    		.append("channel_filepath text,")
    		.append("channel_source_id integer,")
    		.append("channel_iTunesAuthor text,")
    		.append("channel_iTunesImage text,")
    		.append("channel_iTunesSubtitle text,")
    		.append("channel_iTunesSummary text,")
    		.append("channel_click integer DEFAULT 0,")
    		.append("channel_favorites integer)");
    		
    		execSQL(sb);
    		
    		createIndex(mChannelTableName, "channel_id");
    		createIndex(mChannelTableName, "channel_title");
    		createIndex(mChannelTableName, "channel_parentid");
    		createIndex(mChannelTableName, "channel_xmlURL");
    		createIndex(mChannelTableName, "channel_lastUpdateTime");
    		createIndex(mChannelTableName, "channel_click");
    		createIndex(mChannelTableName, "channel_favorites");
    		
    		// Item Table
    		sb.setLength(0);
    		sb.append("CREATE TABLE IF NOT EXISTS ").append(mItemTableName).append("(")
				.append("item_id integer PRIMARY KEY AUTOINCREMENT,")
				.append("item_title text,")
				.append("item_htmlURL text NOT NULL,")
				.append("item_lastUpdateTime integer,")
				.append("item_createTime integer NOT NULL,")
				.append("item_desc text,")
				.append("item_channelid integer NOT NULL,")
				.append("item_isRead integer NOT NULL,")
				.append("item_isPreload integer NOT NULL,")
				.append("item_guid text,")
				.append("item_author text,")
				.append("item_subject text,")
				.append("item_comments_cnt integer,")
				.append("item_comments_link text,")
				.append("item_favorite integer,")
				.append("item_type integer NOT NULL,")
				.append("item_duration integer,")
				.append("item_downloadTime integer,")
				.append("item_playTime integer,")
				.append("item_enclosure_link text NOT NULL,")
				.append("item_enclosure_type text,")
				.append("item_enclosure_leng integer,")
				.append("item_enclosure_name text,")
				.append("item_source_id integer,")
				.append("item_download_fileid integer,")
				.append("item_click integer DEFAULT 0)");
    		
    		execSQL(sb);
    		
    		createIndex(mItemTableName, "item_id");
    		createIndex(mItemTableName, "item_channelid");
    		createIndex(mItemTableName, "item_createTime");
    		createIndex(mItemTableName, "item_lastUpdateTime");
    		createIndex(mItemTableName, "item_htmlURL");
    		createIndex(mItemTableName, "item_guid");
    		createIndex(mItemTableName, "item_title");
    		createIndex(mItemTableName, "item_isRead");
    		createIndex(mItemTableName, "item_click");
    		
    		// Table to record DB version information
    		sb.setLength(0);
    		sb.append("CREATE TABLE IF NOT EXISTS DBVersion(")
    			.append("version integer PRIMARY KEY)");
    		
    		execSQL(sb);
    		
    		// Tag Table
    		sb.setLength(0);
    		sb.append("CREATE TABLE IF NOT EXISTS ").append(mTagTableName).append("(")
	    		.append("id integer PRIMARY KEY AUTOINCREMENT,")
	    		.append("folder_id integer NOY NULL,")
	    		.append("channel_id integer NOT NULL)");
    		
    		execSQL(sb);
    		
    		// The index covers the folder and channel pair together, with the final true flag
    		// passed to createIndex.
    		createIndex(mTagTableName, "unique", new String[] {
    				"folder_id",
    				"channel_id"}, true);
    		
    		// An empty folder table gets a root folder that is expanded (folder_expand 1), has
    		// parent 0 and has zero counts.
    		Cursor cursor = query("SELECT COUNT(*) FROM " + mFolderTableName);
    		
    		if (cursor != null) {
    			cursor.moveToFirst();
    			
    			int count = cursor.getInt(0);	// COUNT(*) in first column
    			
    			if (count == 0) {
    				sb.setLength(0);
    				
    				// Root folder
    				sb.append("INSERT INTO ").append(mFolderTableName).append("(folder_title, folder_rcnt, folder_tcnt, folder_expand, folder_parentid, folder_type)").append("VALUES ('root', 0, 0, 1, 0, 0)");
	    			execSQL(sb);
	    		}
	    	}
    		
    		if (cursor != null) {
    			cursor.close();
    		}
    		
    		// The version row is written only into an empty DBVersion table, so an existing file
    		// keeps the version it already records.
    		cursor = query("SELECT COUNT(*) FROM DBVersion");
    		
    		if (cursor != null) {
    			cursor.moveToFirst();
    			
    			int count = cursor.getInt(0);	// COUNT(*) in first column
    			
    			if (count == 0) {
    				sb.setLength(0);
    				
    				sb.append("INSERT INTO DBVersion(version) VALUES (").append(DATABASE_VERSION).append(")");
    				execSQL(sb);
    			}
    		}
    		
    		if (cursor != null) {
    			cursor.close();
    		}
    		
    		bRc = true;
    		
    	} catch (SQLException e) {
    	}
 	
    	return bRc;
    }
	
	/**
	 * Runs an OR search over title and description for every ';'-separated keyword within one
	 * channel, or across all channels when the id is 0, and adds the matches to channel. Returns
	 * true only when rows were found. A null search makes StringTokenizer throw, and a search with
	 * no keywords leaves an empty "()" that SQLite rejects; both are caught and give false.
	 */
	public boolean searchNews(RssChannel channel, String search) {
    	boolean bRc = false;
    	
    	try {
    		StringBuffer sb = new StringBuffer();
    		sb.append("SELECT * FROM ").append(mItemTableName).append(" WHERE (");
    		
    		// Keywords are separated by ';'
    		StringTokenizer token = new StringTokenizer(search, ";");
    		int index = 0;
    		
    		while (token.hasMoreElements()) {
    			String key = (String) token.nextElement();
    			
    			if (index != 0) {
    				sb.append(" OR ");
    			}
    			
    			// Every keyword adds two LIKE terms, so "jazz;live" gives four ORed conditions.
    			sb.append("item_title").append(" like '%").append("!")
				.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(key))).append("%' ESCAPE '").append("!").append("'")
				.append(" OR ")
				.append("item_desc").append(" like '%").append("!")
				.append(DBUtil.checkPercentageChar(DBUtil.convertQuote(key))).append("%' ESCAPE '").append("!").append("'");
    			
    			index++;
    		}

			// The keyword group is closed in parentheses so the channel condition below is ANDed
			// with all of it, not only with the last LIKE.
			sb.append(")");

			if (channel.getId() == 0) {
				sb.append(" AND ").append("item_channelid").append(">").append(channel.getId());
			} else {
				sb.append(" AND ").append("item_channelid").append("=").append(channel.getId());
			}
			
			Cursor cursor = query(sb);
			
			if (cursor != null && cursor.getCount() > 0) {
				ArrayList<RssNews> list = RssUtils.loadItems(cursor, RssType.RT_PODCAST, true);
			
				channel.addAll(list, false);
				
				bRc = true;
			}
			
			if (cursor != null) {
				cursor.close();
			}
    	}
    	catch (Exception e) {
    	}
    	
    	return bRc;
    }
	
	/**
	 * Rewrites an item's click count, title, link, update time and description after a sync. The
	 * preload and read flags are only ever set to 1 here and never cleared, so a flag already
	 * stored as 1 stays 1 even when news now reports false.
	 */
	@Override
	public boolean syncUpdateSingleItem(RssNews news) {
		boolean bRc = false;

		try {
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE ").append(mItemTableName)
					.append(" SET").append(" ")
					.append("item_click")
					.append("=").append(news.getClickCount()).append(",")
					.append(" ")
					.append("item_title")
					.append("='").append(DBUtil.convertQuote(news.getTitle()))
					.append("',").append(" ")
					.append("item_htmlURL")
					.append("='").append(DBUtil.convertQuote(news.getHtmlURL()))
					.append("',")
					.append(" ")
					.append("item_lastUpdateTime")
					.append("=").append(news.getLastUpdateTime()).append(",")
					.append(" ")
					.append("item_desc")
					.append("='").append(DBUtil.convertQuote(news.getDesc())).append("'");

			if (news.getIsPreload()) {
				sb.append(",")
				.append(" ")
				.append("item_isPreload")
				.append("=").append(1);
			}
			
			if (news.getIsRead()) {
				sb.append(",")
				.append(" ")
				.append("item_isRead")
					.append("=").append(1);
			}
			
			sb.append(" WHERE ")
			.append("item_id")
			.append("=").append(news.getId());

			execSQL(sb);

			bRc = true;
		} catch (Exception e) {
		}

		return bRc;
	}
	
	/**
	 * Writes every editable channel column from channel to the row with its id, storing the
	 * channel type in channel_kind and the favourites value as given.
	 */
	@Override
	public boolean updateChannel(RssChannel channel) {
    	boolean bRc = false;
    	
    	try {
    		StringBuffer sb = new StringBuffer();
    		sb.append("UPDATE ").append(mChannelTableName).append(" SET ")
    		.append("channel_title").append("='").append(DBUtil.convertQuote(channel.getTitle())).append("',")
    		.append("channel_xmlURL").append("='").append(DBUtil.convertQuote(channel.getXmlURL())).append("',")
    		.append("channel_rcnt").append("=").append(channel.getReadCount()).append(",")
    		.append("channel_tcnt").append("=").append(channel.getTotalCount()).append(",")
    		.append("channel_htmlURL").append("='").append(DBUtil.convertQuote(channel.getHtmlURL())).append("',")
    		.append("channel_pubDate").append("=").append(channel.getPubDate()).append(",")
    		.append("channel_lastUpdateTime").append("=").append(channel.getLastUpdateTime()).append(",")
    		.append("channel_click").append("=").append(channel.getClickCount()).append(",")
    		.append("channel_desc").append("='").append(DBUtil.convertQuote(channel.getDesc())).append("',")
    		.append("channel_kind").append("=").append(channel.getType()).append(",")
    		.append("channel_favorites").append("=").append(channel.getFavorites())
    		.append(" WHERE ").append("channel_id").append("=").append(channel.getId());
    		
    		execSQL(sb);
    		
    		bRc = true;
    	} catch (Exception e) {
    	}
    	
    	return bRc;
	}
	
	/**
	 * Writes every editable item column, including both flags as 0 or 1 and all enclosure fields,
	 * unlike syncUpdateSingleItem, which can only raise the flags.
	 */
	@Override
	public boolean updateSingleItem(RssNews news) {
    	boolean bRc = false;
    	
    	try {
    		StringBuffer sb = new StringBuffer();
    		sb.append("UPDATE ").append(mItemTableName).append(" SET")
	    		.append(" ").append("item_isRead").append("=").append(news.getIsRead() ? 1 : 0).append(",")
	    		.append(" ").append("item_isPreload").append("=").append(news.getIsPreload() ? 1 : 0).append(",")
	    		.append(" ").append("item_click").append("=").append(news.getClickCount()).append(",")
	    		.append(" ").append("item_title").append("='").append(DBUtil.convertQuote(news.getTitle())).append("',")
	    		.append(" ").append("item_htmlURL").append("='").append(DBUtil.convertQuote(news.getHtmlURL())).append("',")
	    		.append(" ").append("item_lastUpdateTime").append("=").append(news.getLastUpdateTime()).append(",")
	    		.append(" ").append("item_desc").append("='").append(DBUtil.convertQuote(news.getDesc())).append("',")
	    		.append(" ").append("item_enclosure_link").append("='").append(DBUtil.convertQuote(news.getEnclosureURL())).append("',")
	    		.append(" ").append("item_enclosure_type").append("='").append(DBUtil.convertQuote(news.getEnclosureType())).append("',")
	    		.append(" ").append("item_enclosure_leng").append("='").append(news.getEnclosureLength()).append("',")
	    		.append(" ").append("item_enclosure_name").append("='").append(DBUtil.convertQuote(news.getEnclosureName())).append("'")
	    		.append(" WHERE ")
	    		.append("item_id").append("=").append(news.getId());
    		
    		execSQL(sb);
			
			bRc = true;
		} catch (Exception e) {
		}

		return bRc;
	}
	
	/**
	 * Removes a channel's older items, keeping those updated within daysToKeep days and at most
	 * totalToKeep of the newest. The item refreshNewsId and the reserved news are never removed,
	 * and the removed items are appended to delList. A null channel with a positive limit returns
	 * false.
	 */
	@Override
	public boolean deleteChannelItems(RssChannel channel, int daysToKeep, int totalToKeep, ArrayList<RssNews> delList, int refreshNewsId) {
		boolean retval = false;
		
		// With neither limit positive, the whole channel is cleared through the other
		// deleteChannelItems overload.
		if ((daysToKeep <= 0 && totalToKeep <= 0)) {
			retval = deleteChannelItems(channel);
		} else if (channel != null) {
			String date_and = "";
			String limit = "";
			String notId = "";
			if (daysToKeep > 0) {
				Calendar calendar = Calendar.getInstance();
				Date date = new Date(System.currentTimeMillis());
				calendar.setTime(date);
				// Moves the date back daysToKeep days; the kept set is then items with a later
				// update time, compared in seconds.
				calendar.add(Calendar.DAY_OF_WEEK, -daysToKeep);
				date_and = String.format("AND %s > %d", "item_lastUpdateTime", 
						(calendar.getTimeInMillis())/1000);
			}
			// The LIMIT applies inside the subquery after the newest-first ordering, so it caps
			// the kept set rather than the deleted one.
			if (totalToKeep > 0) {
				limit = String.format("LIMIT %d", totalToKeep);
			}
			if(refreshNewsId != -1)
				notId = String.format(" AND %s <> %d", "item_id", refreshNewsId);
			
			// Never delete the reserved news
			RssNews news = RegData.getInstance().getReserveNews();
			// The reserved news only counts when its type is this store's item type, mType plus
			// RT_ITEM.
			if(news != null && news.getType() == (mType + RssType.RT_ITEM)) {
				notId += " AND " + "item_id" + " <> " + news.getId();
			}
			
			// Select the items outside the newest ones to keep
			String sql = String.format("SELECT * FROM %s WHERE %s=%d %s AND NOT %s IN (SELECT %s FROM %s WHERE %s=%d %s ORDER BY %s DESC %s)", mItemTableName, "item_channelid",
					channel.getId(),
					notId,
					"item_id", "item_id", mItemTableName, "item_channelid",
					channel.getId(),
					date_and,
					"item_lastUpdateTime",
					limit);
			// For example, with totalToKeep 50, no day limit and 80 items in the channel, the
			// subquery keeps the 50 most recently updated and this query returns the other 30.
			Cursor cursor = query(sql);
			
			if (cursor != null && cursor.getCount() > 0) {
				ArrayList<RssNews> list = RssUtils.loadItems(cursor, mType, false);
				if (list != null) {
					delList.addAll(list);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			// Deletes everything in delList, including entries the caller placed there beforehand;
			// an empty list makes the result false.
			retval = deleteItemsFast(delList);
		}
			
		return retval;
	}
}
