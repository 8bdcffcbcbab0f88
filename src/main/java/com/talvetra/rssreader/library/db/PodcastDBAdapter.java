/*
 * Stores podcast channels, episodes, folders and login records in SQLite tables whose names start
 * with the prefix from getTableType, building SQL text and passing it to the inherited execSQL and
 * query helpers. repair creates the tables and indexes and seeds a root folder and a version row,
 * so the other methods expect it to have run first. A unique index over channel, enclosure link
 * and page link makes insertNews fail on a duplicate episode, and that failure path refreshes the
 * existing row instead. Channel rows hold total and read counters, which deleteNews, clearNews and
 * updateNewsReadStatus adjust next to the item changes. When episodes are removed, their
 * downloaded files are deleted only if hasRelativeItems reports no other reference to the same
 * enclosure, here or in the playlist database.
 */
package com.talvetra.rssreader.library.db;

import android.database.Cursor;
import android.database.SQLException;

import com.talvetra.rssreader.library.model.AuthInfo;
import com.talvetra.rssreader.library.model.RegData;
import com.talvetra.rssreader.library.model.RssChannel;
import com.talvetra.rssreader.library.model.RssFolder;
import com.talvetra.rssreader.library.model.RssNews;
import com.talvetra.rssreader.library.model.type.RssType;
import com.talvetra.rssreader.library.utilities.Attribute;
import com.talvetra.rssreader.library.utilities.FileUtils;
import com.talvetra.rssreader.library.utilities.RssUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Podcast subclass of BaseDBAdapter that fixes the table prefix, file name and type codes; most
 * methods catch their own exceptions and report failure as false, null, 0 or -1 rather than
 * throwing.
 */
public class PodcastDBAdapter extends BaseDBAdapter {

	/**
	 * Written into the DBVersion table by repair, and only when that table has no row yet.
	 */
	private static final int DATABASE_VERSION = 1;

	@Override
	public int clearNews(int channelId) {
		// Clears with no file adapter and with the channel counters reset to zero.
		return clearNews(channelId, null, true);
	}

