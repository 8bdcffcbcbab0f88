/*
 * Stores RSS folders, channels and news items in SQLite tables whose names are set in the
 * constructor, and keeps each item's full content in a separate file database reached through
 * mFileDB. Rows are written with SQL assembled in StringBuffers and run through the inherited
 * execSQL and query. After an insert, the new id is read back with SELECT MAX and stored on the
 * model object. The loaders fill RssFolder or RssChannel objects from cursors and pull stored
 * content for items flagged as preloaded. The constructor opens the file database, open() opens
 * both stores, close() shuts the file database before the parent connection, and repair() builds
 * the schema and seeds the root folder and version rows.
 */
package com.talvetra.library.database.datadb;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.db.DBUtil;
import com.talvetra.rssreader.library.db.RssFileDBAdapter;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.RssNewsFile;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class RssDB extends ChannelDB {
	/**
	 * Separate store for item content, keyed by item id; only the *FileItem methods and the
	 * preload paths of the loaders use it.
	 */
	protected RssFileDBAdapter mFileDB;
	protected String mNewsFileTableName;
	protected String mFileDBFilePath;

	public RssDB() {
		mDBPath = "./sdcard/talveTra/talveTra2/RSS/";
		mDBFilePath = mDBPath + "Rss.db";
		// repair() writes this value into DBVersion when that table is still empty.
		DATABASE_VERSION = 2;
		
		// table names
		mType = RssType.RT_RSS;
		mFolderTableName = "RSSFolder";
		mChannelTableName = "RSSChannel";
		mItemTableName = "RssNews";
		// getColumnName and findExistItem build column names from this prefix, e.g. "news" + "_" +
		// "title" gives "news_title".
		mItemFieldPrefix = "news";
		mIndexPrefix = "rss";
		mTagTableName = "RSSTagMapping"; 
		mNewsFileTableName = "NewsFile";
		
		// The file database is opened here, so the *FileItem methods can run before open() is
		// called.
		mFileDB = new RssFileDBAdapter();
		mFileDB.open();
	}

	/*
	 * Upgrade step 1: add channel_favorites and its index to the channel table
	 */
	@Override
	public boolean DBUpgrade(int taskId) {

		try {
			StringBuffer sql = new StringBuffer();

			switch (taskId) {

			case 1:
				sql.setLength(0);
				sql.append("ALTER table ").append(mChannelTableName).append(" ADD channel_favorites integer");
				execSQL(sql);
				createIndex(mChannelTableName, "channel_favorites");
				break;
			}

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Add a feed
	 */
	@Override
	public boolean addChannel(RssChannel obj) {
		boolean result = false;
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("INSERT INTO ").append(mChannelTableName + "(").append("channel_title,").append(
					"channel_rcnt,").append("channel_tcnt,").append("channel_xmlURL,").append("channel_htmlURL,")
					.append("channel_lastUpdateTime,").append("channel_parentid,").append("channel_desc,").append(
							"channel_kind,").append("channel_favorites) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			// The argument order must match the ten columns listed above, one value per '?'.
			execSQL(sql, new Object[] { obj.getTitle(), new Integer(0), new Integer(0), obj.getXmlURL(),
					obj.getHtmlURL(), RssUtils.getCurrentTime(), new Integer(-1), obj.getDesc(),
					new Integer(obj.getType()), new Integer(0) });

			sql.setLength(0);
			sql.append("SELECT MAX(channel_id) FROM ").append(mChannelTableName);

			Cursor c = query(sql);

			if ((c != null) && (c.getCount() == 1)) {
				c.moveToFirst();

				obj.setId(c.getInt(0));

				result = true;
			} else {
				result = false;
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {}
		return result;
	}

	/*
	 * Add the file content of an item
	 */
	public boolean addSingleFileItem(RssNews obj) {
		// Empty content is rejected before touching the file database, so no zero-length record is
		// stored.
		if (obj.getContent().length() == 0)
			return false;

		return mFileDB.insertNewsFile(obj);
	}

	/*
	 * Add an item
	 */
	@Override
	public boolean addSingleItem(RssNews obj) {
		boolean result = false;
		try {
			StringBuffer sql = new StringBuffer();

			sql.setLength(0);

			sql.append("INSERT INTO ").append(mItemTableName + " (").append("news_title,").append("news_htmlURL,")
					.append("news_lastUpdateTime,").append("news_createTime,").append("news_desc,").append(
							"news_channelid,").append("news_isRead,").append("news_isPreload)")
					.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

			String htmlURL = obj.getHtmlURL();
			
			if (htmlURL == null || htmlURL.length() == 0) {
				// news_htmlURL is NOT NULL, so a missing link is stored as this placeholder;
				// findExistItem looks up the same placeholder, so link-less items of a channel
				// match each other.
				htmlURL = Attribute.TALVETRA_NULL_LINK;
			}
			
			// The channel id comes from the parent object when one is set, otherwise from obj's
			// own channel id; booleans are stored as 1 or 0.
			execSQL(sql, new Object[] { obj.getTitle(), htmlURL, obj.getLastUpdateTime(),
					new Integer(0), // create time is not recorded
					obj.getDesc(), (obj.getParent() != null) ? obj.getParent().getId() : obj.getChannelId(),
					(obj.getIsRead()) ? 1 : 0, (obj.getIsPreload()) ? 1 : 0 });

			result = true;

			sql.setLength(0);
			sql.append("SELECT MAX(news_id) FROM ").append(mItemTableName);

			Cursor c = query(sql);

			if ((c != null) && (c.getCount() == 1)) {
				c.moveToFirst();

				obj.setId(c.getInt(0));
			}
			if (c != null) {
				c.close();
			}

			// Marks the in-memory object as newly added; this flag is not written to the database.
			obj.setIsNew(true);

			result = true;

		} catch (Exception e) {}
		return result;
	}

	/*
	 * close db
	 */
	@Override
	public void close() {
		// The file database is closed first, then the inherited connection.
		mFileDB.close();

		super.close();
	}

	/*
	 * Delete the items of a channel that are beyond the time or count limits
	 */
	@Override
	public boolean deleteChannelItems(RssChannel channel, int lifetimeInDays, int maxCount, ArrayList<RssNews> sparedNewsList, int batchCount) {
		
		// if no time/count constraints is specified, delete every item
		if (lifetimeInDays <= 0 && maxCount <= 0) {
			return deleteChannelItems(channel);
		}
		
		if (channel == null)
			return false;
		
		String strTimeConstraint = "";
		String strLimitation = "";
		String strReserve = "";

		if (lifetimeInDays > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date(System.currentTimeMillis()));
			// Adding a negative amount to DAY_OF_WEEK moves the date back by that many days; e.g.
			// 7 gives the same time a week ago.
			cal.add(Calendar.DAY_OF_WEEK, - lifetimeInDays);
			// The cutoff is in seconds since the epoch, the unit this comparison assumes for
			// news_lastUpdateTime.
			long invalideTime = cal.getTimeInMillis() / 1000;
			strTimeConstraint = String.format("AND %s > %d", "news_lastUpdateTime", invalideTime);
		}

		// set the maximum count of item to be reserved
		if (maxCount > 0) {
			strLimitation = String.format("LIMIT %d", maxCount);
		}

		RssNews reserveObj = RegData.getInstance().getReserveNews();
		// The reserved item is spared only when its type is an item of this database's kind (mType
		// + RT_ITEM).
		if (reserveObj != null && reserveObj.getType() == mType + RssType.RT_ITEM) {
			strReserve = " AND " + "news_id" + " <> " + reserveObj.getId();
		}

		String sql = String.format(
				"SELECT %s FROM %s WHERE %s=%d %s AND NOT %s IN (SELECT %s FROM %s WHERE %s=%d %s ORDER BY %s DESC %s)",
				"news_id", mItemTableName, 
				"news_channelid", channel.getId(), 
				strReserve,
				"news_id",
				"news_id", mItemTableName,
				"news_channelid", channel.getId(),
				strTimeConstraint,
				"news_lastUpdateTime",
				strLimitation);

		Cursor c = query(sql);
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();

			while (!c.isAfterLast()) {
				int id = c.getInt(0);
						
				RssNews obj = new RssNews();
				obj.setId(id);
				// Only the id is set because deleteSingleItem is given nothing else about the row.
				deleteSingleItem(obj);
				
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
		// True whenever the query returned a cursor, even one with no rows to delete.
		return (c != null);
	}

	/*
	 * Delete the file content of an item
	 */
	public boolean deleteSingleFileItem(RssNews obj) {
		// Removes only the content record; the item row in mItemTableName is left as it is.
		return mFileDB.deleteNewsFile(obj.getId());
	}

    /*
     * Check whether a news has already exists in rssdb
     */
    @Override
    public int findExistItem(RssNews obj){

		Cursor c = query(String.format("SELECT %s FROM %s WHERE %s='%s' AND %s=%d LIMIT 1", 
				mItemFieldPrefix + "_id",
				mItemTableName, 
				mItemFieldPrefix + "_htmlURL",
				(obj.getHtmlURL() == null || obj.getHtmlURL().length() == 0) ? Attribute.TALVETRA_NULL_LINK : DBUtil.convertQuote(obj.getHtmlURL()),
				mItemFieldPrefix + "_channelid",
				obj.getChannelId()
				));

		int id = 0;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();
			obj.setId(c.getInt(0));

			id = obj.getId();
		}
		if (c != null) {
			c.close();
		}

    	return id;
    }

	public String getColumnName(String str) {
		// E.g. "isRead" becomes "news_isRead".
		return mItemFieldPrefix + "_" + str;
	}

	/*
	 * Check whether a channel exists
	 */
	@Override
	public boolean isChannelExist(RssChannel channel) {
		
		// A channel matches only when both its title and its feed URL are equal. On a match its id
		// and read and total counts are copied into channel.
		Cursor c = query(String.format("SELECT %s, %s, %s FROM %s WHERE %s='%s' AND %s='%s' LIMIT 1",
				"channel_id",
				"channel_rcnt",
				"channel_tcnt",
				mChannelTableName,
				"channel_title", DBUtil.convertQuote(channel.getTitle()),
				"channel_xmlURL", DBUtil.convertQuote(channel.getXmlURL())
				));

		boolean result = false;
		if ((c != null) && (c.getCount() > 0)) {
			c.moveToFirst();

			final int id = c.getInt(c.getColumnIndex("channel_id"));
			final int rcnt = c.getInt(c.getColumnIndex("channel_rcnt"));
			final int tcnt = c.getInt(c.getColumnIndex("channel_tcnt"));

			channel.setId(id);
			channel.setTotalCount(tcnt);
			channel.setReadCount(rcnt);

			result = true;
		}
		if (c != null) {
			c.close();
		}
		return result;
	}

	/*
	 * Check whether an item exists in database
	 */
	public boolean isFileItemExist(RssNews obj) {
		// True when the file database has a record for the item's id, whether or not its content
		// is empty.
		RssNewsFile result = mFileDB.getNewsFile(obj.getId());

		return (result != null);
	}

	/*
	 * Load all the channels of a folder
	 */
	@Override
	public boolean loadAllChannels(RssFolder folder, int sortType, String condition) {

		boolean bRet = false;
		Cursor c;
		try {
			String strQuery = DBUtil.getChannelSortTypeString(RssType.RT_RSS_CHANNEL, sortType);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append(mChannelTableName);

			if (folder.getId() > 0) {
				sql.append(" WHERE (channel_parentid=").append(folder.getId())
						.append(" OR channel_id IN (SELECT channel_id FROM ").append(mTagTableName)
						.append(" WHERE folder_id=").append(folder.getId()).append("))");
			} else if (folder.getId() == -2){
				// favourite channels
				sql.append(" WHERE channel_favorites=1");
			} else if (folder.getId() == -3){
				// channels updated since yesterday
				Calendar calendar = Calendar.getInstance();
				// getYear() counts from 1900 and getDate() is the day of month; setting day minus
				// one keeps the time of day, so the cutoff is 24 hours back.
				calendar.set(calendar.getTime().getYear()+1900, calendar.getTime().getMonth(), calendar.getTime().getDate() -1);
				
				long updateTimeToShow = calendar.getTimeInMillis() / 1000;

				sql.append(" WHERE channel_lastUpdateTime >=").append(updateTimeToShow).append(" AND channel_tcnt>0");
			}
			
			// When search mode enabled, show the searched result
			if(condition != null && condition.length() != 0){
				// For folder id 0 no WHERE has been written yet, so the title filter must open the
				// clause.
				if (folder.getId() == 0) {
					sql.append(" WHERE ");
				}
				else {
					sql.append(" AND ");
				}
				// '!' is the escape character declared by the ESCAPE clause below, and
				// DBUtil.checkPercentageChar is applied to the quote-escaped search text before it
				// enters the LIKE pattern.
				sql.append("channel_title").append(" like '%").append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(condition)));
				sql.append("%' ESCAPE '").append("!").append("'");
			}

			if (strQuery != null) {
				sql.append(" ORDER BY ").append(strQuery);
			}

			c = query(sql);

			if ((c != null) && (c.getCount() > 0)) {
				try {
					c.moveToFirst();

					while (!c.isAfterLast()) {
						RssChannel obj = new RssChannel();
						obj.setType(RssType.RT_RSS_CHANNEL);
						obj.setParentId(folder.getId());
						obj.setId(c.getInt(c.getColumnIndex("channel_id")));
						obj.setTitle(c.getString(c.getColumnIndex("channel_title")));
						obj.setXmlURL(c.getString(c.getColumnIndex("channel_xmlURL")));
						obj.setTotalCount(c.getInt(c.getColumnIndex("channel_tcnt")));
						obj.setReadCount(c.getInt(c.getColumnIndex("channel_rcnt")));
						obj.setHtmlURL(c.getString(c.getColumnIndex("channel_htmlURL")));
						obj.setClickCount(c.getInt(c.getColumnIndex("channel_click")));
						obj.setLastUpdateTime(c.getInt(c.getColumnIndex("channel_lastUpdateTime")));
						obj.setFavorites(c.getInt(c.getColumnIndex("channel_favorites")));

						folder.addItem(obj);
						c.moveToNext();
					}
				} catch (Exception e) {
					c.close();
					return false;
				}
				bRet = true;
			}
		} catch (Exception e) {
			return bRet;
		}

		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {}
		
		return bRet;
	}

	/*
	 * Load all the item in a channel
	 */
	@Override
	public boolean loadChannelItemsWithSearch(RssChannel channel, int sortType, String condition, int searchType, int curIndex, int pageSize,
			boolean unreadOnly, boolean isGrouped) {
		
		// search type 2 searches titles and descriptions by key words
		if (searchType == 2) {
			return searchNews(channel, condition);
		}

		boolean bRet = false;
		try {
			String strQuery = DBUtil.getNewsSortTypeString(sortType, RssType.RT_RSS_NEWS);

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append(mItemTableName);

			if (channel.getId() == 0)
				sql.append(" WHERE news_channelid>").append(channel.getId());
			else
				sql.append(" WHERE news_channelid=").append(channel.getId());
			
			// When search mode enabled, show the searched news
			if(condition != null && condition.length() != 0){
				sql.append(" AND ").append("news_title").append(" like '%").append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(condition)));
				sql.append("%' ESCAPE '").append("!").append("'");
			}
			
			if (unreadOnly) {
				// news_isRead holds 1 or 0, so comparing with '0' keeps unread items.
				sql.append(" AND news_isRead = '0'");
			}

			if (strQuery != null) {
				sql.append(" ORDER BY ").append(strQuery);
			}
			
			if(pageSize != 0) {
				sql.append(" LIMIT " + pageSize);
				sql.append(" OFFSET " + curIndex);
			}
			
			Cursor c = query(sql.toString());

			if ((c != null) && (c.getCount() > 0)) {
				ArrayList<RssNews> vTmp = RssUtils.loadNews(c, RssType.RT_RSS, isGrouped);
				for (RssNews obj : vTmp) {
					if (obj.getIsPreload()) {
						loadSingleFileItem(obj);
					}
				}

				channel.addAll(vTmp,false);
				bRet = true;
			} else {
				bRet = false;
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {}
		
		return bRet;
	}
	
	/*
	 * Load a channel
	 */
	@Override
	public boolean loadSingleChannel(RssChannel channel) {
		// Exactly one row must match the id. The type is first set to RT_RSS_CHANNEL and then
		// replaced by the stored channel_kind.
		boolean result = false;

		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append(mChannelTableName).append(" WHERE channel_id=").append(channel.getId());

			Cursor c = query(sql);

			if ((c != null) && (c.getCount() == 1)) {
				result = true;
				c.moveToFirst();

				channel.setType(RssType.RT_RSS_CHANNEL);
				channel.setTitle(c.getString(c.getColumnIndex("channel_title")));
				channel.setXmlURL(c.getString(c.getColumnIndex("channel_xmlURL")));
				channel.setHtmlURL(c.getString(c.getColumnIndex("channel_htmlURL")));
				channel.setDesc(c.getString(c.getColumnIndex("channel_desc")));
				channel.setTotalCount(c.getInt(c.getColumnIndex("channel_tcnt")));
				channel.setReadCount(c.getInt(c.getColumnIndex("channel_rcnt")));
				channel.setParentId(c.getInt(c.getColumnIndex("channel_parentid")));
				channel.setClickCount(c.getInt(c.getColumnIndex("channel_click")));
				channel.setType(c.getInt(c.getColumnIndex("channel_kind")));
				channel.setLastUpdateTime(c.getInt(c.getColumnIndex("channel_lastUpdateTime")));
				channel.setFavorites(c.getInt(c.getColumnIndex("channel_favorites")));


				result = true;
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {}
		return result;
	}

	/*
	 * Load the contents item
	 */
	public boolean loadSingleFileItem(RssNews obj) {
		// Returns false when there is no record or its content is empty. Otherwise the bytes are
		// decoded with the platform's default charset into obj's content.
		RssNewsFile file = mFileDB.getNewsFile(obj.getId());

		if (file == null || file.getContent().length == 0)
			return false;

		obj.setContent(new String(file.getContent()));
		return true;
	}

	/*
	 * Load a single item
	 */
	@Override
	public boolean loadSingleItem(RssNews obj) {
		// Copies the stored columns into obj when exactly one row has the id; flags stored as 1
		// read as true. Content from the file database is not loaded here.
		boolean result = false;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append(mItemTableName).append(" WHERE news_id=").append(obj.getId());

			Cursor c = query(sql);

			if (c.getCount() == 1) {
				result = true;
				c.moveToFirst();

				obj.setType(RssType.RT_RSS_NEWS);
				obj.setTitle(c.getString(c.getColumnIndex("news_title")));
				obj.setHtmlURL(c.getString(c.getColumnIndex("news_htmlURL")));
				obj.setDesc(c.getString(c.getColumnIndex("news_desc")));
				obj.setParentId(c.getInt(c.getColumnIndex("news_channelid")));
				obj.setClickCount(c.getInt(c.getColumnIndex("news_click")));
				obj.setIsPreload(c.getInt(c.getColumnIndex("news_isPreload")) == 1);
				obj.setIsRead(c.getInt(c.getColumnIndex("news_isRead")) == 1);
				obj.setLastUpdateTime(c.getInt(c.getColumnIndex("news_lastUpdateTime")));
				result = true;
			} else {
				result = false;
			}
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {}
		
		return result;
	}

	/*
	 * Open database
	 */
	@Override
	public boolean open() {
		// Because && short-circuits, the file database is opened only if the parent open succeeds.
		return (super.open() && mFileDB.open());
	}

	/*
	 * Create the missing tables and indices, the root folder and the version record.
	 */
	@Override
	public boolean repair() {
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("CREATE TABLE IF NOT EXISTS ").append(mFolderTableName).append(" (").append(
					"folder_id integer PRIMARY KEY AUTOINCREMENT,").append("folder_title text NOT NULL,").append(
					"folder_rcnt integer NOT NULL,").append("folder_tcnt integer NOT NULL,").append(
					"folder_expand integer NOT NULL,").append("folder_parentid integer NOT NULL,").append(
					"folder_type integer NOT NULL)");

			execSQL(sql);

			sql.setLength(0);
			sql.append("CREATE INDEX IF NOT EXISTS idx_").append(mIndexPrefix).append("_folder_parentid ON ").append(
					mFolderTableName).append("(folder_parentid)");

			execSQL(sql);

			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ").append(mChannelTableName).append(" (").append(
					"channel_id integer PRIMARY KEY AUTOINCREMENT,").append("channel_title text NOT NULL,").append(
					"channel_rcnt integer NOT NULL,").append("channel_tcnt integer NOT NULL,").append(
					"channel_xmlURL text NOT NULL,").append("channel_htmlURL text,").append(
					"channel_pubDate integer,").append("channel_lastUpdateTime integer,").append(
					"channel_lastPNewsTime integer,").append("channel_parentid integer NOT NULL,").append(
					"channel_setUtime integer,").append("channel_desc text,").append(
					"channel_kind ingeter NOT NULL,").append("channel_filepath text,")
					.append("channel_source_id integer,").append("channel_iTunesAuthor text,")
					.append("channel_iTunesImage text,")
					.append("channel_iTunesSubtitle text,")
					.append("channel_iTunesSummary text,")
					.append("channel_click integer DEFAULT 0,")
					.append("channel_favorites integer)");

			execSQL(sql);

			createIndex(mChannelTableName, "channel_id");
			createIndex(mChannelTableName, "channel_title");
			createIndex(mChannelTableName, "channel_parentid");
			createIndex(mChannelTableName, "channel_xmlURL");
			createIndex(mChannelTableName, "channel_lastUpdateTime");
			createIndex(mChannelTableName, "channel_click");
			createIndex(mChannelTableName, "channel_favorites");

			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ").append(mItemTableName).append(" (").append(
					"news_id integer PRIMARY KEY AUTOINCREMENT,").append("news_title text,").append(
					"news_htmlURL text NOT NULL,").append("news_lastUpdateTime integer,").append(
					"news_createTime integer NOT NULL,").append("news_desc text,").append(
					"news_channelid integer NOT NULL,").append("news_isRead integer NOT NULL,").append(
					"news_isPreload integer NOT NULL,").append("news_guid text,").append("news_author text,")
					.append("news_subject text,").append("news_comments_cnt integer,").append("news_comments_link text,")
					.append("news_click integer DEFAULT 0)");
			execSQL(sql);

			// Create index for accelerating query
			createIndex(mItemTableName, "news_id");
			createIndex(mItemTableName, "news_title");
			createIndex(mItemTableName, "news_channelid");
			createIndex(mItemTableName, "news_createTime");
			createIndex(mItemTableName, "news_lastUpdateTime");
			createIndex(mItemTableName, "news_htmlURL");
			createIndex(mItemTableName, "news_guid");
			createIndex(mItemTableName, "news_isRead");
			createIndex(mItemTableName, "news_click");

			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS DBVersion(version integer PRIMARY KEY)");
			execSQL(sql);

			// Add tagging support
			sql.setLength(0);
			sql.append("CREATE TABLE IF NOT EXISTS ").append(mTagTableName).append("(").append(
					"id integer PRIMARY KEY AUTOINCREMENT,").append("folder_id integer NOT NULL,").append(
					"channel_id integer NOT NULL)");

			execSQL(sql);

			sql.setLength(0);
			// The unique index stops the same channel being tagged to the same folder twice.
			sql.append("CREATE UNIQUE INDEX IF NOT EXISTS idx_").append(mIndexPrefix).append("_tagmapping ON ")
					.append(mTagTableName).append("(folder_id, channel_id)");

			execSQL(sql);

			Cursor c = query("SELECT COUNT(*) FROM " + mFolderTableName);
			c.moveToFirst();

			// An empty folder table gets a single expanded 'root' folder with parent 0 and zero
			// counts.
			if (c.getInt(0) == 0) {
				sql.setLength(0);
				sql
						.append("INSERT INTO ")
						.append(mFolderTableName)
						.append(
								"(folder_title, folder_rcnt, folder_tcnt, folder_expand, folder_parentid, folder_type)")
						.append("VALUES ('root', 0, 0, 1, 0, 0)");

				execSQL(sql);
			}
			if (c != null) {
				c.close();
			}

			c = query("SELECT COUNT(*) FROM DBVersion");
			c.moveToFirst();

			// The version row is written once; later repairs leave an existing version untouched.
			if (c.getInt(0) == 0) {
				sql.setLength(0);
				sql.append("INSERT INTO DBVersion(version) VALUES (").append(DATABASE_VERSION).append(")");

				execSQL(sql);
			}
			if (c != null) {
				c.close();
			}

			return true;
		} catch (SQLException e) {
			return false;
		}
	}
	
	/**
	 * Search News whose title or description contain the key words. 
	 * */
	public boolean searchNews(RssChannel channel, String keyWords) {
		boolean bRet = false;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT * FROM ").append(mItemTableName).append(" WHERE (");

			// Get key words to query
			StringTokenizer st = new StringTokenizer(keyWords, ";");
			int index = 0;
			while (st.hasMoreElements()) {
				String tmpWord = (String)st.nextElement();
				if (index != 0) {
					sql.append(" OR ");
				}
				sql.append("news_title").append(" like '%").append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(tmpWord)));
				sql.append("%' ESCAPE '").append("!").append("'");

				sql.append(" OR ").append("news_desc").append(" like '%").append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(tmpWord)));
				sql.append("%' ESCAPE '").append("!").append("'");
				index++;	// next word
			}

			sql.append(")");
			
			if (channel.getId() == 0) {
				sql.append(" AND news_channelid>" + channel.getId());
			} else {
				sql.append(" AND news_channelid=" + channel.getId());
			}
			
			Cursor c = query(sql);

			if ((c != null) && (c.getCount() > 0)) {
				ArrayList<RssNews> vTmp = RssUtils.loadNews(c, RssType.RT_RSS, true);
				for (RssNews obj : vTmp) {
					if (obj.getIsPreload()) {
						loadSingleFileItem(obj);
					}
				}
				channel.addAll(vTmp,false);
				bRet = true;
			} else {
				bRet = false;
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ec) {}
			}
		} catch (Exception e) {
			bRet = false;
		}
		return bRet;
	}

	/*
	 * Sync. Update an item
	 */
	@Override
	public boolean syncUpdateSingleItem(RssNews obj) {
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("UPDATE ").append(mItemTableName).append(" SET").append(" news_click=").append(
					obj.getClickCount()).append(",").append(" news_title='").append(
					DBUtil.convertQuote(obj.getTitle())).append("',").append(" news_htmlURL='").append(
					DBUtil.convertQuote(obj.getHtmlURL())).append("',").append(" news_lastUpdateTime=").append(
					obj.getLastUpdateTime()).append(",").append(" news_desc='").append(DBUtil.convertQuote(obj.getDesc()))
					.append("'");

			// Sync only raises the preload and read flags; a false value leaves the stored flag as
			// it is, so a read item stays read.
			if (obj.getIsPreload()) {
				sql.append(",").append(" news_isPreload=").append((1));
			}
			if (obj.getIsRead()) {
				sql.append(",").append(" news_isRead=").append((1));
			}

			sql.append(" WHERE news_id=").append(obj.getId());
			execSQL(sql);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Update a feed
	 */
	@Override
	public boolean updateChannel(RssChannel obj) {
		// Overwrites every listed column with obj's values, so fields not loaded into obj are
		// written back as whatever obj holds. Text values have their quotes escaped through
		// DBUtil.convertQuote.
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("UPDATE ").append(mChannelTableName).append(" SET ");

			sql.append("channel_title='").append(DBUtil.convertQuote(obj.getTitle())).append("',");
			sql.append("channel_xmlURL='").append(DBUtil.convertQuote(obj.getXmlURL())).append("',");
			sql.append("channel_rcnt=").append(obj.getReadCount()).append(",");
			sql.append("channel_tcnt=").append(obj.getTotalCount()).append(",");
			sql.append("channel_htmlURL='").append(DBUtil.convertQuote(obj.getHtmlURL())).append("',");
			sql.append("channel_pubDate=").append(obj.getPubDate()).append(",");
			sql.append("channel_lastUpdateTime=").append(obj.getLastUpdateTime()).append(",");
			sql.append("channel_parentid=").append(obj.getParentId()).append(",");
			sql.append("channel_click=").append(obj.getClickCount()).append(",");
			sql.append("channel_desc='").append(DBUtil.convertQuote(obj.getDesc())).append("',");
			sql.append("channel_kind=").append(obj.getType()).append(",");
			sql.append("channel_favorites=").append(obj.getFavorites());

			sql.append(" WHERE channel_id=").append(obj.getId());

			execSQL(sql);

			return true;

		} catch (Exception e) {
			return false;
		}
	}

	/*
	 * Update an item
	 */
	@Override
	public boolean updateSingleItem(RssNews obj) {
		// Unlike syncUpdateSingleItem, both flags are written as 1 or 0, so a false value here
		// clears a stored flag.
		try {
			StringBuffer sql = new StringBuffer();

			sql.append("UPDATE ").append(mItemTableName).append(" SET").append(" news_isRead=").append(
					(obj.getIsRead()) ? 1 : 0).append(",").append(" news_isPreload=").append(
					(obj.getIsPreload()) ? 1 : 0).append(",").append(" news_click=").append(obj.getClickCount())
					.append(",").append(" news_title='").append(DBUtil.convertQuote(obj.getTitle())).append("',").append(
							" news_htmlURL='").append(DBUtil.convertQuote(obj.getHtmlURL())).append("',")
					.append(" news_lastUpdateTime=").append(obj.getLastUpdateTime()).append(",").append(
							" news_desc='").append(DBUtil.convertQuote(obj.getDesc())).append("'")
					.append(" WHERE news_id=").append(obj.getId());

			execSQL(sql);

			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
