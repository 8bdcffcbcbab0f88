/*
 * Keeps watch-list folders, channels and news items in a SQLite database and holds each channel's
 * total (channel_tcnt) and read (channel_rcnt) counters in step with its news rows. The Folder,
 * Channel, News and TagMapping tables all take the prefix from getTableType. Item content lives in
 * a separate WatchFileDBAdapter store. deleteNews and the three-argument clearNews touch that
 * store first and change SQL rows only if it succeeds. repair must have built the schema before
 * other calls. Most methods catch exceptions and report failure through return codes or null.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;

/**
 * Binds the inherited query, execSQL, createIndex and getDatabase helpers to the watch tables and
 * fills in the base adapter's abstract storage operations.
 */
public class WatchDBAdapter extends BaseDBAdapter {
	
	/**
	 * repair writes this into DBVersion only when that table has no row, so a database that
	 * already records a version keeps it.
	 */
	private static final int DATABASE_VERSION = 1;
	
	
	/**
	 * Opens a fresh content store for each call and closes it afterwards. Returns false without
	 * writing if the store cannot be opened.
	 */
	private boolean insertNewsContent(RssNews news) {
		boolean ret = false;
		BaseFileDBAdapter fileDB = new WatchFileDBAdapter();
		if (fileDB.open()) {
			ret = fileDB.insertNewsFile(news);
			fileDB.close();
		}
		
		return ret;
	}
	
	@Override
	public int clearNews(int channelID) {
		// Passes no file store, so the three-argument form opens and closes its own. Passes
		// clearChannel true, so the channel counters are reset to zero.
		return clearNews(channelID, null, true);
	}
	
	/**
	 * Deletes one item and rewrites both counters from fresh counts instead of decrementing them.
	 * Total becomes the pre-delete item count minus one, and read becomes the read count minus the
	 * item's own flag. Example: 8 items, 3 read, deleting a read item writes tcnt 7 and rcnt 2.
	 * Returns 0 on success and -1 if any step throws. The item's content file is left untouched.
	 */
	public int clearNews(int channelID, int newsID) {
		int ret = -1;
		int oldNewsCount = 0;
		int readNewsCount = 0;
		
		// Counted before the DELETE so that subtracting one yields the post-delete total.
		oldNewsCount = getAllNewsId(channelID).size();
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT COUNT(*) FROM ").append(getTableType())
				.append("News WHERE ").append("news_channelid")
				.append("=").append(channelID).append(" AND ")
				.append("news_isRead").append("=1");
			Cursor cursor = query(sql);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				readNewsCount = cursor.getInt(0);
			} else {
				readNewsCount = 0;
			}
			
			cursor.close();
			// Must be read before the DELETE, because once the row is gone isNewsRead reports 0
			// and the read count would not drop.
			int isRead = isNewsRead(newsID);
			
			sql.setLength(0);
			sql.append("DELETE FROM ").append(getTableType()).append("News WHERE ")
				.append("news_id").append("=").append(newsID)
				.append(" AND ").append("news_channelid")
				.append("=").append(channelID);
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("UPDATE ").append(getTableType())
				.append("Channel SET ").append("channel_tcnt")
				.append("=").append(oldNewsCount - 1).append(", ")
				.append("channel_rcnt").append("=")
				.append(readNewsCount - isRead).append(" WHERE ")
				.append("channel_id").append("=").append(channelID);
			execSQL(sql);
			