	@Override
	public int clearNews(int channelId, BaseFileDBAdapter fileDB, boolean updateChannelInfo) {
		// The channel and the item list are read before the DELETE because the rows are needed
		// afterwards to find preloaded files and the channel's file path. The returned count is
		// the number of items that existed before clearing.
		RssChannel channel = getChannel(channelId);
		ArrayList<RssNews> news = getAllNewsInfo(channelId);
		int count = news.size();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("DELETE FROM ").append(getTableType())
					.append("Item WHERE item_channelid=").append(channelId);
			execSQL(sb);
			// Both counters go to zero so channel_tcnt and channel_rcnt agree with a channel that
			// has no items left; callers passing false keep the counters as they were.
			if (updateChannelInfo) {
				sb.setLength(0);
				sb.append("UPDATE ").append(getTableType())
						.append("Channel SET channel_tcnt=0, channel_rcnt=0 WHERE channel_id=")
						.append(channelId);
				execSQL(sb);
			}

			// Files are removed after the rows are gone, and only for items marked preloaded whose
			// enclosure link hasRelativeItems reports as unreferenced; hasRelativeItems answers
			// true on any error, so a failed check keeps the file.
			Iterator<RssNews> itr = news.iterator();
			while (itr.hasNext()) {
				RssNews n = itr.next();
				if (n != null && n.getIsPreload() && !hasRelativeItems(n.getEnclosureURL()))
					FileUtils.deletePodcastFile(n, channel.getFilePath());
			}
		} catch (Exception e) {
			// -1 covers a throw at any step, so the DELETE may already have run when this value is
			// returned.
			count = -1;
		}
		return count;
	}

	@Override
	public boolean deleteNews(int nid) {
		// Wraps the single id in a list so the batch path handles the counters, the DELETE and
		// file cleanup.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(nid);
		return deleteNews(ids, null);
	}

	@Override
	public boolean deleteNews(int nid, BaseFileDBAdapter fileDB) {
		// Same wrapping, passing fileDB through; a non-null fileDB makes the batch path skip the
		// channel counter updates.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ids.add(nid);
		return deleteNews(ids, fileDB);
	}

	@Override
	public boolean deleteNews(ArrayList<Integer> ids, BaseFileDBAdapter fileDB) {
		boolean ret = false;
		try {
			// Preloaded items are loaded before their rows disappear, because getNews can no
			// longer find them afterwards and their enclosure link and channel id are needed for
			// file cleanup.
			ArrayList<RssNews> list = new ArrayList<RssNews>();
			for (int i = 0; i < ids.size(); i++) {
				RssNews tmp = getNews(ids.get(i));
				if (tmp != null && tmp.getIsPreload())
					list.add(tmp);
			}
			// An empty ids list throws here, so the method returns false before any SQL runs.
			int firstId = (int) ids.get(0);
			StringBuffer sb = new StringBuffer();
			// Channel counters are adjusted for each id, from that id's read state, and only when
			// no fileDB is given. This UPDATE must run before the DELETE because its subquery finds
			// the channel through the item row.
			if (fileDB == null) {
				// Worked example: a read item in a channel with tcnt=10 and rcnt=4 makes
				// isNewsRead return 1, giving tcnt=9 and rcnt=3; an unread item gives tcnt=9 and
				// rcnt=4.
				for (int i = 0; i < ids.size(); i++) {
					sb.setLength(0);
					sb.append("UPDATE ").append(getTableType()).append("Channel SET ")
							.append("channel_tcnt=channel_tcnt-1, ")
							.append("channel_rcnt=channel_rcnt-")
							.append(isNewsRead(ids.get(i)))
							.append(" WHERE channel_id=(")
							.append("SELECT item_channelid FROM ")
							.append(getTableType()).append("Item WHERE item_id=")
							.append(ids.get(i)).append(")");
					execSQL(sb);
				}
			}
			sb.setLength(0);
			// One id uses a plain equality test; several are joined into an IN list, so ids 3, 7
			// and 9 give item_id IN (3,7,9).
			if (ids.size() == 1)
				sb.append("DELETE FROM ").append(getTableType())
						.append("Item WHERE item_id=").append(firstId);
			else {
				sb.append("DELETE FROM ").append(getTableType()).append(
						"Item WHERE item_id IN (");
				for (int i = 0; i < ids.size(); i++) {
					if (i != 0)
						sb.append(",");
					sb.append(ids.get(i));
				}
				sb.append(")");
			}
			execSQL(sb);

			// Each file is deleted under the path of the item's own channel, looked up per item,
			// so a batch spanning several channels still finds every file.
			Iterator<RssNews> itr = list.iterator();
			while (itr.hasNext()) {
				RssNews n = itr.next();
				if (!hasRelativeItems(n.getEnclosureURL())) {
					RssChannel c = getChannel(n.getChannelId());
					FileUtils.deletePodcastFile(n, c.getFilePath());
				}
			}
			// true only when every statement and file step completed; any exception leaves false.
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public ArrayList<Integer> getAllNewsId(int channelId) {
		// An empty list means the channel has no items, and null means the query threw, so callers
		// can tell the two apart.
		ArrayList<Integer> arrayLst = null;
		try {
			arrayLst = new ArrayList<Integer>();
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT item_id FROM ").append(getTableType())
					.append("Item WHERE item_channelid=").append(channelId);
			Cursor cursor = query(sb);
			if (cursor != null && cursor.getCount() != 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					arrayLst.add(cursor.getInt(0));
					cursor.moveToNext();
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			arrayLst = null;
		}
		return arrayLst;
	}

	public AuthInfo getAuthInfo(String tag) {
		// Looks up with channel id -1, the same value insertAuthInfo(String, String, String)
		// stores.
		return getAuthInfo(tag, -1);
	}

	public AuthInfo getAuthInfo(String tag, int channelId) {
		AuthInfo auth = null;
		try {
			// The tag goes through DBUtil.convertQuote and is placed between single quotes in the
			// WHERE clause; if several rows share a tag, only the first row returned is used.
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(getTableType())
					.append("AuthInfo WHERE auth_tag='")
					.append(tag == null ? null : DBUtil.convertQuote(tag))
					.append("'");
			Cursor cursor = query(sb);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				auth = new AuthInfo();
				auth.setId(cursor.getInt(cursor.getColumnIndex("auth_id")));
				auth.setTag(cursor.getString(cursor
						.getColumnIndex("auth_tag")));
				auth.setType(cursor.getInt(cursor.getColumnIndex("auth_type")));
				// Both blob columns are decoded with the platform default charset, which matches
				// the String.getBytes calls insertAuthInfo uses to store them.
				byte[] name = cursor.getBlob(cursor
						.getColumnIndex("auth_zen"));
				byte[] psw = cursor.getBlob(cursor
						.getColumnIndex("auth_koulin"));
				auth.setUsername(new String(name));
				auth.setPassword(new String(psw));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			// Any failure yields null, which insertAuthInfo takes to mean no row exists and so
			// inserts a new one.
			auth = null;
		}
		return auth;
	}

	@Override
	public RssChannel getChannel(int channelId) {
		// Returns null unless exactly one row matches, and also when the query throws; the id is
		// copied from the argument rather than read from the row.
		RssChannel channel = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(getTableType())
					.append("Channel WHERE channel_id=").append(channelId);
			Cursor cursor = query(sb);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				channel = new RssChannel();
				channel.setId(channelId);
				channel.setTitle(cursor.getString(cursor.getColumnIndex("channel_title")));
				channel.setTotalCount(cursor.getInt(cursor.getColumnIndex("channel_tcnt")));
				channel.setReadCount(cursor.getInt(cursor.getColumnIndex("channel_rcnt")));
				channel.setXmlURL(cursor.getString(cursor.getColumnIndex("channel_xmlURL")));
				channel.setHtmlURL(cursor.getString(cursor.getColumnIndex("channel_htmlURL")));
				channel.setLastUpdateTime(cursor.getInt(cursor.getColumnIndex("channel_lastUpdateTime")));
				channel.setParentId(cursor.getInt(cursor.getColumnIndex("channel_parentid")));
				channel.setDesc(cursor.getString(cursor.getColumnIndex("channel_desc")));
				channel.setFilePath(cursor.getString(cursor.getColumnIndex("channel_filepath")));
				channel.setItunesAuthor(cursor.getString(cursor.getColumnIndex("channel_iTunesAuthor")));
				channel.setItunesImageURL(cursor.getString(cursor.getColumnIndex("channel_iTunesImage")));
				channel.setType(cursor.getInt(cursor.getColumnIndex("channel_kind")));
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {

		}
		return channel;
	}

	@Override
	public int getChannelType() {
		return RssType.RT_PODCAST_CHANNEL;
	}

	@Override
	public int getDBType() {
		return RssType.RT_PODCAST;
	}

	@Override
	public String getName() {
		return "Podcast.db";
	}

	@Override
	public RssNews getNews(int newsId) {
		// Reads one item into an RssNews, or null when no single row matches or the query throws;
		// the integer flags map to booleans, with any non-zero value meaning true.
		RssNews r = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(getTableType())
					.append("Item WHERE item_id=").append(newsId);
			Cursor c = query(sb);
			if (c != null && c.getCount() == 1) {
				c.moveToFirst();
				r = new RssNews();
				r.setId(newsId);
				r.setTitle(c.getString(c.getColumnIndex("item_title")));
				r.setHtmlURL(c.getString(c.getColumnIndex("item_htmlURL")));
				r.setDesc(c.getString(c.getColumnIndex("item_desc")));
				r.setChannelId(c.getInt(c.getColumnIndex("item_channelid")));
				r.setIsRead(c.getInt(c.getColumnIndex("item_isRead")) == 0 ? false
						: true);
				r.setIsPreload(c.getInt(c.getColumnIndex("item_isPreload")) == 0 ? false
						: true);
				r.setLastUpdateTime(c.getInt(c
						.getColumnIndex("item_lastUpdateTime")));
				r.setEnclosureURL(c.getString(c
						.getColumnIndex("item_enclosure_link")));
				r.setEnclosureType(c.getString(c
						.getColumnIndex("item_enclosure_type")));
				r.setEnclosureLength(c.getInt(c
						.getColumnIndex("item_enclosure_leng")));
				r.setEnclosureName(c.getString(c
						.getColumnIndex("item_enclosure_name")));
			}
			if (c != null)
				c.close();
		} catch (Exception e) {

		}
		return r;
	}

	@Override
	public int getNewsCount(int channelId) {
		// channelId 0 drops the WHERE clause and counts items across every channel; a failure
		// returns 0, the same as an empty channel.
		int count = 0;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(*) FROM ").append(getTableType()).append(
					"Item");
			if (channelId != 0)
				sb.append(" WHERE item_channelid=").append(channelId);
			Cursor c = query(sb);
			if (c != null && c.getCount() == 1) {
				c.moveToFirst();
				count = c.getInt(0);
			}
			if (c != null)
				c.close();
		} catch (Exception e) {

		}
		return count;
	}

	@Override
	public ArrayList<Integer> getNewsIdByDate(int channelId,
			long lastUpdateTime) {
		ArrayList<Integer> arrayLst = null;
		try {
			arrayLst = new ArrayList<Integer>();
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT item_id FROM ").append(getTableType()).append(
					"Item WHERE item_channelid = ").append(channelId);
			// -1 turns the time filter off so every item in the channel is returned; otherwise
			// only items strictly older are kept, so 1000 selects items stamped 999 or less.
			if (lastUpdateTime != -1)
				sb.append(" AND item_lastUpdateTime < ").append(lastUpdateTime);
			Cursor cursor = query(sb);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					arrayLst.add(cursor.getInt(0));
					cursor.moveToNext();
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			arrayLst = null;
		}
		return arrayLst;
	}

	@Override
	public int getOldestNewsId(int channelId) {
		// Ascending order on item_lastUpdateTime with LIMIT 1 picks the oldest item; 0 means the
		// channel has no items and -1 means the query failed.
		int id = 0;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT item_id FROM ").append(getTableType()).append(
					"Item WHERE item_channelid=").append(channelId).append(
					" ORDER BY item_lastUpdateTime LIMIT 1");
			Cursor cursor = query(sb);
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				id = cursor.getInt(0);
			}
			if (cursor != null)
				cursor.close();
		} catch (SQLException e) {
			id = -1;
		} catch (Exception e) {
			id = -1;
		}
		return id;
	}

	@Override
	public String getPath() {
		// The podcast storage directory from RegData plus a trailing slash, so a file name can be
		// appended directly.
		return RegData.getInstance().getPath(RssType.RT_PODCAST)
				+ "/";
	}

	@Override
	protected String getTableType() {
		// Joined in front of each table name here, giving PodcastItem, PodcastChannel,
		// PodcastFolder, PodcastAuthInfo and PodcastTagMapping; DBVersion has no prefix.
		return "Podcast";
	}

	@Override
	public boolean hasRelativeItems(String enclosureLink) {
		// Starts as true, meaning still referenced, and turns false only when both the playlist
		// cursor and this database's cursor hold zero rows; any exception leaves it true.
		boolean bln = true;
		Cursor m = null;
		Cursor l = null;
		// The shared playlist adapter is opened here, and it is closed in finally together with
		// both cursors, whichever path the method takes.
		DBAdapter db = DBAdapter.getInstance();
		try {
			if (db.open(RssType.RT_PLAYLIST))
				m = db.getPodcastReltiveItems(enclosureLink);
			l = getPodcastReltiveItems(enclosureLink);
			int mCount = m.getCount();
			int lCount = l.getCount();
			if (m != null && lCount < 1 && l != null && mCount < 1)
				bln = false;
		} catch (Exception e) {

		} finally {
			if (m != null)
				m.close();
			if (l != null)
				l.close();
			if (db != null)
				db.close();
		}
		return bln;
	}

	@Override
	public boolean incNewsClick(int nid, int num) {
		boolean ret = false;
		try {
			// Adds num to item_click in place, so a negative num lowers it; an id with no row
			// changes nothing and still returns true.
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE ").append(getTableType()).append("Item").append(
					" SET ").append("item_click").append("=")
					.append("item_click").append("+").append(
							num).append(" WHERE ").append("item_id")
					.append("=").append(nid);
			execSQL(sb);
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Insert the AuthInfo information
	 */
	public boolean insertAuthInfo(AuthInfo auth) {
		// An existing row with the same tag is updated in place and keeps its id and stored
		// auth_type; otherwise a new row is inserted with type 1 and the channel id in
		// auth_reserve1. All values are bound as parameters.
		boolean ret = false;
		try {
			AuthInfo tmp = getAuthInfo(auth.getTag(), auth.getChannelId());
			if (tmp == null) {
				StringBuffer sb = new StringBuffer();
				sb.append("INSERT INTO ").append(getTableType()).append(
						"AuthInfo (").append("auth_type,").append(
						"auth_tag,").append("auth_zen,")
						.append("auth_koulin,").append("auth_reserve1")
						.append(") VALUES (?,?,?,?,?)");
				// Username and password are stored as byte arrays from String.getBytes; a null
				// username or password throws here, and the method returns false.
				execSQL(sb, new Object[] { 1,
						auth.getTag(), auth.getUsername().getBytes(),
						auth.getPassword().getBytes(), auth.getChannelId() });
			} else {
				StringBuffer sb = new StringBuffer();
				sb.append("UPDATE ").append(getTableType())
						.append("AuthInfo SET ").append("auth_type=?,")
						.append("auth_tag=?,").append("auth_zen=?,")
						.append("auth_koulin=?")
						.append(" WHERE ").append("auth_id").append("=").append(
								tmp.getId());
				execSQL(sb, new Object[] { tmp.getType(), auth.getTag(),
						auth.getUsername().getBytes(),
						auth.getPassword().getBytes() });
			}
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

	public boolean insertAuthInfo(String tag, String username, String password) {
		return insertAuthInfo(tag, username, password, -1);
	}

	public boolean insertAuthInfo(String tag, String username,
			String password, int channelId) {
		AuthInfo auth = new AuthInfo();
		auth.setTag(tag);
		auth.setUsername(username);
		auth.setPassword(password);
		auth.setChannelId(channelId);
		return insertAuthInfo(auth);
	}

	@Override
	public boolean insertChannel(RssChannel channel) {
		boolean ret = false;
		try {
			// Counters and several time fields start at 0, the last update time comes from
			// RssUtils.getCurrentTime, and a missing parent maps to parent id 0. The 15 column
			// names, 15 placeholders and 15 values must stay in the same order.
			StringBuffer sb = new StringBuffer();
			sb
					.append("INSERT INTO ")
					.append(getTableType())
					.append("Channel (")
					.append("channel_title").append(",")
					.append("channel_rcnt").append(",").append(
							"channel_tcnt").append(",").append(
							"channel_xmlURL").append(",").append(
							"channel_htmlURL").append(",").append(
							"channel_pubDate").append(",").append(
							"channel_lastUpdateTime").append(",").append(
							"channel_parentid").append(",").append(
							"channel_setUtime").append(",")
					.append("channel_desc").append(",").append(
							"channel_kind").append(",").append(
							"channel_filepath").append(",").append(
							"channel_source_id").append(",").append(
							"channel_iTunesAuthor").append(",").append(
							"channel_iTunesImage").append(
							") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			execSQL(sb, new Object[] {
					channel.getTitle(), 0, 0,
					channel.getXmlURL(), channel.getHtmlURL(),
					0,
					RssUtils.getCurrentTime(),
					channel.getParent() == null ? 0
							: channel.getParent().getId(), 0,
					channel.getDesc(),
					channel.getType(),
					channel.getFilePath(),
					0,
					DBUtil.checkString(channel.getItunesAuthor()),
					DBUtil.checkString(channel.getItunesImageURL()) });
			sb.setLength(0);
			// The new id is read back as MAX(channel_id) and set on the caller's channel object;
			// AUTOINCREMENT keeps ids rising, so this is the row just inserted when no other
			// insert runs in between.
			sb.append("SELECT MAX(channel_id) FROM ")
					.append(getTableType()).append("Channel");
			Cursor cursor = query(sb);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				channel.setId(id);
				ret = true;
			} else
				ret = false;
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public int insertFolder(RssFolder folder, boolean checkid) {
		int ret = -1;
		try {
			// Returns 1 without inserting when checkid is false and a folder with the same title
			// exists, 0 after inserting and setting the folder's id, and -1 on failure; with
			// checkid true the title check is skipped.
			StringBuffer sb = new StringBuffer();
			if (!checkid) {
				sb.append("SELECT COUNT(*) FROM ").append(getTableType())
						.append("Folder ").append("WHERE ").append(
								"folder_title").append("='").append(
								DBUtil.convertQuote(folder.getTitle())).append(
								"'");
				Cursor cursor = query(sb);
				boolean exist = false;
				if (cursor != null && cursor.getCount() == 1) {
					cursor.moveToFirst();
					exist = cursor.getInt(0) != 0;
				}
				if (cursor != null)
					cursor.close();
				if (exist)
					return 1;
			}
			sb.setLength(0);
			sb.append("INSERT INTO ").append(getTableType()).append("Folder (")
					.append("folder_title").append(",").append("folder_rcnt")
					.append(",").append("folder_tcnt").append(",").append(
							"folder_expand").append(",").append(
							"folder_parentid").append(",").append(
							"folder_type").append(") VALUES (?,?,?,?,?,?)");
			// Only the title comes from the folder object; counters start at 0, expand at 0, and
			// parent id and type are both fixed at 1.
			execSQL(sb, new Object[] { folder.getTitle(), 0, 0,
					0, 1,
					1 });
			sb.setLength(0);
			sb.append("SELECT MAX(folder_id) FROM ").append(getTableType())
					.append("Folder");
			Cursor cursor = query(sb);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				int fid = cursor.getInt(0);
				folder.setId(fid);
				ret = 0;
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public int insertNews(RssNews r, boolean autoup) {
		// Returns -1 when building the parameters throws (a null enclosure URL does this), 0 after
		// a fresh insert with the new id set on r, and 1 when the insert fails.
		int ret = -1;
		StringBuffer sb = null;
		String htmlurl;
		Object[] params;
		try {
			sb = new StringBuffer();
			// INSERT OR FAIL makes a row that breaks the unique index abort with an exception
			// instead of replacing the old row, and that exception drives the conflict branch
			// below.
			sb
					.append("INSERT OR FAIL INTO ")
					.append(getTableType())
					.append("Item (")
					.append("item_title")
					.append(",")
					.append("item_htmlURL")
					.append(",")
					.append("item_lastUpdateTime")
					.append(",")
					.append("item_createTime")
					.append(",")
					.append("item_desc")
					.append(",")
					.append("item_channelid")
					.append(",")
					.append("item_isRead")
					.append(",")
					.append("item_isPreload")
					.append(",")
					.append("item_type")
					.append(",")
					.append("item_enclosure_link")
					.append(",")
					.append("item_enclosure_type")
					.append(",")
					.append("item_enclosure_leng")
					.append(",")
					.append("item_enclosure_name")
					.append(
							") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			htmlurl = r.getHtmlURL();
			// A null or empty page link becomes Attribute.TALVETRA_NULL_LINK because item_htmlURL
			// is NOT NULL and part of the unique index; the conflict lookup reuses the same value
			// so both sides match.
			if (htmlurl == null || htmlurl.length() == 0)
				htmlurl = Attribute.TALVETRA_NULL_LINK;
			// The parent's id takes priority over r's own channel id when a parent is set;
			// item_createTime and item_type are always written as 0.
			params = new Object[] {
					r.getTitle(),
					htmlurl,
					r.getLastUpdateTime(), 0,
					r.getDesc(),
					r.getParent() == null ? r.getChannelId() : r.getParent()
						.getId(),
					r.getIsRead() ? 1 : 0, r.getIsPreload() ? 1 : 0,
					0,
					r.getEnclosureURL().equals("") ? Attribute.TALVETRA_NULL_LINK : r.getEnclosureURL(),
					r.getEnclosureType(),
					r.getEnclosureLength(), r.getEnclosureName() };
		} catch (Exception e) {
			return ret;
		}
		try {
			execSQL(sb, params);
			sb.setLength(0);
			sb.append("SELECT MAX(item_id) FROM ").append(getTableType())
					.append("Item");
			Cursor cursor = query(sb);
			if (cursor != null && cursor.getCount() == 1) {
				cursor.moveToFirst();
				int nid = cursor.getInt(0);
				r.setId(nid);
			}
			if (cursor != null)
				cursor.close();
			ret = 0;
		} catch (Exception e) {
			// conflict
			try {
				// Only a preloaded item refreshes the existing row: the row is found by the three
				// columns the unique index covers, with the same link substitutions as the insert,
				// and update copies the preload flag, read flag, enclosure name and enclosure type
				// onto it. Other duplicates are left untouched, and either way the result is 1.
				if (r.getIsPreload()) {
					sb.setLength(0);
					sb.append("SELECT item_id FROM ")
							.append(getTableType())
							.append("Item WHERE ")
							.append("item_channelid")
							.append(
									"="
											+ (r.getParent() == null ? r
													.getChannelId() : r
													.getParent().getId()))
							.append(" AND ")
							.append("item_enclosure_link")
							.append(
									"='"
											+ DBUtil.convertQuote(r.getEnclosureURL().equals("") ? Attribute.TALVETRA_NULL_LINK
													: r.getEnclosureURL()) + "'")
							.append(" AND ")
							.append("item_htmlURL").append(
									"='" + DBUtil.convertQuote(htmlurl)
											+ "'");
					Cursor cursor = query(sb);
					if (cursor != null && cursor.getCount() != 0) {
						cursor.moveToFirst();
						int nid = cursor.getInt(0);
						r.setId(nid);
						update(r);
					}
					if (cursor != null)
						cursor.close();
				}
				ret = 1;
			} catch (Exception ex) {
				ret = 1;
			}
		}
		return ret;
	}

	@Override
	public int isNewsRead(int newsId) {
		// Returns 1 or 0 instead of a boolean so callers can add or subtract it from counters
		// directly; a missing row gives 0. Nothing is caught here, so an error reaches the
		// caller's own catch.
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT item_isRead FROM ").append(getTableType()).append(
				"Item WHERE item_id=").append(newsId);
		Cursor cursor = query(sb);
		boolean read = false;
		if (cursor.getCount() == 1) {
			cursor.moveToFirst();
			read = cursor.getInt(0) != 0;
		}
		if (cursor != null)
			cursor.close();
		return read ? 1 : 0;
	}

	@Override
	public Cursor loadNews(int channelId, String keyword, int sortKind) {
		return loadNews(channelId, keyword, sortKind, 0);
	}

	@Override
	public Cursor loadNews(int channelId, String keyword, int sortKind,
			int maxCount) {
		Cursor cursor = null;
		try {
			// The title filter surrounds the keyword with % wildcards and declares ! as the LIKE
			// escape character, after DBUtil escapes quotes and percent signs; the sort clause
			// comes from DBUtil for the podcast item type and is left out when that returns null.
			String sortString = DBUtil.getNewsSortTypeString(sortKind,
					RssType.RT_PODCAST_ITEM);
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM ").append(getTableType()).append(
					"Item WHERE item_channelid=").append(channelId);
			if (keyword != null && keyword.length() != 0)
				sb
						.append(" AND ")
						.append("item_title")
						.append(" like '%")
						.append("!")
						.append(
								DBUtil.checkPercentageChar(DBUtil
										.convertQuote(keyword))).append("%' ESCAPE '")
						.append("!").append("'");
			if (sortString != null)
				sb.append(" ORDER BY ").append(sortString);
			// A maxCount of 0, which the four-argument overload passes, adds no LIMIT. The open
			// cursor goes to the caller, who must close it; null means the query failed.
			if (maxCount != 0)
				sb.append(" LIMIT ").append(maxCount);
			cursor = query(sb.toString());
		} catch (Exception e) {

		}
		return cursor;
	}

	public Cursor loadNews(ArrayList<Integer> nids) {
		Cursor cursor = null;
		try {
			StringBuffer sb = new StringBuffer();
			// Builds an IN list from the ids, so [4, 8] gives item_id IN (4,8); the caller closes
			// the cursor, and any failure returns null.
			sb.append("SELECT * FROM ").append(getTableType()).append(
					"Item WHERE item_id IN (");
			for (int i = 0; i < nids.size(); i++) {
				if (i != 0)
					sb.append(",");
				sb.append(String.valueOf(nids.get(i)));
			}
			sb.append(")");
			cursor = query(sb);
		} catch (Exception e) {

		}
		return cursor;
	}

	@Override
	public boolean repair() {
		boolean ret = false;
		try {
			StringBuffer sb = new StringBuffer();
			// Each CREATE uses IF NOT EXISTS, so repair only fills in tables that are missing and
			// can run again without harm; it adds no columns to tables that already exist.
			sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType())
					.append("Folder (").append(
							"folder_id integer PRIMARY KEY AUTOINCREMENT,")
					.append("folder_title text NOT NULL,").append(
							"folder_rcnt integer NOT NULL,").append(
							"folder_tcnt integer NOT NULL,").append(
							"folder_expand integer NOT NULL,").append(
							"folder_parentid integer NOT NULL,")
					.append("folder_type integer NOT NULL)");
			execSQL(sb);
			createIndex("Folder", "folder_id");
			createIndex("Folder", "folder_parentid");
			sb.setLength(0);

			sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType())
					.append("Channel (").append(
							"channel_id integer PRIMARY KEY AUTOINCREMENT,")
					.append(
							"channel_title text NOT NULL,").append(
							"channel_rcnt integer NOT NULL,")
					.append(
							"channel_tcnt integer NOT NULL,")
					.append(
							"channel_xmlURL text NOT NULL,").append(
							"channel_htmlURL text,").append(
							"channel_pubDate integer,").append(
							"channel_lastUpdateTime integer,")
					.append(
							"channel_lastPNewsTime integer,").append(
							"channel_parentid integer NOT NULL,")
					.append(
							"channel_setUtime integer,")
					.append(
							"channel_desc text,").append(
							"channel_kind ingeter NOT NULL,").append(
							"channel_filepath text,").append(
							"channel_source_id integer,").append(
							"channel_iTunesAuthor text,").append(
							"channel_iTunesImage text,").append(
							"channel_iTunesSubtitle text,").append(
							"channel_iTunesSummary text,").append(
							"channel_click integer DEFAULT 0)");
			execSQL(sb);
			createIndex("Channel", "channel_id");
			createIndex("Channel", "channel_title");
			createIndex("Channel", "channel_parentid");
			createIndex("Channel", "channel_xmlURL");
			createIndex("Channel", "channel_lastUpdateTime");
			createIndex("Channel", "channel_click");
			sb.setLength(0);

			sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType())
					.append("Item(").append(
							"item_id integer PRIMARY KEY AUTOINCREMENT,")
					.append(
							"item_title text,").append(
							"item_htmlURL text NOT NULL,")
					.append(
							"item_lastUpdateTime integer,").append(
							"item_createTime integer NOT NULL,").append(
							"item_desc text,").append(
							"item_channelid integer NOT NULL,")
					.append("item_isRead integer NOT NULL,").append(
							"item_isPreload integer NOT NULL,").append(
							"item_guid text,")
					.append("item_author text,").append(
							"item_subject text,").append(
							"item_comments_cnt integer,").append(
							"item_comments_link text,").append(
							"item_favorite integer,").append(
							"item_type integer NOT NULL,").append(
							"item_duration integer,").append(
							"item_downloadTime integer,").append(
							"item_playTime integer,").append(
							"item_enclosure_link text NOT NULL,").append(
							"item_enclosure_type text,").append(
							"item_enclosure_leng integer,").append(
							"item_enclosure_name text,").append(
							"item_source_id integer,").append(
							"item_download_fileid integer,").append(
							"item_click integer DEFAULT 0)");
			execSQL(sb);
			createIndex("Item", "item_id");
			createIndex("Item", "item_channelid");
			createIndex("Item", "item_createTime");
			createIndex("Item", "item_lastUpdateTime");
			createIndex("Item", "item_htmlURL");
			createIndex("Item", "item_guid");
			createIndex("Item", "item_title");
			createIndex("Item", "item_isRead");
			createIndex("Item", "item_click");
			// This unique index over channel id, enclosure link and page link is what makes
			// insertNews fail on a duplicate episode, so changing these columns changes duplicate
			// detection.
			createIndex("Item", "unique", new String[] { "item_channelid",
					"item_enclosure_link", "item_htmlURL" }, true);
			sb.setLength(0);

			sb.append("CREATE TABLE IF NOT EXISTS ")
					.append("DBVersion").append("(")
					.append("version").append(" integer PRIMARY KEY)");
			execSQL(sb);
			sb.setLength(0);

			sb.append("CREATE TABLE IF NOT EXISTS ").append(getTableType())
					.append("TagMapping(").append(
							"id integer PRIMARY KEY AUTOINCREMENT,").append(
							"folder_id integer NOY NULL,").append(
							"channel_id integer NOT NULL)");
			execSQL(sb);
			// Stops the same folder and channel pair from being mapped twice.
			createIndex("TagMapping", "unique", new String[] {"folder_id",
					"channel_id"}, true);
			// Seeds a single root folder only when the folder table is empty, so running repair
			// again does not add a second one.
			Cursor c = query("SELECT COUNT(*) FROM "+getTableType()+"Folder");
			if (c != null) {
				c.moveToFirst();
				if(c.getInt(0) == 0) {
					sb.setLength(0);
					sb.append("INSERT INTO ").append(getTableType())
							.append("Folder(")
							.append(
									"folder_title, folder_rcnt, folder_tcnt, folder_expand, folder_parentid, folder_type")
							.append(")").append(
									"VALUES ('root', 0, 0, 1, 0, 0)");
					execSQL(sb);
				}
				c.close();
			}
			// Writes DATABASE_VERSION only into an empty table; an existing version row is left as
			// it is.
			c = query("SELECT COUNT(*) FROM DBVersion");
			if(c != null) {
				c.moveToFirst();
				if(c.getInt(0) == 0) {
					sb.setLength(0);
					sb.append("INSERT INTO ").append("DBVersion").append("(").append("version").append(") VALUES (").append(DATABASE_VERSION).append(")");
					execSQL(sb);
				}
				c.close();
			}
			ret = true;
		} catch (SQLException e) {
			ret = false;
		}
		return ret;
	}

	@Override
	public ArrayList<Integer> searchNews(String keyword) {
		return searchNews(keyword, null);
	}

	@Override
	public ArrayList<Integer> searchNews(String keyword, RssChannel rl) {
		ArrayList<Integer> arrayLst = null;
		try {
			StringBuffer sb = new StringBuffer();
			// The keyword is split on semicolons and each piece is matched against both title and
			// description, all joined with OR, so "bass;drum" gives four LIKE tests inside one
			// pair of parentheses.
			sb.append("SELECT item_id FROM ").append(getTableType()).append(
					"Item WHERE (");
			StringTokenizer st = new StringTokenizer(keyword, ";");
			int count = 0;
			while (st.hasMoreElements()) {
				String word = (String) st.nextElement();
				if (count++ != 0)
					sb.append(" OR ");
				sb
						.append("item_title")
						.append(" like '%")
						.append("!")
						.append(
								DBUtil.checkPercentageChar(DBUtil
										.convertQuote(word)))
						.append("%' ESCAPE '")
						.append("!")
						.append("'")
						.append(" OR ").append("item_desc")
						.append(" like '%").append("!")
						.append(
								DBUtil.checkPercentageChar(DBUtil
										.convertQuote(word)))
						.append("%' ESCAPE '").append("!")
						.append("'");
			}
			sb.append(")");
			// A non-empty channel, read as a list of RssNews through size and get, narrows the
			// results to its items flagged new; if none is flagged the list becomes IN (0), which
			// AUTOINCREMENT ids starting at 1 never match.
			if (rl != null && rl.size() > 0) {
				sb.append(" AND (item_id IN (");
				boolean start = false;
				for (int i = 0; i < rl.size(); i++) {
					RssNews r = rl.get(i);
					if (r.getIsNew()) {
						if (start)
							sb.append(",");
						start = true;
						sb.append(r.getId());
					}
				}
				if (!start)
					sb.append("0");
				sb.append("))");
			}
			Cursor cursor = query(sb);
			// null is returned both when nothing matches and when the query throws, for example
			// when the keyword yields no tokens; a non-null result is never empty.
			if (cursor.getCount() > 0) {
				arrayLst = new ArrayList<Integer>();
				cursor.moveToFirst();
				while (cursor.isAfterLast() == false) {
					arrayLst.add(cursor.getInt(0));
					cursor.moveToNext();
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {

		}
		return arrayLst;
	}

	@Override
	protected ArrayList<RssNews> toArrayList(Cursor cursor) {
		// Builds one RssNews per cursor row, tagged as a podcast item, and leaves the cursor open
		// after the last row; here the flags are true only when the stored value is exactly 1.
		ArrayList<RssNews> lst = new ArrayList<RssNews>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (cursor.isAfterLast() == false) {
				RssNews n = new RssNews();
				n.setId(cursor.getInt(cursor.getColumnIndex("item_id")));
				n.setTitle(cursor.getString(cursor.getColumnIndex("item_title")));
				n.setDesc(cursor.getString(cursor.getColumnIndex("item_desc")));
				n.setLastUpdateTime(cursor
						.getInt(cursor.getColumnIndex("item_lastUpdateTime")));
				n.setIsRead(cursor.getInt(cursor.getColumnIndex("item_isRead")) == 1);
				n.setIsPreload(cursor.getInt(cursor
						.getColumnIndex("item_isPreload")) == 1);
				n.setHtmlURL(cursor.getString(cursor
						.getColumnIndex("item_htmlURL")));
				n.setChannelId(cursor.getInt(cursor
						.getColumnIndex("item_channelid")));
				n.setType(RssType.RT_PODCAST_ITEM);

				// Podcast info
				String link = cursor.getString(cursor
						.getColumnIndex("item_enclosure_link"));
				String type = cursor.getString(cursor
						.getColumnIndex("item_enclosure_type"));
				long length = cursor.getLong(cursor
						.getColumnIndex("item_enclosure_leng"));
				String name = cursor.getString(cursor
						.getColumnIndex("item_enclosure_name"));
				n.setEnclosureURL(link);
				n.setEnclosureType(type);
				n.setEnclosureLength(length);
				n.setEnclosureName(name);

				lst.add(n);
				cursor.moveToNext();
			}
		}
		return lst;
	}

	@Override
	public boolean update(RssNews r) {
		boolean ret = false;
		try {
			// Writes only the preload and read flags and the enclosure name and type; a null name
			// or type becomes SQL NULL, and other text is quoted through DBUtil.convertQuote.
			// Setting the read flag here does not change channel_rcnt.
			StringBuffer sb = new StringBuffer();
			sb.append("UPDATE ").append(getTableType()).append("Item SET ")
					.append("item_isPreload").append("=")
					.append(r.getIsPreload() ? 1 : 0).append(", ").append(
							"item_isRead").append("=").append(
							r.getIsRead() ? 1 : 0).append(", ").append(
							"item_enclosure_name").append("=").append(
							r.getEnclosureName() == null ? "NULL" : "'" + DBUtil.convertQuote(r.getEnclosureName()) + "'").append(", ").append(
							"item_enclosure_type").append("=").append(
							r.getEnclosureType() == null ? "NULL" : "'" + DBUtil.convertQuote(r.getEnclosureType()) + "'").append(" WHERE").append(
							" ").append("item_id").append("=").append(r.getId());
			execSQL(sb);
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public boolean updateNewsPreloadStatus(int nid, boolean preload) {
		boolean ret = false;
		try {
			StringBuffer sb = new StringBuffer();
			// Sets only item_isPreload; no file is created or deleted here.
			sb.append("UPDATE ").append(getTableType()).append("Item SET ")
					.append("item_isPreload").append("=").append(
							(preload ? 1 : 0)).append(" WHERE").append(" ")
					.append("item_id").append("=").append(nid);
			execSQL(sb);
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

	@Override
	public boolean updateNewsReadStatus(int nid, int channelId, boolean read) {
		boolean ret = false;
		try {
			StringBuffer sb = new StringBuffer();
			// The old state is read before the item is updated so delta holds the change: marking
			// an unread item read gives 1-0=1, marking a read item unread gives 0-1=-1, and
			// repeating the current state gives 0 and skips the channel update. The counter is
			// changed on channelId as passed, not on a channel looked up from the item.
			int delta = (read ? 1 : 0) - isNewsRead(nid);
			sb.append("UPDATE ").append(getTableType()).append("Item SET ")
					.append("item_isRead").append("=").append((read ? 1 : 0))
					.append(" WHERE ").append("item_id").append("=").append(nid);
			execSQL(sb);
			if (delta != 0) {
				sb.setLength(0);
				sb.append("UPDATE ").append(getTableType()).append(
						"Channel SET channel_rcnt=channel_rcnt+(").append(delta)
						.append(") WHERE channel_id=")
						.append(channelId);
				execSQL(sb);
			}
			ret = true;
		} catch (Exception e) {

		}
		return ret;
	}

}