            ret = 0;
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	@Override
	public int clearNews(int channelID, BaseFileDBAdapter clearNewsFileDB, boolean clearChannel) {
		int ret = 0;
		BaseFileDBAdapter fileDB;
		boolean isCloseFileDB;
		
		ArrayList<Integer> newsIDs = getAllNewsId(channelID);
		
		// A store passed in by the caller stays open for the caller to reuse. Only a store created
		// here is closed.
		if (clearNewsFileDB == null) {
			fileDB = new WatchFileDBAdapter();
			isCloseFileDB = true;
		} else {
			isCloseFileDB = false;
			fileDB = clearNewsFileDB;
		}
		
		if (fileDB != null && fileDB.open()) {
			// ret serves as a 0/1 success flag for the file store. It stays 0 when open fails.
			ret += (fileDB.clearNewsFiles(newsIDs) ? 1 : 0);
			
			if (isCloseFileDB) {
				fileDB.close();
			}
		}
		
		// If the file store fails or cannot open, the rows remain and 0 is returned. Otherwise the
		// result is the number of IDs cleared, for example 12 for a channel of 12 items, or -1 if
		// the SQL throws.
		if (ret == 0) {
			ret = 0;
		} else {
			ret = newsIDs.size();
			
			try {
                StringBuffer sql = new StringBuffer();
				
                sql.append("DELETE FROM ").append(getTableType()).append("News WHERE ")
					.append("news_channelid").append("=").append(channelID);
                execSQL(sql);
                
                // With clearChannel false, both channel counters keep their old values even though
                // the channel's rows are gone.
                if (clearChannel) {
                	sql.setLength(0);
                	sql.append("UPDATE ").append(getTableType())
                		.append("Channel SET ").append("channel_tcnt")
                		.append("=0, ")	.append("channel_rcnt")
                		.append("=0 WHERE ").append("channel_id").append("=")
                		.append(channelID);
                	execSQL(sql);
                }
			} catch (Exception e) {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	/**
	 * Removes the item with the smallest news_lastUpdateTime in a channel and returns its ID.
	 * Returns 0 when the channel is empty and -1 if a step throws.
	 */
	public int clearOldestNews(int channelID) {
		int newsID = 0;
		int oldNewsCount = 0;
		int readNewsCount = 0;
		
		oldNewsCount = getAllNewsId(channelID).size();
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT ").append("news_id")
				.append(" FROM ").append(getTableType()).append("News WHERE ")
				.append("news_channelid").append("=").append(channelID)
				.append(" ORDER BY ").append("news_lastUpdateTime")
				.append(" LIMIT 1");
			Cursor cursor = query(sql);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				newsID = cursor.getInt(0);
			} else {
				newsID = 0;
			}
			cursor.close();
			
			//delete content
			WatchFileDBAdapter clearNewsFileDB = new WatchFileDBAdapter();
			if (clearNewsFileDB != null && clearNewsFileDB.open()){
				// The content file is removed before the row, whatever the delete result.
				clearNewsFileDB.deleteNewsFile(newsID);
				clearNewsFileDB.close();
			}

			sql.setLength(0);
			sql.append("SELECT COUNT(*) FROM ").append(getTableType())
				.append("News WHERE ").append("news_channelid")
				.append("=").append(channelID).append(" AND ")
				.append("news_isRead").append("=1");
			cursor = query(sql);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				readNewsCount = cursor.getInt(0);
			} else {
				readNewsCount = 0;
			}
			cursor.close();
			
			// Read before the DELETE below; afterwards the row would be missing and this would
			// report 0.
			int isRead = isNewsRead(newsID);
			
			sql.setLength(0);
			sql.append("DELETE FROM ").append(getTableType()).append("News WHERE ")
				.append("news_id").append("=").append(newsID)
				.append(" AND ").append("news_channelid")
				.append("=").append(channelID);
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("UPDATE ").append(getTableType())
				.append("Channel SET ").append("channel_tcnt")
				.append("=").append(Math.max(oldNewsCount - 1, 0)).append(", ")
				.append("channel_rcnt").append("=")
				.append(readNewsCount - isRead).append(" WHERE ")
				.append("channel_id").append("=").append(channelID);
			execSQL(sql);
		} catch (Exception e) {
			newsID = -1;
		}
		
		return newsID;
	}

	@Override
	public boolean deleteNews(int newsID) {
		// Wraps the ID in a one-element list. Passing no file store means the list form opens its
		// own store and also adjusts the channel counters.
		ArrayList<Integer> newsIDs = new ArrayList<Integer>();
		newsIDs.add(newsID);
		return deleteNews(newsIDs, null);
	}
	
	@Override
	public boolean deleteNews(int newsID, BaseFileDBAdapter fileDB) {
		ArrayList<Integer> newsIDs = new ArrayList<Integer>();
		newsIDs.add(newsID);
		return deleteNews(newsIDs, fileDB);
	}
	
	@Override
	public boolean deleteNews(ArrayList<Integer> newsIDs, BaseFileDBAdapter deleteNewsFileDB) {
		boolean ret = false;
		BaseFileDBAdapter fileDB;
		boolean isCloseFileDB;
		
		if (deleteNewsFileDB == null) {
			fileDB = new WatchFileDBAdapter();
			isCloseFileDB = true;
		} else {
			isCloseFileDB = false;
			fileDB = deleteNewsFileDB;
		}
		
		// A caller-supplied store is left open after the delete. Only one created here is closed.
		if (fileDB != null && fileDB.open()) {
			ret = (fileDB.deleteNewsFile(newsIDs) ? true : false);
			
			if (isCloseFileDB) {
				fileDB.close();
			}
		}
		
		// A file-store failure or an unopened store skips all SQL, so rows and counters stay as
		// they were and false is returned.
		if (ret == false) {
			
		} else {
			ret = false;
			
			try {
                // Every ID drives a counter update: the total drops by 1 and the read count by
                // that item's read flag. An empty list throws here and the method returns false.
                int newsID = newsIDs.get(0).intValue();
				StringBuffer sql = new StringBuffer();
				// Counters change only when this method opened its own store. A caller passing a
				// store gets rows deleted with counters untouched. Each UPDATE must run before the
				// DELETE, because its subquery finds the item's channel through the row about to
				// be removed.
				for (int k = 0; isCloseFileDB && k < newsIDs.size(); k++) {
					sql.setLength(0);
	                sql.append("UPDATE ").append(getTableType()).append("Channel SET ")
						.append("channel_tcnt").append("=")
						.append("channel_tcnt").append("-1")
						.append(", ").append("channel_rcnt")
						.append("=").append("channel_rcnt")
						.append("-").append(isNewsRead(newsIDs.get(k))).append(" WHERE ")
						.append("channel_id").append("=(")
						.append("SELECT ").append("news_channelid")
						.append(" FROM ").append(getTableType()).append("News WHERE ")
						.append("news_id").append("=")
						.append(newsIDs.get(k)).append(")");
					execSQL(sql);
	            }
				sql.setLength(0);
				// One ID uses equality; several use an IN list, e.g. IDs 4, 9 and 15 give "news_id
				// IN (4,9,15)".
				if (newsIDs.size() == 1) {
					sql.append("DELETE FROM ").append(getTableType()).append("News")
					.append(" WHERE ").append("news_id")
					.append("=").append(newsID);
				} else {
					sql.append("DELETE FROM ").append(getTableType()).append("News")
					.append(" WHERE ").append("news_id")
					.append(" IN (");
					for (int i = 0; i < newsIDs.size(); i++) {
						if (i != 0) {
							sql.append(",");
						}
						sql.append(newsIDs.get(i));
					}
					sql.append(")");
				}
				execSQL(sql);
				
				ret = true;
			} catch (Exception e) {
				ret = false;
			}
		}
		
		return ret;
	}
	
	@Override
	protected String getTableType() {
		return "Watch";
	}
	
	@Override
	public String getPath() {
		// Directory registered for RT_WATCH, returned with a trailing slash.
		return RegData.getInstance().getPath(RssType.RT_WATCH) + "/";
	}
	
	@Override
	public String getName() {
		return "Watch.db";
	}
	
	@Override
	public int getDBType() {
		return RssType.RT_WATCH;
	}
	
	@Override
	public int getChannelType() {
		return RssType.RT_WATCH_CHANNEL;
	}
	
	@Override
	public boolean hasRelativeItems(String channelID) {
		return false;
	}
	
	@Override
	public boolean repair() {
		boolean ret = false;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("CREATE TABLE IF NOT EXISTS ")
				.append(getTableType()).append("Folder(")
				.append("folder_id")
				.append(" integer PRIMARY KEY AUTOINCREMENT,")
				.append("folder_title").append(" text NOT NULL,")
				.append("folder_rcnt").append(" integer NOT NULL,")
				.append("folder_tcnt").append(" integer NOT NULL,")
				.append("folder_expand").append(" integer NOT NULL,")
				.append("folder_parentid").append(" integer NOT NULL,")
				.append("folder_type").append(" integer NOT NULL)");
			execSQL(sql);
			createIndex("Folder", "folder_id");
			createIndex("Folder", "folder_parentid");
			
			sql.setLength(0);
			
			sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("Channel(")
				.append("channel_id")
				.append(" integer PRIMARY KEY AUTOINCREMENT,")
				.append("channel_title").append(" text NOT NULL,")
				.append("channel_rcnt").append(" integer NOT NULL,")
				.append("channel_tcnt").append(" integer NOT NULL,")
				.append("channel_crtDate").append(" integer NOT NULL,")
				.append("channel_parentid").append(" integer NOT NULL,")
				.append("channel_click")
				.append(" integer DEFAULT 0)");
			execSQL(sql);
			createIndex("Channel", "channel_id");
			createIndex("Channel", "channel_title");
			createIndex("Channel", "channel_parentid");
			createIndex("Channel", "channel_crtDate");
			createIndex("Channel", "channel_click");
			
			sql.setLength(0);

			sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("News (")
				.append("news_id").
				append(" integer PRIMARY KEY AUTOINCREMENT,")
				.append("news_title").append(" text,")
				.append("news_htmlURL").append(" text NOT NULL,")
				.append("news_lastUpdateTime").append(" integer,")
				.append("news_createTime").append(" integer NOT NULL,")
				.append("news_desc").append(" text,")
				.append("news_channelid").append(" integer NOT NULL,")
				.append("news_isRead").append(" integer NOT NULL,")
				.append("news_isPreload").append(" integer NOT NULL,")
				.append("news_guid").append(" text,")
				.append("news_author").append(" text,")
				.append("news_subject").append(" text,")
				.append("news_comments_cnt").append(" integer,")
				.append("news_comments_link").append(" text,")
				.append("news_click")
				.append(" integer DEFAULT 0,")
				.append("source_channel_id").append(" integer NOT NULL,")
				.append("source_channel_title").append(" text NOT NULL,")
				.append("item_favorite").append(" integer,")
				.append("item_type").append(" integer NOT NULL,")
				.append("item_duration").append(" integer,")
				.append("item_downloadTime").append(" integer,")
				.append("item_playTime").append(" integer,")
				.append("item_enclosure_link").append(" text NOT NULL,")
				.append("item_enclosure_type").append(" text,")
				.append("item_enclosure_leng").append(" integer,")
				.append("item_source_id").append(" integer,")
				.append("item_download_fileid").append(" integer)");
			execSQL(sql);
			createIndex("News", "news_id");
			createIndex("News", "news_channelid");
			createIndex("News", "news_createTime");
			createIndex("News", "news_lastUpdateTime");
			createIndex("News", "news_htmlURL");
			createIndex("News", "news_guid");
			createIndex("News", "source_channel_id");
			createIndex("News", "news_title");
			createIndex("News", "news_isRead");
			createIndex("News", "news_click");
			createIndex("News", "item_enclosure_link");
			// The final true argument marks this composite index over channel, title, page link
			// and enclosure link. insertNews treats a failed INSERT OR FAIL as a repeat of an
			// existing item.
			createIndex("News", "unique", new String[]{
					"news_channelid",
					"news_title", 
					"news_htmlURL",
					"item_enclosure_link"}, true);
			
			sql.setLength(0);
			
			sql.append("CREATE TABLE IF NOT EXISTS DBVersion(version")
				.append(" integer PRIMARY KEY)");
			execSQL(sql);
			
			sql.setLength(0);
			
			sql.append("CREATE TABLE IF NOT EXISTS ").append(getTableType()).append("TagMapping(")
				.append("id integer").append(" PRIMARY KEY AUTOINCREMENT,")
				.append("folder_id").append(" integer NOY NULL,")
				.append("channel_id").append(" integer NOT NULL)");
			execSQL(sql);
			createIndex("TagMapping", "unique", new String[]{
					"folder_id",
                    "channel_id"}, true);
			
			// An empty folder table gets a single root folder: title 'root', counts 0, expand 1,
			// parent 0, type 0.
			Cursor cursor = query("SELECT COUNT(*) FROM " + getTableType() + "Folder");
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				
				if (count == 0) {
					sql.setLength(0);
					
					sql.append("INSERT INTO ").append(getTableType()).append("Folder")
						.append("(").append("folder_title").append(", ")
						.append("folder_rcnt").append(", ")
						.append("folder_tcnt").append(", ")
						.append("folder_expand").append(", ")
						.append("folder_parentid").append(", ")
						.append("folder_type").append(") VALUES ('root', ")
						.append("0").append(", ")
						.append("0").append(", ")
						.append("1").append(", ")
						.append("0").append(", ")
						.append("0").append(")");
					execSQL(sql);
				}
				
				cursor.close();
			}
			
			// Records DATABASE_VERSION the first time only, when DBVersion is still empty.
			cursor = query("SELECT COUNT(*) FROM DBVersion");
			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getInt(0);
				
				if (count == 0) {
					sql.setLength(0);
					
					sql.append("INSERT INTO DBVersion(version")
						.append(") VALUES (").append(DATABASE_VERSION).append(")");
					execSQL(sql);
				}

				cursor.close();
			}
			
			ret = true;
		} catch (SQLException e) {
			ret = false;
		}
		
		return ret;
	}

	@Override
	public boolean insertChannel(RssChannel data) {
		boolean ret = false;
		
		try {	
			StringBuffer sql = new StringBuffer();
			
			sql.append("INSERT INTO ").append(getTableType())
				.append("Channel (").append("channel_title").append(",")
				.append("channel_rcnt").append(",")
				.append("channel_tcnt").append(",")
				.append("channel_crtDate").append(",")
				.append("channel_parentid")
				.append(") VALUES (?,?,?,?,?)");
			execSQL(sql, new Object[] {
					data.getTitle(),
					0,
					0,
					RssUtils.getCurrentTime(),
					(data.getParent() == null ? 0 : data.getParent().getId())
			});
			
			sql.setLength(0);
			// MAX(channel_id) gives the new row because AUTOINCREMENT assigns each insert an ID
			// above every earlier one. This assumes no other insert runs in between.
			sql.append("SELECT MAX(").append("channel_id")
				.append(") FROM ").append(getTableType()).append("Channel");
			Cursor cursor = query(sql);
			if (cursor != null  && cursor.getCount() == 1) {
				cursor.moveToFirst();
				data.setId(cursor.getInt(0));
				ret = true;
			} else {
				ret = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return ret;
	}

	@Override
	public int insertFolder(RssFolder data, boolean isCheckDuplicated) {
		boolean ret = false;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			if (!isCheckDuplicated) {
				sql.append("SELECT COUNT(*) FROM ").append(getTableType())
					.append("Folder ").append("WHERE ")
					.append("folder_title").append("='")
					.append(DBUtil.convertQuote(data.getTitle())).append("'");
				Cursor cursor = query(sql);
				if(cursor != null && cursor.getCount() == 1){
					cursor.moveToFirst();
					if(cursor.getInt(0) == 0){
						ret = false;
					} else {
						ret = true;
					}
				} else {
					ret = false;
				}
				if(cursor != null){
					cursor.close();
				}
				if(ret){
					return 1;
				}
			}
			
			sql.setLength(0);
			sql.append("INSERT INTO ").append(getTableType()).append("Folder (")
				.append("folder_title").append(",")
				.append("folder_rcnt").append(",")
				.append("folder_tcnt").append(",")
				.append("folder_expand").append(",")
				.append("folder_parentid").append(",")
				.append("folder_type").append(") ")
				.append("VALUES (?,?,?,?,?,?)");
			
			execSQL(sql, new Object[] {
					data.getTitle(),
					0,
					0,
					0,
					1,
					1
			});
			sql.setLength(0);
			sql.append("SELECT MAX(").append("folder_id")
				.append(") FROM ").append(getTableType()).append("Folder");
			Cursor cursor = query(sql);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				data.setId(cursor.getInt(0));
				ret = true;
			} else {
				ret = false;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return (ret ? 0 : -1);
	}

	@Override
	public int insertNews(RssNews data, boolean updateReadCount) {
		boolean ret = false;
		
		StringBuffer sql = new StringBuffer();
		
		try {
			sql.append("INSERT OR FAIL INTO ").append(getTableType()).append("News (")
				.append("news_title").append(",")
				.append("news_htmlURL").append(",")
				.append("news_lastUpdateTime").append(",")
				.append("news_createTime").append(",")
				.append("news_desc").append(",")
				.append("news_channelid").append(",")
				.append("news_isRead").append(",")
				.append("news_isPreload").append(",")
				.append("news_author").append(",")
				.append("news_subject").append(",")
				.append("news_comments_cnt").append(",")
				.append("news_comments_link").append(",")
				.append("source_channel_id").append(",")
				.append("source_channel_title").append(",")
				.append("item_favorite").append(",")
				.append("item_type").append(",")
				.append("item_duration").append(",")
				.append("item_downloadTime").append(",")
				.append("item_playTime").append(",")
				.append("item_enclosure_link").append(",")
				.append("item_enclosure_type").append(",")
				.append("item_enclosure_leng").append(",")
				.append("item_source_id").append(",")
				.append("item_download_fileid")
				.append(") VALUES (").append("?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			
			// news_createTime is written as 0, and the comment, source and item fields besides the
			// enclosure get fixed defaults. The channel ID comes from the parent when one is set,
			// else from the item itself.
			execSQL(sql, new Object[] {
					DBUtil.checkString(data.getTitle()),
					DBUtil.checkString(data.getHtmlURL()),
					data.getLastUpdateTime(),
					0,
					DBUtil.checkString(data.getDesc()),
					data.getParent() == null ? data.getChannelId() : data.getParent().getId(),
					data.getIsRead() ? 1 : 0,
					data.getIsPreload() ? 1 : 0,
					DBUtil.checkString(data.getAuthor()),
					DBUtil.checkString(data.getSubject()),
					0,
					"",
					0,
					"",
					0,
					0,
					0,
					0,
					0,
					DBUtil.checkString(data.getEnclosureURL()),
					DBUtil.checkString(data.getEnclosureType()),
					data.getEnclosureLength(),
					0,
					0
			});
			
			sql.setLength(0);
			sql.append("SELECT MAX(").append("news_id")
				.append(") FROM ").append(getTableType()).append("News");
			Cursor cursor = query(sql);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				data.setId(cursor.getInt(0));
			}
			if (cursor != null) {
				cursor.close();
			}
			
			// Marks the item as newly added so callers can tell a fresh insert from a repeat. The
			// catch path clears the flag.
			data.setIsNew(true);
			// Content is saved only after the row exists, so the store can key it by the ID just
			// assigned. update then rewrites the read and preload flags.
			if (data.getIsPreload()) {
				boolean insertOK = insertNewsContent(data);
				if (insertOK) {
					update(data);
				}
			}
			ret = true;
		} catch (Exception e) {
			// Reached when the insert fails, which includes a repeat of an existing item. For
			// preloaded items, the existing row is found and its content refreshed.
			data.setIsNew(false);
			if (data.getIsPreload()) {
				sql.setLength(0);
				sql.append("SELECT ").append("news_id")
					.append(" FROM ").append(getTableType()).append("News WHERE ") 
					.append("news_channelid").append("=")
					.append(data.getParent() == null ? data.getChannelId() : data.getParent().getId())
					.append(" AND ").append("news_title").append("='")
					.append(DBUtil.convertQuote(data.getTitle())).append("'");
				// The page link identifies the row unless it is null or the
				// Attribute.TALVETRA_NULL_LINK marker; in that case the enclosure link is used
				// instead.
				if (data.getHtmlURL() != null && !data.getHtmlURL().equals(Attribute.TALVETRA_NULL_LINK)) {
					sql.append(" AND ").append("news_htmlURL")
					.append("='").append(DBUtil.convertQuote(data.getHtmlURL()))
						.append("'");
				} else {
					sql.append(" AND ").append("item_enclosure_link")
						.append("='").append(DBUtil.convertQuote(data.getEnclosureURL()))
						.append("'");
				}
				
				Cursor c = query(sql);
				if (c != null && c.getCount() != 0) {
					c.moveToFirst();
					data.setId(c.getInt(0));
					boolean insertOK = insertNewsContent(data);
					if (insertOK) {
						update(data);
					}
				}
				if (c != null) {
					c.close();
				}
			}	
		}
		
		return (ret ? 0 : 1);
	}

	@Override
	public int isNewsRead(int newsID) {
		int ret = 0;
		
		StringBuffer sql = new StringBuffer();
		
		sql.append("SELECT ").append("news_isRead").append(" FROM ")
			.append(getTableType()).append("News WHERE ")
			.append("news_id").append("=").append(newsID);
		Cursor cursor = query(sql);
		if(cursor.getCount() == 1) {
			cursor.moveToFirst();
			ret = (cursor.getInt(0) == 0 ? 0 : 1);
		} else {
			
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return ret;
	}

	@Override
	public boolean update(RssNews data) {
		boolean ret = false;
		
		try {	
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ").append(getTableType())
				.append("News SET ").append("news_isRead").append("=")
				.append(data.getIsRead() ? 1 : 0).append(", ")
				.append("news_isPreload").append("=")
				.append(data.getIsPreload() ? 1 : 0)
				.append(" WHERE ").append("news_id").append("=")
				.append(data.getId());
			execSQL(sql);
			
			ret = true;
		} catch (Exception e) {
		}
		
		return ret;
	}

	/**
	 * Stamps the current time into channel_crtDate, the column getChannel reads back as the
	 * channel's last update time.
	 */
	public boolean updateLastUpdateTime(int channelID) {
		boolean ret = false;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ").append(getTableType())
				.append("Channel SET ").append("channel_crtDate")
				.append("=").append(RssUtils.getCurrentTime())
				.append(" WHERE ").append("channel_id").append("=")
				.append(channelID);
			execSQL(sql);
			
			ret = true;
		} catch (Exception e) {
		}
		
		return ret;
	}

	@Override
	public boolean updateNewsPreloadStatus(int newsID, boolean isPreload) {
		boolean ret = false;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("UPDATE ").append(getTableType()).append("News SET ")
				.append("news_isPreload").append("=")
				.append(isPreload ? 1 : 0).append(" WHERE")
				.append(" ").append("news_id").append("=")
				.append(newsID);
			execSQL(sql);
			
			ret = true;
		} catch (Exception e) {
		}
		
		return ret;
	}

	@Override
	public boolean updateNewsReadStatus(int newsID, int channelID, boolean isRead) {
		boolean ret = false;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			// The flag is read before the UPDATE so the counter moves by the difference. Example:
			// a read item marked unread gives 0 - 1 = -1, producing "channel_rcnt+-1". Re-marking
			// a read item as read adds 0.
			int wasRead = isNewsRead(newsID);
			sql.append("UPDATE ").append(getTableType()).append("News SET ")
				.append("news_isRead").append("=")
				.append(isRead ? 1 : 0)
				.append(" WHERE ").append("news_id").append("=")
				.append(newsID);
			execSQL(sql);
			
			sql.setLength(0);
			sql.append("UPDATE ").append(getTableType())
				.append("Channel SET ").append("channel_rcnt")
				.append("=").append("channel_rcnt")
				.append("+").append((isRead ? 1 : 0) - wasRead).append(" WHERE ").append("channel_id")
				.append("=").append(channelID);
			execSQL(sql);
			
			ret = true;
		} catch (Exception e) {
		}
		
		return ret;
	}

	@Override
	public ArrayList<Integer> getAllNewsId(int channelID) {
		ArrayList<Integer> newsIDs = null;
		
		try {
			newsIDs = new ArrayList<Integer>();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT ").append("news_id")
				.append(" FROM ").append(getTableType()).append("News WHERE ")
				.append("news_channelid").append("=").append(channelID);
			Cursor cursor = query(sql);
			if (cursor != null && cursor.getCount() > 0) {
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsIDs.add(cursor.getInt(0));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			newsIDs = null;
		}
		
		return newsIDs;
	}
	
	@Override
	public ArrayList<Integer> getNewsIdByDate(int channelID, long lastUpdatedTime) {
		ArrayList<Integer> newsIDs = null;
		
		try {
			newsIDs = new ArrayList<Integer>();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT ").append("news_id")
				.append(" FROM ").append(getTableType()).append("News WHERE ")
				.append("news_channelid").append(" = ").append(channelID);
			// -1 disables the date filter and returns every item of the channel. Otherwise only
			// items strictly older than the given time are listed.
			if (lastUpdatedTime != -1) {
				sql.append(" AND ").append("news_lastUpdateTime").append(" < ")
					.append(lastUpdatedTime);
			}
			Cursor cursor = query(sql);
			if (cursor != null && cursor.getCount() > 0) {
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					newsIDs.add(cursor.getInt(0));
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			newsIDs = null;
		}
		
		return newsIDs;
	}
	
	@Override
	public RssNews getNews(int newsID) {
		RssNews ret = null;
		
		try {
			// The ID is bound as a query argument. The single matching row is mapped through
			// toArrayList. Returns null when there is no row or on error.
			Cursor cursor = getDatabase().rawQuery("SELECT * FROM " + getTableType()
					+ "News WHERE news_id=?", new String[] { String.valueOf(newsID) });
			if (cursor != null && cursor.getCount() == 1) {
				ret = toArrayList(cursor).get(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	@Override
	public int getOldestNewsId(int channelID) {
		int ret = -1;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT ").append("news_id")
				.append(" FROM ").append(getTableType())
				.append("News WHERE ").append("news_channelid")
				.append("=").append(channelID).append(" ORDER BY ")
				.append("news_lastUpdateTime")
				.append(" LIMIT 1");
			Cursor cursor = query(sql);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
			} else {
				ret = 0;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
			ret = -1;
		}
		
		return ret;
	}
	
	@Override
	public int getNewsCount(int channelID) {
		int ret = 0;
		
		try {
			StringBuffer sql = new StringBuffer();
		
			sql.append("SELECT COUNT(*) FROM ").append(getTableType()).append("News");
			// Channel ID 0 counts items across all channels.
			if (channelID != 0) {
				sql.append(" WHERE ")
				.append("news_channelid").append("=")
				.append(channelID);
			}
			Cursor cursor = query(sql);
			if(cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				ret = cursor.getInt(0);
			} else {
				ret = 0;
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return ret;
	}

	@Override
	public Cursor loadNews(int channelID, String keyword, int sortID) {
		// A count of 0 means no LIMIT clause.
		return loadNews(channelID, keyword, sortID, 0);
	}
	
	
	@Override
	public Cursor loadNews(int channelID, String keyword, int sortID, int count) {
		Cursor cursor = null;
		
		try {
			// When DBUtil returns no sort string, the rows come back in the database's own order.
			String sortWord = DBUtil.getNewsSortTypeString(sortID, RssType.RT_WATCH_NEWS);
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM ").append(getTableType()).append("News WHERE ")
				.append("news_channelid").append("=").append(channelID);
			
			// The keyword is matched against titles with '!' as the LIKE escape character. It is
			// wrapped in '%' wildcards after passing through DBUtil.convertQuote and
			// checkPercentageChar.
			if (keyword != null && keyword.length() != 0) {
				sql.append(" AND ").append("news_title").append(" like '%")
					.append("!").append(DBUtil.checkPercentageChar(DBUtil.convertQuote(keyword)))
					.append("%' ESCAPE '").append("!").append("'");
			}
			
			if (sortWord != null) {
				sql.append(" ORDER BY ").append(sortWord);
			}
			if (count != 0) {
				sql.append(" LIMIT ").append(count);
			}

			// The cursor is returned open, and the caller must close it. It is null if building or
			// running the query throws.
			cursor = query(sql);
		} catch (Exception e) {
		}
		
		return cursor;
	}

	@Override
	public RssChannel getChannel(int channelID) {
		RssChannel ret = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			
			sql.append("SELECT * FROM ").append(getTableType())
				.append("Channel WHERE ").append("channel_id")
				.append("=").append(channelID);
			Cursor cursor = query(sql);
			// Builds a channel from its row. The stored channel_crtDate becomes the last update
			// time. Returns null when no row or more than one matches, or on error.
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				ret = new RssChannel();
				ret.setId(channelID);
				ret.setType(RssType.RT_WATCH_CHANNEL);
				ret.setTitle(cursor.getString(cursor.getColumnIndex(
						"channel_title")));
				ret.setReadCount(cursor.getInt(cursor.getColumnIndex(
						"channel_rcnt")));
				ret.setTotalCount(cursor.getInt(cursor.getColumnIndex(
						"channel_tcnt")));
				ret.setParentId(cursor.getInt(cursor.getColumnIndex(
						"channel_parentid")));
				ret.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex(
						"channel_crtDate")));
			}
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception e) {
		}
		
		return ret;
	}

	@Override
	protected ArrayList<RssNews> toArrayList(Cursor cursor) {
		ArrayList<RssNews> newsList = new ArrayList<RssNews>();
		
		if (cursor != null && cursor.getCount() > 0) {
			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				RssNews newsData = new RssNews();
				
				newsData.setId(cursor.getInt(cursor.getColumnIndex(
						"news_id")));
				newsData.setTitle(cursor.getString(cursor.getColumnIndex(
						"news_title")));
				newsData.setDesc(cursor.getString(cursor.getColumnIndex(
						"news_desc")));
				newsData.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex(
						"news_lastUpdateTime")));
				newsData.setIsRead(cursor.getInt(cursor.getColumnIndex(
						"news_isRead")) == 1 ? true : false);
				newsData.setIsPreload(cursor.getInt(cursor.getColumnIndex(
						"news_isPreload")) == 1 ? true : false);
				newsData.setHtmlURL(cursor.getString(cursor.getColumnIndex(
						"news_htmlURL")));
				newsData.setChannelId(cursor.getInt(cursor.getColumnIndex(
						"news_channelid")));
				newsData.setType(RssType.RT_RSS_NEWS);
				newsList.add(newsData);
				
			}
		}
			
		return newsList;
	}
	
	@Override
	public boolean incNewsClick(int mediaNewsID, int mediaNewsSourceID) {
		boolean ret = false;
		StringBuffer expr = new StringBuffer();

		try {
			expr.append("UPDATE ").append(getTableType()).append("News")
				.append(" SET ").append("news_click")
			    .append("=").append("news_click")
			    .append("+").append(mediaNewsSourceID).append(" WHERE ")
			    .append("news_id").append("=").append(mediaNewsID);

			execSQL(expr);

			ret = true;
		} catch (Exception e) {
		}

		return ret;
	}
	
	@Override
	public ArrayList<Integer> searchNews(String keyword, RssChannel data) {
		return null;
	}
}
